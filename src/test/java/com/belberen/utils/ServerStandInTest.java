package com.belberen.utils;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.belberen.stub.server.StandInServer;

import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The server stand-in refuses what the real servers would, reached the way the app reaches them: https:// URLs on the
 * environment's host name, posted by PosUtils.postData.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {
	private static final String TERMINAL = "MerchantId=5001&TerminalId=7001&Identification=STANDIN-TERMINAL-1";
	private Context context;
	private String host;

	@Before
	public void setUp() {
		StandInServer.reset();
		context = RuntimeEnvironment.getApplication();
		host = "https://" + Constants.hostNames[0];
	}

	@Test
	public void refusesWrongPassword() {
		String url = host + "/cashregister/CRWS/CR.asmx/Login2?" + TERMINAL + "&Username=clerk&Password=";
		String refused = PosUtils.postForm(context, url + "Clerk2025", 15000);
		assertTrue(refused, refused.contains("&lt;Success&gt;0&lt;/Success&gt;"));
		assertTrue(PosUtils.postForm(context, url + "Clerk2024", 15000).contains("&lt;Success&gt;1&lt;/Success&gt;"));
	}

	@Test
	public void refusesMalformedLicenseKey() {
		String reply = PosUtils.postFormDefaultTimeout(context, host + "/LicenseRegistration/Default.aspx?LicenseKey=ABCD-1234"
				+ "&Version=1.5&WorkstationId=1&PhoneNumber=5550100100&AppVersion=1.5.0.27&AppType=4&Action=1");
		assertTrue(reply, reply.contains("<ResponseCode>1</ResponseCode><ResponseText>Invalid license key format</ResponseText>"));
	}

	@Test
	public void declinesCardFailingCheckDigit() throws Exception {
		String url = host + "/cashregister/CRWS/CR.asmx/ProcessTransaction?" + TERMINAL + "&Flag=0&TransactionData=";
		String sale = "<AB><BY>2</BY><C>Sale</C><F>%s</F><Z>12.00</Z></AB>";
		String declined = PosUtils.postFormDefaultTimeout(context, url + URLEncoder.encode(String.format(sale, "4111111111111112"), "UTF-8"));
		String approved = PosUtils.postFormDefaultTimeout(context, url + URLEncoder.encode(String.format(sale, "4111111111111111"), "UTF-8"));
		assertTrue(declined, declined.contains("&lt;AC&gt;005&lt;/AC&gt;"));
		assertTrue(approved, approved.matches("(?s).*&lt;AC&gt;000&lt;/AC&gt;.*&lt;AF&gt;[0-9A-F]{6}&lt;/AF&gt;.*"));
	}
}
