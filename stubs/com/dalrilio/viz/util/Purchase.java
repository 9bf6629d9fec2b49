/*
 * Plain stand-in for the phone's in-app billing service (the IAB helper types), which no registry
 * serves: a completed purchase. Only ever made when a test has said the item is owned.
 */
package com.dalrilio.viz.util;

public class Purchase
{
    Purchase()
    {
    }
}
