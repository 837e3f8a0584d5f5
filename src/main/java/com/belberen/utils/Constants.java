/*
 * Holds shared lookup tables for the register: arrays of string resource ids used as choice
 * labels, fixed host and category name lists, and two undefined card type records. It also holds
 * two functions that translate status codes between numbering schemes. Arrays are addressed by
 * position, so reordering an entry changes what a stored index selects.
 */
package com.belberen.utils;

import com.belberen.cashregister.R;

public class Constants {
	public static final int[] environmentLabels = new int[] {
		R.string.Production,
		R.string.Prod_Test,
		R.string.Development,
		};

	/**
	 * Has the same length as environmentLabels, three entries each, so an index from 0 to 2
	 * selects one entry from either array.
	 */
	public static final String[] hostNames = new String[] {
		"www.payments.example",
		"webtest.payments.example",
		"webdev.payments.example",
		};

	public static final int[] clerkIdLabels = new int[] {
		R.string.Clerk_Number,
		R.string.Driver_Number,
		R.string.Operator_Number,
		R.string.Employee_Number,
		R.string.Vendor_Number,
		R.string.Server_Id,
		R.string.Bartender_Id,
		R.string.Waiter_Id,
		};

	public static final int[] invoiceNumberLabels = new int[] {
		R.string.Invoice_Number,
		R.string.Ticket_Number,
		R.string.Job_Number,
		R.string.Order_Number,
		};

	public static final String[] cardBrandNames = new String[] {
		"VISA",
		"MASTERCARD",
		"AMEX",
		"DISCOVER",
		"DINERS CLUB",
		"JCB",
		"Private",
		"Undefined",
		};

	/**
	 * Two shared records that differ only in their first code, "08" versus "00".
	 */
	public static final CardTypeInfo undefinedCardType08 = new CardTypeInfo("08", "Undefined", "UN", "");
	public static final CardTypeInfo undefinedCardType00 = new CardTypeInfo("00", "Undefined", "UN", "");

	public static final int[] receiptCopyLabels = new int[] {
		R.string.None,
		R.string.Merchant_Only,
		R.string.Customer_Only,
		R.string.Both,
		};
	/**
	 * Refers to the very same array as receiptCopyLabels, so a change to an element through either
	 * name shows through the other.
	 */
	public static final int[] copiesLabels = receiptCopyLabels;

	public static final int[] tenderTypeLabels = new int[] {
		R.string.None,
		R.string.ACHECheck,
		R.string.Cash,
		R.string.Check,
		R.string.Credit,
		R.string.Gift,
		R.string.Debit,
		R.string.EBT_Cash,
		R.string.EBT_Food_Stamp,
		R.string.Tpago,
		};

	public static final int[] promptModeLabels = new int[] {
		R.string.Always_Ask,
		R.string.Ask_If_Manual,
		R.string.Do_Not_Ask,
		};

	public static final int[] promptModeWithCardNotPresentLabels = new int[] {
		R.string.Always_Ask,
		R.string.Ask_If_Manual,
		R.string.Card_Not_Present,
		R.string.Do_Not_Ask,
		};

	public static final int[] promptModeShortLabels = new int[] {
	    R.string.Ask_If_Manual,
	    R.string.Card_Not_Present,
	    R.string.Do_Not_Ask,
	    };

	public static final int[] valueEntryLabels = new int[] {
		R.string.Want_To_Bypass,
		R.string.Value_Entered,
		R.string.Value_Illegible,
		R.string.Not_On_Card,
		};

	/**
	 * Paired by position with the four valueEntryLabels entries. Index 3, Not_On_Card, maps to
	 * code 0x09 rather than 3.
	 */
	public static int[] entryModeCodes = new int[] {
		 0x00,		// want to bypass
		 0x01,		// entered
		 0x02,		// on card, but not legible
		 0x09,		// not on card
		};

	public static final int[] truncationLabels = new int[] {
		R.string.None,
		R.string.Short,
		R.string.Full,
		};

	public static final String[] merchantCategories = new String[] {
		"Retail",
		"Restaurant",
		"QuickRestaurant",
		"Taxi",
		"Limousine",
		"Delivery",
		"Towing",
		"ECommerce",
		"Direct Marketing / MOTO",
		"Aerolíneas",
		"Agencias de Viajes",
		"Almacenes con y sin Supermercado",
		"Automotores",
		"Cadena de Almacenes",
		"Combustibles y Gasolina",
		"Comercio en General",
		"Comidas Rápidas",
		"Comunicaciones",
		"Consultorios Médicos, laboratorios y ópticas",
		"Donaciones",
		"Droguerías",
		"Educación Formal",
		"Electrodomésticos",
		"Eventos",
		"Grandes Cadenas",
		"Hoteles y Clubes Sociales",
		"Medicina Propagada, Seguros y Clínicas",
		"Otros",
		"Pagos e Impuestos",
		"Restaurantes",
		"Servicio de Correo y carga",
		"Servicios Personales - pagos",
		"Servicios Públicos - pagos",
		"Transporte de Pasajeros y Carga Terrestre",
		"Ventas Especiales",
		};

	/**
	 * Translates a status code into the other numbering: 1 gives 3, 2 and 3 both give 5, 5 gives
	 * 4, and 6 to 8 pass through unchanged. Anything else, including 0 and 4, gives 2.
	 */
	public static int mapStatusCode(int statusCode) {
		switch (statusCode) {
			case 1: return 3;
			case 2:
			case 3: return 5;
			case 5: return 4;
			case 6: return 6;
			case 7: return 7;
			case 8: return 8;
			default: return 2;
		}
	}

	/**
	 * Maps codes in the opposite direction. For example, mapStatusCode(1) is 3 and this method
	 * maps 3 back to 1, while mapStatusCode(5) is 4 and 4 maps back to 5. Value is read only for
	 * code 5, where a null value throws NullPointerException.
	 */
	public static int mapStatusCodeForValue(int statusCode, String value) {
		switch ( statusCode ) {
			case 3: return 1;
			case 4: return 5;
			// Code 5 is what both 2 and 3 map to above, so an empty value chooses 2 and any
			// non-empty value chooses 3.
			case 5: return ( 0 == value.length() ? 2 : 3 );
			case 6: return 6;
			case 7: return 7;
			case 8: return 8;
			default: return 4;
		}
	}
}
