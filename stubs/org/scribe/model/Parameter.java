/*
 * Replaces org.scribe.model.Parameter of scribe 1.3.7 (Maven Central), which lacks getKey() and
 * getValue() that the app calls. Project classes come before the scribe jar on the classpath, so
 * this class is the one loaded; it keeps the members scribe's own classes use (the constructor,
 * asUrlEncodedPair, equals/hashCode for ParameterList.contains, compareTo for ParameterList.sort)
 * with the same behaviour, and adds the two getters.
 */
package org.scribe.model;

import org.scribe.utils.OAuthEncoder;

public class Parameter implements Comparable<Parameter>
{
    private final String key;
    private final String value;

    public Parameter(String key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }

    public String asUrlEncodedPair()
    {
        return OAuthEncoder.encode(key).concat("=").concat(OAuthEncoder.encode(value));
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof Parameter))
            return false;
        Parameter p = (Parameter) other;
        return p.key.equals(key) && p.value.equals(value);
    }

    @Override
    public int hashCode()
    {
        return key.hashCode() + value.hashCode();
    }

    public int compareTo(Parameter other)
    {
        int byKey = key.compareTo(other.key);
        return byKey != 0 ? byKey : value.compareTo(other.value);
    }
}
