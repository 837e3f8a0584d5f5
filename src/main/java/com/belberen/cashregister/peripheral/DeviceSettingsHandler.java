package com.belberen.cashregister.peripheral;

import android.content.Context;

import com.belberen.utils.Session;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the GetDeviceSettings reply. Every element inside DeviceSettings is stored as
 * the Session setting of its name, for example "<Cash>1</Cash>" stores "1" under Cash. The
 * LogoUrl element is also kept in logoUrl for the logo download.
 */
public class DeviceSettingsHandler extends DefaultHandler {
	public String logoUrl;
	private Context context;
	private boolean inDeviceSettings = false;
	private String text = "";

	public DeviceSettingsHandler(Context context) {
		this.context = context;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		if (localName.equals("DeviceSettings")) {
			inDeviceSettings = true;
		}
		text = "";
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text += new String(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		if (localName.equals("DeviceSettings")) {
			inDeviceSettings = false;
		} else if (inDeviceSettings) {
			Session.setSetting(context, localName, text);
			if (localName.equals("LogoUrl")) {
				logoUrl = text;
			}
		}
		text = "";
	}
}
