/*
 * Groups Entry records, each holding a label with low and high integers.
 */
package com.a.config;

final class Entries
{


    public static class Entry
    {
        String label;
        int low;
        int high;
    }
}
