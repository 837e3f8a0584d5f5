package com.belberen.deviceutils;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.belberen.cashregister.CRActivity;
import com.belberen.cashregister.LoginTestSupport;
import com.belberen.cashregister.R;
import com.belberen.utils.CardDataParser;
import com.belberen.utils.Order;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.Session;
import com.belberen.utils.StringPair;
import com.belberen.utils.Transaction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.NetworkReceiptPrinter;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DevicesPeripheralTest {

	/** A listener that takes every report. */
	static class RecordingListener implements PeripheralListener {

		public void onDisconnected() { }
		public void onStateChanged(PeripheralDevice.ReadyState state) { }
		public void onConnectionChanged(PeripheralDevice device, boolean connected) { }
		public void onTransactionResult(PaymentResult result) { }
		public void onCardResult(StringPair cardData, PeripheralDevice.SwipeResult result) { }
		public void onCardData(String cardData) { }
		public boolean onDeviceSelected(CardDataParser.PaymentCardData data, PeripheralDevice chosen) { return true; }
		public boolean onAddressSelected(String address, PeripheralDevice chosen) { return true; }
		public void onStatusChanged(int status) { }
		public void onPinRequested() { }
		public void onErrorCode(int code) { }
		public void onPinCompleted() { }
		public void onPaperOut() { }
		public void onConnectFailed() { }
	}

	private Context context;
	private NetworkReceiptPrinter printer;
	private final RecordingListener listener = new RecordingListener();

	@Before
	public void setUp() throws Exception {
		LoginTestSupport.resetSingletons();
		context = RuntimeEnvironment.getApplication();
		printer = new NetworkReceiptPrinter(9100);
	}

	@After
	public void tearDown() throws Exception {
		DeviceManager.disconnectAll();
		PrintJobQueue.clearPrinterQueue();
		printer.close();
	}

	private static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(20);
		}
	}

	/** A network printer as the devices screen adds it (address typed, variant 0). */
	private TcpPeripheral addNetworkPrinter() {
		TcpPeripheral device = new TcpPeripheral(context, "127.0.0.1", listener, false, 0);
		assertTrue(device.connect());
		DeviceManager.setPrimaryPeripheral(device);
		DeviceManager.saveAllPeripherals(context);
		return device;
	}

	/** Taps the item with this label in the newest list dialog. */
	private static void choose(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		java.util.List<CharSequence> items = java.util.Arrays.asList(shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(items.indexOf(label));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The register screen's devices screen, with Printer chosen. */
	private CRActivity choosePrinterOnRegister() throws Exception {
		Session.setSetting(context, "CurrentUser", "clerk");
		CRActivity register = Robolectric.buildActivity(CRActivity.class).setup().get();
		// The register connects its configured devices as it opens; what is chosen while that runs is dropped.
		LoginTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		register.showPeripheralDevices();
		shadowOf(Looper.getMainLooper()).idle();
		register.findViewById(R.id.printerDeviceLayout).performClick();
		return register;
	}

	@Test
	public void networkPrinterAddedIsKeptAcrossRestartAndPrintsReceipt() throws Exception {
		// The register screen's devices screen: Printer, Network, Star Micronics, then the address.
		CRActivity register = choosePrinterOnRegister();
		choose(context.getString(R.string.Network));
		choose("Star Micronics");
		AlertDialog address = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) address.findViewById(R.id.editText)).setText("127.0.0.1");
		address.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 500 && Session.getSetting(context, "PrinterAddress").isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertEquals("TCP:127.0.0.1", Session.getSetting(context, "PrinterAddress"));

		DeviceManager.disconnectAll();
		DeviceManager.connectAllPeripherals(context, listener, false);
		assertTrue(DeviceManager.getPrimaryPeripheral() instanceof TcpPeripheral);
		assertTrue(DeviceManager.isPrimaryReady());

		Order order = new Order(context);
		Transaction payment = new Transaction(context);
		payment.setTransactionType("Sale");
		payment.setAmount(250);
		payment.setResponseCode("000");
		payment.markComplete();
		order.addTransaction(payment);
		order.printCopies(false, false);
		String copyLabel = context.getString(R.string.Customer_Copy);
		waitFor(() -> printer.text().contains(copyLabel));
		assertTrue(printer.text().contains(copyLabel));
		assertTrue(printer.text().matches("(?s).*" + context.getString(R.string.Transaction_Type_Colon) + " +Sale\\n.*"));
	}

	@Test
	public void drawerKickReachesPrinter() throws Exception {
		addNetworkPrinter();
		DeviceManager.getPrimaryPeripheral().openCashDrawer();
		waitFor(() -> printer.bytes().length > 0);
		assertEquals(0x07, printer.bytes()[0]);
	}

	@Test
	public void savedUsbBaseIsRecreatedOnRestart() throws Exception {
		DeviceManager.setPrimaryPeripheral(PowaPosPrinter.getInstance(context, "Powa", listener, false, 1));
		DeviceManager.saveAllPeripherals(context);
		DeviceManager.disconnectAll();

		DeviceManager.connectAllPeripherals(context, listener, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DeviceManager.getPrimaryPeripheral() instanceof PowaPosPrinter);
		assertEquals(5, Session.getIntSetting(context, "PrinterConnectionType"));
	}

	@Test
	public void savedNetworkSwiperIsRecreatedOnRestart() throws Exception {
		DeviceManager.setSwiperPeripheral(new TcpPeripheral(context, "127.0.0.1", listener, false, 0));
		DeviceManager.saveAllPeripherals(context);
		DeviceManager.disconnectAll();

		DeviceManager.connectAllPeripherals(context, listener, false);
		assertTrue(DeviceManager.getSwiperPeripheral() instanceof TcpPeripheral);
	}

	@Test
	public void bluetoothPickerSkipsPairedDeviceWithoutName() throws Exception {
		// A paired device that reports no name, next to the register's devices screen.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setBondedDevices(java.util.Collections.singleton(adapter.getRemoteDevice("00:11:22:33:44:66")));
		choosePrinterOnRegister();
		choose(context.getString(R.string.Bluetooth));
		// The nameless device matches no known printer, so the picker says none were found.
		assertEquals(context.getString(R.string.No_Bluetooth_devices_found),
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	@Test
	public void printersMadeWithoutAListenerConnect() throws Exception {
		// The two-argument constructors pass no listener.
		PeripheralDevice tcp = new TcpPeripheral(context, "TCP:127.0.0.1");
		PeripheralDevice network = new NetworkPrinter(context, "TCP:127.0.0.1");
		assertTrue(tcp.connect());
		tcp.disconnect();
		assertTrue(network.connect());
		network.disconnect();
	}

	/** Robolectric hands every device one shared socket; here each device gets a socket of its own. */
	@Implements(BluetoothDevice.class)
	public static class ShadowOwnSocketDevice extends ShadowBluetoothDevice {
		@Implementation
		protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
			return Shadow.newInstanceOf(BluetoothSocket.class);
		}
	}

	@Test
	@Config(shadows = ShadowOwnSocketDevice.class)
	public void swipeReadersKeepListeningAfterAShortRead() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH);
		final int[] drops = {0};
		RecordingListener counting = new RecordingListener() {
			@Override
			public void onDisconnected() {
				drops[0]++;
			}
		};
		for (PeripheralDevice reader : new PeripheralDevice[]{new WoosimPrinter(context, "00:11:22:33:44:77", counting, false, 0),
				new MagneticStripeReader(context, "00:11:22:33:44:78", counting, false, 0)}) {
			assertTrue(reader.connect());
			reader.startListening();
			// The reader enables swipes, then drops what is waiting and listens.
			assertEquals(0x06, shadowOf(reader.btSocket).getOutputStreamSink().read());
			Thread.sleep(200);
			// Two bytes of noise, then nothing: the read times out on a fragment that is no swipe.
			java.io.OutputStream toHost = shadowOf(reader.btSocket).getInputStreamFeeder();
			toHost.write(new byte[]{0x02, 0x10});
			toHost.flush();
			Thread.sleep(2000); // Robolectric's socket hands bytes on within a second
			assertEquals(reader.getClass().getSimpleName(), 0, drops[0]);
			reader.disconnect();
		}
	}

	@Test
	public void sunmiPrinterBeforeItsServiceConnectsLeavesTheRegisterRunning() throws Exception {
		SunmiPrinter sunmi = new SunmiPrinter(context, "localhost", listener);
		assertTrue(sunmi.connect());
		// The drawer button, then the cut after a receipt.
		sunmi.openCashDrawer();
		sunmi.waitBetweenRetries();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		sunmi.disconnect();
	}

	@Test
	public void aztPrinterPadsItsHeaderToTheLineWidth() {
		assertEquals("Lane Open           ", new AztPrinter(context, "", listener, false, 0).padRight("Lane Open", 20));
	}

	@Test
	public void magtekSwipeLeavesNoCardNumberInTheLog() {
		ShadowLog.clear();
		new MagtekHidSwiper(context, null, null).processData("%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?".getBytes());
		assertFalse(ShadowLog.getLogs().isEmpty());
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			assertFalse(item.msg, item.msg.contains("4111111111111111"));
		}
	}
}
