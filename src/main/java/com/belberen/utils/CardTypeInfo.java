/*
 * Simple record of a key, a label, a value and an extra string. Equality and hashing use only key,
 * and toString returns label, so anything that renders the object as text shows the label.
 */
package com.belberen.utils;

public class CardTypeInfo
{

    public CardTypeInfo(String key, String label, String value, String extra)
    {
        this.key = key;
        this.label = label;
        this.value = value;
        this.extra = extra;
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        com.belberen.utils.CardTypeInfo that = (com.belberen.utils.CardTypeInfo)o;
        // A null key throws here and in hashCode.
        return key.equals(that.key);
    }

    public int hashCode()
    {
        return key.hashCode();
    }

    public String toString()
    {
        return label;
    }

    public String key;
    public String label;
    public String value;
    public String extra;
}
