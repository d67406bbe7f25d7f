package com.linar.jintegra;

/**
 * Stand-in for the COM bridge's cleanup. This host has no COM bridge, so there is nothing to
 * release.
 */
public class Cleaner
{
    public static void releaseAll()
    {
    }
}
