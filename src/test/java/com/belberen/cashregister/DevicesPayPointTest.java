package com.belberen.cashregister;

import static com.belberen.cashregister.LoginTestSupport.waitFor;
import static com.belberen.cashregister.PaymentTestSupport.addProduct;
import static com.belberen.cashregister.PaymentTestSupport.fragmentIn;
import static com.belberen.cashregister.PaymentTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PayPointPrinter;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.deviceutils.PrintJobQueue;
import com.belberen.deviceutils.apiadapter.PlatformAdapterFactory;
import com.belberen.utils.AppConfig;
import com.belberen.utils.Order;
import com.belberen.utils.Session;
import com.belberen.utils.Transaction;
import com.c.platform.PlatformManager;
import com.c.platform.ProductInfo;
import com.c.platform.peripheral.PeripheralInventory;
import com.elotouch.paypoint.register2.cfd.CFD;
import com.elotouch.paypoint.register2.printer.SerialPort;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import standin.TerminalUsb;

/** The all-in-one terminal's built-in printer and customer display (PayPointPrinter over the platform's devices). */
@RunWith(RobolectricTestRunner.class)
public class DevicesPayPointTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final TerminalUsb usb = new TerminalUsb(context);

	@After
	public void tearDown() {
		DeviceManager.disconnectAll();
		PrintJobQueue.clearPrinterQueue();
	}

	/**
	 * The terminal of this model id, its USB devices plugged in, and its built-in printer as
	 * DeviceManager.createUsbPeripheral makes it on a PayPoint model, set as the receipt printer.
	 */
	private void startTerminal(String modelId) {
		ShadowSystemProperties.override("persist.sys.oem.model.id", modelId);
		// A process finds its platform once (one model per device); each test is a new device.
		ReflectionHelpers.setStaticField(ProductInfo.class, "instance", null);
		ReflectionHelpers.setStaticField(PlatformManager.class, "instance", null);
		ReflectionHelpers.setStaticField(PlatformAdapterFactory.class, "instance", null);
		shadowOf(RuntimeEnvironment.getApplication()).setSystemService(Context.USB_SERVICE, usb);
		PeripheralListener listener = (PeripheralListener) Proxy.newProxyInstance(PeripheralListener.class.getClassLoader(),
				new Class<?>[]{PeripheralListener.class}, (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.TRUE : null);
		PayPointPrinter printer = new PayPointPrinter(context, "", listener, false, 0);
		idle();
		assertTrue(printer.connect());
		DeviceManager.setPrimaryPeripheral(printer);
	}

	private void printSaleReceipt() {
		Order order = new Order(context);
		order.setInvoiceNumber("4711");
		Transaction payment = new Transaction(context);
		payment.setTransactionType("Sale");
		payment.setAmount(250);
		payment.setResponseCode("000");
		payment.markComplete();
		order.addTransaction(payment);
		order.printCopies(false, false);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the receipt's text drawn with ink, as on the terminal
	public void payPoint2PrintsNonAsciiReceiptAndOrderBarcodeAsRasterOnItsStarPrinter() throws Exception {
		usb.plug(1305, 0x0001); // the Star receipt printer
		startTerminal("130");
		Session.setSetting(context, "HeaderLine1", "Café Größe");

		printSaleReceipt();
		waitFor(() -> usb.barHeight() >= 50);
		assertTrue(usb.dotLines() > 100);
		assertEquals(50, usb.barHeight()); // the order number's bars
		assertFalse(usb.text().contains("Caf"));
	}

	@Test
	public void unknownTerminalReportsNoPeripheral() {
		ShadowSystemProperties.override("persist.sys.oem.model.id", "999");
		ReflectionHelpers.setStaticField(ProductInfo.class, "instance", null);
		PeripheralInventory inventory = PlatformManager.createInventory(context);
		inventory.refresh();
		assertFalse(inventory.hasPrinter());
		assertFalse(inventory.hasChannel());
	}

	@Test
	public void payPointRefreshFindsItsReaderAndPrintsReceipt() throws Exception {
		usb.plug(1155, 0x0001); // the barcode reader the platform's printer detector looks for
		startTerminal("110");

		printSaleReceipt();
		String copyLabel = context.getString(R.string.Customer_Copy);
		waitFor(() -> new String(SerialPort.written("/dev/ttyUSB1")).contains(copyLabel));
		assertTrue(new String(SerialPort.written("/dev/ttyUSB1")).contains(copyLabel));
	}

	@Test
	public void cashPaymentShowsPayAndDueOnTheCustomerDisplay() throws Exception {
		CRActivity register = PaymentTestSupport.openRegister();
		usb.plug(1155, 0x0001);
		startTerminal("110");
		((EditText) register.findViewById(R.id.lookup_textQty)).setText("2"); // 3.50 due
		addProduct(register, "Croissant");
		register.findViewById(R.id.tender).performClick();
		idle();
		register.findViewById(R.id.cash).performClick();
		View cash = fragmentIn(register, R.id.leftFragmentHolder).getView();
		cash.findViewById(R.id.tab_bills).performClick();
		cash.findViewById(R.id.bills_1).performClick();

		String symbol = AppConfig.getCurrencySymbol(context);
		waitFor(() -> CFD.shown(2).equals(context.getString(R.string.Due_Colon) + " " + symbol + "2.50"));
		assertEquals(context.getString(R.string.Pay_Colon) + " " + symbol + "1.00", CFD.shown(1));
		assertEquals(context.getString(R.string.Due_Colon) + " " + symbol + "2.50", CFD.shown(2));
	}
}
