package com.belberen.cashregister;

import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CartItem;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.GiftCardInfo;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.CardDataParser.PaymentCardData;

/**
 * Prices the selected product before it is added to the order. For a gift card it also takes the
 * card number, either typed or swiped on the reader.
 */
public class ItemSplitFragment extends BaseFragment implements OnClickListener {
	private CartItem product;
	private KeypadLineItem priceLineItem;
	private KeypadLineItem cardNumberLineItem;
	private CurrencyEditText cardNumberField;
	private Keypad keypad;
	private PaymentCardData giftCardData;
	private PeripheralDevice cardReader;
	private String cardHolderName;
	private String cardTrack;
	private int badReadsShowing;
	private InputFilter[] savedFilters;
	private Drawable savedBackground;
	private int savedGravity;
	private ColorStateList savedTextColors;
	
	/**
	 * Accepts the read if track2 is non-empty, or else if track1 is non-empty. Only an accepted
	 * read is stored in giftCardData. A null read or empty tracks show the bad-read message
	 * instead.
	 */
	private boolean acceptGiftCard(PaymentCardData cardData) {
		boolean accepted = false;

		if ( cardData == null ) {
			showBadReadFeedback();
		} else {
			cardHolderName = cardData.track2;
			if ( cardHolderName.isEmpty() ) {
				cardTrack = cardData.track1;
				if ( cardTrack.isEmpty() ) {
					showBadReadFeedback();
				} else {
					accepted = true;
				}
			} else {
				accepted = true;
			}
		}

		if ( accepted ) {
			giftCardData = cardData;
		}

		return accepted;
	}
	
	public void showBadReadFeedback() {
		// The field's filters, background, gravity and colours are read here. The first message
		// keeps them so the delayed task can put them back after the last message.
		final InputFilter[] filters = cardNumberField.getFilters();
		final Drawable background = cardNumberField.getBackground();
		final int gravity = cardNumberField.getGravity();
		final ColorStateList textColors = cardNumberField.getTextColors();

		AppConfig.mainHandler.post(new Runnable() {

			@Override
			public void run() {
				// The message replaces the field's own filters, so the text is limited only by
				// this length of 100.
				InputFilter noFilter[] = {
						new InputFilter.LengthFilter(100)
				};

				if (badReadsShowing++ == 0) {
					savedFilters = filters;
					savedBackground = background;
					savedGravity = gravity;
					savedTextColors = textColors;
				}
				cardNumberField.setFilters(noFilter);
				cardNumberField.setBackgroundResource(R.drawable.round_red_rec);
				cardNumberField.setTextColor(Color.WHITE);
				cardNumberField.setGravity(Gravity.CENTER);
				cardNumberField.setText(getString(R.string.Bad_Read));

				// The message stays for 1250 ms, then the field is cleared and its saved state
				// restored. Any exception during the restore is ignored.
				AppConfig.mainHandler.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (--badReadsShowing > 0) {
							return;
						}
						try {
							cardNumberField.setText("");
							cardNumberField.setFilters(savedFilters);
							cardNumberField.setBackground(savedBackground);
							cardNumberField.setTextColor(savedTextColors);
							cardNumberField.setGravity(savedGravity);
						} catch (Exception e) {
							// nothing to do
						}
					}
				}, 1250);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.variable_price, container, false);

		// Set up the product
		DialogProductView dialogProduct = (DialogProductView) view
				.findViewById(R.id.dialogProductView);
		dialogProduct.setActivated(true);
		dialogProduct.setProduct(product);

		// Create payment line items
		priceLineItem = (KeypadLineItem) view
				.findViewById(R.id.priceLineItem);
		final CurrencyEditText priceField = priceLineItem
				.getField();

		cardNumberLineItem = (KeypadLineItem) view
				.findViewById(R.id.cardNumberLineItem);
		cardNumberField = cardNumberLineItem.getField();

		// Remember and add payment lines to keypad
		keypad = (Keypad) view.findViewById(R.id.keypad);

		// Only gift cards show the card-number line. Both lines get this fragment as click
		// listener so a tap can make either line active.
		if (product.isGiftCard()) {
			cardNumberLineItem.setOnClickListener(this);
			priceLineItem.setOnClickListener(this);
			cardNumberLineItem.setVisibility(View.VISIBLE);
			keypad.setPaymentLines(new KeypadLineItem[] { priceLineItem,
					cardNumberLineItem });

			if (DeviceManager.isSwiperReady()) {
				cardReader = DeviceManager.getSwiperPeripheral();
	
				// Reader calls run off the main thread. The reader is detached before listening
				// starts again.
				AsyncTask.execute(new Runnable() {
	
					@Override
					public void run() {
						try {
							cardReader.onDetach();
							cardReader.startListening();
							cardReader.setAddress("Swipe Gift Card");
						} catch (Exception e) {
							// nothing to do
						}
					}
				});
			}

		} else {
			keypad.setPaymentLines(new KeypadLineItem[] { priceLineItem });
		}

		// Add action buttons
		keypad.setActionButtons(getString(R.string.Add_to_order),
				getString(R.string.Cancel), new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.equals(keypad
								.findViewById(R.id.keypad_positive))) {
							if (product.isGiftCard()) {
								String cardNumber = cardNumberField
										.getCardNumber();

								// Make sure the card number is long enough and
								// valid
								if ( (cardNumber.trim()
										.length() < 13)
										|| ( !PosUtils.hasCardRange(context,
												cardNumber)) ) {
									Toast.makeText(context,
											R.string.Invalid_Card_Number,
											Toast.LENGTH_LONG).show();
									return;
								}

								GiftCardInfo giftCardInfo = null;
								// A swiped card is used when one was captured. Otherwise a card
								// record is built from the typed number alone. Its last four
								// digits come from the untrimmed string, so "6011000000001234"
								// gives "1234".
								if (giftCardData != null) {
									giftCardInfo = new GiftCardInfo(
											giftCardData, cardReader);
								} else {
									int len = cardNumber.length();
									giftCardInfo = new GiftCardInfo(new PaymentCardData(
											"", "", cardNumber, "", "", "", "",
											cardNumber.substring(len - 4), false));
								}

								product.setGiftCardInfo(giftCardInfo);
							}

							long unitCost = priceField.getRawValue();

							// Reject amounts that don't fit in an int
							if ( unitCost > Integer.MAX_VALUE ) {
								Toast.makeText(
										context,
										getString(R.string.Invalid_Amount),
										Toast.LENGTH_SHORT).show();
								return;
							}

							// Check for minimum from discount
							if ( (product.getDiscountValue() > 0)
									&& (product.getDiscountType() == 2)
									&& (unitCost < product.getDiscountValue()) ) {
								Toast.makeText(
										context,
										getString(R.string.Invalid_Amount)
												+ ". Due to product discount, amount must be greater than "
												+ AppConfig.getCurrencySymbol(context)
												+ PosUtils.formatAmount(product
														.getDiscountValue()),
										Toast.LENGTH_LONG).show();
								return;
							}

							// See if price is below cost
							if ( (unitCost < product.getRealUnitCost())
									&& Session.isSettingZero(context,
											"belowCostWarningDisplayed") ) {
								// Prompt for message
								final LayoutInflater factory = LayoutInflater
										.from(context);
								final View dialogView = factory.inflate(
										R.layout.dialog_preference, null);

								TextView messageView = (TextView) dialogView
										.findViewById(R.id.message);
								messageView
										.setText("This price is currently below the product's cost. Do you want to continue?");

								final CheckBox checkBox = (CheckBox) dialogView
										.findViewById(R.id.checkBox);

								listener.createDialogBuilder()
								.setView(dialogView)
								.setTitle("Warning")
								.setPositiveButton(
										R.string.OK,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												if (checkBox
														.isChecked()) {
													Session.setSetting(
															context,
															"belowCostWarningDisplayed",
															1L);
												}

												// Confirming a below-cost price blocks the discount.
												// The price is read again from the field.
												product.setDiscountBlocked(true);
												product.setUnitCost(priceField
														.getRawValue());
												listener.addLineItem(product);
												listener.clearScreen();
											}
										})
								.setNegativeButton(R.string.Cancel,
										null).show();
								// The dialog stays open here. It closes only through the OK
								// handler, so Cancel leaves the price screen showing.
								return;
							}

							product.setUnitCost(priceField.getRawValue());
							listener.addLineItem(product);
						}

						// Reached by the Cancel button too, which closes without adding.
						listener.clearScreen();
					}
				});
		return view;
	}

	public void onGiftCardCaptured(PaymentCardData paymentCardData) {
		// A swipe counts only while both payment lines are shown. After a capture the card line is
		// removed, so later swipes are ignored.
		if (keypad.getLineItems().length == 2) {
			paymentCardData.setSerial(cardReader.getDeviceInfo());
			paymentCardData.setModel(cardReader.getDeviceId());
			paymentCardData.setFirmware(cardReader.getVersion());
			paymentCardData.setMacAddress(cardReader.getSerialNumber());
			paymentCardData.setHardwareId(cardReader.getFirmwareVersion());
			paymentCardData.setSdkVersion(cardReader.getProductName());

			if (acceptGiftCard(paymentCardData)) {
				AsyncTask.execute(new Runnable() {
					@Override
					public void run() {
						cardReader.setAddress("Gift Card Captured");
					}
				});

				// View changes are posted to the main thread. The field is locked against touch
				// editing and its number is masked.
				AppConfig.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						cardNumberField.setText(giftCardData.cardNumber);
						cardNumberField.setFullCardNumber(giftCardData.cardNumber);
						cardNumberField.setFocusableInTouchMode(false);
						cardNumberField.maskCardNumber();

						keypad.setPaymentLines(new KeypadLineItem[] { priceLineItem });
					}
				});
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the product to price
		product = listener.getSelectedItem();
	}

	@Override
	public void onClick(View view) {
		// Switching the active line only matters while both lines are present.
		if (keypad.getLineItems().length == 2) {
			keypad.setActiveLineItem((KeypadLineItem) view);
		}
	}
}
