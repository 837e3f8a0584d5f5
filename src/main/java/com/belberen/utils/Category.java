/*
 * Named group of cart items with title, code, description and path text. entries is created in the
 * constructor, but subItems stays null until setSubItems is called. Two categories are equal when
 * their names match, and TitleComparator orders them by title.
 */
package com.belberen.utils;

import java.util.ArrayList;
import java.util.Comparator;

public class Category
{

    public Category()
    {
        entries = new ArrayList<CartItem>();
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setSubItems(ArrayList<CartItem> subItems)
    {
        this.subItems = subItems;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getCode()
    {
        return code;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    public boolean equals(Object o)
    {
        if(this == o)
            return true;
        if(o == null || getClass() != o.getClass())
            return false;
        com.belberen.utils.Category category = (com.belberen.utils.Category)o;
        // Only name is compared, so categories with the same name but different titles or items
        // count as duplicates in sets and maps. A null name throws.
        return name.equals(category.name);
    }

    public ArrayList<CartItem> getEntries()
    {
        return entries;
    }

    public ArrayList<CartItem> getSubItems()
    {
        return subItems;
    }

    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * Raw Comparator: compare casts both arguments, so any argument that is not a Category throws
     * ClassCastException.
     */
    public static class TitleComparator
        implements Comparator
    {

        public int compareTitles(com.belberen.utils.Category item1, com.belberen.utils.Category item2)
        {
            // String.compareTo is case-sensitive, so "Zeta" sorts before "apple". A null title
            // throws.
            return item1.getTitle().compareTo(item2.getTitle());
        }

        public int compare(Object obj, Object obj1)
        {
            return compareTitles((com.belberen.utils.Category)obj, (com.belberen.utils.Category)obj1);
        }

        public TitleComparator()
        {
        }
    }


    private String name;
    private String title;
    private String code;
    private String description;
    private String path;
    private ArrayList<CartItem> entries;
    private ArrayList<CartItem> subItems;
}
