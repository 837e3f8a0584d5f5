package com.belberen.cashregister;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.belberen.cashregister.peripheral.RegisterDatabase;
import com.belberen.utils.AppConfig;

import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared steps of the registration and login tests (area "login"). */
public final class LoginTestSupport {

	private LoginTestSupport() {
	}

	/** The app keeps its settings store and register database in statics; each test starts with fresh ones. */
	public static void resetSingletons() throws Exception {
		for (Class<?> type : new Class<?>[] { AppConfig.class, RegisterDatabase.class }) {
			Field field = type.getDeclaredField("instance");
			field.setAccessible(true);
			field.set(null, null);
		}
	}

	/** Runs the main looper until the condition holds; the screens work on threads and post back. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}

	static AlertDialog dialogWithMessage(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing() && String.valueOf(shadowOf(dialog).getMessage()).contains(text)) {
			return dialog;
		}
		return null;
	}

	static AlertDialog waitForDialog(final String text) throws InterruptedException {
		waitFor(() -> dialogWithMessage(text) != null);
		return dialogWithMessage(text);
	}
}
