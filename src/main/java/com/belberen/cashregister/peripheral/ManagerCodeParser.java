/*
 * SAX handler that turns manager XML into a list of ManagerCredential objects. Each Username start
 * element adds a new credential, and text inside Username or ManagerCode is appended to the newest
 * one. Closing ManagerCode hashes the collected code. The two flags record which element's text is
 * being read, and startDocument resets them and clears the list.
 */
package com.belberen.cashregister.peripheral;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ManagerCodeParser extends DefaultHandler {
	private boolean inUsername = false;
	private boolean inManagerCode = false;	

	private ArrayList<ManagerCredential> credentials = new ArrayList<ManagerCredential>();
 
	
	public ArrayList<ManagerCredential> getCredentials() {
		return credentials;
	}

	/* Parser call back functions */
	@Override
	public void characters(char[] ch, int start, int length) {
		if (inUsername) {
			ManagerCredential credential = credentials.get(credentials.size() - 1);
			// SAX may split one element's text across several characters calls, so the text is
			// appended rather than assigned.
			credential.username += (new String(ch, start, length));
		}			
		if (inManagerCode) {
			ManagerCredential credential = credentials.get(credentials.size() - 1);
			credential.placeholder += (new String(ch, start, length));
		}		
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(String uri, String name, String qName) {
		if (name.equals("Username")) {
			inUsername = false;	
		} else if (name.equals("ManagerCode")) {
			inManagerCode = false;
			// The hash is taken only when the element closes, once every text chunk of the code
			// has arrived.
			credentials.get(credentials.size() - 1).computeHash(credentials.get(credentials.size() - 1).placeholder);
		} 			
	}

	@Override
	public void startDocument() {
		inUsername = false;
		inManagerCode = false;		
		credentials.clear();
	}

	@Override
	public void startElement(String uri, String name, String qName, Attributes atts) {
		if (name.equals("Username")) {
			credentials.add(new ManagerCredential());
			inUsername = true;			
		} else if (name.equals("ManagerCode")) {
			inManagerCode = true;			
		}
	}
}
