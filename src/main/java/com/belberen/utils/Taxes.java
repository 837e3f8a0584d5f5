/*
 * Holds a tax title, a type, a list of TaxLine entries and a total amount, and moves them between
 * two text forms. parseXml and toXml read and write a Taxes XML element, while parseFields and
 * toString use a form separated by TAXESFIELDDELM and TAXESTAXDELM. The String constructor parses
 * the delimited form. Every parse starts with reset, which clears the existing details list in
 * place rather than replacing it.
 */
package com.belberen.utils;

import java.util.ArrayList;

public class Taxes
{

    public Taxes()
    {
        title = "";
        type = "";
        reset();
    }

    public Taxes(String xml)
    {
        title = "";
        type = "";
        parseFields(xml);
    }

    private void reset()
    {
        title = "";
        type = "";
        resetDetails();
    }

    /**
     * Because the list is cleared rather than reallocated, a list previously returned by
     * getDetails is emptied too.
     */
    private void resetDetails()
    {
        totalAmount = 0L;
        if(details == null)
            details = new ArrayList<TaxLine>();
        else
            details.clear();
    }

    public String getTitle()
    {
        return title;
    }

    public void parseXml(int newDecimalPlace, String xml)
    {
        reset();
        // The divisor is clamped to at least 1 to avoid division by zero. Long division truncates,
        // so an amount of 1234 divided by 10 gives 123.
        if(newDecimalPlace < 1)
            newDecimalPlace = 1;
        String tmpTitle = PosUtils.substringBetween(xml, "<TaxTitle>", "</TaxTitle>").trim();
        if(tmpTitle.length() > 0)
            title = tmpTitle;
        String tmpType = PosUtils.substringBetween(xml, "<TaxType>", "</TaxType>").trim();
        if(tmpType.length() > 0)
            type = tmpType;
        String tmpAmount = PosUtils.substringBetween(xml, "<TaxTotalAmount>", "</TaxTotalAmount>").trim();
        if(tmpAmount.length() > 0)
            totalAmount = PosUtils.parseAmountToCents(tmpAmount) / (long)newDecimalPlace;
        // Each pass takes the first Tax element, then cuts detailsXml just past its closing tag.
        // The loop ends when no Tax element is left or the remainder is empty.
        for(String detailsXml = PosUtils.substringBetween(xml, "<TaxDetails>", "</TaxDetails>").trim(); detailsXml.length() > 0;)
        {
            String taxXml = PosUtils.substringBetween(detailsXml, "<Tax>", "</Tax>").trim();
            if(taxXml.equals(""))
                break;
            detailsXml = detailsXml.substring(detailsXml.indexOf("</Tax>", detailsXml.indexOf("<Tax>") + "<Tax>".length()) + "</Tax>".length());
            TaxLine item = new TaxLine();
            item.parseXml(taxXml);
            details.add(item);
        }

    }

    public void addDetail(TaxLine taxLine)
    {
        details.add(taxLine);
    }

    public void setTitle(String newTitle)
    {
        title = newTitle;
    }

    public ArrayList<TaxLine> getDetails()
    {
        return details;
    }

    public void setType(String newType)
    {
        type = newType;
    }

    public String toXml()
    {
        StringBuilder document = new StringBuilder();
        // The stored total is recomputed from scratch on every call, so toXml changes totalAmount
        // as a side effect.
        totalAmount = 0L;
        if(details != null && details.size() > 0)
        {
            document.append("<TaxDetails>");
            // only enabled lines are written and counted in the total
            for(TaxLine element : details)
            {
                if(element.isEnabled())
                {
                    document.append(element.toXml());
                    totalAmount += element.getTaxAmount();
                }
            }

            document.append("</TaxDetails>");
        }
        // The details are built first so that the total is known, then placed after TaxInfo. With
        // no details the TaxDetails element is left out and the total is 0.
        document = new StringBuilder(0x400).append("<Taxes>").append("<TaxInfo>").append("<TaxTitle>").append(title).append("</TaxTitle>").append("<TaxType>").append(type).append("</TaxType>").append("<TaxTotalAmount>").append(PosUtils.formatAmount(totalAmount)).append("</TaxTotalAmount>").append("</TaxInfo>").append(document.toString()).append("</Taxes>");
        return document.toString().trim();
    }

    public void parseFields(String fields)
    {
        reset();
        // Any exception, such as too few fields, is swallowed and keeps whatever was set before
        // it. If only one field comes back, title is set while type stays empty and there are no
        // details.
        try
        {
            String delim1[] = PosUtils.splitString(fields, "<TAXESFIELDDELM>");
            title = delim1[0].trim();
            type = delim1[1].trim();
            String details = delim1[2];
            // A single space marks an empty list, which matches what toString writes when there
            // are no details.
            if(!details.equals(" "))
            {
                String line[] = PosUtils.splitString(details, "<TAXESTAXDELM>");
                int count = line.length;
                for(int i = 0; i < count; i++)
                {
                    String aLine = line[i];
                    TaxLine taxItem = new TaxLine();
                    taxItem.parseDelimited(aLine);
                    addDetail(taxItem);
                }

            }
        }
        catch(Exception e) { }
    }

    public boolean isMulti()
    {
        // Exact, case-sensitive match. type is "" after reset, so only a parsed or set "Multi"
        // counts.
        return type.equals("Multi");
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer(0x400);
        sb.append(title + "<TAXESFIELDDELM>");
        sb.append(type + "<TAXESFIELDDELM>");
        if(details == null || details.size() < 1)
        {
            sb.append(" <TAXESFIELDDELM>");
        } else
        {
            StringBuffer taxList = new StringBuffer();
            taxList.append(details.get(0).toString());
            int size = details.size();
            // Separators go only between lines, and every field, including the last, is followed
            // by TAXESFIELDDELM.
            for(int i = 1; i < size; i++)
            {
                taxList.append("<TAXESTAXDELM>");
                taxList.append(details.get(i).toString());
            }

            sb.append(taxList.toString() + "<TAXESFIELDDELM>");
        }
        return sb.toString();
    }

    private String title;
    private String type;
    private long totalAmount;
    private ArrayList<TaxLine> details;
}
