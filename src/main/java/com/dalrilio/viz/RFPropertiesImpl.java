package com.dalrilio.viz;

import com.dalrilio.viz.util.Utility;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A table of named string properties: the state of a data provider, the properties a widget keeps
 * without handling them itself, and the parameters handed to a function.
 */
public class RFPropertiesImpl
{
    public static class Property
    {
        protected String mValue;

        public Property(String value)
        {
            mValue = value;
        }

        @Override
        public String toString()
        {
            return mValue;
        }
    }

    /**
     * A LinkedHashMap, so entrySet walks the properties in the order they were first set. Setting
     * an existing name replaces its value but keeps its place.
     */
    protected Map<String, Property> mPropertyTable = new LinkedHashMap<String, Property>();

    public Set<Map.Entry<String, Property>> entrySet()
    {
        return mPropertyTable.entrySet();
    }

    public String getStringProperty(String name, String defaultValue)
    {
        Property property = mPropertyTable.get(name);
        // A property stored with a null value reads as missing and yields the default.
        if (property == null || property.mValue == null)
            return defaultValue;
        return property.mValue;
    }

    public boolean getBooleanProperty(String name, boolean fDefault)
    {
        String value = getStringProperty(name, null);
        // Only a missing or null value falls back to fDefault. Any other string goes through
        // Utility.getBoolean.
        return value == null ? fDefault : Utility.getBoolean(value);
    }

    public void setStringProperty(String name, String value)
    {
        mPropertyTable.put(name, new Property(value));
    }
}
