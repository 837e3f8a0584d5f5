/*
 * Builds a list of Promotion objects from SAX events. A Promotion start tag appends a fresh
 * object, and each child element's text is gathered across characters calls. The child's end tag
 * stores that text on the last object in the list, converting Type, StartDate, EndDate and Amount
 * with PosUtils helpers first. startDocument clears the list, so getPromotions hands out the same
 * list object that the next parse empties and refills.
 */
package com.belberen.cashregister.peripheral;

import com.belberen.utils.PosUtils;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PromotionParser extends DefaultHandler {
	private boolean inPromotion = false;
	private boolean inCode = false;
	private boolean inPromoId = false;
	private boolean inName = false;
	private boolean inType = false;
	private boolean inStartDate = false;
	private boolean inEndDate = false;
	private boolean inAmount = false;
	private String code;
	private String promoId;
	private String name;
	private String type;
	private String startDate;
	private String endDate;
	private String amount;

	private ArrayList<Promotion> promotions = new ArrayList<Promotion>();

	public ArrayList<Promotion> getPromotions() {
		return promotions;
	}

	/**
	 * SAX may split one element's text over several calls, so each chunk is appended to the string
	 * that startElement reset to empty when the element opened.
	 */
	public void characters(char[] ch, int start, int length) {
		if (inCode) {
			code = code + new String(ch, start, length);
		}

		else if (inPromoId) {
			promoId = promoId + new String(ch, start, length);
		}

		else if (inName) {
			name = name + new String(ch, start, length);
		}

		else if (inType) {
			type = type + new String(ch, start, length);
		}

		else if (inStartDate) {
			startDate = startDate + new String(ch, start, length);
		}

		else if (inEndDate) {
			endDate = endDate + new String(ch, start, length);
		}

		else if (inAmount) {
			amount = amount + new String(ch, start, length);
		}
	}

	public void endDocument() {
		// Nothing
	}

	/**
	 * Every child element must lie inside a Promotion element: with an empty list, get(size() - 1)
	 * throws IndexOutOfBoundsException.
	 */
	public void endElement(String uri, String localName, String qName) {
		// Elements are matched by localName, which SAX leaves empty when namespace processing is
		// off; in that case no element matches.
		if (localName.equals("Promotion")) {
			inPromotion = false;
		}

		else if (localName.equals("Code")) {
			inCode = false;
			promotions.get(promotions.size() - 1).setCode(code);
		}

		else if (localName.equals("PromoId")) {
			inPromoId = false;
			promotions.get(promotions.size() - 1).setPromoId(promoId);
		}

		else if (localName.equals("Name")) {
			inName = false;
			promotions.get(promotions.size() - 1).setName(name);
		}

		else if (localName.equals("Type")) {
			inType = false;
			promotions.get(promotions.size() - 1).setType(
					PosUtils.parseIntOrZero(type));
		}

		else if (localName.equals("StartDate")) {
			inStartDate = false;
			promotions.get(promotions.size() - 1).setStartDate(
					PosUtils.parseDateTime(startDate));
		}

		else if (localName.equals("EndDate")) {
			inEndDate = false;
			promotions.get(promotions.size() - 1).setEndDate(
					PosUtils.parseDateTime(endDate));
		}

		else if (localName.equals("Amount")) {
			inAmount = false;
			promotions.get(promotions.size() - 1).setAmount(
					PosUtils.parseAmountToCents(amount));
		}
	}

	/**
	 * The text strings are not reset here; startElement resets each one when its element opens.
	 */
	public void startDocument() {
		inPromotion = false;
		inCode = false;
		inPromoId = false;
		inName = false;
		inType = false;
		inStartDate = false;
		inEndDate = false;
		inAmount = false;
		promotions.clear();
	}

	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Child elements missing from the XML leave the constructor's defaults on this object.
		if (localName.equals("Promotion")) {
			inPromotion = true;
			promotions.add(new Promotion());
		}

		else if (localName.equals("Code")) {
			// Starting from an empty string keeps text from a previous promotion's Code out of
			// this one.
			inCode = true;
			code = "";
		}

		else if (localName.equals("PromoId")) {
			inPromoId = true;
			promoId = "";
		}

		else if (localName.equals("Name")) {
			inName = true;
			name = "";
		}

		else if (localName.equals("Type")) {
			inType = true;
			type = "";
		}

		else if (localName.equals("StartDate")) {
			inStartDate = true;
			startDate = "";
		}

		else if (localName.equals("EndDate")) {
			inEndDate = true;
			endDate = "";
		}

		else if (localName.equals("Amount")) {
			inAmount = true;
			amount = "";
		}
	}

}
