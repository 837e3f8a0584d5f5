package com.belberen.cashregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belberen.cashregister.peripheral.Promotion;
import com.belberen.stub.server.StandInServer;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CartItem;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.Customer;
import com.belberen.utils.DatabaseAdapter;
import com.belberen.utils.Order;
import com.belberen.utils.Session;
import com.belberen.utils.TaxLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The register screen after sign-in: an order built through the screen's own buttons, held and
 * recalled, and Just Exit back to the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterScreenTest {

	private Context context;
	private CRActivity activity;

	private static CartItem product(String code, String title, long price) {
		CartItem item = new CartItem();
		item.setInternalCode(code);
		item.setProductCode(code);
		item.setTitle(title);
		item.setUnitCost(price);
		item.setCategory("Food");
		return item;
	}

	@Before
	public void setUp() throws Exception {
		LoginTestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		// What a sign-in leaves: the clerk and shift, and the synced catalogue, customers and promotions.
		Session.setSetting(context, "CurrentUser", "clerk");
		Session.setSetting(context, "ShiftId", "1001");
		CartItem coffee = product("1001", "Coffee", 250);
		CartItem croissant = product("2001", "Croissant", 175);
		CartItem lunch = product("3001", "Lunch", 600);
		// A variable-price product (the sync keeps isVariableAmount as taxExempt), taxed at 10%.
		CartItem flowers = product("4001", "Flowers", 500);
		flowers.setTaxExempt(true);
		flowers.setTaxable(true);
		TaxLine salesTax = new TaxLine();
		salesTax.setTitle("Sales Tax");
		salesTax.setRate(1000);
		flowers.getTaxes().addDetail(salesTax);
		CartItem sandwich = product("3101", "Sandwich", 0);
		sandwich.setChoices(new ArrayList<>(Arrays.asList(product("3201", "Ham", 0), product("3202", "Cheese", 0))));
		lunch.setComboItems(new ArrayList<>(Arrays.asList(sandwich)));
		// A product sold in sizes: each size is a variation that names the product as its parent.
		CartItem tea = product("5001", "Tea", 0);
		CartItem largeTea = product("5002", "Large Tea", 300);
		largeTea.setParentId("5001");
		tea.setOptions(new ArrayList<>(Arrays.asList(largeTea)));
		DatabaseAdapter store = AppConfig.getDataStore(context);
		ArrayList<CartItem> products = new ArrayList<>(Arrays.asList(coffee, croissant, lunch, flowers, tea));
		for (CartItem item : products) {
			store.saveProduct(item);
		}
		AppConfig.setRecentCategories(context, products);
		AppConfig.setFavoriteCategories(context, products);
		AppConfig.setCategories(context, new ArrayList<>(Arrays.asList(lunch)));
		Customer customer = new Customer(context);
		customer.setFirstName("ALEX");
		customer.setLastName("SAMPLE");
		customer.setCustomerId("1");
		customer.setCustomerNumber("C0001");
		store.saveCustomer(customer);
		Promotion promotion = new Promotion();
		promotion.setCode("SPRING1");
		promotion.setPromoId("501");
		promotion.setName("One off");
		promotion.setType(1);
		promotion.setAmount(100);
		promotion.setStartDate(new Date(System.currentTimeMillis() - 86400000L));
		promotion.setEndDate(new Date(System.currentTimeMillis() + 86400000L));
		store.savePromotions(new ArrayList<>(Arrays.asList(promotion)));

		activity = Robolectric.buildActivity(CRActivity.class).setup().get();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	private View left(int id) {
		return ((ViewGroup) activity.findViewById(R.id.leftFragmentHolder)).findViewById(id);
	}

	private void pick(AdapterView<?> list, int position) {
		// Lays the list out so its rows exist, then taps the row.
		list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 800, 1200);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		idle();
	}

	private void addProduct(String title) {
		GridView grid = (GridView) activity.findViewById(R.id.items_grid);
		for (int i = 0; i < grid.getCount(); i++) {
			if (((CartItem) grid.getItemAtPosition(i)).getTitle().equals(title)) {
				pick(grid, i);
				return;
			}
		}
		throw new AssertionError(title + " not listed");
	}

	private AlertDialog latestDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	/** Taps Select Choice on the combo screen's sandwich row. */
	private AlertDialog openSandwichChoices() {
		((ViewGroup) left(R.id.productLayout)).getChildAt(0).findViewById(R.id.selectChoiceButton).performClick();
		idle();
		return latestDialog();
	}

	private long shownTotal() {
		return ((CurrencyEditText) activity.findViewById(R.id.orderTotal)).getRawValue();
	}

	@Test
	public void buildHoldAndRecallAnOrderThenJustExit() {
		addProduct("Coffee");
		addProduct("Croissant");

		// The combo opens its choice screen; the sandwich's choice is picked before adding.
		addProduct("Lunch");
		ViewGroup comboRows = (ViewGroup) left(R.id.productLayout);
		assertEquals(1, comboRows.getChildCount());
		AlertDialog choices = openSandwichChoices();
		choices.getListView().setItemChecked(0, true);
		choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		left(R.id.addToOrder).performClick();
		idle();

		ListView lines = (ListView) activity.findViewById(R.id.orderList);
		assertEquals(3, lines.getAdapter().getCount());
		assertEquals(250 + 175 + 600, shownTotal());

		// Tapping the coffee line opens the editor; quantity 3 is entered on the keypad.
		pick(lines, 0);
		EditText qty = ((KeypadLineItem) left(R.id.qtyLineItem)).getField();
		left(R.id.keypad_clear).performClick();
		left(R.id.keypad_3).performClick();
		assertEquals("3", qty.getText().toString());
		left(R.id.keypad_positive).performClick();
		idle();
		assertEquals(3 * 250 + 175 + 600, shownTotal());

		click(R.id.customer);
		ListView customers = (ListView) left(R.id.listView);
		for (int i = 0; i < customers.getCount(); i++) {
			if (((Customer) customers.getItemAtPosition(i)).getCustomerNumber().equals("C0001")) {
				pick(customers, i);
			}
		}
		left(R.id.assignCustomer).performClick();
		idle();
		Order order = activity.getCurrentOrder();
		assertEquals("C0001", order.getCustomer().getCustomerNumber());

		click(R.id.promo);
		pick((ListView) left(R.id.listView), 0);
		// The right-hand column's Apply applies the promotion picked on the promotions screen.
		activity.findViewById(R.id.right_side_buttons).findViewById(R.id.applyPromo).performClick();
		idle();
		assertEquals("SPRING1", order.getPromotion().getCode());
		assertEquals(3 * 250 + 175 + 600 - 100, shownTotal());
		assertEquals(-100, ((CurrencyEditText) activity.findViewById(R.id.orderPromotion)).getRawValue());
		assertEquals(3, lines.getAdapter().getCount());
		assertEquals("Ham", ((CartItem) lines.getAdapter().getItem(2)).getComboItems().get(0).getSelectedChoice().getTitle());

		// Hold under a name: the screen starts a new order. Recall brings the lines back.
		click(R.id.heldOrder);
		AlertDialog hold = latestDialog();
		((EditText) hold.findViewById(R.id.editText)).setText("table4");
		hold.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(activity.getCurrentOrder().hasNoItems());
		assertEquals(0, lines.getAdapter().getCount());

		click(R.id.heldOrder);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Order recalled = activity.getCurrentOrder();
		assertEquals("table4", recalled.getNote());
		assertEquals(3, recalled.getItems().size());
		assertEquals(3, ((ListView) activity.findViewById(R.id.orderList)).getAdapter().getCount());
		assertEquals(0, AppConfig.getDataStore(context).getStandardOrders().size());

		// Exit, Just Exit: signed out, back at the login screen.
		click(R.id.button_exit);
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(UserLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertEquals("", Session.getSetting(context, "CurrentUser"));
	}

	@Test
	public void variablePriceLineKeepsItsPriceEditAndATaxExemptOrderHasNoTax() {
		Session.setSetting(context, "TaxPrompt", "1");
		Session.setSetting(context, "PurchaseCardSupport", "0");
		addProduct("Flowers");
		left(R.id.keypad_positive).performClick(); // its price screen adds it at 5.00
		idle();
		addProduct("Coffee");

		// The variable-price line still offers its price after the order's totals were computed.
		pick((ListView) activity.findViewById(R.id.orderList), 0);
		left(R.id.priceLineItem).performClick();
		typeOnKeypad(R.id.keypad_8, R.id.keypad_0, R.id.keypad_0);
		Order order = activity.getCurrentOrder();
		assertEquals(800, order.getItems().get(0).getUnitCost());
		assertEquals(80, order.getTax());
		assertEquals(800 + 80 + 250, shownTotal());

		// Tax exempt, ticked on the card screen: the order has no tax.
		click(R.id.tender);
		click(R.id.credit);
		((KeypadLineItem) left(R.id.taxExemptLine)).getCheckBox().setChecked(true);
		idle();
		assertEquals(0, order.getTax());
		assertEquals(800 + 250, order.getTotal());
	}

	/** Clears the keypad's field, types the keys and confirms. */
	private void typeOnKeypad(int... keys) {
		left(R.id.keypad_clear).performClick();
		for (int key : keys) {
			left(key).performClick();
		}
		left(R.id.keypad_positive).performClick();
		idle();
	}

	@Test
	public void comboOpenedAgainToEditShowsTheChoiceItHas() {
		// Cheese is picked for the sandwich; editing the line works on a copy of the combo.
		addProduct("Lunch");
		AlertDialog choices = openSandwichChoices();
		choices.getListView().setItemChecked(1, true);
		choices.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		left(R.id.addToOrder).performClick();
		idle();

		pick((ListView) activity.findViewById(R.id.orderList), 0);
		activity.findViewById(R.id.right_side_buttons).findViewById(R.id.editComboItems).performClick();
		idle();
		assertEquals(1, openSandwichChoices().getListView().getCheckedItemPosition());
	}

	@Test
	public void sizeChosenForAProductGoesOnTheOrderWithItsParent() {
		addProduct("Tea");
		addProduct("Large Tea");
		assertTrue(activity.getCurrentOrder().getItems().get(0).toXml().contains("<ParentId>5001</ParentId>"));
	}

	@Test
	public void flowersIsUnderTheAToFTabAndItsTaxRoundsToTheNearestCent() {
		Session.setSetting(context, "TaxPrompt", "1");
		// A later sync brings the flowers' sales tax at 8.25%.
		for (CartItem item : AppConfig.getFavoriteCategories(context)) {
			if (item.getTitle().equals("Flowers")) {
				item.getTaxes().getDetails().get(0).setRate(825);
			}
		}
		// Titles starting with F are listed under the "A-F" tab.
		click(R.id.tab_2);
		addProduct("Flowers");
		typeOnKeypad(R.id.keypad_1, R.id.keypad_6, R.id.keypad_3, R.id.keypad_4, R.id.keypad_0, R.id.keypad_0);

		// 8.25% of 1,634.00 is 134.805, which rounds to 134.81.
		Order order = activity.getCurrentOrder();
		assertEquals(163400, order.getItems().get(0).getUnitCost());
		assertEquals(13481, order.getTax());
	}

	@Test
	public void newCustomerIsAddedOnTheServerAndAssigned() throws Exception {
		StandInServer.start();
		Session.setSetting(context, "MerchantId", "5001");
		Session.setSetting(context, "TerminalId", "7001");
		Session.setSetting(context, "Identification", "STANDIN-TERMINAL-1");
		click(R.id.customer);
		click(R.id.addNewCustomer);
		((EditText) left(R.id.customerFirstName)).setText("Robin");
		((EditText) left(R.id.customerLastName)).setText("Guest");
		((EditText) left(R.id.customerPhone)).setText("5550100200");
		left(R.id.addCustomer).performClick();
		try {
			LoginTestSupport.waitFor(() -> activity.getCurrentOrder().getCustomer().getFirstName().equals("Robin"));
			Customer added = activity.getCurrentOrder().getCustomer();
			assertTrue(added.getCustomerNumber().startsWith("C"));
			assertEquals("Robin", Session.findRecordByKey(context, added.getCustomerNumber()).getFirstName());
		} finally {
			// The server keeps the new customer; later tests get its data file's state back.
			StandInServer.reset();
		}
	}

	@Test
	public void customerSearchFindsANameTypedInMixedCase() {
		Customer robin = new Customer(context);
		robin.setFirstName("Robin");
		robin.setLastName("Guest");
		robin.setCustomerId("2");
		robin.setCustomerNumber("C0002");
		Session.storeRecord(context, robin);
		click(R.id.customer);
		((EditText) left(R.id.customerSearch)).setText("Robin");
		idle();

		ListView customers = (ListView) left(R.id.listView);
		assertEquals(1, customers.getCount());
		assertEquals("C0002", ((Customer) customers.getItemAtPosition(0)).getCustomerNumber());
	}

	@Test
	public void enterInAnEmptyPromoSearchAppliesNothing() {
		click(R.id.promo);
		// The Enter key alone, as a keyboard or scanner sends it.
		((EditText) left(R.id.promoSearch)).setText("\n");
		idle();

		assertEquals(1, ((ListView) left(R.id.listView)).getCount());
		assertNull(activity.getCurrentOrder().getPromotion());
	}

	@Test
	public void quantityZeroRemovesTheLine() {
		addProduct("Coffee");
		addProduct("Croissant");
		ListView lines = (ListView) activity.findViewById(R.id.orderList);
		pick(lines, 0);
		left(R.id.keypad_clear).performClick();
		left(R.id.keypad_0).performClick();
		left(R.id.keypad_positive).performClick();
		idle();

		assertEquals(1, lines.getAdapter().getCount());
		assertEquals("Croissant", ((CartItem) lines.getAdapter().getItem(0)).getTitle());
		assertEquals(175, shownTotal());
	}
}
