package com.belberen.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The payment transaction: the request XML and reply of the gateway, the pending copy Session keeps
 * across a restart, and the row DatabaseAdapter writes.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		restart();
		app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Session.setSetting(app, "CurrentUser", "clerk7");
		Session.setSetting(app, "MerchantId", "M100");
		Session.setSetting(app, "TerminalId", "T200");
		Session.setSetting(app, "SequenceNumber", "41");
	}

	/** The app keeps its configuration (and the key of the card data) in a static; a restart starts without it. */
	private static void restart() throws Exception {
		Field instance = AppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A keyed credit sale of 12.50, filled as CardPaymentFragment.buildTransaction fills it. */
	private Transaction keyedSale() {
		Transaction t = new Transaction(app);
		t.setTenderType(4);
		t.setAdjustedAmount(1250);
		t.setCC("JANE DOE");
		t.setCardType("4111111111111111");
		t.setCheckRef("1230");
		t.setVoided(true);
		t.setHeaderText("12 Main St");
		t.setAuthorizationSource("90210");
		t.setEntryLabel("01");
		t.setStoreNumber("0");
		t.setAttributeType((byte) 0);
		t.setFeeAmount(0);
		new Order(app).fillTransaction(t, false);
		return t;
	}

	@Test
	public void paymentBecomesGatewayRequestAndTakesTheReply() {
		Transaction sale = keyedSale();
		String xml = sale.buildXml();
		assertTrue(xml, xml.contains("<C>Sale</C>"));
		assertTrue(xml, xml.contains("<F>4111111111111111</F>"));
		assertTrue(xml, xml.contains("<AH>12.50</AH>"));
		assertTrue(xml, xml.contains("<B>M100</B>"));
		assertEquals("T200", sale.getTerminalId());

		sale.parseResponse(app, "<AC>000</AC><AD>APPROVAL</AD><AF>OK1234</AF><A>887766</A>");
		assertTrue(sale.isApproved());
		assertEquals("OK1234", sale.getAprvCode());
		assertEquals("887766", sale.getTransactionId());
		assertEquals(app.getString(com.belberen.cashregister.R.string.Approved), sale.getResponseMessage());

		Transaction declined = keyedSale();
		declined.parseResponse(app, "<AC>005</AC><AD>DECLINED</AD>");
		assertFalse(declined.isApproved());
		assertFalse(declined.isPartiallyApproved());
		assertEquals("005", declined.getResponseCode());
		assertEquals("DECLINED", declined.getResponseMessage());

		// A surcharge in the reply is printed under the fee label the settings give.
		Session.setSetting(app, "SwipeFeeLabel", "Card Fee");
		Transaction surcharged = keyedSale();
		surcharged.parseResponse(app, "<AC>000</AC><AD>APPROVAL</AD><CK>1.50</CK>");
		Vector<String> lines = new Vector<>();
		surcharged.addTotals(lines, 40, false, false);
		assertTrue(lines.toString(), lines.toString().contains("Card Fee"));
	}

	@Test
	public void reversalCarriesNoTipOfItsOwn() {
		Transaction sale = keyedSale();
		sale.setTip(200);
		sale.buildReversal();
		String xml = sale.buildXml();
		assertTrue(xml, xml.contains("<C>Reversal</C>"));
		assertFalse(xml, xml.contains("<W>"));
	}

	/** Fields the saved record does not hold: the entry-mode constants reset() sets. */
	private static final List<String> NOT_IN_RECORD = Arrays.asList("posEntryMode", "modeNone", "modeBasic", "modeStandard",
			"modeFull");

	/** Fields with no column in the transactions table. */
	private static final List<String> NO_COLUMN = Arrays.asList("invoiceNumber", "purchaseOrderNumber", "notes", "status",
			"authorizationId", "referenceNumber", "customerEmail", "authorizationCode", "taxAmount", "customerPhone", "receiptEmail",
			"applicationId", "issuerData", "offline", "signatureData", "convenienceFee", "gratuityAmount",
			"authorizationSource", "posEntryMode", "receiptCount", "employeeId", "trackData", "locationText", "modeNone",
			"modeBasic", "modeStandard", "modeFull", "purchaseCode", "encryptedTrack", "statusFlag",
			"settlementAmount", "emvFinished", "direction");

	@Test
	public void pendingTransactionIsLoadedBackWholeAfterRestart() throws Exception {
		Transaction pending = keyedSale();
		pending.incrementSequenceNumber();
		fillFields(pending);
		Session.savePendingTransaction(app, pending);

		restart();
		assertFieldsEqual(pending, Session.loadPendingTransaction(app), NOT_IN_RECORD);
	}

	@Test
	public void savedTransactionRowReadsBackTheSame() throws Exception {
		Transaction sale = keyedSale();
		fillFields(sale);
		sale.setDiscountAmount(-1L);
		sale.setCTLS(-2L);
		sale.setDeviceName("clerk7");
		AppConfig.getDataStore(app).saveTransaction(sale);

		ArrayList<Transaction> rows = AppConfig.getDataStore(app).getUnlinkedTransactions();
		assertEquals(1, rows.size());
		assertFieldsEqual(sale, rows.get(0), NO_COLUMN);

		// The row id handed back by the insert makes the next save overwrite the same row.
		sale.setApprovalCode("NEW1");
		AppConfig.getDataStore(app).saveTransaction(sale);
		rows = AppConfig.getDataStore(app).getUnlinkedTransactions();
		assertEquals(1, rows.size());
		assertEquals("NEW1", rows.get(0).getAprvCode());
	}

	/** Gives every field its own value, so a field restored into another one shows. */
	private static void fillFields(Transaction t) throws Exception {
		int n = 1;
		for (Field f : Transaction.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) {
				continue;
			}
			f.setAccessible(true);
			Class<?> type = f.getType();
			if (type == String.class) {
				f.set(t, "v" + n);
			} else if (type == long.class) {
				f.setLong(t, 1000L + n);
			} else if (type == int.class) {
				f.setInt(t, n);
			} else if (type == char.class) {
				f.setChar(t, (char) ('A' + n % 26));
			} else if (type == byte.class) {
				f.setByte(t, (byte) n);
			} else if (type == boolean.class) {
				f.setBoolean(t, !f.getBoolean(t));
			}
			n++;
		}
	}

	private static void assertFieldsEqual(Transaction expected, Transaction actual, List<String> notStored) throws Exception {
		StringBuilder diff = new StringBuilder();
		for (Field f : Transaction.class.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) || f.getType() == Context.class || f.getName().equals("items")
					|| notStored.contains(f.getName())) {
				continue;
			}
			f.setAccessible(true);
			if (!java.util.Objects.equals(f.get(expected), f.get(actual))) {
				diff.append(f.getName()).append(": ").append(f.get(expected)).append(" != ").append(f.get(actual)).append('\n');
			}
		}
		assertEquals("", diff.toString());
		assertEquals(expected.serializeItems(), actual.serializeItems());
	}
}
