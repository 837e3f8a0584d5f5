/*
 * Collects Customer objects from a SAX parse of Customer elements. startElement raises one in-flag
 * and clears that field's text, characters appends text to the field whose flag is up, and
 * endElement lowers the flag and copies the text into currentCustomer; the closing Customer tag
 * adds that object to customers. startDocument resets every flag, text and the list, so one
 * handler can serve several parses, and getCustomers returns the list from the latest one.
 * Elements are matched on localName only.
 */
package com.belberen.utils;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class CustomerXmlHandler extends DefaultHandler
{
	private Context context;
	private boolean inCustomer = false;
	private boolean inId = false;
	private boolean inCustomerNumber = false;
	private boolean inFirstName = false;
	private boolean inLastName = false;
	private boolean inPhone = false;
	private boolean inEmail = false;
	private boolean inOkToEmail = false;
	private boolean inDiscount = false;
	private final String emptyValue = "";
	private String idText = emptyValue;
	private String customerNumberText = emptyValue;
	private String firstNameText = emptyValue;
	private String lastNameText = emptyValue;
	private String phoneText = emptyValue;
	private String emailText = emptyValue;
	private String okToEmailText = emptyValue;
	private String discountText = emptyValue;
	private Customer currentCustomer;

	private ArrayList<Customer> customers = new ArrayList<Customer>();


	public CustomerXmlHandler(Context context)
	{
		this.context = context;
		currentCustomer = new Customer(this.context);
	}

	private void resetTexts()
	{
		idText = emptyValue;
		customerNumberText = emptyValue;
		firstNameText = emptyValue;
		lastNameText = emptyValue;
		phoneText = emptyValue;
		emailText = emptyValue;
		okToEmailText = emptyValue;
		discountText = emptyValue;
	}

	public ArrayList<Customer> getCustomers()
	{
		return customers;
	}

	@Override
	public void characters(char[] ch, int start, int length) 
	{
		if (inId)
		{
			// Text is appended because a parser may deliver one element's content in several
			// calls; text outside the tracked elements is dropped.
			idText = idText + new String(ch, start, length);
		}
		else if (inCustomerNumber)
		{
			customerNumberText = customerNumberText + new String(ch, start, length);
		}
		else if (inFirstName)
		{
			firstNameText = firstNameText + new String(ch, start, length);
		}
		else if (inLastName)
		{
			lastNameText = lastNameText + new String(ch, start, length);
		}
		else if (inPhone)
		{
			phoneText = phoneText + new String(ch, start, length);
		}
		else if (inEmail)
		{
			emailText = emailText + new String(ch, start, length);
		}
		else if (inOkToEmail)
		{
			okToEmailText = okToEmailText + new String(ch, start, length);
		}
		else if (inDiscount)
		{
			discountText = discountText + new String(ch, start, length);
		}
	}

	@Override
	public void endDocument() 
	{

	}

	@Override
	public void endElement(String name, String localName, String qualifiedName) 
	{
		switch (localName)
		{
		case "Customer":
			inCustomer = false;
			customers.add(currentCustomer);
			break;
		case "Id":
			inId = false;
			// Text is stored untrimmed, so whitespace around an id becomes part of the value
			// equals and hashCode compare.
			currentCustomer.setCustomerId(idText);
			break;
		case "CustomerNumber":
			inCustomerNumber = false;
			currentCustomer.setCustomerNumber(customerNumberText);
			break;
		case "FirstName":
			inFirstName = false;
			currentCustomer.setFirstName(firstNameText);
			break;
		case "LastName":
			inLastName = false;
			currentCustomer.setLastName(lastNameText);
			break;
		case "Phone":
			inPhone = false;
			currentCustomer.setPhone(phoneText);
			break;
		case "Email":
			inEmail = false;
			currentCustomer.setEmail(emailText);
			break;
		case "OKToEmail":
			inOkToEmail = false;
			// Only the exact text "1" means true; "true" or " 1" give false.
			currentCustomer.setOkToEmail(okToEmailText.equals("1"));
			break;
		case "Discount":
			inDiscount = false;
			// Stored as the long PosUtils.parseAmountToCents returns for the raw text.
			currentCustomer.setDiscount(PosUtils.parseAmountToCents(discountText));
			break;
		}
	}

	@Override
	public void startDocument() 
	{
		inCustomer = false;
		inId = false;
		inCustomerNumber = false;
		inFirstName = false;
		inLastName = false;
		inPhone = false;
		inEmail = false;
		inOkToEmail = false;
		inDiscount = false;
		currentCustomer = new Customer(context);
		// A new list, rather than clearing the old one, leaves a list returned by an earlier
		// getCustomers call unchanged.
		customers = new ArrayList<Customer>();
		customers.clear();
		resetTexts();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) 
	{
		switch (localName)
		{
		case "Customer":
			inCustomer = true;
			// A fresh object per element keeps earlier list entries from being overwritten; fields
			// whose elements are absent keep Customer's defaults.
			currentCustomer = new Customer(this.context);
			resetTexts();
			break;
		case "Id":
			inId = true;
			idText = emptyValue;
			break;
		case "CustomerNumber":
			inCustomerNumber = true;
			customerNumberText = emptyValue;
			break;
		case "FirstName":
			inFirstName = true;
			firstNameText = emptyValue;
			break;
		case "LastName":
			inLastName = true;
			lastNameText = emptyValue;
			break;
		case "Phone":
			inPhone = true;
			phoneText = emptyValue;
			break;
		case "Email":
			inEmail = true;
			emailText = emptyValue;
			break;
		case "OKToEmail":
			inOkToEmail = true;
			okToEmailText = emptyValue;
			break;
		case "Discount":
			inDiscount = true;
			discountText = emptyValue;
			break;
		}
	}
}
