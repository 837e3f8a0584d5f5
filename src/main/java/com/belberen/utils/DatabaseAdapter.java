/*
 * Stores and loads the register's point-of-sale data in a local SQLite database. The data covers
 * the catalog (categories, products, a top20 list and per-user favorites), customers, promotions,
 * orders with their line items and payment transactions, per-user shift cash figures, an audit
 * trace and queued retry sends. A nested SQLiteOpenHelper owns the schema and its upgrades. The
 * public methods open the helper's readable or writable database and turn rows into model objects
 * through private read/put helper pairs, which fix each column-to-property pairing. Transactions
 * pass through AppConfig's config loader, which encrypts them when saved and decrypts them when
 * loaded. The current user's shiftInfo row is shared state: saved transactions and cash
 * manipulations adjust its running cash total, so openShift must have created that row first.
 */
package com.belberen.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.belberen.cashregister.peripheral.Promotion;
import com.belberen.cashregister.peripheral.RegisterUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

/**
 * Each public method opens the database on its own, and only some of them are synchronized, so
 * callers must not assume that a series of calls is atomic.
 */
public class DatabaseAdapter
{
	
	/**
	 * Creates the schema the first time the file is opened and migrates it when the stored version
	 * is below the one passed to super. The context is kept for the Session call in onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		final Context context;

		DatabaseHelper(Context context)
		{
			// SQLiteOpenHelper compares version 12 with the version stored in the file. Raising it
			// makes onUpgrade run with the old number on the next open, so any new table or column
			// must be added both to onCreate and to an onUpgrade step.
			super(context, "belberen.db", null, 12);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{

			// Every statement uses if not exists. That lets onUpgrade call onCreate after its own
			// steps, which adds only the missing tables and keeps the rows of existing ones.
			db.execSQL("create table if not exists categories (_id integer primary key autoincrement, "
					+ "_categoryId text not null, _categoryName text not null, _description text not null, _iconUrl text not null, _iconResName text not null);");
			// Products and top20 have identical column lists because readProduct and putProduct
			// serve both tables; a column change must be made to both statements.
			db.execSQL("create table if not exists products (_id integer primary key autoincrement, "
					+ "_internalCode text not null, _title text not null, _sku text not null, _categoryName text not null, _categoryId text not null, _description text not null, " +
                    "_iconUrl text not null, _iconResName text not null, " +
                    "_commodityCode text not null, " +
                    "_isGift integer not null, _isInventory integer not null, _isVariablePrice integer not null, " +
                    "_basePrice integer not null, _isTaxable integer not null, _taxes text not null, _pDiscount integer not null, _pDiscountType integer not null, " +
                    "_isParent integer not null, _parentInternalCode text not null, _modifierValues text not null, _unitOfMeasure text not null, " +
                    "_attributesXML text not null, _unitCost integer not null, _comboXML text not null, _choiceXML text not null);");
			db.execSQL("create table if not exists top20 (_id integer primary key autoincrement, "
					+ "_internalCode text not null, _title text not null, _sku text not null, _categoryName text not null, _categoryId text not null, _description text not null, " +
                    "_iconUrl text not null, _iconResName text not null, " +
                    "_commodityCode text not null, " +
                    "_isGift integer not null, _isInventory integer not null, _isVariablePrice integer not null, " +
                    "_basePrice integer not null, _isTaxable integer not null, _taxes text not null, _pDiscount integer not null, _pDiscountType integer not null, " +
                    "_isParent integer not null, _parentInternalCode text not null, _modifierValues text not null, _unitOfMeasure text not null, " +
                    "_attributesXML text not null, _unitCost integer not null, _comboXML text not null, _choiceXML text not null);");
			// No uniqueness on the user/code pair: addFavorite can store the same pair twice, and
			// removeFavorite then deletes every matching row.
			db.execSQL("create table if not exists favorites (_id integer primary key autoincrement, "
					+ "_userName text not null, _internalCode integer not null);");
			db.execSQL("create table if not exists customers (_id integer primary key autoincrement, "
					+ "_CustomerFirstName text not null, _CustomerLastName text not null, " +
					"_CustomerPhone text not null, _CustomerEmail text not null, _CustomerUniqueId text not null, _CustomerNumber text not null, " +
					"_CustomerOkToEmail text not null, _CustomerDiscount text not null);");
			db.execSQL("create table if not exists promotions (_id integer primary key autoincrement, "
					+ "_promoCode text not null, _promoName text not null, _promoType integer not null, " +
					"_promoStartDate integer not null, _promoEndDate integer not null, _amount integer not null, _promoId text not null);");
			// _holdName is the only unique column. putOrder writes NULL for an empty note, and
			// SQLite allows many NULLs in a unique column, so only non-empty hold names must
			// differ between orders.
			db.execSQL("create table if not exists orders (_id integer primary key autoincrement, "
					+ "_fileType text not null, "
					+ "_shiftId text not null, "
					+ "_timestamp text not null, "
					+ "_invoiceNum text not null, _clerkNum text not null, _customerNum text not null, _CustomerDiscount integer not null, _guestName text not null, "
					+ "_isRefund integer not null, _taxExempt integer not null, _promoCode text not null, _promoId text not null, _promoName text not null, " +
					"_promoType integer not null, _orderDiscount integer not null, _originalInvoiceNumber text not null, _holdName text unique, " +
                    "_swipeFee integer not null, " +
					"_swipeFeeLabel text not null);");
			// Items point at their order through _ordersRowId. Deleting an order row does not
			// delete its items, so deleteOrderWithItems and deleteOrdersForClerk remove them
			// first.
			db.execSQL("create table if not exists ordersLineItems ("
					+ "_id integer primary key autoincrement, _internalCode text not null, _title text not null, _sku text not null, " +
					"_categoryName text not null, _categoryId text not null, _iconUrl text not null, " +
					"_iconResName text not null, _quantity integer not null, _basePrice integer not null, " +
					"_pDiscount integer not null, _pDiscountType integer not null, _isTaxable integer not null, _taxes text not null, _giftNum text not null, "
					+ "_ordersRowId integer not null, _comboXML text not null, FOREIGN KEY(_ordersRowId) REFERENCES orders(_id));");
			// _ordersRowId is the only column here without NOT NULL. Transactions not tied to an
			// order keep it NULL, which is what getUnlinkedTransactions selects.
			db.execSQL("create table if not exists transactions (_id integer primary key autoincrement, _timestamp datetime not null, _address text not null, _approvalCode text not null, _authorizedAmount text not null, "
						+ "_avsRespcnse text not null, _cardInputMethod integer not null, _cardNumber text not null, "
						+ "_cardPresent text not null, _cardReaderType text not null, _cardType text not null, _cashBackAmount text not null, "
						+ "_checkNumber text not null, _clerkNum text not null, _customerNum text not null,"
						+ " _cvvBypassReason text not null, _cvvCode text not null, _cvvResponse text not null, _dataSource text not null, "
						+ "_dataAndTime text not null, _e2eAlogorithm text not null,_e2eFormat text not null,_e2eKsn text not null, _e2eMode text not null, "
						+ "_e2eTransKeySheme text not null,_emvFallbackIndicator text not null,_emvRequestData text not null,_emvResponseData text not null,"
						+ "_expDate text not null, _extendedDiscountAmount integer not null,_extendedDiscountRate integer not null,"
						+ " _extendedLineItemCount integer not null, " + "_fullName text not null, _grandTotal text not null, "
						+ "_invoiceNum text not null, _inquiryFlag text not null,"
						+ "_ksn text not null, _latitude text not null, "
						+ "_longitude text not null, _merchantId text not null, _ordersRowId integer, _orderTags text not null, _origApprovalCode text not null, _origGrandTotal text not null, "
						+ "_origTransDBRowID integer not null, _origTransactionId text not null, _origTransactionType text not null, _pinBlock text not null, _pinEntered integer not null, "
						+ "_posDevId text not null, processorCardType text not null, processorReferenceNumber text not null, "
						+ "processorResponseCode text not null, _purchaseCode text not null, _purchaseLevel integer not null, receiptData1 text not null, receiptData2 text not null, "
						+ "receiptData3 text not null, "
						+ "_referenceNumber text not null, _response text not null, "
						+ "_responseCode text not null, _saleAmount text not null, "
						+ "_settlementAmount text not null,"
						+ "_subTotal text not null, _swipeFee text not null,_swiperManufacturer text not null,_swiperModel text not null,_swiperSerialNumber text not null, _taxAmount text not null, _taxExempt integer not null, _taxPercent integer not null, _taxedAmount text not null, _tenderType integer not null, "
						+ "_terminalId text not null, _tipAmount text not null, "
						+ "_track1Data text not null, _track2Data text not null, "
						+ "_transactionHash text not null, _transactionId text not null, _taxes text not null, _transactionType text not null, _version text not null, "
						+ "_zipCode text not null, FOREIGN KEY(_ordersRowId) REFERENCES orders(_id));");
			// Holds each user's opening balance and the running cash total that updateCashTotal
			// adjusts. Lookups by _userName read the first matching row.
			db.execSQL("create table if not exists shiftInfo (_id integer primary key autoincrement, _userName text not null, " +
					"_timestamp text not null, _shiftId text not null, " +
					"_openingBalance integer not null, _cashTransactionTotal integer not null);");
			db.execSQL("create table if not exists cashManipulations (_id integer primary key autoincrement, " +
					"_userName text not null, _shiftId text not null, " +
					"_amount integer not null, _timestamp text not null);");
			// readTraceEntry reads this table by column position, so the order of these six
			// columns must not change.
			db.execSQL("create table if not exists trace (_id integer primary key autoincrement, " +
				"_userName text not null, _dateTime text not null, " +
				"_message text not null, _login integer DEFAULT 0,_uploaded integer DEFAULT 0);");
			db.execSQL("create table if not exists retrySendData (_id integer primary key autoincrement, " +
					"_type integer not null, _transmissionRequirement integer not null, _URL text not null, " +
					"_retryCount integer not null, _timestamp text not null );");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Decides between a full rebuild and the step-by-step ALTER path below.
			boolean recreateDatabase = false;

			if (oldVersion < 12)
			{
				try
				{
					// succeeds only while the old users table is still present; then the whole schema is rebuilt
					db.execSQL("ALTER TABLE users ADD COLUMN _attributesXML text not null DEFAULT '';");
					recreateDatabase = true;
				} catch (Exception ex)
				{
					// The ALTER throws when there is no users table, and the upgrade then takes
					// the incremental path.
					recreateDatabase = false;
				}
			}

			if (recreateDatabase)
			{
				// Clears the transaction that Session holds as pending at the same time as all
				// stored data is thrown away.
				Session.clearPendingTransaction(context);
				// cashManipulations is not dropped, so its rows survive the rebuild, and
				// onCreate's if not exists leaves that table as it is.
				db.execSQL("DROP TABLE IF EXISTS users");
				db.execSQL("DROP TABLE IF EXISTS categories");
				db.execSQL("DROP TABLE IF EXISTS products");
				db.execSQL("DROP TABLE IF EXISTS top20");
				db.execSQL("DROP TABLE IF EXISTS promotions");
				db.execSQL("DROP TABLE IF EXISTS orders");
				db.execSQL("DROP TABLE IF EXISTS ordersLineItems");
				db.execSQL("DROP TABLE IF EXISTS transactions");
				db.execSQL("DROP TABLE IF EXISTS favorites");
				db.execSQL("DROP TABLE IF EXISTS customers");
				db.execSQL("DROP TABLE IF EXISTS shiftInfo");
				db.execSQL("DROP TABLE IF EXISTS ZReport");
				db.execSQL("DROP TABLE IF EXISTS trace");
				db.execSQL("DROP TABLE IF EXISTS retrySendData");
                db.execSQL("DROP TABLE IF EXISTS failedSignaturesUpload");
				onCreate(db);
			} else
			{
				// The steps add up: each one runs for every version below its threshold. With
				// oldVersion 5, the <6, <7, <8 and <12 steps run in that order, while versions 9
				// to 11 run only the <12 step. SQLite accepts a new NOT NULL column only with a
				// non-null DEFAULT, hence the defaults.
				if (oldVersion < 2)
					db.execSQL("ALTER TABLE products ADD COLUMN _attributesXML text not null DEFAULT '';");
				if (oldVersion < 3)
					db.execSQL("ALTER TABLE top20 ADD COLUMN _attributesXML text not null DEFAULT '';");
				if (oldVersion < 4)
					db.execSQL("ALTER TABLE orders ADD COLUMN _swipeFee integer not null DEFAULT 0;");
				if (oldVersion < 5)
				{
					db.execSQL("ALTER TABLE products ADD COLUMN _unitCost integer not null DEFAULT 0;");
					db.execSQL("ALTER TABLE top20 ADD COLUMN _unitCost integer not null DEFAULT 0;");
				}
				if (oldVersion < 6)
				{
					db.execSQL("ALTER TABLE products ADD COLUMN _comboXML text not null DEFAULT '';");
					db.execSQL("ALTER TABLE top20 ADD COLUMN _comboXML text not null DEFAULT '';");
					db.execSQL("ALTER TABLE products ADD COLUMN _choiceXML text not null DEFAULT '';");
					db.execSQL("ALTER TABLE top20 ADD COLUMN _choiceXML text not null DEFAULT '';");
				}
				if (oldVersion < 7)
				{
					db.execSQL("ALTER TABLE ordersLineItems ADD COLUMN _comboXML text not null DEFAULT '';");
				}
				if (oldVersion < 8)
				{
					db.execSQL("ALTER TABLE orders ADD COLUMN _swipeFeeLabel text not null DEFAULT '';");
				}
				if (oldVersion < 12)
				{
					// Removes two tables that onCreate no longer creates.
					db.execSQL("DROP TABLE IF EXISTS ZReport");
                    db.execSQL("DROP TABLE IF EXISTS failedSignaturesUpload");
				}

				// Creates any table the old schema lacked and leaves the altered tables and their
				// rows in place.
				onCreate(db);
			}

		}
	}

	/**
	 * Opened lazily; close() releases it.
	 */
	private DatabaseHelper dbHelper;
	/**
	 * Passed on to the helper, to the model constructors and to AppConfig lookups.
	 */
	private final Context context;

	/**
	 * Building the helper does not touch the file. The first getReadableDatabase or
	 * getWritableDatabase call opens it and runs onCreate or onUpgrade if needed.
	 */
	public DatabaseAdapter(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(this.context);
	}

	/**
	 * Fills a CartItem from a products or top20 row, using the same column-to-property pairing as
	 * putProduct (for example _description with label and _iconUrl with description). An integer
	 * flag becomes true only when it equals exactly 1.
	 */
	private void readProduct( CartItem item, Cursor cursor )
	{
		item.setInternalCode( cursor.getString(cursor.getColumnIndex("_internalCode")));
		item.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
		item.setProductCode(cursor.getString(cursor.getColumnIndex("_sku")));
		item.setCategory(cursor.getString(cursor.getColumnIndex("_categoryName")));
		item.setCategoryId(cursor.getString(cursor.getColumnIndex("_categoryId")));
		item.setLabel( cursor.getString(cursor.getColumnIndex("_description")) );
		item.setReference(cursor.getString(cursor.getColumnIndex("_iconResName")));
		item.setDescription(cursor.getString(cursor.getColumnIndex("_iconUrl")));
		item.setNote(cursor.getString(cursor.getColumnIndex("_commodityCode")));
		item.setGiftCard(cursor.getInt(cursor.getColumnIndex("_isGift")) == 1);
		item.setManualPrice(cursor.getInt(cursor.getColumnIndex("_isInventory")) == 1);
		item.setTaxExempt(cursor.getInt(cursor.getColumnIndex("_isVariablePrice")) == 1);
		item.setUnitCost(cursor.getLong(cursor.getColumnIndex("_basePrice")));
		item.setTaxable(cursor.getInt(cursor.getColumnIndex("_isTaxable")) == 1);
		// Unlike readLineItem, the stored tax string always goes to the Taxes constructor, even
		// when it is empty.
		item.setTaxes(new Taxes(cursor.getString(cursor.getColumnIndex("_taxes"))));
		item.setDiscountValue(cursor.getLong(cursor.getColumnIndex("_pDiscount")));
		item.setDiscountType(cursor.getInt(cursor.getColumnIndex("_pDiscountType")));
		item.setParentItem(cursor.getInt(cursor.getColumnIndex("_isParent")) == 1);
		item.setParentId(cursor.getString(cursor.getColumnIndex("_parentInternalCode")));
		item.setRemark(cursor.getString(cursor.getColumnIndex("_unitOfMeasure")));
		item.setAttributesXml(cursor.getString(cursor.getColumnIndex("_attributesXML")));
		item.setRealUnitCost(cursor.getLong(cursor.getColumnIndex("_unitCost")));

		// Combo and choice XML need the context to resolve. Rows migrated from old versions hold
		// the empty-string default here.
		item.loadCombo(context, cursor.getString(cursor.getColumnIndex("_comboXML")));
		item.loadChoices(context, cursor.getString(cursor.getColumnIndex("_choiceXML")));
	}

	/**
	 * Mirrors putCategory: _categoryId with name, _categoryName with title, _description with
	 * code, _iconUrl with description and _iconResName with path.
	 */
	private void readCategory(Category cat, Cursor cursor)
	{
		cat.setName(cursor.getString(cursor.getColumnIndex("_categoryId")));
		cat.setTitle(cursor.getString(cursor.getColumnIndex("_categoryName")));
		cat.setCode(cursor.getString(cursor.getColumnIndex("_description")));
		cat.setDescription(cursor.getString(cursor.getColumnIndex("_iconUrl")));
		cat.setPath(cursor.getString(cursor.getColumnIndex("_iconResName")));
	}

	/**
	 * Every NOT NULL column of products and top20 must get a non-null value. If a getter returns
	 * null, db.insert returns -1 and saveProduct or saveTop20Product reports false.
	 */
	private void putProduct(ContentValues values, CartItem item)
	{
		values.put("_internalCode", item.getInternalCode());
		values.put("_title", item.getTitle());
		values.put("_sku", item.getProductCode());
		values.put("_categoryName", item.getCategory());
		values.put("_categoryId", item.getCategoryId());
		values.put("_description", item.getLabel());
		values.put("_iconUrl", item.getDescription());
		values.put("_iconResName", item.getReference());
		values.put("_commodityCode", item.getNote());
		values.put("_isGift", item.isGiftCard() ? 1 : 0);
		values.put("_isInventory", item.isManualPrice() ? 1 : 0);
		values.put("_isVariablePrice", item.isTaxExempt() ? 1 : 0);
		values.put("_basePrice", item.getUnitCost());
		values.put("_isTaxable", item.isTaxable());
		values.put("_taxes", item.getTaxes().toString());
		values.put("_pDiscount", item.getDiscountValue());
		values.put("_pDiscountType", item.getDiscountType());
		values.put("_isParent", item.isParentItem() ? 1 : 0);
		values.put("_parentInternalCode", item.getParentId());
		// CartItem has no value for _modifierValues, so an empty string is stored to satisfy NOT
		// NULL.
		values.put("_modifierValues", "");
		values.put("_unitOfMeasure", item.getRemark());
		values.put("_attributesXML", item.getAttributesXml());
		values.put("_unitCost", item.getRealUnitCost());

		values.put("_comboXML", item.getComboXml());
		values.put("_choiceXML", item.getChoicesXml());
	}

	/**
	 * Only fills the ContentValues; saveCategory does the insert.
	 */
	public synchronized void putCategory(ContentValues values, Category cat)
	{
		values.put("_categoryId", cat.getName());
		values.put("_categoryName", cat.getTitle());
		values.put("_description", cat.getCode());
		values.put("_iconResName", cat.getPath());
		values.put("_iconUrl", cat.getDescription());
	}

	/**
	 * The row's _id goes into setTimestamp. saveOrder and the line-item and transaction lookups
	 * read it back with getTimestamp as the order's row id.
	 */
	private void readOrder(Order order, Cursor cursor)
	{
		order.setTimestamp(cursor.getLong(cursor.getColumnIndex("_id")));
		order.setType(cursor.getInt(cursor.getColumnIndex("_fileType")));
		order.setShiftId(cursor.getString(cursor.getColumnIndex("_shiftId")));
		order.setOrderDatetime(cursor.getString(cursor.getColumnIndex("_timestamp")));
		order.setInvoiceNumber(cursor.getString(cursor.getColumnIndex("_invoiceNum")));
		order.setClerkNumber(cursor.getString(cursor.getColumnIndex("_clerkNum")));
		// When no customer row matches the stored id, a fresh Customer is used, so the order
		// always gets a non-null customer. Either way, the discount saved with the order replaces
		// the one from the customer record.
		Customer customer = getCustomerByUniqueId(cursor.getString(cursor.getColumnIndex("_customerNum")));
		if (customer == null) 
		{
			customer = Customer.obtain(context);
		}
		customer.setDiscount(cursor.getLong(cursor.getColumnIndex("_CustomerDiscount")));
		order.setCustomer(customer);
		order.setCustomerName(cursor.getString(cursor.getColumnIndex("_guestName")));
		order.setRefund(cursor.getInt(cursor.getColumnIndex("_isRefund")) == 1);
		order.setTaxExempt(cursor.getInt(cursor.getColumnIndex("_taxExempt")) == 1);
		// putOrder writes an empty _promoId when there is no promotion, so such orders come back
		// without one. The promotion amount is restored from _orderDiscount.
		String code = cursor.getString(cursor.getColumnIndex("_promoId"));
		if (!code.isEmpty())
		{
			Promotion promotion = new Promotion();
			promotion.setPromoId(code);
			promotion.setCode(cursor.getString(cursor.getColumnIndex("_promoCode")));
			promotion.setName(cursor.getString(cursor.getColumnIndex("_promoName")));
			promotion.setType(cursor.getInt(cursor.getColumnIndex("_promoType")));
			promotion.setAmount(cursor.getLong(cursor.getColumnIndex("_orderDiscount")));
			order.setPromotion(promotion);
		}

		order.setOriginalInvoiceNumber(cursor.getString(cursor.getColumnIndex("_originalInvoiceNumber")));

		// For a NULL _holdName, Cursor.getString returns null, so an order saved with an empty
		// note comes back with a null note rather than "".
		code = cursor.getString(cursor.getColumnIndex("_holdName"));
		order.setNote(code);

		order.setSwipeFee(cursor.getLong(cursor.getColumnIndex("_swipeFee")));
		order.setSwipeFeeLabel(cursor.getString(cursor.getColumnIndex("_swipeFeeLabel")));
	}

	/**
	 * Fills an orders row and changes the order itself by giving an empty datetime the current
	 * timestamp, so the object and the row hold the same value. The row id is not included;
	 * saveOrder decides between insert and update.
	 */
	private void putOrder(ContentValues values, Order order)
	{
		values.put("_fileType", order.getType());
		values.put("_shiftId", order.getShiftId());
		// getOrderDatetime, getCustomer and getNote must all be non-null here, since each is
		// dereferenced.
		if (order.getOrderDatetime().isEmpty())
		{
			order.setOrderDatetime(PosUtils.currentTimestamp());
		}
		values.put("_timestamp", order.getOrderDatetime());
		values.put("_invoiceNum", order.getInvoiceNumber());
		values.put("_originalInvoiceNumber", order.getOriginalInvoiceNumber());
		values.put("_clerkNum", order.getClerkNumber());
		values.put("_customerNum", order.getCustomer().getCustomerId());
		values.put("_CustomerDiscount", order.getCustomer().getDiscount());
		values.put("_guestName", order.getCustomerName());
		values.put("_isRefund", order.isRefund() ? 1 : 0);
		values.put("_taxExempt", order.isTaxExempt() ? 1 : 0);
		// With no promotion, text promo columns get "" and numeric ones 0, which readOrder treats
		// as no promotion.
		values.put("_promoCode", order.getPromotion() == null ? "" : order.getPromotion().getCode());
		values.put("_promoId", order.getPromotion() == null ? "" : order.getPromotion().getPromoId());
		values.put("_promoName", order.getPromotion() == null ? "" : order.getPromotion().getName());
		values.put("_promoType", order.getPromotion() == null ? 0 : order.getPromotion().getType());
		values.put("_orderDiscount", order.getPromotion() == null ? 0 : order.getPromotion().getAmount());
		values.put("_holdName", order.getNote().isEmpty() ? null : order.getNote());

		values.put("_swipeFee", order.getSwipeFee());
		values.put("_swipeFeeLabel", order.getSwipeFeeLabel());
	}

	/**
	 * Reads only the columns ordersLineItems has. Empty tax and gift strings leave the item's own
	 * defaults unchanged.
	 */
	private void readLineItem(CartItem lineItem, Cursor cursor) 
	{
		lineItem.setInternalCode( cursor.getString(cursor.getColumnIndex("_internalCode")));
		lineItem.setTitle(cursor.getString(cursor.getColumnIndex("_title")));
		lineItem.setProductCode(cursor.getString(cursor.getColumnIndex("_sku")));
		lineItem.setCategory(cursor.getString(cursor.getColumnIndex("_categoryName")));
		lineItem.setCategoryId(cursor.getString(cursor.getColumnIndex("_categoryId")));
		lineItem.setDescription(cursor.getString(cursor.getColumnIndex("_iconUrl")));
		lineItem.setReference(cursor.getString(cursor.getColumnIndex("_iconResName")));
		lineItem.setQuantity(cursor.getInt(cursor.getColumnIndex("_quantity")));
		lineItem.setUnitCost(cursor.getLong(cursor.getColumnIndex("_basePrice")));
		lineItem.setDiscountValue(cursor.getLong(cursor.getColumnIndex("_pDiscount")));
		lineItem.setDiscountType(cursor.getInt(cursor.getColumnIndex("_pDiscountType")));
		lineItem.setTaxable(cursor.getInt(cursor.getColumnIndex("_isTaxable")) == 1);
		String str = cursor.getString(cursor.getColumnIndex("_taxes"));
		if (!str.isEmpty()) 
		{
			lineItem.setTaxes(new Taxes(str));
		}
		String gift = cursor.getString(cursor.getColumnIndex("_giftNum"));
		if (!gift.isEmpty()) 
		{
			// The gift number is stored as one delimited string and split back by
			// GiftCardInfo.fromDelimited.
			lineItem.setGiftCardInfo(GiftCardInfo.fromDelimited(gift));
		}
		// Unlike readProduct, the combo XML is parsed without a context.
		lineItem.parseCombo(cursor.getString(cursor.getColumnIndex("_comboXML")));
	}

	/**
	 * rowId is the _id of the parent order, so saveOrder can call this only after the order row
	 * has been inserted.
	 */
	private void putLineItem(ContentValues values, CartItem item, long rowId)
	{
		values.put("_internalCode", item.getInternalCode());
		values.put("_title", item.getTitle());
		values.put("_sku", item.getProductCode());
		values.put("_categoryName", item.getCategory());
		values.put("_categoryId", item.getCategoryId());
		values.put("_iconUrl", item.getDescription());
		values.put("_iconResName", item.getReference());
		values.put("_quantity", item.getQuantity());
		values.put("_basePrice", item.getUnitCost());
		values.put("_pDiscount", item.getDiscountValue());
		values.put("_pDiscountType", item.getDiscountType());
		values.put("_isTaxable", item.isTaxable() ? 1 : 0);
		// A null Taxes object is stored as "", which readLineItem then skips.
		values.put("_taxes", item.getTaxes() == null ? "" : item.getTaxes().toString());
		// getGiftCardInfo is called only for gift cards and must be non-null for them.
		values.put("_giftNum", item.isGiftCard() ? item.getGiftCardInfo().toString() : "");
		values.put("_ordersRowId", rowId);
		values.put("_comboXML", item.getSelectedComboXml());
	}

	/**
	 * Columns pair with Transaction setters through the mapping fixed in this method, not through
	 * their names. A change to one column must be made here, in putTransaction and in onCreate
	 * together. Encrypted fields are still encrypted at this point; callers run decryptFields
	 * afterwards.
	 */
	private void readTransaction(Cursor cursor, Transaction trx)
	{
		trx.setHeaderText(cursor.getString(cursor.getColumnIndex("_address")));
		trx.setApprovalCode(cursor.getString(cursor.getColumnIndex("_approvalCode")));

		CharSequence avsResponse = cursor.getString(cursor.getColumnIndex("_avsRespcnse"));
		// charAt(0) needs a non-empty string; an empty column throws
		// StringIndexOutOfBoundsException out to the caller. The same applies to _cvvResponse
		// below.
		trx.setEntryCode(avsResponse.charAt(0));

		trx.setCardType(cursor.getString(cursor.getColumnIndex("_cardNumber")));
		trx.setVoided(cursor.getInt(cursor.getColumnIndex("_cardPresent")) == 1);
		trx.setCustomerName(cursor.getString(cursor.getColumnIndex("_cardReaderType")));
		trx.setEntryLabel(cursor.getString(cursor.getColumnIndex("_cardType")));
		trx.setBaseAmount(cursor.getLong(cursor.getColumnIndex("_cashBackAmount")));
		trx.setCheckNumber(cursor.getString(cursor.getColumnIndex("_checkNumber")));
		trx.setDeviceName(cursor.getString(cursor.getColumnIndex("_clerkNum")));
		trx.setItemCount(cursor.getInt(cursor.getColumnIndex("_customerNum")));
		// Byte.valueOf parses the stored text, for example "5" becomes 5. Text that is not a
		// number from -128 to 127 throws NumberFormatException.
		trx.setAttributeType(Byte.valueOf(cursor.getString(cursor.getColumnIndex("_cvvBypassReason"))).byteValue());
		trx.setAttributeValue(cursor.getString(cursor.getColumnIndex("_cvvCode")));

		CharSequence cvvResponse = cursor.getString(cursor.getColumnIndex("_cvvResponse"));
		trx.setCvvResponseCode(cvvResponse.charAt(0));
		trx.setAvsAddressCode(cursor.getString(cursor.getColumnIndex("_dataSource")));

		trx.setTerminalId(cursor.getString(cursor.getColumnIndex("_dataAndTime")));

		trx.setCheckRef(cursor.getString(cursor.getColumnIndex("_expDate")));
		trx.setCC(cursor.getString(cursor.getColumnIndex("_fullName")));
		trx.setAdjustedAmount(cursor.getLong(cursor.getColumnIndex("_grandTotal")));
		trx.setMerchantKey(cursor.getString(cursor.getColumnIndex("_invoiceNum")));
		trx.setShiftId(cursor.getString(cursor.getColumnIndex("_ksn")));
        trx.setKValue(cursor.getString(cursor.getColumnIndex("_latitude")));
		trx.setLongitude(cursor.getString(cursor.getColumnIndex("_longitude")));
		trx.setBCode(cursor.getString(cursor.getColumnIndex("_merchantId")));
		trx.setOriginalApprovalCode(cursor.getString(cursor.getColumnIndex("_origApprovalCode")));
		trx.setPOSD(cursor.getLong(cursor.getColumnIndex("_origGrandTotal")));
		trx.setOriginalTransactionId(cursor.getString(cursor.getColumnIndex("_origTransactionId")));
		trx.setDeviceTerminalId(cursor.getString(cursor.getColumnIndex("_origTransactionType")));
		trx.setDeviceTerminalNumber(cursor.getString(cursor.getColumnIndex("_pinBlock")));
		trx.setPinVerified(cursor.getInt(cursor.getColumnIndex("_pinEntered")) == 1);
		trx.setProcessorName(cursor.getString(cursor.getColumnIndex("_posDevId")));
		trx.setBillingAddress(cursor.getString(cursor.getColumnIndex("_purchaseCode")));

		trx.setDefaultMode(cursor.getInt(cursor.getColumnIndex("_purchaseLevel")));
		trx.setBillingZip(cursor.getString(cursor.getColumnIndex("_referenceNumber")));
		trx.setResponseMessage(cursor.getString(cursor.getColumnIndex("_response")));
		trx.setCardToken(cursor.getString(cursor.getColumnIndex("_responseCode")));
		trx.setTaxAmount(cursor.getLong(cursor.getColumnIndex("_saleAmount")));
		trx.setSurchargeAmount(cursor.getLong(cursor.getColumnIndex("_subTotal")));
		trx.setBalanceAmount(cursor.getLong(cursor.getColumnIndex("_taxAmount")));
		trx.setOfflineFlag(cursor.getInt(cursor.getColumnIndex("_taxExempt")) == 1);
		trx.setApprovedAmount(cursor.getLong(cursor.getColumnIndex("_taxPercent")));
		trx.setTenderType(cursor.getInt(cursor.getColumnIndex("_tenderType")));
		trx.setFieldI(cursor.getString(cursor.getColumnIndex("_terminalId")));
		trx.setTip(cursor.getLong(cursor.getColumnIndex("_tipAmount")));
		trx.setRoutingNumber(cursor.getString(cursor.getColumnIndex("_track1Data")));
		trx.setAvsZipCode(cursor.getString(cursor.getColumnIndex("_track2Data")));
		trx.setTransactionId(cursor.getString(cursor.getColumnIndex("_transactionId")));
		trx.setTransactionType(cursor.getString(cursor.getColumnIndex("_transactionType")));
		trx.setVersion(cursor.getString(cursor.getColumnIndex("_version")));
		trx.setAuthorizationSource(cursor.getString(cursor.getColumnIndex("_zipCode")));

		trx.setApprovalIndex(cursor.getInt(cursor.getColumnIndex("_e2eMode")));
		trx.setE2eKsn(cursor.getString(cursor.getColumnIndex("_e2eKsn")));
		trx.setCheckAccountNumber(cursor.getString(cursor.getColumnIndex("_transactionHash")));

		trx.setFeeAmount(cursor.getLong(cursor.getColumnIndex("_taxedAmount")));
		trx.setAmount(cursor.getLong(cursor.getColumnIndex("_authorizedAmount")));
		trx.setCashbackAmount(cursor.getLong(cursor.getColumnIndex("_settlementAmount")));
		trx.setSurcharge(cursor.getLong(cursor.getColumnIndex("_swipeFee")));

		trx.setDueAmount(cursor.getLong(cursor.getColumnIndex("_extendedDiscountAmount")));
		trx.setReceiptSequence(cursor.getLong(cursor.getColumnIndex("_extendedDiscountRate")));
		trx.setEntryIndex(cursor.getInt(cursor.getColumnIndex("_extendedLineItemCount")));


		trx.setOriginalTransactionId(cursor.getString(cursor.getColumnIndex("_origTransactionId")));

		trx.setEntryModeIndex(cursor.getInt(cursor.getColumnIndex("_cardInputMethod")));
		trx.setFieldQ(cursor.getString(cursor.getColumnIndex("_inquiryFlag")));
		trx.setAuthCode(cursor.getString(cursor.getColumnIndex("_emvRequestData")));
		trx.setStoreNumber(cursor.getString(cursor.getColumnIndex("_emvFallbackIndicator")));
		trx.setIdentification(cursor.getString(cursor.getColumnIndex("_emvResponseData")));
		trx.setCardIssuer(cursor.getString(cursor.getColumnIndex("_e2eAlogorithm")));
		trx.setClerkId(cursor.getString(cursor.getColumnIndex("_e2eFormat")));
		// Only the stored value 1 marks the transaction complete; any other value leaves it as
		// constructed.
		if (cursor.getInt(cursor.getColumnIndex("_e2eTransKeySheme")) == 1) {
			trx.markComplete();
		}


		trx.setPartialApproval(cursor.getInt(cursor.getColumnIndex("_swiperManufacturer")) == 1);
		trx.setApplicationLabel(cursor.getString(cursor.getColumnIndex("_swiperModel")));
		trx.setTerminalFlag(cursor.getString(cursor.getColumnIndex("_swiperSerialNumber")));

		trx.setDateTime(cursor.getString(cursor.getColumnIndex("receiptData1")));
		trx.setDateString(cursor.getString(cursor.getColumnIndex("receiptData2")));
		trx.setAuthId(cursor.getString(cursor.getColumnIndex("receiptData3")));

		trx.setItems(cursor.getString(cursor.getColumnIndex("_taxes")));

		trx.setCardLabel(cursor.getString(cursor.getColumnIndex("processorCardType")));
		trx.setProcessorReferenceNumber(cursor.getString(cursor.getColumnIndex("processorReferenceNumber")));
		trx.setFieldD(cursor.getString(cursor.getColumnIndex("processorResponseCode")));

		trx.setReceiptReference(cursor.getString(cursor.getColumnIndex("_orderTags")));
		// A NULL row (no order) reads back as -2, the value that writes NULL again.
		trx.setCTLS(cursor.isNull(cursor.getColumnIndex("_ordersRowId")) ? -2L : cursor.getLong(cursor.getColumnIndex("_ordersRowId")));
		trx.setCashbackAmount2(cursor.getLong(cursor.getColumnIndex("_origTransDBRowID")));
		// The row id goes into setDiscountAmount, the same setter saveTransaction uses right after
		// inserting.
		trx.setDiscountAmount(cursor.getLong(cursor.getColumnIndex("_id")));

}



	/**
	 * Sets every column of the transactions table except _id and _timestamp, which saveTransaction
	 * adds. Because every other column except _ordersRowId is NOT NULL, a getter that returns null
	 * makes the insert or update fail.
	 */
	private void putTransaction(ContentValues values, Transaction trx) {
		values.put("_address", trx.getAvsAddress());
		values.put("_approvalCode", trx.getAprvCode());
		values.put("_avsRespcnse", String.valueOf(trx.getAvsResponse()));
		values.put("_cardNumber", trx.getCardType2());
		values.put("_cardPresent", trx.isOptedIn() ? 1 : 0);
		values.put("_cardReaderType", trx.getCustomerName());
		values.put("_cardType", trx.getCustomerCode());
		values.put("_cashBackAmount", trx.getCashBack());
		values.put("_checkNumber", trx.getTransactionDate());
		values.put("_clerkNum", trx.getDescriptor());
		values.put("_customerNum", trx.getItemCount());
		values.put("_cvvBypassReason", String.valueOf(trx.getAttributeType()));
		values.put("_cvvCode", trx.getCardToken());
		values.put("_cvvResponse", String.valueOf(trx.getCardEntryType()));
		values.put("_dataSource", trx.getExtraInfo());

		values.put("_dataAndTime", trx.getTerminalId());

		values.put("_expDate", trx.getExpirationDate());
		values.put("_fullName", trx.getCardHolderName());
		values.put("_grandTotal", trx.getAmount());

		values.put("_invoiceNum", trx.getAuthCode());

		values.put("_ksn", trx.getShiftId());
        values.put("_latitude", trx.getOrderNumber());
		values.put("_longitude", trx.getCvvResponse());
		values.put("_merchantId", trx.getApplicationLabel());
		values.put("_origApprovalCode", trx.getBatchLabel());
		values.put("_origGrandTotal", trx.getGrossAmount());
		values.put("_origTransactionId", trx.getAuthSource());
		values.put("_origTransactionType", trx.getServerId());
		values.put("_pinBlock", trx.getTableNumber());
		values.put("_pinEntered", trx.isVoided() ? 1 : 0);
		values.put("_posDevId", trx.getPosDevId());
		values.put("_purchaseCode", trx.getSecondaryValue());
		values.put("_purchaseLevel", trx.getStatusCode());
		values.put("_referenceNumber", trx.getBankInfo());
		values.put("_response", trx.getResponseMessage());
		values.put("_responseCode", trx.getResponseCode());
		values.put("_saleAmount", trx.getSequence());
        values.put("_subTotal", trx.getSubtotal());
		values.put("_taxAmount", trx.getDiscount());
		values.put("_taxExempt", trx.isSwiped() ? 1 : 0);
		values.put("_taxPercent", trx.getBalance());
		values.put("_tenderType", trx.getTenderType());

		values.put("_terminalId", trx.getReceiptNumber());

		values.put("_tipAmount", trx.getTip());
		values.put("_track1Data", trx.getAuthMethod());
		values.put("_track2Data", trx.getAvsZipCode());
		values.put("_transactionId", trx.getTransactionId());
		values.put("_transactionType", trx.getTransactionType());
		values.put("_version", trx.getProcessorName2());
		values.put("_zipCode", trx.getAuthResponse());

		values.put("_e2eMode", trx.getRetryCount());

		values.put("_e2eKsn", trx.getReceiptLabel());
		values.put("_transactionHash", trx.getHash());

		values.put("_taxedAmount", trx.getFee());
		values.put("_authorizedAmount", trx.getTransactionTime());
		values.put("_settlementAmount", trx.getTotalAmount());
        values.put("_swipeFee", trx.getSurcharge());


		values.put("_extendedDiscountAmount", trx.getNetworkMessageCode());
		values.put("_extendedDiscountRate", trx.getSequenceNumber());
		values.put("_extendedLineItemCount", trx.getNetworkStatus());

		values.put("_origTransDBRowID", trx.getCashbackAmount2());

		values.put("_cardInputMethod", trx.getEntryMode());
		values.put("_inquiryFlag", trx.getInquiryType());
		values.put("_emvRequestData", trx.getProcessorName());
		values.put("_emvFallbackIndicator", trx.getEntryModeCode());
		values.put("_emvResponseData", trx.getIdentification());

		values.put("_e2eAlogorithm", trx.getReferenceId2());
		values.put("_e2eFormat", trx.getClerkId());
		values.put("_e2eTransKeySheme", trx.isComplete() ? 1 : 0);


		values.put("_swiperManufacturer", trx.isSignatureRequired() ? 1 : 0);
		values.put("_swiperModel", trx.getCustomerAddress());
		values.put("_swiperSerialNumber", trx.getCustomerZip());

		values.put("receiptData1", trx.getBatchNumber());
		values.put("receiptData2", trx.getCheckRef());
		values.put("receiptData3", trx.getAuthId());

		// The transaction's items travel in the _taxes column as the string from serializeItems,
		// and readTransaction hands it back to setItems.
		values.put("_taxes", trx.serializeItems());
		values.put("processorCardType", trx.getMerchantIdentifier());
		values.put("processorReferenceNumber", trx.getProcessorReferenceNumber());
		values.put("processorResponseCode", trx.getTransactionRef());

		values.put("_orderTags", trx.getReceiptReference());
		// values below -1 mean the transaction is not linked to an order
		values.put("_ordersRowId", trx.getSettlementAmount() < -1 ? null : trx.getSettlementAmount());
    }

	/**
	 * The record's id is not written: an insert gets a fresh id, and updateRetryRecord uses
	 * record.id only in its WHERE clause.
	 */
	private void putRetryRecord(ContentValues values, RetryRecord record) {
		values.put("_type", record.type);
		values.put("_transmissionRequirement", record.transmissionRequirement);
		values.put("_URL", record.url);
		values.put("_retryCount", record.retryCount);
		values.put("_timestamp", record.timestamp);
	}

	/**
	 * _type 0 selects RetryRecordFirstType and any other value selects RetryRecordSecondType. The
	 * _transmissionRequirement column is not read back here.
	 */
	private RetryRecord toRetryRecord(Cursor cursor) {
		RetryRecord record;
		if (cursor.getInt(cursor
				.getColumnIndex("_type")) == 0) {
			record = new RetryRecordFirstType();
		} else {
			record = new RetryRecordSecondType();
		}

		record.id = cursor.getInt(cursor
				.getColumnIndex("_id"));
		record.url = cursor.getString(cursor
				.getColumnIndex("_URL"));
		record.retryCount = cursor.getInt(cursor
				.getColumnIndex("_retryCount"));
		record.timestamp = cursor.getString(cursor
				.getColumnIndex("_timestamp"));
		return record;
	}

	/**
	 * The sent flag goes to _login and the failed flag to _uploaded. level, which holds the row
	 * id, is not written.
	 */
	private synchronized void putTraceEntry(ContentValues values, AuditMessage msg) {
		values.put("_userName", msg.getUserName());
		values.put("_dateTime", msg.logDateAndTime);
		values.put("_message", msg.auditMessage);
		values.put("_login", msg.sent);
		values.put("_uploaded", msg.failed);
	}

	/**
	 * Reads by position in the trace column order from onCreate: 0 is _id, stored in level,
	 * through to 5, _uploaded. This works only for queries that ask for all columns.
	 */
	private void readTraceEntry(Cursor cursor, AuditMessage result) {
		result.level = cursor.getInt(0);
		result.setUserName(cursor.getString(1));
		result.logDateAndTime = cursor.getString(2);
		result.auditMessage = cursor.getString(3);
		result.sent = cursor.getInt(4) == 1;
		result.failed = cursor.getInt(5) == 1;
	}

	/**
	 * Fills a Customer from a customers row, including its _id as the record id.
	 */
	private void readCustomer(Cursor cursor, Customer customer)
	{
		customer.setRecordId(cursor.getLong(cursor.getColumnIndex("_id")));
		customer.setFirstName(cursor.getString(cursor.getColumnIndex("_CustomerFirstName")));
		customer.setLastName(cursor.getString(cursor.getColumnIndex("_CustomerLastName")));
		customer.setPhone(cursor.getString(cursor.getColumnIndex("_CustomerPhone")));
		customer.setEmail(cursor.getString(cursor.getColumnIndex("_CustomerEmail")));
		customer.setCustomerId(cursor.getString(cursor.getColumnIndex("_CustomerUniqueId")));
		customer.setCustomerNumber(cursor.getString(cursor.getColumnIndex("_CustomerNumber")));
		customer.setOkToEmail(cursor.getInt(cursor.getColumnIndex("_CustomerOkToEmail")) == 1);
		customer.setDiscount(cursor.getLong(cursor.getColumnIndex("_CustomerDiscount")));
	}

	private void readPromotion(Promotion promotion, Cursor cursor)
	{
		promotion.setCode(cursor.getString(cursor.getColumnIndex("_promoCode")));
		promotion.setName(cursor.getString(cursor.getColumnIndex("_promoName")));
		promotion.setType(cursor.getInt(cursor.getColumnIndex("_promoType")));
		// Dates are stored as epoch milliseconds, the value savePromotions writes from getTime().
		promotion.setStartDate(new Date(cursor.getLong(cursor.getColumnIndex("_promoStartDate"))));
		promotion.setEndDate(new Date(cursor.getLong(cursor.getColumnIndex("_promoEndDate"))));
		promotion.setAmount(cursor.getLong(cursor.getColumnIndex("_amount")));
		promotion.setPromoId(cursor.getString(cursor.getColumnIndex("_promoId")));
	}

	/**
	 * No _id is set, so saveCustomer always adds a new row. The display form of the last name is
	 * what gets stored.
	 */
	private void putCustomer(Customer customer, ContentValues values)
	{
		values.put("_CustomerFirstName", customer.getFirstName());
		values.put("_CustomerLastName", customer.getDisplayLastName());
		values.put("_CustomerPhone", customer.getPhone());
		values.put("_CustomerEmail", customer.getEmail());
		values.put("_CustomerUniqueId", customer.getCustomerId());
		values.put("_CustomerNumber", customer.getCustomerNumber());
		values.put("_CustomerOkToEmail", customer.isOkToEmail());
		values.put("_CustomerDiscount", customer.getDiscount());
	}

	/**
	 * String.valueOf turns a null name into the text "null", so a null argument deletes only rows
	 * whose name is literally "null". The same holds for the next two helpers.
	 */
	private void deleteShiftInfo(String userName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("shiftInfo", "_userName = ?", new String[] { String.valueOf(userName) });
	}

	private void deleteCashManipulations(String userName) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("cashManipulations", "_userName = ?", new String[] { String.valueOf(userName) });
	}

	private void deleteTransactionsForClerk(String clerkId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("transactions", "_clerkNum = ?", new String[] { String.valueOf(clerkId) });
	}

	/**
	 * Saves a payment and updates the drawer cash for the current user. It returns the row id, or
	 * -1 for balance inquiries and on any failure.
	 */
	public long saveTransaction(Transaction trx)
	{
		if (!trx.isBalanceInquiry())
		{
			// Encryption is applied to this copy only, and the values are taken from it, so trx
			// itself is not passed to encryptFields.
			Transaction clone = new Transaction(context, trx);

			long record = -1;

			try
			{
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				AppConfig.getConfigLoader(context).encryptFields(clone);

				ContentValues values = new ContentValues();
				// The save time is stored in Date.toString form; deleteTransactionSignature sorts
				// by this text.
				values.put("_timestamp", Calendar.getInstance().getTime().toString());
				putTransaction(values, clone);

				// getAuthorizedAmount serves as the stored row id: -1 means not yet saved, and any
				// other value updates the row with that _id.
				record = trx.getAuthorizedAmount();
				if (record == -1) {
					record = db.insert("transactions", null, values);
					// The new row id is written to the caller's trx, not to the copy, so a second
					// save of the same trx takes the update branch.
					trx.setDiscountAmount(record);
				} else {
					// The update count is ignored, so an id that matches no row is still returned
					// as if it were saved.
					db.update("transactions", values, "_id=" + record, null);
				}

				// Runs on both insert and update, so each save of an approved transaction moves
				// the total again. Examples: an approved cash sale of 1500 adds 1500, a cancelled
				// one subtracts 1500, a card sale with 2000 cash back subtracts 2000, and a cash
				// advance subtracts its amount.
				if (trx.isApproved())
				{
					long cashTotal = 0;

					if (trx.isCash())
					{
						if (trx.isCancelled())
							cashTotal -= trx.getAmount();
						else
							cashTotal += trx.getAmount();
					} else if (trx.hasCashBack())
						cashTotal -= trx.getCashBack();
					else if (trx.isCashAdvance())
						cashTotal -= trx.getAmount();

					if (cashTotal != 0)
						updateCashTotal(cashTotal);
				}
			} catch (Exception ex)
			{
				ex.printStackTrace();
				Session.logUser(context, ex.toString());
				// Any exception, including one from encryptFields, gives -1, even if the row was
				// already written.
				record = -1;
			}

			return record;
		}

		return -1;
	}

	/**
	 * Insert only, with no check on _CustomerUniqueId, so duplicates can exist. It returns the new
	 * row id, or -1 when insert fails or throws.
	 */
	public long saveCustomer(Customer customer)
	{
		long customerId = -1;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putCustomer(customer, values);

			customerId = db.insert("customers", null, values);

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return customerId;
	}

	/**
	 * Inserts a new order with its line items, or updates the order row of one that was already
	 * saved. It returns the row id, or -1 on failure.
	 */
	public synchronized long saveOrder(Order order)
	{
		long orderId = -1l;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putOrder(values, order);

			// getTimestamp holds the row id that readOrder and this method set; -1 marks an order
			// that has not been saved.
			orderId = order.getTimestamp();

			if (orderId == -1l)
			{
				// Unlike plain insert, insertWithOnConflict throws on a constraint failure. A
				// second order with the same non-empty hold name therefore lands in the catch and
				// returns -1.
				orderId = db.insertWithOnConflict( "orders", null, values, SQLiteDatabase.CONFLICT_ROLLBACK );
				order.setTimestamp(orderId);

				if (orderId > -1)
				{
					// Line items are written only with the first insert, each by a separate plain
					// insert whose -1 result is not checked. The update branch leaves existing
					// items as they are.
					for (CartItem item : order.getItems())
					{
						values = new ContentValues();
						putLineItem(values, item, orderId);
						db.insert("ordersLineItems", null, values);
					}
				}
			} else
			{
				// Rewrites the order's own columns only; the row is chosen by the id held in
				// getTimestamp.
				db.updateWithOnConflict("orders", values, "_id=" + orderId, null, SQLiteDatabase.CONFLICT_ROLLBACK);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
			Session.logUser(context, ex.toString());
			orderId = -1;
		}

		return orderId;
	}

	/**
	 * Returns the shift id of the first shiftInfo row for this user, or "" when there is none or
	 * the query fails.
	 */
	public String getShiftId(String clerkNum)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("shiftInfo");

		String shiftId = "";
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_userName = ?",
					new String[] { String.valueOf(clerkNum) }, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				shiftId = cursor.getString(cursor.getColumnIndex("_shiftId"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return shiftId;
	}

	/**
	 * The current user's transactions with no order, newest first and decrypted. There is no catch
	 * here, so query or read errors reach the caller.
	 */
	public ArrayList<Transaction> getUnlinkedTransactions()
	{
		ArrayList<Transaction> list = new ArrayList<Transaction>();
		SQLiteDatabase readable = dbHelper.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("transactions");
		Cursor cursor = builder.query(readable, null, "_ordersRowId IS NULL AND _clerkNum = ?",
				new String[] { String.valueOf(AppConfig.getCurrentUser(context)) }, null, null, "_id DESC");

		if (cursor != null && cursor.moveToFirst())
		{
			do
			{
				Transaction trx = new Transaction(context);
				readTransaction(cursor, trx);
				AppConfig.getConfigLoader(context).decryptFields(trx);
				list.add(trx);
			} while (cursor.moveToNext());
		}

		if (cursor != null)
			cursor.close();

		return list;
	}

	/**
	 * Loads orders newest first, each with its line items and transactions. orderType -1 means any
	 * type, and an empty clerkId means any clerk.
	 */
	public ArrayList<Order> getOrdersByClerkAndType(String clerkId, int orderType)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("orders");

		ArrayList<Order> orders = new ArrayList<Order>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String where = "";
			String[] whereArgs = null;

			// Example: orderType 2 with clerk "7" gives "_fileType = '2' AND _clerkNum = ?" with
			// ["7"]. -1 with "" leaves the selection empty, which selects every row.
			if (orderType != -1)
				where += "_fileType = '" + orderType + "'";
			if (!clerkId.isEmpty())
			{
				if (!where.isEmpty())
				{
					where += " AND ";
				}

				where += "_clerkNum" + " = ?";
				whereArgs = new String[] { clerkId };
			}

			cursor = builder.query(db, null, where, whereArgs, null, null, "_id DESC");
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					Order order = new Order(context);
					// readOrder looks up the customer with its own query while this cursor is
					// still open.
					readOrder(order, cursor);

					builder = new SQLiteQueryBuilder();
					builder.setTables("ordersLineItems");
					// Orders without line items keep whatever items the Order constructor gave
					// them.
					Cursor cursor2 = builder.query(db, null, "_ordersRowId = '" + order.getTimestamp() + "'", null, null, null, null);
					if (cursor2 != null && cursor2.moveToFirst())
					{
						ArrayList<CartItem> items = new ArrayList<CartItem>();
						do {
							CartItem lineItem = new CartItem();
							readLineItem(lineItem, cursor2);
							items.add(lineItem);
						} while (cursor2.moveToNext());
						order.setItems(items);
					}
					if (cursor2 != null)
						cursor2.close();

					builder = new SQLiteQueryBuilder();
					builder.setTables("transactions");
					cursor2 = builder.query(db, null, "_ordersRowId = '" + order.getTimestamp() + "'", null, null, null, null);
					if (cursor2 != null && cursor2.moveToFirst())
					{
						ArrayList<Transaction> trxns = new ArrayList<Transaction>();
						long stuff;
						do {
							Transaction trx = new Transaction(context);
							readTransaction(cursor2, trx);
							AppConfig.getConfigLoader(context).decryptFields(trx);
							// Only approved sales add to the order totals. Two such sales with
							// tips of 100 and 250 raise the order tip by 350.
							if (trx.isApproved() && trx.isSale())
							{
								if (trx.hasTip()) 
								{
									stuff = order.getTip() + trx.getTip();
									order.setTip(stuff);
								}
								if (trx.hasCashBack()) 
								{
									stuff = order.getCashBack() + trx.getCashBack();
									order.setCashBack(stuff);
								}
							}
							trxns.add(trx);
						} while (cursor2.moveToNext());
						// toXml runs after all tips and cash back are summed but before
						// setTransactions, and every transaction of the order receives the same
						// XML.
						for (Transaction trx : trxns)
						{
							trx.setReceiptReference(order.toXml());
						}
						order.setTransactions(trxns);
					}
					if (cursor2 != null)
						cursor2.close();

					orders.add(order);
				} while (cursor.moveToNext());
			}
		} catch (Exception e)
		{
			// An exception ends the loop, and the orders read up to that point are still returned.
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return orders;
	}

	/**
	 * With current true, only promotions whose start and end include this moment are kept, both
	 * ends inclusive. A promotion ending exactly now is still listed.
	 */
	public ArrayList<Promotion> getPromotions(boolean current)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("promotions");

		Cursor cursor = null;
		ArrayList<Promotion> list = new ArrayList<Promotion>();
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				Date now = new Date();
				do
				{
					Promotion promotion = new Promotion();
					readPromotion(promotion, cursor);
					if (current)
					{
						if (promotion.getStartDate().compareTo(now) <= 0 && promotion.getEndDate().compareTo(now) >= 0)
						{
							list.add(promotion);
						}
					} else
					{
						list.add(promotion);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Picks the customer sort column. For example, (1, false) gives "_CustomerLastName DESC", and
	 * any code outside 0 to 4 falls back to _CustomerUniqueId.
	 */
	private String buildSortOrder(int orderBy, boolean ascending )
	{
		String direction = ascending ? " ASC" : " DESC";

		String splitId = "_CustomerUniqueId" + direction;

		switch (orderBy)
		{
			case 0:
				splitId = "_CustomerNumber" + direction;
				break;

			case 1:
				splitId = "_CustomerLastName" + direction;
				break;

			case 2:
				splitId = "_CustomerFirstName" + direction;
				break;
			case 3:
				splitId = "_CustomerPhone" + direction;
				break;
			case 4:
				splitId = "_CustomerEmail" + direction;
				break;
		}

		return splitId;
	}

	/**
	 * Empties the rows of every table and keeps the schema. If one delete throws, the tables after
	 * it keep their rows.
	 */
	public synchronized void clearAllTables()
	{
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("categories", null, null);
			db.delete("products", null, null);
			db.delete("top20", null, null);
			db.delete("promotions", null, null);
			db.delete("orders", null, null);
			db.delete("ordersLineItems", null, null);
			db.delete("customers", null, null);
			db.delete("transactions", null, null);
			db.delete("favorites", null, null);
			db.delete("shiftInfo", null, null);
			db.delete("cashManipulations", null, null);
			db.delete("trace", null, null);
			db.delete("retrySendData", null, null);
		} catch (Exception ex)
		{
			ex.printStackTrace();
			Session.logUser(context, ex.toString());
		}
	}

	/**
	 * True only when insert returns a row id; insert reports failure as -1 instead of throwing.
	 */
	public synchronized boolean saveCategory(Category category)
	{
		boolean saved = false;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putCategory(values, category);
			if (db.insert("categories", null, values) > -1)
				saved = true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return saved;
	}

	/**
	 * Replaces all promotions. The old rows are deleted before any insert, so an empty list, or
	 * inserts that fail (these return -1 silently), leave the table emptier than before.
	 */
	public void savePromotions(ArrayList<Promotion> promotions)
	{
		try
		{
			Log.d("DBAdapter", "savePromotions");
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("promotions", null, null);


			ContentValues values;

			int count = promotions.size();

			for (int i = 0; i < count; i++) {
				Promotion promotion = promotions.get(i);
				values = new ContentValues();
				values.put("_promoCode", promotion.getCode());
				values.put("_promoName", promotion.getName());
				values.put("_promoType", promotion.getType());
				values.put("_promoStartDate", promotion.getStartDate().getTime());
				values.put("_promoEndDate", promotion.getEndDate().getTime());
				values.put("_amount", promotion.getAmount());
				values.put("_promoId", promotion.getPromoId());

				db.insert("promotions", null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds amount in SQL to every shiftInfo row of the current user; a negative amount such as
	 * -500 becomes "+ -500" and lowers the total. With no shift row nothing changes, yet true is
	 * returned. Errors are swallowed and give false.
	 */
	public boolean updateCashTotal(long amount)
	{
		boolean record = false;
		try
		{
			String clerkId = AppConfig.getCurrentUser(context);
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			String query = "UPDATE shiftInfo SET " + "_cashTransactionTotal = _cashTransactionTotal + "
							+ amount + " WHERE " + "_userName = ?";
			db.execSQL(query, new Object[] { String.valueOf(clerkId) });
			record = true;
		} catch (Exception e)
		{

		}
		return record;
	}

	/**
	 * Same as saveCategory but for products, using putProduct.
	 */
	public synchronized boolean saveProduct(CartItem item)
	{
		Boolean record = false;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putProduct(values, item);
			if (db.insert("products", null, values) > -1)
				record = true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return record;
	}

	public synchronized boolean saveRetryRecord(RetryRecord record)
	{
		boolean result = false;

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putRetryRecord(values, record);

			// Autoincrement ids start at 1, so any successful insert passes the > 0 test.
			if (db.insert("retrySendData", null, values) > 0)
				result = true;

		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	public synchronized boolean saveTraceEntry(AuditMessage trace) {
		boolean result = false;

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putTraceEntry(values, trace);

			if (db.insert("trace", null, values) > 0)
				result = true;

		} catch(Exception ex) {
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * Adds a new shift row with a zero cash total and does not remove earlier rows for the same
	 * user.
	 */
	public boolean openShift(String userName, String shiftId, String timestamp, long openingBalance) 
	{
		boolean record = false;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("_userName", userName);
			values.put("_shiftId", shiftId);
			values.put("_timestamp", timestamp);
			values.put("_openingBalance", openingBalance);
			values.put("_cashTransactionTotal", 0);
			if (db.insert("shiftInfo", null, values) > -1)
				record = true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return record;
	}

	/**
	 * Opening balance of the current user's shift, or -1 when there is no shift row or the read
	 * fails.
	 */
	public long getOpeningBalance() 
	{
		long result = -1;
		Cursor cursor = null;
		String clerkId = AppConfig.getCurrentUser(context);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("shiftInfo");
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_userName = ?", new String[] { String.valueOf(clerkId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) 
			{
				result = cursor.getLong(cursor.getColumnIndex("_openingBalance"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * "" when the user has no shift row.
	 */
	public String getShiftTimestamp(String clerkId)
	{
		String result = "";

		Cursor cursor = null;
		try
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("shiftInfo");

			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_userName = ?", new String[] { String.valueOf(clerkId) }, null, null, null);

			if (cursor != null && cursor.moveToFirst()) 
			{
				result = cursor.getString(cursor.getColumnIndex("_timestamp"));
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Items first, then the order row that they reference.
	 */
	public void deleteOrderWithItems(long orderId) 
	{
		deleteLineItems(orderId);
		deleteOrderById(orderId);
	}

	/**
	 * Same as saveProduct but for the top20 table.
	 */
	public synchronized boolean saveTop20Product(CartItem item)
	{
		Boolean result = false;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putProduct(values, item);
			if (db.insert("top20", null, values) > -1)
				result = true;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return result;
	}

	/**
	 * retryCount is increased on the object before writing, and it stays increased even when the
	 * update fails. True only when exactly one row changed.
	 */
	public synchronized boolean updateRetryRecord(RetryRecord record) {
		boolean result = false;

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			record.retryCount++;
			putRetryRecord(values, record);

			int count = db.update("retrySendData", values, "_id=" + record.id, null);
			if (count == 1)
				result = true;

		} catch(Exception ex) {
		}

		return result;
	}

	/**
	 * Uses level, which holds the row id from readTraceEntry, to pick the row to rewrite.
	 */
	public synchronized boolean updateTraceEntry(AuditMessage trace) {
		boolean result = false;

		try {
			SQLiteDatabase db = dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			putTraceEntry(values, trace );

			int count = db.update("trace", values, "_id=" + trace.level, null);
			if (count == 1)
				result = true;

		} catch(Exception ex) {
		}

		return result;
	}

	/**
	 * Adjusts the shift cash total before the row is stored, and returns true even if the insert
	 * returns -1. A negative amount counts as cash out in getCashManipulationTotals.
	 */
	public boolean addCashManipulation(String userName, String shiftId, String timestamp, long amount)
	{
		boolean record = false;
		try 
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("_userName", userName);
			values.put("_shiftId", shiftId);
			values.put("_timestamp", timestamp);
			values.put("_amount", amount);
			updateCashTotal(amount);
			db.insert("cashManipulations", null, values);
			record = true;
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
		return record;
	}

	/**
	 * Opening balance plus running cash total, for example 10000 + (-2500) = 7500. Returns 0 when
	 * the current user has no shift row.
	 */
	public long getCashTotal() 
	{
		long result = 0;

		Cursor cursor = null;
		String clerkId = AppConfig.getCurrentUser(context);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("shiftInfo");
		try 
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_userName = ?", new String[] { String.valueOf(clerkId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) 
			{
				long transactionTotal = cursor.getLong(cursor.getColumnIndex("_cashTransactionTotal"));
				long openingBalance = cursor.getLong(cursor.getColumnIndex("_openingBalance"));
				result = transactionTotal + openingBalance;
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Order matters: the orders are loaded first so their ids are known, and the signature lookup
	 * runs while the transactions still exist. Then transactions, orders, cash manipulations and
	 * the shift row are removed. The loaded orders are returned.
	 */
	public ArrayList<Order> deleteOrdersForClerk(String clerkId) 
	{
		ArrayList<Order> orders = getOrdersByClerkAndType(clerkId, -1);

		for (Order order : orders)
		{
			long orderId = order.getTimestamp();
			deleteLineItems(orderId);
			deleteTransactionSignature(orderId);
		}

		deleteTransactionsForClerk(clerkId);
		deleteOrdersByClerk(clerkId);
		deleteCashManipulations(clerkId);
		deleteShiftInfo(clerkId);

		return orders;
	}

	/**
	 * Removes every line item of one order.
	 */
	public void deleteLineItems(long orderId) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("ordersLineItems", "_ordersRowId = " + orderId, null);
	}

	/**
	 * One entry per shiftInfo row, so a user with several shift rows appears several times.
	 */
	public ArrayList<String> getShiftUserNames() 
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("shiftInfo");

		ArrayList<String> userNames = new ArrayList<String>();
		Cursor cursor = null;
		try 
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, new String[] { "_userName" }, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) 
			{
				do {
					userNames.add(cursor.getString(cursor.getColumnIndex("_userName")));
				} while (cursor.moveToNext());
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		return userNames;
	}

	/**
	 * Deletes only the order row; deleteOrderWithItems also removes its items.
	 */
	public void deleteOrderById(long orderId) 
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("orders", "_id = " + orderId, null);
	}

	/**
	 * Returns [cash in, cash out], both as positive numbers. Amounts 500, -200 and -300 give [500,
	 * 500]. Read errors are swallowed and return the totals reached so far.
	 */
	public long[] getCashManipulationTotals(String clerkId) 
	{
		long[] result = new long[2];
		long cashInTotal = 0;
		long cashOutTotal = 0;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		try 
		{
			SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
			builder.setTables("cashManipulations");

			String selection = "_userName = ?";
			String[] columns = new String[] { "_amount" };
			cursor = builder.query(db, columns, selection, new String[] { String.valueOf(clerkId) }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) 
			{
				long value;
				do
				{
					value = cursor.getLong(cursor.getColumnIndex("_amount"));
					if (value < 0) 
					{
						cashOutTotal = cashOutTotal + (value * -1);
					}
					else
					{
						cashInTotal = cashInTotal + value;
					}
				} while (cursor.moveToNext());
			}
		} 
		catch (Exception e) 
		{
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		result[0] = cashInTotal;
		result[1] = cashOutTotal;
		return result;
	}

	/**
	 * First products row with this internal code, or null when none matches or the read fails.
	 */
	public CartItem getProductByCode(String code)
	{
		CartItem item = null;
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("products");

		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_internalCode" + " = ?", new String[] { String.valueOf(code) }, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				item = new CartItem();
				readProduct(item, cursor);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return item;
	}

	/**
	 * True when the delete ran; the number of rows removed is not checked.
	 */
	public boolean clearCategories()
	{
		boolean result = false;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("categories", null, null);
			result = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}

    /**
     * The newest transaction of the order, by its _timestamp text, supplies the _transactionHash
     * value that is passed to SignatureUtils as a file path. The bitmap is deleted first, and the
     * result comes from deleting the file. With no matching transaction, false is returned.
     */
    public synchronized boolean deleteTransactionSignature(final long orderId)
    {
        boolean result = false;

        Cursor cursor = null;
        try
        {
            CryptoStore store = new CryptoStore(null);
            store.loadKey(context);

            SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
            builder.setTables("transactions");
            cursor = builder.query(dbHelper.getReadableDatabase(), new String[]{"_transactionHash"}, "_ordersRowId='" + orderId + "'", null, null, null, "_timestamp DESC");

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    String filePath = cursor.getString(0);

                    SignatureUtils.deleteSignatureBitmap(filePath);
                    result = SignatureUtils.deleteSignatureFile(filePath);
                }
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            Session.logUser(context, "Error deleting transaction signature file");
            Session.logUser(context, ex.toString());
        }
        finally
        {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

	/**
	 * All categories, sorted with Category.TitleComparator.
	 */
	public synchronized ArrayList<Category> getCategories()
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("categories");

		ArrayList<Category> list = new ArrayList<Category>();
		Cursor cursor = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					Category category = new Category();
					readCategory(category, cursor);
					list.add(category);
				} while (cursor.moveToNext());

				Collections.sort(list, new Category.TitleComparator());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * True when at least one retry row was removed; errors are swallowed.
	 */
	public boolean deleteRetryRecord(long id) 
	{
		boolean result = false;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			int count = db.delete("retrySendData", "_id=" + id, null);
			if (count > 0) {
				result = true;
			}
		} 
		catch (Exception e) 
		{
		}
		return result;
	}

	/**
	 * Checks only the current user's favorites.
	 */
	public boolean isFavorite(String internalCode)
	{		
		String userName = AppConfig.getCurrentUser(context);
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("favorites");
		
		Cursor c = builder.query(
				dbHelper.getReadableDatabase(),
				null,
				"_userName = ? AND _internalCode = ?",
				new String[] { String.valueOf(userName), String.valueOf(internalCode) },
				null, null, null);
		
		boolean found = (c != null && c.moveToFirst());
		if (c != null)
			c.close();
		return found;

	}
	
	public boolean clearProducts()
	{
		boolean result = false;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("products", null, null);
			result = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}
	
	/**
	 * Adds the code for the current user without checking for an existing entry.
	 */
	public boolean addFavorite(String internalCode)
	{
		String userName = AppConfig.getCurrentUser(context);
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("favorites");
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("_userName", userName);
		cv.put("_internalCode", internalCode);
		return (db.insert("favorites", null, cv) > -1);
	}
	
	/**
	 * Returns all products sorted by title. As a side effect it fills lists and a map from
	 * AppConfig and RegisterUtils in place: items with choices, parent items, and category
	 * entries. Child items are grouped by parent id and then attached to their parents.
	 */
	public synchronized ArrayList<CartItem> getProducts()
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("products");

		ArrayList<CartItem> list = new ArrayList<CartItem>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, null, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				CartItem item;
				// The lists from AppConfig and the category map are filled here; only list is
				// returned to the caller.
				final ArrayList<CartItem> variationIds = AppConfig.getFavoriteCategories( context );
				final ArrayList<CartItem> comboIds = AppConfig.getCategories( context );
				final HashMap<String, Category> catMap = RegisterUtils.buildCategoryMap( context );
				final HashMap<String, ArrayList<CartItem>> subgroupMap = new HashMap<String, ArrayList<CartItem>>();
				ArrayList<CartItem> subgroup;

				do
				{
					item = new CartItem();
					readProduct(item, cursor);
					if (item.hasChoices())
					{
						comboIds.add( item );
					}
					// A parent item is never put into a subgroup, because the else-if sends only
					// non-parent items with a parent id into subgroupMap.
					if (item.isParentItem())
					{
						variationIds.add(item);
					}
					else if (item.hasParent())
					{
						subgroup = subgroupMap.get( item.getParentId() );

						if (subgroup == null)
						{
							subgroup = new ArrayList<CartItem>();
							subgroup.add( item );
							subgroupMap.put( item.getParentId(), subgroup );
						}
						else
						{
							subgroup.add( item );
						}
					}
					// Items whose category id is not in the map are left out of all category entry
					// lists.
					if (catMap.get( item.getCategoryId() ) != null)
					{
						catMap.get( item.getCategoryId() ).getEntries().add( item );
					}

					list.add(item);
				} while (cursor.moveToNext());

				CartItem.TitleComparator cmp = new CartItem.TitleComparator();

				Collections.sort( variationIds, cmp );
				ArrayList<CartItem> children;
				// A parent with choices gets children for each combo item by that item's code, and
				// any other parent gets them by its own code. When a code has no children,
				// setSelectedChoice receives null.
				for (CartItem parent : variationIds)
				{
					if (parent.hasChoices())
					{
						for (CartItem combo : parent.getComboItems())
						{
							children = subgroupMap.get(combo.getInternalCode());
							combo.setSelectedChoice( children );
						}
					}
					else
					{
						children = subgroupMap.get( parent.getInternalCode() );
						parent.setSelectedChoice(children);
					}
				}

				Collections.sort(comboIds, cmp);
				Collections.sort(list, cmp);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * Deletes every matching row for the current user and is true if any row existed.
	 */
	public boolean removeFavorite(String internalCode) 
	{
		String userName = AppConfig.getCurrentUser(context);
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("favorites");
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String selection = "_userName = ? AND _internalCode = ?";
		return (db.delete("favorites", selection, new String[] { String.valueOf(userName), String.valueOf(internalCode) }) > 0);
	}

	/**
	 * Deletes order rows only; line items and transactions are left to the caller.
	 */
	public void deleteOrdersByClerk(String clerkId)
	{
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("orders", "_clerkNum = ?", new String[] { String.valueOf(clerkId) });
	}

	public boolean clearTop20()
	{
		boolean result = false;

		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("top20", null, null);
			result = true;
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * The sort by _CustomerNumber ascending decides which row wins when several share the unique
	 * id. The comparison is on text, so "10" comes before "9". Returns null when nothing matches.
	 */
	public synchronized Customer getCustomerByUniqueId(String id)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("customers");

		Cursor cursor = null;
		Customer customer = null;

		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_CustomerUniqueId = ?", new String[] { String.valueOf(id) }, null, null, buildSortOrder(0, true));

			if (cursor != null && cursor.moveToFirst())
			{
				customer = new Customer(context);
				readCustomer(cursor, customer);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}
		
		return customer;
	}

	/**
	 * All top20 products, sorted by title.
	 */
	public synchronized ArrayList<CartItem> getTop20()
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("top20");
		Cursor cursor = null;
		ArrayList<CartItem> list = new ArrayList<CartItem>();
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, null, null, null, null, null);

			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					CartItem item = new CartItem();
					readProduct(item, cursor);
					list.add(item);
				} while (cursor.moveToNext());
				Collections.sort(list, new CartItem.TitleComparator());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Same as getCustomerByUniqueId, but matched on _CustomerNumber.
	 */
	public synchronized Customer getCustomerByNumber(String number)
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("customers");

		Cursor cursor = null;
		Customer customer = null;

		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, "_CustomerNumber = ?", new String[] { String.valueOf(number) }, null, null, buildSortOrder(0, true));

			if (cursor != null && cursor.moveToFirst())
			{
				customer = new Customer(context);
				readCustomer(cursor, customer);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return customer;
	}

	/**
	 * One product lookup for each favorite code of the current user. Codes with no products row
	 * are skipped.
	 */
	public ArrayList<CartItem> getFavoriteProducts()
	{		
		String userName = AppConfig.getCurrentUser(context);
		
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("favorites");

		ArrayList<CartItem> products = new ArrayList<CartItem>();
		Cursor c = builder.query(dbHelper.getReadableDatabase(), null, 
				"_userName = ?", new String[] { String.valueOf(userName) }, null, null, null);
		ArrayList<String> codes = new ArrayList<String>();
		if (c != null && c.moveToFirst())
		{
			do
			{
				final String internalCode = c.getString( c.getColumnIndex( "_internalCode" ) );
				codes.add( internalCode );
			} while ( c.moveToNext() );
		}
		
		if ( !codes.isEmpty() )
		{
			CartItem item;
			for ( String code : codes )
			{
				item = getProductByCode( code);
				if ( item != null )
					products.add( item );
			}
		}
		
		if (c != null)
			c.close();
		
		return products;
	}

	public boolean clearPromotions() 
	{
		boolean result = false;
		try
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("promotions", null, null);
			result = true;
		}
		catch(Exception e) 
		{ 
			e.printStackTrace(); 
		}
		return result;
	}
	
	/**
	 * Orders of type 2 for every clerk.
	 */
	public ArrayList<Order> getStandardOrders()
	{
		return getOrdersByClerkAndType("", 2);
	}

	/**
	 * The oldest trace entry whose _uploaded is 0, or null when there is none.
	 */
	public synchronized AuditMessage getUnuploadedTrace() {
		Cursor cursor = null;
		AuditMessage result = null;
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = db.query("trace", null, "_uploaded = 0", null, null, null, "_id asc", "1");
			if (cursor == null)
				return null;
			if (cursor.moveToFirst()) {
				result = new AuditMessage();
				readTraceEntry(cursor, result);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor != null) 
			{
				cursor.close();
			}
		}

		return result;
	}
	
	/**
	 * Sorted as text on _CustomerNumber.
	 */
	public ArrayList<Customer> getCustomers() 
	{
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("customers");
		ArrayList<Customer> list = new ArrayList<Customer>();

		Cursor cursor = null;
		try 
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, null, null, null, null, "_CustomerNumber ASC");

			if (cursor != null && cursor.moveToFirst()) 
			{
				do
				{
					Customer customer = new Customer(context);
					readCustomer(cursor, customer);
					list.add(customer);
				} while (cursor.moveToNext());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}

		return list;
	}

	/**
	 * Retry records oldest first, each built as the subclass chosen by its _type.
	 */
	public synchronized ArrayList<RetryRecord> getRetryRecords() {

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("retrySendData");

		ArrayList<RetryRecord> retryRecords = new ArrayList<RetryRecord>();
		Cursor cursor = null;
		try
		{
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			cursor = builder.query(db, null, null, null, null, null, "_id ASC");
			if (cursor != null && cursor.moveToFirst())
			{
				do
				{
					RetryRecord retryRecord = toRetryRecord(cursor);
					retryRecords.add(retryRecord);
				} while (cursor.moveToNext());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		} 
		finally 
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return retryRecords;

	}

	/**
	 * True when the delete ran.
	 */
	public boolean clearCustomers() 
	{
		boolean result = false;

		try 
		{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			db.delete("customers", null, null);
			result = true;
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Closes the helper's open database; a later call on this adapter makes the helper open it
	 * again.
	 */
	public void close()
	{
		if (dbHelper != null)
			dbHelper.close();
	}
}
