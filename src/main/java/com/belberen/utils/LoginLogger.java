/*
 * Builds AuditMessage entries for login successes, login failures and free-form messages. Each is
 * saved through Session.saveLogEntry, then Session.startSync is called so a background upload can
 * pick it up.
 */
package com.belberen.utils;

import android.content.Context;

public class LoginLogger {
	public void logSuccessfulLogin(final Context context, final String username, final boolean inCarrierOfflineMode) {
		AuditMessage message = new AuditMessage();
		String currentUser;
		// A null or empty username is recorded as "No User". The message text is built from this
		// substituted name too, for example "No User logged in".
		if ((username == null) || (username.length() == 0)) {
			currentUser = "No User";
		} else {
			currentUser = username;
		}
		message.setUserName(currentUser);
		message.logDateAndTime = PosUtils.currentTimestamp();
		message.auditMessage = currentUser + " logged in";
		if (inCarrierOfflineMode) {
			message.auditMessage += " offline";
		}
		// Login entries are created with sent set to true, while logMessage entries start with
		// sent set to false.
		message.sent = true;
		Session.saveLogEntry(context, message);
		Session.startSync(context);
	}

	public void logMessage(final Context context, final String logMessage) {
		AuditMessage message = new AuditMessage();
		// The user is read from the CurrentUser setting rather than passed in. Empty or missing
		// values fall back to "No User".
		String currentUser = Session.getSetting(context, "CurrentUser");
		if ((currentUser == null) || (currentUser.length() == 0)) {
			currentUser = "No User";
		}
		message.setUserName(currentUser);
		message.logDateAndTime = PosUtils.currentTimestamp();
		message.auditMessage = logMessage;
		message.sent = false;
		Session.saveLogEntry(context, message);
		Session.startSync(context);
	}

	public void logFailedLogin(final Context context, final String username, final boolean inCarrierOfflineMode) {
		AuditMessage message = new AuditMessage();
		// The username is stored as given, with no "No User" substitution.
		message.setUserName(username);
		message.logDateAndTime = PosUtils.currentTimestamp();
		message.auditMessage = "Failed";
		if (inCarrierOfflineMode) {
			// Produces "Failed offline log in for: bob" or "Failed log in for: bob". Each branch
			// supplies the space before "log in".
			message.auditMessage += " offline ";
		} else {
			message.auditMessage += " ";
		}
		message.auditMessage += "log in for: " + username;
		message.sent = true;
		Session.saveLogEntry(context, message);
		Session.startSync(context);
	}

}
