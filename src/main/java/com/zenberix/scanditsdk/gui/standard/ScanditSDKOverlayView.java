/*
 * Draws a barcode-scanning overlay and turns each scan state update from the picker into visual,
 * sound and vibration feedback. didUpdateStatus copies the values of a ScanditSDKScanState into a
 * ScanditSDKUIState through its monitored setters and calls invalidate() if stateChanged is set
 * afterwards; dispatchDraw then has ScanditSDKUIStatePainter draw that state under the child
 * views. Registered listeners are called by reflection with a method name and arguments. A torch
 * button and an optional numeric search bar are child views. Most appearance and feedback settings
 * live in the shared ScanditSDKGlobals instance and are read when they are used.
 */
package com.zenberix.scanditsdk.gui.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.ScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKGlobals;
import com.zenberix.scanditsdk.ScanditSDKScanState;
import com.zenberix.scanditsdk.interfaces.ScanditSDKListener;
import com.zenberix.scanditsdk.interfaces.ScanditSDKOverlay;

import java.lang.reflect.Method;
import java.util.Vector;

public class ScanditSDKOverlayView extends RelativeLayout implements ScanditSDKOverlay {
	private ScanditSDKUIStatePainter mPainter;
	private ScanditSDKUIState mUiState;
	private Vibrator mVibrator;
	/**
	 * Passed to Vibrator.vibrate, so it is in milliseconds; it stays 0 and mVibrator stays null
	 * when the constructor gets a value of zero or less.
	 */
	private long mVibrateTime;
	/**
	 * Stays null until loadBeep creates a player; the beep is skipped while it is null.
	 */
	private MediaPlayer mMediaPlayer = null;
	/**
	 * Listeners called by callMethodOnRegisteredListeners; addListener keeps out entries that are
	 * equal to one already held.
	 */
	private Vector<ScanditSDKListener> registeredScanDKListerens;
	private ScanditSDKBarcodePicker mBarcodePicker;
	/**
	 * Holds one of the TORCH_MODE constants; it starts at NONE, and dispatchDraw moves it to OFF
	 * once the picker reports a torch.
	 */
	private int mTorchMode;
	private ImageButton mTorchButton;
	/**
	 * Only mSearchBar is set back to null when the bar is hidden; mSearchButton and
	 * mSearchEditText keep the last views that were built.
	 */
	private RelativeLayout mSearchBar;
	private ImageButton mSearchButton;
	private EditText mSearchEditText;

	/**
	 * NONE means no torch has been reported yet, and dispatchDraw hides the button in that mode.
	 */
	public static final int TORCH_MODE_NONE = 0;
	public static final int TORCH_MODE_OFF = 1;
	public static final int TORCH_MODE_ON = 2;
	
    public ScanditSDKOverlayView(Context context, ScanditSDKBarcodePicker barcodePicker, long vibrateTime) {
        super(context);
        mBarcodePicker = barcodePicker;
        mPainter = new ScanditSDKUIStatePainter(context, mBarcodePicker);
        mUiState = new ScanditSDKUIState(context);
        // A vibrateTime of zero or less leaves mVibrator null, which turns off vibration for this
        // view whatever the global flag says.
        if (vibrateTime > 0) {
            mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE); 
            mVibrateTime = vibrateTime;
        }
        
        registeredScanDKListerens = new Vector<ScanditSDKListener>();
        mTorchMode = 0;
        
        final RelativeLayout torchLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		torchLayout.setBackgroundColor(0x00000000);
		this.addView(torchLayout, rp);
		mTorchButton = new ImageButton(context);
		mTorchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		mTorchButton.setBackgroundColor(0x00000000);
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		Bitmap b = globals.getTorchOffImage();
		mTorchButton.setImageBitmap(b);
		mTorchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps made while the picker is still setting the torch are dropped, so the mode
				// and the icon stay as they were.
				if (!mBarcodePicker.isTorchBeingSet()) {
					Bitmap b = null;
					ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
					// Any mode other than OFF, NONE included, takes the branch that turns the
					// torch off.
					if (mTorchMode == TORCH_MODE_OFF) {
						mTorchMode = TORCH_MODE_ON;
						mBarcodePicker.setTorch(true);
						b = globals.getTorchOnImage();
					} else {
						mTorchMode = TORCH_MODE_OFF;
						mBarcodePicker.setTorch(false);
						b = globals.getTorchOffImage();
					}
					mTorchButton.setImageBitmap(b);
				}
			}
		});
		// A 60 dp square button at the left edge, 80 dp below the top; pxFromDp converts to pixels
		// for the screen density.
		int buttonSize = ScanditSDKGlobals.pxFromDp(this.getContext(), 60);
		RelativeLayout.LayoutParams torchButtonParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
		torchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		torchButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		torchButtonParams.topMargin = ScanditSDKGlobals.pxFromDp(this.getContext(), 80);
		this.addView(mTorchButton, torchButtonParams);
    }

    public void addListener(ScanditSDKListener listener) {
    	// contains compares with equals, so adding the same listener twice has no effect.
    	if (!registeredScanDKListerens.contains(listener)) {
    		registeredScanDKListerens.add(listener);
    	}
    }

    /**
     * Builds the signature from the runtime classes of the arguments, and getMethod needs public
     * methods declared with exactly those types. For example, a String[] of two values looks for
     * name(String, String), and a method declared with CharSequence parameters is not found. An
     * exception from one listener is printed and the loop moves on to the next listener.
     */
    public synchronized void callMethodOnRegisteredListeners(String function, Object[] params) {
    	Class[] signature = null;
    	if (params != null) {
    		signature = new Class[params.length];
    		for (int index = 0; index < params.length; ++index) {
    			if (params[index] == null) {
    				signature[index] = null;
    			} else {
    				signature[index] = params[index].getClass();
    			}
    		}
    	}
    	for (int index = 0; index < registeredScanDKListerens.size(); index++) {
    		ScanditSDKListener listener = registeredScanDKListerens.elementAt(index);
    		try {
    			Method m = listener.getClass().getMethod(function, signature);
    			m.invoke(listener, params);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
	
    /**
     * Called once per scan update. counter is the current update's count, and the counterXChanged
     * fields hold the count when that flag last changed.
     */
    public void didUpdateStatus(ScanditSDKScanState scanState) {
    	// Cleared here so that the check before invalidate() sees only changes made during this
    	// call.
    	mUiState.stateChanged = false;
    	// update text of information box.
    	mUiState.scanningTime = scanState.scanningTime;
    	ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
	    if (scanState.codeMightBePresent) {
	    	// Put text that code might be present once this has held for more than 5 frames.
	        if (scanState.counter - scanState.counterCodeMightBePresentChanged > 5) {
	        	mUiState.monitoredSetViewfinderMessage(globals.getBarcodePresenceDetected());
	        }
	        
	    } else {
	    	if (scanState.counter - scanState.counterCodeMightBePresentChanged > 5) {
	    		// Put text to instruct user to scan code, since we don't have a code.
	    		mUiState.monitoredSetViewfinderMessage(globals.getInitialScanScreenState());
	    	}
	    }
	    	
		// Close to a code, the basic viewfinder drops by 2.0 per update, so it goes from 1.0 to 0
		// in one step. Away from a code it rises by 0.2 per update, so it goes from 0 to 1.0 in
		// five updates, and the clamps keep it within 0..1.
		if (scanState.closeToCode) {
			// disable "viewfinder animation"
			if (mUiState.basicViewfinderTransparency > 0.0f) {
				mUiState.monitoredSetBasicViewfinderTransparency(mUiState.basicViewfinderTransparency - 2.0f);
				if (mUiState.basicViewfinderTransparency < 0.0) {
					mUiState.monitoredSetBasicViewfinderTransparency( 0.0f );
				}
			}
			// "Draw code position"
			if (scanState.counterCodeDecodedChanged == scanState.counter) {
				mUiState.monitoredSetRoughCodePositionTransparency( 0.75f );
				mUiState.monitoredSetRColor( globals.getViewfinderRecognizedRed(),
		        								globals.getViewfinderRecognizedGreen(),
		        								globals.getViewfinderRecognizedBlue() );
			} else {
				if (mUiState.roughCodePositionTransparency < 0.75f) {
					mUiState.monitoredSetRoughCodePositionTransparency( mUiState.roughCodePositionTransparency + 0.2f );
					if (mUiState.roughCodePositionTransparency > 0.75f) {
						mUiState.monitoredSetRoughCodePositionTransparency( 0.75f );
					}
				}
			}
	    } else {
	    	// enable "viewfinder animation"
	    	if (mUiState.basicViewfinderTransparency < 1.0f) {
	    		mUiState.monitoredSetBasicViewfinderTransparency( mUiState.basicViewfinderTransparency + 0.2f );
	    		if (mUiState.basicViewfinderTransparency > 1.0f) {
	    			mUiState.monitoredSetBasicViewfinderTransparency( 1.0f );
	    		}
	    	}
	    	// Away from a code the outline fades by 0.2 per update down to 0 and goes back to the
	    	// normal viewfinder colour.
	    	if (mUiState.roughCodePositionTransparency > 0.0f) {
	    		mUiState.monitoredSetRoughCodePositionTransparency( mUiState.roughCodePositionTransparency - 0.2f );
	    		if (mUiState.roughCodePositionTransparency < 0.0f) {
	    			mUiState.monitoredSetRoughCodePositionTransparency( 0.0f );
	    		}
	    	}
	    	mUiState.monitoredSetRColor( globals.getViewfinderRed(), globals.getViewfinderGreen(), globals.getViewfinderBlue() );
	    }
	    
	    // update code position
	    mUiState.monitoredSetRx0( scanState.rx0 );
	    // The four corner points are copied on every update, whether or not a code is present.
	    mUiState.monitoredSetRy0( scanState.ry0 );
	    mUiState.monitoredSetRx1( scanState.rx1 );
	    mUiState.monitoredSetRy1( scanState.ry1 );
	    mUiState.monitoredSetRx2( scanState.rx2 );
	    mUiState.monitoredSetRy2( scanState.ry2 );
	    mUiState.monitoredSetRx3( scanState.rx3 );
	    mUiState.monitoredSetRy3( scanState.ry3 );
	        
	    // The number of updates since the decode flag last changed drives a short flash of 0.75,
	    // 0.3 and 0.1, then 0. While nothing is decoded the flash value is left as it is.
	    int count = scanState.counter - scanState.counterCodeDecodedChanged;
	    if (scanState.codeDecoded) {
	    	if (count == 0) {
	    		mUiState.monitoredSetFlashTransparency( 0.75f );
	    	} else if (count == 1) {
	    		mUiState.monitoredSetFlashTransparency( 0.3f );
	    	} else if (count == 2) {
	    		mUiState.monitoredSetFlashTransparency( 0.1f );
	    	} else {
	    		mUiState.monitoredSetFlashTransparency( 0.0f );
	    	}
	    }
	        
	    // invalidate() comes before the text updates below, so text changed later in this call
	    // shows on the next redraw.
	    if (mUiState.stateChanged) {
	    	invalidate();
	    }
    	    
	    // "Draw text data"
	    if (scanState.codeDecoded)  {
	    	mUiState.monitoredSetCodeAlreadyRecognized(true);
	        // Runs only on the first update of a decode: it fills the search field, sets the
	        // messages and gives the feedback once.
	        if (scanState.counterCodeDecodedChanged == scanState.counter) {
	        	if (mSearchEditText != null) {
	        		mSearchEditText.setText(scanState.codeNumber);
	        	}
	        		
	        	mUiState.monitoredSetCodeNumber(scanState.codeNumber);
			    mUiState.monitoredSetCodeType(scanState.codeType);
				mUiState.monitoredSetRMessage1(scanState.codeNumber);
			    mUiState.monitoredSetRMessage2("");

			    AudioManager audioManager = (AudioManager) this.getContext().getSystemService(Context.AUDIO_SERVICE);
			    // Vibration needs the vibrator from the constructor, the global flag and the
			    // system's vibrate setting for notifications.
			    if (mVibrator != null && globals.isVibrateEnabled() && audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
			    	mVibrator.vibrate(mVibrateTime);
			    }
			    // The beep needs a player loaded by loadBeep, the global flag and the normal
			    // ringer mode, so silent and vibrate modes get no sound.
			    if (mMediaPlayer != null && globals.isBeepEnabled() && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			    	mMediaPlayer.start() ;
			    }
			    mUiState.monitoredSetCodeNumber(scanState.codeNumber);
			    mUiState.monitoredSetCodeType(scanState.codeType);
			    // Hides the basic viewfinder once a code is decoded.
			    mUiState.monitoredSetBasicViewfinderTransparency(0.0f);
			}
	        // Listeners receive didScanBarcode(String, String) on the update where the difference
	        // is exactly 2, the same update that sets the flash to 0.1.
	        if (scanState.counter - scanState.counterCodeDecodedChanged == 2) {
	        	callMethodOnRegisteredListeners("didScanBarcode", new String[]{scanState.codeNumber, scanState.codeType});
	        }
	    } else {
	    	// When nothing is decoded, the first message shows the decoding-in-progress text only
	    	// while close to a code.
	    	mUiState.monitoredSetCodeAlreadyRecognized(false);
	    	if (scanState.closeToCode) {
	    		mUiState.monitoredSetRMessage1(globals.getBarcodeDecodingInProgress());
	    	}
	    }
    }
    
    protected void dispatchDraw(Canvas canvas) {
    	ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    	// The painter draws only if 1D or 2D recognition is enabled; the child views are drawn
    	// afterwards by super.dispatchDraw, so they appear above the painted state.
    	if (globals.is1DRecognitionEnabled() || globals.is2DRecognitionEnabled()) {
    		mPainter.drawUIState(mUiState, canvas, this.getWidth(), this.getHeight());
    	}
    	
    	// The torch mode is promoted here, during drawing; no code in this class sets it back to
    	// NONE.
    	if (mTorchMode == TORCH_MODE_NONE && mBarcodePicker.hasTorch()) {
    		mTorchMode = TORCH_MODE_OFF;
    	}
    	
		// The button is shown only when a torch has been seen and the global torch flag is set;
		// otherwise it is GONE and takes no space.
		if (mTorchMode != TORCH_MODE_NONE && globals.isTorchEnabled()) {
			mTorchButton.setVisibility(View.VISIBLE);
		} else {
			mTorchButton.setVisibility(View.GONE);
		}
    	super.dispatchDraw(canvas);
    }
    
    /**
     * Returns the current TORCH_MODE constant.
     */
    protected int getTorchMode() {
    	return mTorchMode;
    }

    public void loadBeep() {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    	int beepId = globals.getBeepResource();
    	// A resource id of 0 means no beep is configured, and any existing player is kept. The
    	// previous player is released before it is replaced. MediaPlayer.create returns null on
    	// failure, and the beep is then skipped.
    	if (beepId != 0) {
	    	if (mMediaPlayer != null) {
	    		mMediaPlayer.release();
	    	}
	    	mMediaPlayer = MediaPlayer.create(this.getContext(), beepId);
    	}
    }

    public void removeAllListenes() {
        // Drops every listener, so callbacks do nothing until one is added again.
        registeredScanDKListerens.clear();
    }

    public void removeListener(ScanditSDKListener listener) {
       	registeredScanDKListerens.remove(listener);
    }
    
    public void resetGUI() {
    	// Resets only the state values and does not request a redraw.
    	mUiState.resetValues();
    }

    public void setBeepEnabled(boolean enabled) {
        // Stored in the shared ScanditSDKGlobals instance and read when a code is decoded, so it
        // also affects other views that use the same instance.
        ScanditSDKGlobals.getInstance(this.getContext()).setBeepEnabled(enabled);
    }

    @Override
    public void setInfoBannerY(float y) {
        ScanditSDKGlobals.getInstance(this.getContext()).setInfoBannerY(y);
    }

    public void setLeftButtonCaption(String title) {
    	//Nothing happens
    }

    public void setLeftButtonCaptionWhenKeypadVisible(String title) {
    	// Nothing happens
    }

    public void setRightButtonCaption(String title) {
    	// Nothing happens
    }

    public void setRightButtonCaptionWhenKeypadVisible(String title) {
    	// Nothing happens
    }

    public void setSearchBarPlaceholderText(String text) {
        // The hint is read only when showSearchBar builds the field, so a field that already
        // exists keeps its old hint.
        ScanditSDKGlobals.getInstance(this.getContext()).setSearchBarPlaceholder(text);
    	this.invalidate();
    }

    public void setTextForBarcodeDecodingInProgress(String text) {
        ScanditSDKGlobals.getInstance(this.getContext()).setBarcodeDecodingInProgress(text);
    }

    public void setTextForBarcodePresenceDetected(String text) {
        ScanditSDKGlobals.getInstance(this.getContext()).setBarcodePresenceDetected(text);
    }

    public void setTextForInitialScanScreenState(String text) {
        ScanditSDKGlobals.getInstance(this.getContext()).setInitialScanScreenState(text);
    }

    public void setTextForMostLikelyBarcodeUIElement(String text) {
    	//Nothing happens
    }

    public void setTextIfNoBarcodeWasRecognized(String text) {
    	//Nothing happens
    }

    public void setTextToSuggestManualEntry(String text) {
    	//Nothing happens
    }

    public void setTitleMessage(String title) {
    	//Nothing happens
    }
    
    public void setTorchButtonAlpha(int alpha) {
    	// Uses ImageView.setAlpha(int), which takes values from 0 to 255.
    	mTorchButton.setAlpha(alpha);
    }

    public void setTorchEnabled(boolean enabled) {
        ScanditSDKGlobals.getInstance(this.getContext()).setTorchEnabled(enabled);
    }

    public void setTorchOffImage(Bitmap image) {
        // The button bitmap is replaced only when the torch is toggled, so a new image shows after
        // the next switch.
        ScanditSDKGlobals.getInstance(this.getContext()).setTorchOffImage(image);
    }

    public void setTorchOnImage(Bitmap image) {
        ScanditSDKGlobals.getInstance(this.getContext()).setTorchOnImage(image);
    }

    public void setVibrateEnabled(boolean enabled) {
        ScanditSDKGlobals.getInstance(this.getContext()).setVibrateEnabled(enabled);
    }

    public void setViewfinderColor(float red, float green, float blue) {
        ScanditSDKGlobals.getInstance(this.getContext()).setViewfinderColor(red, green, blue);
    }

    public void setViewfinderDecodedColor(float red, float green, float blue) {
        ScanditSDKGlobals.getInstance(this.getContext()).setViewfinderRecognizedColor(red, green, blue);
    }

    public void setViewfinderDimension(float width, float height) {
        // Stored in the globals; ScanditSDKUIStatePainter is the only drawing code here that could
        // read it.
        ScanditSDKGlobals.getInstance(this.getContext()).setViewfinderDimension(width, height);
    }

    public void showMostLikelyBarcodeUIElement(boolean show) {
    	//Nothing happens
    }

    public void showSearchBar(boolean show) {
    	// Builds the bar only once; showing it again does nothing. Hiding it removes the bar and
    	// clears mSearchBar, so the next show builds new views.
    	if (show && mSearchBar == null) {
    		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(this.getContext());
			mSearchBar = new RelativeLayout(this.getContext());
    		mSearchButton = new ImageButton(this.getContext());
    		mSearchButton.setImageBitmap(globals.getSearchButtonIcon());
    		mSearchButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    		// The search button starts at width 0, which hides it until the field has text.
    		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
    		rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		mSearchBar.addView(mSearchButton, rp);
    		// The id is set so that the edit text can be placed LEFT_OF the button; the rule reads
    		// it later in this method.
    		mSearchButton.setId(1234);
    		mSearchButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                	onSearchClicked();
                }
    		});
    		mSearchEditText = new EditText(this.getContext());
    		mSearchEditText.setHint(globals.getSearchBarPlaceholder());
    		// Only numeric input is offered; decoded numbers are still written into the field by
    		// didUpdateStatus.
    		mSearchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
    		mSearchEditText.setLines(1);
    		mSearchEditText.setEllipsize(TextUtils.TruncateAt.END);
    		rp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    		rp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		rp.addRule(RelativeLayout.LEFT_OF, mSearchButton.getId());
    		mSearchBar.addView(mSearchEditText, rp);
    		mSearchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				@Override
				public void afterTextChanged(Editable s) {
					// With text present, the button becomes a square the height of the field; when
					// the field is empty, its width goes back to 0.
					RelativeLayout.LayoutParams p  = (LayoutParams) mSearchButton.getLayoutParams();
					if (s.length() > 0) {
						p.width = mSearchEditText.getHeight();
						p.height = mSearchEditText.getHeight();
						mSearchButton.setLayoutParams(p);
					} else {
						p.width = 0;
						mSearchButton.setLayoutParams(p);
					}
				}
    		});
    		mSearchEditText.setOnKeyListener(new OnKeyListener() {
				@Override
				public boolean onKey(View view, int keyCode, KeyEvent event) {
					// Only the release of enter calls onSearchClicked. Returning false lets the
					// field handle the key as well.
					if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
						onSearchClicked();
					}
					return false;
				}
			});
    		rp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    		rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		this.addView(mSearchBar, rp);
    		this.requestChildFocus(null, null);
    	} else if (!show && mSearchBar != null) {
    		this.removeView(mSearchBar);
    		mSearchBar = null;
    	}
    }
    
    private void onSearchClicked() {
    	// Hides the soft keyboard and then sends the field's text to listeners as
    	// didManualSearch(String). mSearchEditText must exist, and only the search bar's own
    	// handlers call this.
    	InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(mSearchEditText.getApplicationWindowToken(), 0);
    	this.callMethodOnRegisteredListeners("didManualSearch", new String[]{mSearchEditText.getText().toString()});
    }

    public void showTitleBar(boolean show) {
    	//Nothing happens
    }

    public void showToolBar(boolean show) {
    	//Nothing happens
    }
    
    /**
     * Switch the torch on or off.
     * @param torchOn true if the torch is to be set to on, false otherwise.
     */
    public void switchTorchOn(boolean torchOn) {
    	// Acts only on a real change from OFF to ON or from ON to OFF, unlike the button, which
    	// toggles. In NONE mode, a request for the current state, or while the torch is being set,
    	// the call does nothing.
    	if (!mBarcodePicker.isTorchBeingSet()) {
    		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(this.getContext());
    		if (mTorchMode == TORCH_MODE_OFF && torchOn) {
    			mTorchMode = TORCH_MODE_ON;
    			mBarcodePicker.setTorch(true);
    			Bitmap b = globals.getTorchOnImage();
    			mTorchButton.setImageBitmap(b);
    		} else if (mTorchMode == TORCH_MODE_ON && !torchOn) {
    			mTorchMode = TORCH_MODE_OFF;
    			mBarcodePicker.setTorch(false);
    			Bitmap b = globals.getTorchOffImage();
    			mTorchButton.setImageBitmap(b);
    		}
    	}
    }
    
}
