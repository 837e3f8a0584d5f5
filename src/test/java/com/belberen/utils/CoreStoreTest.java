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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Rules the start job rests on: the start-up database check runs the monthly maintenance, and the
 * database DatabaseAdapter creates keeps what is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreStoreTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		Field instance = AppConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		// No network: the audit-log upload that key creation starts stays on the device.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@Test
	public void databaseCheckRunsMaintenanceOnlyInANewMonth() {
		Session.setSetting(app, "LastMaintenance", PosUtils.currentDate());
		Session.setSetting(app, "SequenceNumber", "57");
		assertTrue(Session.initialize(app));
		assertEquals("57", Session.getSetting(app, "SequenceNumber"));

		Session.setSetting(app, "LastMaintenance", "01/15/20");
		assertTrue(Session.initialize(app));
		assertEquals("1", Session.getSetting(app, "SequenceNumber"));
		assertEquals(PosUtils.currentDate(), Session.getSetting(app, "LastMaintenance"));
	}

	@Test
	public void savedCustomerIsFoundByNumber() {
		Customer customer = new Customer(app);
		customer.setCustomerNumber("C-17");
		customer.setLastName("Doe");
		customer.setCustomerId("77");
		assertTrue(Session.storeRecord(app, customer) > 0);

		Customer found = Session.findRecordByKey(app, "C-17");
		assertEquals("Doe", found.getDisplayLastName());
		assertEquals("77", found.getCustomerId());
	}
}
