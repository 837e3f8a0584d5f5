/*
 * Builds, when constructed, a map from each code page to a table of two-char rows and hands that
 * map out through getCodePages. Every code page except kanji gets its entry from its own put
 * method. The kanji table is read last from the application's string-array resources, pairing the
 * entry at each index of one array with the entry at the same index of the other. If reading or
 * parsing fails, kanji gets an empty table instead, so the map always holds a CP_KANJI key.
 */
package com.printer.escpos;

import android.content.Context;

import com.cyrilin.sdk.lib.api.printer.PrinterConstants.CodePage;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the character table of each code page. Every row of a table
 * holds two chars: [i][0] and [i][1].
 */
class CodePageTable {
	/**
	 * Used only by loadKanjiTable to reach the application's resources.
	 */
	private Context context;
	/**
	 * Keyed by code page; each value is an array of rows where column 0 and column 1 are the
	 * paired chars.
	 */
	private Map<CodePage, char[][]> codePages = new HashMap<CodePage, char[][]>();

	public CodePageTable(Context context) {
		// Must be assigned before loadKanjiTable runs, because that method reads resources through
		// this field.
		this.context = context;
		putUsaTable();
		putFrenchTable();
		putGermanTable();
		putUkTable();
		putDenmarkTable();
		putSwedenTable();
		putItalyTable();
		putSpainTable();
		putJapanTable();
		putNorwayTable();
		putDenmark2Table();
		putSpain2Table();
		putLatinAmericaTable();
		putJapan2Table();
		putDefaultTable();
		putAdditionalTable();
		loadKanjiTable();
	}

	private void putUsaTable() {
		codePages.put(CodePage.CP_USA,	new char[][] {});
	}

	private void putFrenchTable() {
		codePages.put(CodePage.CP_FRENCH, new char[][] {});
	}

	private void putGermanTable() {
		codePages.put(CodePage.CP_GERMAN, new char[][] {});
	}

	private void putUkTable() {
		codePages.put(CodePage.CP_UK, new char[][] {});
	}

	private void putDenmarkTable() {
		codePages.put(CodePage.CP_DENMARK, new char[][] {});
	}

	private void putSwedenTable() {
		codePages.put(CodePage.CP_SWEDEN, new char[][] {});
	}

	private void putItalyTable() {
		codePages.put(CodePage.CP_ITALY, new char[][] {});
	}

	private void putSpainTable() {
		codePages.put(CodePage.CP_SPAIN, new char[][] {});
	}

	private void putJapanTable() {
		codePages.put(CodePage.CP_JAPAN, new char[][] {});
	}

	private void putNorwayTable() {
		codePages.put(CodePage.CP_NORWAY, new char[][] {});
	}

	private void putDenmark2Table() {
		codePages.put(CodePage.CP_DENMARK2, new char[][] {});
	}

	private void putSpain2Table() {
		codePages.put(CodePage.CP_SPAIN2, new char[][] {});
	}

	private void putLatinAmericaTable() {
		codePages.put(CodePage.CP_LATIN_AMERICA, new char[][] {});
	}

	private void putJapan2Table() {
		codePages.put(CodePage.CP_JAPAN2, new char[][] {});
	}

	private void putAdditionalTable() {
		codePages.put(CodePage.CP_ADDITIONAL, new char[][] {});
	}

	private void putDefaultTable() {
		codePages.put(CodePage.CP_DEFAULT, new char[][] {});
	}

	private void loadKanjiTable() {
		try {
			// The two arrays are matched by index; the loop runs over the first array's length, so
			// a shorter second array throws an index error and lands in the catch.
			int htmlInputTableArrayId = context.getApplicationContext().getResources().getIdentifier("", "array", context.getApplicationContext().getPackageName());
			int printerOutputTableArrayId = context.getApplicationContext().getResources().getIdentifier("kanji_replaces", "array", context.getApplicationContext().getPackageName());
			String[] htmlInputTableStringArray = context.getApplicationContext().getResources().getStringArray(htmlInputTableArrayId);
			String[] printerOutputTableStringArray = context.getApplicationContext().getResources().getStringArray(printerOutputTableArrayId);
			char[][] html_printer = new char[htmlInputTableStringArray.length][2];
			for (int i = 0; i < htmlInputTableStringArray.length; i++) {
				// Each entry is parsed as base-16, so an entry that isn't valid hex throws
				// NumberFormatException; the cast to char keeps only the low 16 bits, so 0x1F600
				// becomes 0xF600.
				html_printer[i][0] = (char) Integer.parseInt(htmlInputTableStringArray[i].replace("", ""), 16);
				html_printer[i][1] = (char) Integer.parseInt(printerOutputTableStringArray[i].replace("", ""), 16);
			}
			codePages.put(CodePage.CP_KANJI, html_printer);
		}
		catch (Exception e){
			// Any failure during lookup, reading or parsing leaves kanji with zero rows rather
			// than a half-filled table.
			codePages.put(CodePage.CP_KANJI, new char[0][0]);
		}
	}
	
	/**
	 * Returns the map itself rather than a copy, so a caller's changes affect every later caller.
	 */
	public final Map<CodePage, char[][]> getCodePages(){
		return codePages;
	}
}
