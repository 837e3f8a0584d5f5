package com.belberen.cashregister.peripheral;

import android.content.Context;

import com.belberen.utils.PosUtils;

import org.xml.sax.Attributes;

/**
 * SAX handler for the Login2 reply (a Response element). The user's permissions inside it are
 * stored by UserPermissionsParser; the login fields below are read by UserLoginActivity.
 */
public class LoginResponseParser extends UserPermissionsParser {
	public String message = "";
	public int success;
	public String userLocked = "0";
	public String serverShiftId = "";
	public String shiftRequired = "0";
	public int registerSyncFlag;
	public int categorySyncFlag;
	public int productSyncFlag;
	public int customerSyncFlag;
	public int promotionSyncFlag;
	public String needsSecurityManager = "0";
	private String text = "";

	public LoginResponseParser(Context context) {
		super(context);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		super.startElement(uri, localName, qName, attributes);
		text = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		super.characters(ch, start, length);
		text += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		super.endElement(uri, localName, qName);
		if (localName.equals("Success"))
			success = PosUtils.parseIntOrZero(text.trim());
		else if (localName.equals("Message"))
			message = text;
		else if (localName.equals("UserLocked"))
			userLocked = text.trim();
		else if (localName.equals("ShiftId"))
			serverShiftId = text.trim();
		else if (localName.equals("ShiftRequired"))
			shiftRequired = text.trim();
		else if (localName.equals("RegisterSync"))
			registerSyncFlag = PosUtils.parseIntOrZero(text.trim());
		else if (localName.equals("CategorySync"))
			categorySyncFlag = PosUtils.parseIntOrZero(text.trim());
		else if (localName.equals("ProductSync"))
			productSyncFlag = PosUtils.parseIntOrZero(text.trim());
		else if (localName.equals("CustomerSync"))
			customerSyncFlag = PosUtils.parseIntOrZero(text.trim());
		else if (localName.equals("PromotionSync"))
			promotionSyncFlag = PosUtils.parseIntOrZero(text.trim());
		else if (localName.equals("SecurityManager"))
			needsSecurityManager = text.trim();
		text = "";
	}
}
