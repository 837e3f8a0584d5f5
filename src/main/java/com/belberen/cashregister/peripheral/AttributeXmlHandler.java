/*
 * Collects Attribute elements from a SAX parse into a list of two-element string arrays, with the
 * name at index 0 and the value at index 1. Each Attribute start tag creates its array and appends
 * it at once, so the later Name and Value end tags fill that list entry in place. Name and Value
 * therefore must sit inside an Attribute.
 */
package com.belberen.cashregister.peripheral;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class AttributeXmlHandler extends DefaultHandler
{
	private String[] currentAttribute;
	private String currentNameText;
	private String currentValueText;
	
	private final String attributeTag = "Attribute";
	private final String nameTag = "Name";
	private final String valueTag = "Value";
	
	private boolean inName = false;
	private boolean inValue = false;
	
	private ArrayList<String[]> attributes = new ArrayList<String[]>();
	
	public ArrayList<String[]> getAttributes()
	{
		return attributes;
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		if (inName)
		{
			// A parser may deliver one element's text in several chunks, so each chunk is appended
			// to the text that the start tag reset to empty.
			currentNameText = currentNameText + new String(ch, start, length);
		}
		else if (inValue)
		{
			currentValueText = currentValueText + new String(ch, start, length);
		}
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	{
		switch (localName)
		{
		case nameTag:
			inName = false;
			currentAttribute[0] = currentNameText;
			break;
		case valueTag:
			inValue = false;
			currentAttribute[1] = currentValueText;
			break;
		}
	}
	
	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{		
		switch (localName)
		{
		case attributeTag:
			currentAttribute = new String[2];
			attributes.add(currentAttribute);
			break;
		case nameTag:
			inName = true;
			currentNameText = "";
			break;
		case valueTag:
			inValue = true;
			currentValueText = "";
			break;
		}
	}
}
