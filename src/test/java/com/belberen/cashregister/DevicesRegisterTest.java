package com.belberen.cashregister;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.LegacyPrinter;
import com.belberen.deviceutils.PowaPosPrinter;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CartItem;
import com.belberen.utils.Session;

import app.printer.escape.io.PrinterTransport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import standin.NetworkReceiptPrinter;
import standin.TerminalScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Peripherals as the register screen receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesRegisterTest {

	@After
	public void tearDown() throws Exception {
		DeviceManager.disconnectAll();
		// The product list's search runs 500 ms after its text changes; let it end before the next test resets the app.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Context context;
	private CartItem coffee;

	/** A signed-in register screen with one product in the catalogue. */
	private CRActivity openRegister() throws Exception {
		LoginTestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		Session.setSetting(context, "CurrentUser", "clerk");
		Session.setSetting(context, "ShiftId", "1001");
		coffee = new CartItem();
		coffee.setInternalCode("1001");
		coffee.setProductCode("1001");
		coffee.setTitle("Coffee");
		coffee.setUnitCost(250);
		coffee.setCategory("Food");
		AppConfig.getDataStore(context).saveProduct(coffee);
		AppConfig.setRecentCategories(context, new ArrayList<>(Arrays.asList(coffee)));
		return Robolectric.buildActivity(CRActivity.class).setup().get();
	}

	/** Robolectric shadows only the secure RFCOMM socket (one for all tests); the unit's insecure link is this one. */
	@Implements(BluetoothDevice.class)
	public static class ShadowPairedDevice extends ShadowBluetoothDevice {
		static BluetoothSocket link;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
			return link;
		}
	}

	@Test
	@Config(shadows = ShadowPairedDevice.class)
	public void scannedBarcodeAddsItsProduct() throws Exception {
		// The terminal's Bluetooth scanner unit, paired.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice unit = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(unit).setName("AcmeTerminal S10");
		shadowOf(adapter).setBondedDevices(Collections.singleton(unit));
		ShadowPairedDevice.link = Shadow.newInstanceOf(BluetoothSocket.class);
		TerminalScanner scanner = new TerminalScanner(shadowOf(ShadowPairedDevice.link).getOutputStreamSink(),
				shadowOf(ShadowPairedDevice.link).getInputStreamFeeder());
		LoginTestSupport.resetSingletons();
		Session.setSetting(RuntimeEnvironment.getApplication(), "ScannerConnectionType", "5");
		Session.setSetting(RuntimeEnvironment.getApplication(), "ScannerAddress", "Powa");
		CRActivity activity = openRegister();
		// The base's scanner unit is up once the unit has answered its information requests.
		LoginTestSupport.waitFor(() -> DeviceManager.getScannerPeripheral() instanceof PowaPosPrinter
				&& ((PowaPosPrinter) DeviceManager.getScannerPeripheral()).closeOutputStream());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the connecting dialog closes
		// Scans go to the product list only while the register window has the focus.
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();

		scanner.scan("1001");
		LoginTestSupport.waitFor(() -> activity.getCurrentOrder().getItemCount() == 1);
		assertEquals("Coffee", activity.getCurrentOrder().getItems().get(0).getTitle());

		// The scan engine acknowledges a message (an SSI reply with its checksum); the unit's next scan reaches the host in two reads.
		java.io.OutputStream toHost = shadowOf(ShadowPairedDevice.link).getInputStreamFeeder();
		toHost.write(new byte[]{11, 0, 0x32, 0, 9, 4, (byte) 0xD0, 0, 0, (byte) 0xFF, 0x2C});
		toHost.flush();
		Thread.sleep(300);
		byte[] frame = {9, 0, 0x32, 0, 10, '1', '0', '0', '1'};
		toHost.write(frame, 0, 6);
		toHost.flush();
		Thread.sleep(300);
		toHost.write(frame, 6, 3);
		toHost.flush();
		LoginTestSupport.waitFor(() -> activity.getCurrentOrder().getItemCount() == 2);
		scanner.close();
	}

	@Test
	public void cardSwipedOnReaderReachesCardPayment() throws Exception {
		CRActivity activity = cardPaymentWithReader();
		com.bbpos.convert.a_2.last.swipe("476173******0010", "2512", "DOE/JOHN");
		KeypadLineItem expiry = (KeypadLineItem) activity.findViewById(R.id.expDateLineItem);
		LoginTestSupport.waitFor(() -> "1225".equals(expiry.getField().getText().toString()));
	}

	@Test
	public void cardWithoutExpirySwipedOnReaderReachesCardPayment() throws Exception {
		CRActivity activity = cardPaymentWithReader();
		// The card's track carries no expiry date.
		com.bbpos.convert.a_2.last.swipe("476173******0010", "", "DOE/JOHN");
		KeypadLineItem number = (KeypadLineItem) activity.findViewById(R.id.cardNumberLineItem);
		LoginTestSupport.waitFor(() -> number.getField().getText().toString().endsWith("0010"));
		KeypadLineItem expiry = (KeypadLineItem) activity.findViewById(R.id.expDateLineItem);
		assertEquals("", expiry.getField().getText().toString());
	}

	/** The register with the card reader connected, on the card payment screen for a coffee. */
	private CRActivity cardPaymentWithReader() throws Exception {
		LoginTestSupport.resetSingletons();
		Session.setSetting(RuntimeEnvironment.getApplication(), "SwiperAddress", "BBPos Audio Jack Reader");
		Session.setSetting(RuntimeEnvironment.getApplication(), "SwiperConnectionType", "2");
		CRActivity activity = openRegister();
		// The register screen connects the configured reader when it opens.
		LoginTestSupport.waitFor(() -> DeviceManager.isSwiperReady());
		activity.addLineItem(coffee);
		activity.showCreditPayment(false);
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void cardSwipedOnSerialSwiperReachesCardPayment() throws Exception {
		LoginTestSupport.resetSingletons();
		Session.setSetting(RuntimeEnvironment.getApplication(), "SwiperAddress", "Serial");
		Session.setSetting(RuntimeEnvironment.getApplication(), "SwiperConnectionType", "7");
		CRActivity activity = openRegister();
		LoginTestSupport.waitFor(() -> DeviceManager.isSwiperReady());
		activity.addLineItem(coffee);
		activity.showCreditPayment(false);
		shadowOf(Looper.getMainLooper()).idle();

		PrinterTransport.swipe("%B5105105105105100^DOE/JOHN^2512101?", ";5105105105105100=2512101?");
		KeypadLineItem expiry = (KeypadLineItem) activity.findViewById(R.id.expDateLineItem);
		LoginTestSupport.waitFor(() -> "1225".equals(expiry.getField().getText().toString()));
	}

	@Test
	public void cardSwipedOnNetworkPrinterReachesCardPayment() throws Exception {
		NetworkReceiptPrinter printer = new NetworkReceiptPrinter(9100);
		try {
			LoginTestSupport.resetSingletons();
			Context app = RuntimeEnvironment.getApplication();
			Session.setSetting(app, "PrinterName", "Star network printer");
			Session.setSetting(app, "PrinterConnectionType", "4");
			Session.setSetting(app, "PrinterAddress", "TCP:127.0.0.1");
			Session.setSetting(app, "SwiperAddress", "TCP:127.0.0.1");
			CRActivity activity = openRegister();
			LoginTestSupport.waitFor(() -> DeviceManager.isSwiperReady() && printer.isConnected());
			activity.addLineItem(coffee);
			activity.showCreditPayment(false);
			shadowOf(Looper.getMainLooper()).idle();

			printer.answer("\u0002%B5454545454545454^DOE/JOHN^2512101?;5454545454545454=2512101?\u0003".getBytes());
			KeypadLineItem expiry = (KeypadLineItem) activity.findViewById(R.id.expDateLineItem);
			LoginTestSupport.waitFor(() -> "1225".equals(expiry.getField().getText().toString()));
		} finally {
			printer.close();
		}
	}

	@Test
	public void bluetoothKitchenPrinterThatDropsIsToldItDisconnected() throws Exception {
		CRActivity activity = openRegister();
		// The register connects its configured devices as it opens; it sets the kitchen printer too.
		LoginTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		final boolean[] told = {false};
		DeviceManager.setKitchenPeripheral(new LegacyPrinter(context, "00:11:22:33:44:88", null, false, 0) {
			@Override
			public void onDisconnected() {
				told[0] = true;
			}
		});
		Intent drop = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		drop.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:88"));
		activity.sendBroadcast(drop);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(told[0]);
	}
}
