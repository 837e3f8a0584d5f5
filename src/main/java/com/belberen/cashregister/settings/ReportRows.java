package com.belberen.cashregister.settings;

/**
 * Rows of the register settings report (PosUtils.getRegisterSettingsReport).
 */
public class ReportRows {
	/** An empty row, shown as a blank spacer (SettingsFragment). */
	public static final String[] BLANK_ROW = new String[0];
}
