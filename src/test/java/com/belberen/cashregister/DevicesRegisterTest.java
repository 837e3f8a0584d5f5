package com.belberen.cashregister;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralListener;
import com.belberen.deviceutils.SwipeReaderModelD;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CartItem;
import com.belberen.utils.Session;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Peripherals as the register screen receives them.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesRegisterTest {

	/** A serial scanner whose link carries the given scan. */
	static class StreamScanner extends SwipeReaderModelD {
		StreamScanner(Context context, PeripheralListener listener, String scan) {
			super(context, "00:11:22:33:44:55", listener, false, 0);
			inputStream = new ByteArrayInputStream(scan.getBytes());
			connected = true;
		}
	}

	@After
	public void tearDown() {
		DeviceManager.disconnectAll();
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

	@Test
	public void scannedBarcodeAddsItsProduct() throws Exception {
		CRActivity activity = openRegister();
		// Scans go to the product list only while the register window has the focus.
		activity.getWindow().getDecorView().getViewRootImpl().windowFocusChanged(true);
		shadowOf(Looper.getMainLooper()).idle();

		StreamScanner scanner = new StreamScanner(context, activity, "1001\r");
		DeviceManager.setScannerPeripheral(scanner);
		scanner.startListening();
		LoginTestSupport.waitFor(() -> activity.getCurrentOrder().getItemCount() == 1);
		assertEquals("Coffee", activity.getCurrentOrder().getItems().get(0).getTitle());
	}

	@Test
	public void cardSwipedOnReaderReachesCardPayment() throws Exception {
		LoginTestSupport.resetSingletons();
		Session.setSetting(RuntimeEnvironment.getApplication(), "SwiperAddress", "BBPos Audio Jack Reader");
		Session.setSetting(RuntimeEnvironment.getApplication(), "SwiperConnectionType", "2");
		CRActivity activity = openRegister();
		// The register screen connects the configured reader when it opens.
		LoginTestSupport.waitFor(() -> DeviceManager.isSwiperReady());
		activity.addLineItem(coffee);
		activity.showCreditPayment(false);
		shadowOf(Looper.getMainLooper()).idle();

		com.bbpos.convert.a_2.last.swipe("476173******0010", "2512", "DOE/JOHN");
		KeypadLineItem expiry = (KeypadLineItem) activity.findViewById(R.id.expDateLineItem);
		LoginTestSupport.waitFor(() -> "1225".equals(expiry.getField().getText().toString()));
	}
}
