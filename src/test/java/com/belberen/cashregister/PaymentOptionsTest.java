package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.LoginTestSupport.waitForDialog;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.chooseOption;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.ListView;

import com.belberen.stub.server.StandInServer;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CryptoStore;
import com.belberen.utils.CurrencyEditText;

import org.junit.Test;
import org.w3c.dom.Node;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu of the register screen: cash drop, settings report, maintenance (area "pay"). */
@RunWith(RobolectricTestRunner.class)
public class PaymentOptionsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private static CRActivity openOptions() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		register.findViewById(R.id.optionsButton).performClick();
		idle();
		return register;
	}

	@Test
	public void cashDropIsSentAndRecorded() throws Exception {
		CRActivity register = openOptions();
		chooseOption(register, "Cash Drop");
		AlertDialog amount = ShadowAlertDialog.getLatestAlertDialog();
		((CurrencyEditText) amount.findViewById(R.id.editText)).setValue(1250);
		amount.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForDialog("Cash Drop successful");
		long[] totals = AppConfig.getDataStore(context).getCashManipulationTotals("clerk");
		assertEquals(1250, totals[1]);
	}

	@Test
	public void productSyncFromTheMenuBringsANewServerProduct() throws Exception {
		CRActivity register = openOptions();
		Node bagel = StandInServer.addProduct("<item><title>Bagel</title><description>Plain bagel</description><imageURL></imageURL>"
				+ "<code>2002</code><unitOfMeasures>each</unitOfMeasures><price>2.10</price><discount>0.00</discount><discountType>0</discountType>"
				+ "<taxable>0</taxable><quantity>12</quantity><tagCommodityCode></tagCommodityCode><category>Bakery</category><categoryId>20</categoryId>"
				+ "<isStockable>1</isStockable><isVariableAmount>0</isVariableAmount><internalCode>012345678936</internalCode></item>");
		try {
			chooseOption(register, "Sync");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3); // Sync Products
			waitFor(() -> AppConfig.getDataStore(context).getProductByCode("012345678936") != null);
			assertEquals(210, AppConfig.getDataStore(context).getProductByCode("012345678936").getUnitCost());
		} finally {
			StandInServer.removeProduct(bagel);
		}
	}

	@Test
	public void settingsReportListsTheRegisteredTerminal() throws Exception {
		CRActivity register = openOptions();
		chooseOption(register, "Show All Settings");
		ListView rows = (ListView) fragmentIn(register, R.id.middleFragmentHolder).getView().findViewById(R.id.listView);
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < rows.getCount(); i++) {
			for (String cell : (String[]) rows.getItemAtPosition(i)) {
				shown.append(cell).append('|');
			}
		}
		assertTrue(shown.toString(), shown.toString().contains("STANDIN-TERMINAL-1|"));
		assertTrue(shown.toString(), shown.toString().contains("STAND-IN STORE|"));
	}

	@Test
	public void maintenanceKeyRotationChangesTheStoredKey() throws Exception {
		CRActivity register = openOptions();
		String before = CryptoStore.getDataKey(context);
		chooseOption(register, "Maintenance");
		// The clerk has no maintenance permission: a manager approves with the override code.
		ShadowAlertDialog managers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		managers.clickOnItem(0);
		idle();
		AlertDialog code = ShadowAlertDialog.getLatestAlertDialog();
		((CurrencyEditText) code.findViewById(R.id.editText)).setText("4321");
		code.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> fragmentIn(register, R.id.middleFragmentHolder) instanceof MaintenanceFragment);

		chooseOption(register, "Rotate KEK");
		waitForDialog("KEK rotated successfully.");
		assertNotEquals(before, CryptoStore.getDataKey(context));
	}
}
