/*
 * Draws a scanning overlay with a viewfinder, a title bar, two toolbar buttons, an optional torch
 * button, an error banner and a numeric keypad for manual entry. Scanner status arrives in
 * didUpdateStatus, which steps the fades and colors in the UI state on each status counter. When a
 * code is decoded it updates the title, may beep or vibrate, and two counter steps later reports
 * the code to listeners by reflection. onDraw builds the buttons from the current view size,
 * paints the state and buttons, and flags a refresh while colors still fade; a background thread
 * polls that flag every 50 ms and posts an invalidate. Touches are flipped in Y and routed to the
 * toolbar, keypad and torch handlers, and most settings live in the ScanditSDKGlobals instance.
 */
package com.zenberix.scanditsdk.deprecated.gui.standard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import com.zenberix.scanditsdk.LegacyPortraitScanditSDKBarcodePicker;
import com.zenberix.scanditsdk.ScanditSDKGlobals;
import com.zenberix.scanditsdk.ScanditSDKScanState;
import com.zenberix.scanditsdk.deprecated.gui.ScanditSDKView;
import com.zenberix.scanditsdk.interfaces.ScanditSDKListener;
import com.zenberix.scanditsdk.interfaces.ScanditSDKOverlay;

import java.lang.reflect.Method;
import java.util.Vector;

public class ScanditSDKOverlayView extends ScanditSDKView implements View.OnTouchListener, ScanditSDKOverlay {
	/**
	 * Holds the viewfinder, flash and rough code position values that didUpdateStatus writes and
	 * mPainter draws in onDraw.
	 */
	private ScanditSDKUIState mUiState;
	private ScanditSDKUIStatePainter mPainter;
	private boolean mKeyboardVisible;
	
	private MediaPlayer mMediaPlayer = null;
	private Vibrator mVibrator;
	/**
	 * Set only when the constructor gets a positive time; otherwise mVibrator stays null and
	 * decodes never vibrate.
	 */
	private long mVibrateTime;
	/**
	 * When true, addKeyboard turns 1D and 2D recognition off and removeKeyboard turns both back
	 * on; onDraw skips painting the UI state while both are off. Nothing here changes the value.
	 */
	private boolean mDeactivateRecognitionDuringKeypad = true;

	//The top button, showing the title message, the scanned code or the keypad input
	private ScanditSDKButton mTopButton;
    /**
     * A digit key pressed once the top button already holds 14 characters only flashes the top
     * button red.
     */
    private static final int MAX_DIGITS_IN_KEYPAD = 14;
    /**
     * Rebuilt by onDraw when null or when the view size changes, so mTopButton, mLeftButton and
     * mRightButton are null until the first draw.
     */
    private Vector<ScanditSDKButton> mRegularButtons = null; //This includes mLeftButton, mRightButton, mTopButton
    private ScanditSDKButton mLeftButton;
    private ScanditSDKButton mRightButton;
    private Vector<ScanditSDKButton> mKeyboardButtons;
    
    private ScanditSDKImageButton mTorchButton = null;
    /**
     * TORCH_MODE_NONE is upgraded to OFF in onDraw once the picker reports a torch; after that,
     * touches and switchTorchOn move between OFF and ON.
     */
    public static final int TORCH_MODE_NONE = 0;
    public static final int TORCH_MODE_OFF = 1;
    public static final int TORCH_MODE_ON = 2;
    //0 means that the (visible) hardware does not have a torch / flash
    private int mTorchMode;
    
    /**
     * Kept free of duplicates by addListener and walked in insertion order by
     * callMethodOnRegisteredListeners.
     */
    private Vector<ScanditSDKListener> registeredScanDKListerens;
       
    /**
     * Polls the overlay every 50 ms and posts an invalidate only when it is shown and onDraw
     * flagged an unfinished fade. The loop ends when running goes false, gui is null, or sleep
     * throws, for example when onDetachedFromWindow interrupts it.
     */
    public class GUIRefreshThread extends Thread {
    	private ScanditSDKOverlayView gui;
    	public boolean running;
    	
    	public GUIRefreshThread (ScanditSDKOverlayView gui) {
    		this.gui = gui;
    	}
    	
    	@Override
    	public void run () {
    		running = true;
    		while (running) {
    			if (gui != null) {
	    			if (gui.isShown()) {
	    				if (gui.isExtraGuiRefreshRequired()) {
	    					// Clearing the flag before posting lets the next onDraw set it again
	    					// if a button is still fading, which keeps the loop redrawing until
	    					// every fade ends.
	    					gui.setExtra_gui_refresh_required(false);
	    					gui.postInvalidate();
	    				}
	    			}
	    			try{
	    				sleep (50);
	    			} catch (Exception e) {
	    				running = false;
	    			}
    			} else {
    				running = false;
    			}
    		}
    	}
    }
    
	private GUIRefreshThread mGuiRefreshingThread = null;
	//Set in onDraw() while buttons are still fading; the refresh thread then redraws the view
	private boolean mExtraGuiRefreshRequired = false;
	private ScanditSDKButton mErrorButton = null;
	private String mErrorMessage = null;
	private int mLastWidth = 0;
	private int mLastHeight = 0;
	
    /**
     * A vibrateTime of zero or less leaves mVibrator null. The refresh thread starts here, before
     * attachment, and mMediaPlayer stays null until loadBeep finds a beep resource.
     */
    public ScanditSDKOverlayView(Context context, LegacyPortraitScanditSDKBarcodePicker barcodePicker, long vibrateTime) {
		super (context, barcodePicker);

		mPainter = new ScanditSDKUIStatePainter(context, mBarcodePicker);
		mUiState = new ScanditSDKUIState(context);
		if (vibrateTime > 0) {
			mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			mVibrateTime = vibrateTime;
		}
		
		mKeyboardVisible = false;
		setOnTouchListener(this);
				
		mGuiRefreshingThread = new GUIRefreshThread (this);
		mGuiRefreshingThread.start();
		registeredScanDKListerens = new Vector<ScanditSDKListener>();
		
		mTorchMode = TORCH_MODE_NONE;
	}
	
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The constructor's thread covers the first attach; a new thread is started only after a
		// detach has dropped the old one.
		if (mGuiRefreshingThread == null) {
			mGuiRefreshingThread = new GUIRefreshThread (this);
			mGuiRefreshingThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mGuiRefreshingThread != null) {
			mGuiRefreshingThread.running = false;
			// Interrupting wakes the thread from sleep(50), so it exits at once instead of waiting
			// out the interval.
			mGuiRefreshingThread.interrupt();
			mGuiRefreshingThread = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Builds twelve keys in the rotated button space: the first argument runs along the flipped
	 * height, the second along the width. Rows are height thirds and columns are height/4 wide,
	 * placed left of the toolbar strip. With width 800 and height 480 the key width is 120 and the
	 * strip starts at 696, so the rows are 0, 160 and 320 and the digit columns start at 456, 336
	 * and 216.
	 */
	private void addKeyboard() {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		if (mDeactivateRecognitionDuringKeypad) {
			globals.set1DRecognitionEnabled(false);
			globals.set2DRecognitionEnabled(false);
		}
		int i,j;
		if (mKeyboardButtons == null) {
			mKeyboardButtons = new Vector<ScanditSDKButton>();
		}
		mKeyboardButtons.clear();
		int width = getWidth();
		int height = getHeight();
		int textSize = (int)(height * 0.08);
		int keyboardButtonWidth = (int)(height / 4);
		int[] buttonSteps = new int[4];
		buttonSteps[0] = 0;
		buttonSteps[1] = height / 3;
		buttonSteps[2] = height * 2 / 3;
		buttonSteps[3] = height;
		int count = 1;
	
		// The inner loop walks rows, so 1 to 3 fill the column nearest the toolbar, 4 to 6 the
		// next and 7 to 9 the farthest.
		for (i = 0;i<3;i++) {
			for (j=0;j<3;j++) {
				mKeyboardButtons.add(new ScanditSDKButton(buttonSteps[j], width - (int)(width * 0.13) - (i +2) * keyboardButtonWidth, buttonSteps[j + 1] - buttonSteps[j], keyboardButtonWidth, String.valueOf(count), textSize, false));
				count++;
			}
		}
	
		// X, 0 and < go in the column that ends at the toolbar, 576 to 696 in the example, one per
		// row.
		mKeyboardButtons.add(new ScanditSDKButton(buttonSteps[0], width - (int)(width * 0.13) - 1 * keyboardButtonWidth, buttonSteps[1] - buttonSteps[0], keyboardButtonWidth, "X", textSize,false));
		mKeyboardButtons.add(new ScanditSDKButton(buttonSteps[1], width - (int)(width * 0.13) - 1 * keyboardButtonWidth, buttonSteps[2] - buttonSteps[1], keyboardButtonWidth, "0", textSize,false));
		mKeyboardButtons.add(new ScanditSDKButton(buttonSteps[2], width - (int)(width * 0.13) - 1 * keyboardButtonWidth, buttonSteps[3] - buttonSteps[2], keyboardButtonWidth, "<", textSize,false));
    }
    
	
	
	//Called if manual input is used. It shows the specified number in the region, where code numbers are
	//usually shown
    private void onKeyboardButtonPressed(ScanditSDKButton button) {
    	// Highlights the pressed key; X clears the entry and < deletes its last character, and a
    	// key that can't act flashes the top button red instead.
    	button.setCurrentBackgroundColor(Color.argb(200, 255,255, 255));
	    if (button.getContent().equals("X")) {
	    	String topButtonContent = mTopButton.getContent();
	    	if (topButtonContent.length() > 0) {
	    		mTopButton.setContent("");
	    	} else {
	    		mTopButton.setCurrentBackgroundColor(Color.argb(200, 255, 0, 0));
	    	}
	    } else if (button.getContent().equals("<")) {
	    	String topButtonContent = mTopButton.getContent();
	    	if (topButtonContent.length() > 0) {
	    		mTopButton.setContent(topButtonContent.substring(0, topButtonContent.length() - 1));
	    	} else {
	    		mTopButton.setCurrentBackgroundColor(Color.argb(200, 255, 0, 0));
	    	}
	    } else {
	    	String topButtonContent = mTopButton.getContent();
	    	if (topButtonContent.length() < MAX_DIGITS_IN_KEYPAD) {
	    		mTopButton.setContent(topButtonContent + button.getContent());
	    	} else {
                mTopButton.setCurrentBackgroundColor(Color.argb(200, 255, 0, 0));
            }
	    }
    }
    
    /**
     * The left button is a toggle: while the keypad shows it acts as OK, otherwise it opens the
     * keypad with an empty entry and the keypad captions.
     */
    private void onLeftButtonPressed() {
    	ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    	if (mKeyboardVisible) {
    		//OK button was pressed
    		mLeftButton.setContent(globals.getLeftButtonCaption());
    		mRightButton.setContent(globals.getRightButtonCaption());
    		mKeyboardVisible = false;
    		removeKeyboard();
    		// An empty entry just restores the title; a non-empty one turns the top button green
    		// and sends the digits to listeners as the single String argument of didManualSearch.
    		if (mTopButton.getContent().equals("")) {
                mTopButton.setContent(globals.getTitleMessage());
            } else {
                mTopButton.setCurrentBackgroundColor(Color.argb(200, 0,255, 0));
                callMethodOnRegisteredListeners("didManualSearch", new String[]{mTopButton.getContent()});
            }
    	} else {
    		//Keypad button was pressed
    		mTopButton.setCurrentBackgroundColor(Color.argb(200, 255,255, 255));
    		mTopButton.setContent("");
    		mLeftButton.setContent(globals.getLeftButtonCaptionWhenKeypadVisible());
    		mRightButton.setContent(globals.getRightButtonCaptionWhenKeypadVisible());
    		mKeyboardVisible = true;
    		addKeyboard();
    	}
    }
    
    
    /**
     * With the keypad open this discards the entry and restores the title and captions; otherwise
     * listeners get didCancel with no arguments.
     */
    private void onRightButtonPressed() {
    	if (mKeyboardVisible) {
    		//Cancel button was pressed
    		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    		mTopButton.setContent(globals.getTitleMessage());
    		mLeftButton.setContent(globals.getLeftButtonCaption());
    		mRightButton.setContent(globals.getRightButtonCaption());
    		mKeyboardVisible = false;
    		removeKeyboard();
    	} else {
            callMethodOnRegisteredListeners("didCancel", null);
    	}
    }
    
    
    
    /**
     * Recognition is turned back on before the null check, so it is restored even after a resize
     * dropped the keys.
     */
    private void removeKeyboard() {
    	ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        if (mDeactivateRecognitionDuringKeypad) {
    		globals.set1DRecognitionEnabled(true);
    		globals.set2DRecognitionEnabled(true);
    	}
    	// Keys dropped by a resize have nothing left to fade.
    	if (mKeyboardButtons == null) {
    		return;
    	}
    	// Keys are only faded, not removed; onDraw keeps rendering them and onTouch ignores them
    	// because mKeyboardVisible is already false.
    	for (int i = 0;i<mKeyboardButtons.size();i++) {
    		mKeyboardButtons.elementAt(i).fadeOut();
    	}
    }
    
    
    @Override
    public void addListener(ScanditSDKListener listener) {
        if (!registeredScanDKListerens.contains(listener)) {
            registeredScanDKListerens.add(listener);
        }
    }

    /**
     * Finds the method by name and the runtime classes of the arguments, so a String argument
     * matches only a public method declared with a String parameter. A null parameters array makes
     * getMethod look up a no-argument method. Each listener's lookup and call is in its own try,
     * so a listener without the method only prints a stack trace and the rest are still called.
     */
    public synchronized void callMethodOnRegisteredListeners(String methodName, Object[] parameters) {
        final Class[] formalArguments;
        if (parameters != null) {
            formalArguments = new Class[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i] == null) {
                    formalArguments[i] = null;
                } else {
                    formalArguments[i] = parameters[i].getClass();
                }
            }
        } else {
            formalArguments = null;
        }
        for (int i = 0; i < registeredScanDKListerens.size(); i++) {
            ScanditSDKListener listener = registeredScanDKListerens.elementAt(i);
            try {
                Method methodToCall = listener.getClass().getMethod(methodName, formalArguments);
                methodToCall.invoke(listener, parameters);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	
	@Override
	public void didUpdateStatus(ScanditSDKScanState scanState) {
		// Cleared so the stateChanged test before invalidate() reflects only the changes made in
		// this call.
		mUiState.stateChanged = false;
		mUiState.scanningTime = scanState.scanningTime;
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		if (scanState.codeMightBePresent) {
			// The viewfinder message switches only after the presence flag has held for more than
			// five counter steps: with the change at 6, counter 12 switches (6 > 5) but counter 11
			// does not.
			if ((scanState.counter - scanState.counterCodeMightBePresentChanged) > 5) {
				mUiState.monitoredSetViewfinderMessage(globals.getBarcodePresenceDetected());
			}
		} else {
			if ((scanState.counter - scanState.counterCodeMightBePresentChanged) > 5) {
                mUiState.monitoredSetViewfinderMessage(globals.getInitialScanScreenState());
			}
		}
		if (scanState.closeToCode) {
			//Hide viewfinder
			if (mUiState.basicViewfinderTransparency > 0.0f) {
                // Fades 0.2 per update and clamps at zero, so a fully shown viewfinder disappears
                // after five close-to-code updates.
                mUiState.monitoredSetBasicViewfinderTransparency(mUiState.basicViewfinderTransparency - 0.2f);
				if (mUiState.basicViewfinderTransparency < 0.0f) {
                    mUiState.monitoredSetBasicViewfinderTransparency(0.0f);
				}
			}
			//Show the "viewfinder around rough code position"
			if (scanState.counterCodeDecodedChanged == scanState.counter) {
                mUiState.monitoredSetRoughCodePositionTransparency(1.0f);
				//Set the recognized color
                mUiState.monitoredSetRColor(globals.getViewfinderRecognizedRed(),
                        globals.getViewfinderRecognizedGreen(),
                        globals.getViewfinderRecognizedBlue());
			} else {
				if (mUiState.roughCodePositionTransparency < 1.0f) {
                    mUiState.monitoredSetRoughCodePositionTransparency(mUiState.roughCodePositionTransparency + 0.4f);
					if (mUiState.roughCodePositionTransparency > 1.0f) {
                        mUiState.monitoredSetRoughCodePositionTransparency(1.0f);
					}
				}
			}
		} else {
			//Show viewfinder
			if (mUiState.basicViewfinderTransparency < 1.0f) {
                // Away from a code the viewfinder returns at 0.2 per update and the outline fades
                // at 0.2, both clamped to the 0 to 1 range.
                mUiState.monitoredSetBasicViewfinderTransparency(mUiState.basicViewfinderTransparency + 0.2f);
				if (mUiState.basicViewfinderTransparency > 1.0f) {
                    mUiState.monitoredSetBasicViewfinderTransparency(1.0f);
				}
			}
			//Hide "recognition viewfinder"
			if (mUiState.roughCodePositionTransparency > 0.0f) {
                mUiState.monitoredSetRoughCodePositionTransparency(mUiState.roughCodePositionTransparency - 0.2f);
				if (mUiState.roughCodePositionTransparency < 0.0f) {
                    mUiState.monitoredSetRoughCodePositionTransparency(0.0f);
				}
			}
			//Set the regular viewfinder color
            mUiState.monitoredSetRColor(globals.getViewfinderRed(), globals.getViewfinderGreen(), globals.getViewfinderBlue());
		}
		
		//Set the position of the last recognized code sample 
        mUiState.monitoredSetRx0(scanState.rx0);
        mUiState.monitoredSetRy0(scanState.ry0);
        mUiState.monitoredSetRx1(scanState.rx1);
        mUiState.monitoredSetRy1(scanState.ry1);
        mUiState.monitoredSetRx2(scanState.rx2);
        mUiState.monitoredSetRy2(scanState.ry2);
        mUiState.monitoredSetRx3(scanState.rx3);
        mUiState.monitoredSetRy3(scanState.ry3);
        
        
        //Show an animation when the code was identified
        int counterDiff = scanState.counter - scanState.counterCodeDecodedChanged;
        if (scanState.codeDecoded) {
            if (counterDiff == 0) {
                mUiState.monitoredSetFlashTransparency(0.75f);
            } else if (counterDiff == 1) {
                mUiState.monitoredSetFlashTransparency(0.3f);
            } else if (counterDiff == 2) {
                mUiState.monitoredSetFlashTransparency(0.1f);
            } else {
                mUiState.monitoredSetFlashTransparency(0.0f);
            }
        }
        
        // Tested before the decode handling below, so values set after this point don't trigger a
        // redraw in this call.
        if (mUiState.stateChanged) {
            invalidate();
        }		

		if (scanState.codeDecoded) {
            mUiState.monitoredSetCodeAlreadyRecognized(true);
		} else {
            mUiState.monitoredSetCodeAlreadyRecognized(false);
			if (scanState.closeToCode) {
                mUiState.monitoredSetRMessage1(globals.getBarcodeDecodingInProgress());
			}
		}
		
		if (scanState.codeDecoded) {
			// Runs once per decode, on the update where counterCodeDecodedChanged equals counter;
			// it also closes the keypad, which re-enables recognition.
			if (scanState.counterCodeDecodedChanged == scanState.counter) {
                mTopButton.setContent(scanState.codeNumber);
                mUiState.monitoredSetCodeNumber(scanState.codeNumber);
                mUiState.monitoredSetCodeType(scanState.codeType);
                mUiState.monitoredSetRMessage1(scanState.codeNumber);
                mUiState.monitoredSetRMessage2("");
            	AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				// Vibrates only if a positive time was given, vibration is enabled in the globals
				// and the AudioManager allows notification vibration.
				if (mVibrator != null && globals.isVibrateEnabled() && audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
            		mVibrator.vibrate(mVibrateTime);
				}
				// The beep needs a player from loadBeep, beeping enabled in the globals and the
				// normal ringer mode.
				if (mMediaPlayer != null && globals.isBeepEnabled()) {
					if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
		            	mMediaPlayer.start();
					}
            	}
                mUiState.monitoredSetCodeNumber(scanState.codeNumber);
                mUiState.monitoredSetCodeType(scanState.codeType);
                mUiState.monitoredSetBasicViewfinderTransparency(0.0f);
				mKeyboardVisible = false;
				removeKeyboard();
			}
			// Fires only on the update exactly two counter steps after the decode, when the flash
			// has dropped to 0.1.
			if ((scanState.counter - scanState.counterCodeDecodedChanged) == 2) {
                callMethodOnRegisteredListeners("didScanBarcode", new String[] { scanState.codeNumber, scanState.codeType });
			}
		}
	}

	
	
	public int getTorchMode () {
		return mTorchMode;
	}
	
	public boolean isExtraGuiRefreshRequired() {
        return mExtraGuiRefreshRequired;
    }

	/**
	 * A resource id of 0 leaves any existing player in place; otherwise the old player is released
	 * before the new one is created.
	 */
	public void loadBeep () {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        int id = globals.getBeepResource();
		if (id != 0) {
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
			mMediaPlayer = MediaPlayer.create(getContext(), id);
		}
	}
	
	@Override
	protected void onDraw (Canvas canvas) {
		super.onDraw(canvas);
		
		// A size change drops the regular, torch and keyboard buttons so they are rebuilt below at
		// the new size.
		if (mLastWidth != getWidth() || mLastHeight != getHeight()) {
            mRegularButtons = null;
            mTorchButton = null;
            mKeyboardButtons = null;
		}
        mLastWidth = getWidth();
        mLastHeight = getHeight();
       
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		
		//Create GUI components if necessary
		if (mRegularButtons == null) {
			int width = getWidth();
			int height = getHeight();
			mRegularButtons = new Vector<ScanditSDKButton>();
			// The title bar is 13% of the width and the text 8% of the height. With width 800 and
			// height 480 the top button covers x 0 to 104 over the full height, and the left and
			// right buttons share x 696 to 800, split at y 240.
			final int titleBarHeight = (int)(width * 0.13);
            final int textSize = (int)(height * 0.08);
			mTopButton = new ScanditSDKButton(0, 0, height, titleBarHeight, globals.getTitleMessage(), textSize, false);
			mRightButton = new ScanditSDKButton(height / 2, width - titleBarHeight, height / 2, titleBarHeight,	globals.getRightButtonCaption(), textSize,	false);
			mLeftButton = new ScanditSDKButton(0, width - titleBarHeight, height / 2, titleBarHeight, globals.getLeftButtonCaption(), textSize, false);
			mRegularButtons.add(mTopButton);
			mRegularButtons.add(mRightButton);
			mRegularButtons.add(mLeftButton);
		}
        if (mTorchButton == null) {
            int width = getWidth();
            int height = getHeight();
            // The torch button is 8% of the width square: with width 800 and height 480 it is 64
            // wide at x 147 and y 14.
            final int torchButtonWidth = (int)(width * 0.08);
            Bitmap torchImage;
            if (mTorchMode == TORCH_MODE_ON) {
            	torchImage = globals.getTorchOnImage();
            } else {
                torchImage = globals.getTorchOffImage();
            }
            mTorchButton = new ScanditSDKImageButton((int) (height * 0.03), (int) (2.3 * torchButtonWidth), torchButtonWidth, torchButtonWidth, torchImage);
		}

        //Show the UI state, if required by the SDK
		if (globals.is1DRecognitionEnabled() || globals.is2DRecognitionEnabled()) {
			mPainter.drawUIState(mUiState, canvas);
        }
	
        // Detecting the torch here means the torch button can first be touched only after a draw
        // has happened.
        if (mTorchMode == TORCH_MODE_NONE) {
        	if (mBarcodePicker.hasTorch()) {
        		mTorchMode = TORCH_MODE_OFF;
            }
        }
        if (mTorchMode != TORCH_MODE_NONE) {
        	if (globals.isTorchEnabled() && !mKeyboardVisible) {
                mTorchButton.render(canvas, this);
        	}
        }
		
		//Display error message
		if (mErrorMessage != null && !mKeyboardVisible) {
			// The banner is built once per message; showErrorMessage drops it so the next draw
			// rebuilds it with the new text.
			if (mErrorButton == null) {
				int width = getWidth();
				int height = getHeight();
				mErrorButton = new ScanditSDKButton(0, width / 4, height, width / 2, mErrorMessage, (int)(height * 0.08), true);
				mErrorButton.setCurrentContentColor(Color.argb(255,255, 255, 255));
				mErrorButton.setCurrentBackgroundColor(Color.argb(150, 0, 0, 0));
				
			}
			mErrorButton.render(canvas, this);
		}
		
		// Cleared before rendering and set again if any visible button or key is still fading,
		// which is the flag the refresh thread polls.
		mExtraGuiRefreshRequired = false;
		//Render the regular buttons
		for (int i = 0;i<mRegularButtons.size();i++) {
			ScanditSDKButton button = mRegularButtons.elementAt(i);
			if (((button == mTopButton) && (globals.isTitleBarShown()))
				||	((button == mLeftButton || (button == mRightButton)) && (globals.isToolBarShown()))) {
				button.render(canvas, this);
				if (button.fadeColors()) {
					mExtraGuiRefreshRequired = true;
				}
			}
		}
		
		//Render the keyboard if required
		if (mKeyboardButtons != null) {
			for (int i = 0; i < mKeyboardButtons.size(); i++) {
				ScanditSDKButton button = mKeyboardButtons.elementAt(i);
				button.render(canvas, this);
				if (button.fadeColors()) {
					mExtraGuiRefreshRequired = true;
				}
			}
		}
	}

	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int x = (int)event.getX();
		//Flip the Y coordinate, as it comes from the view with y=0 on top,
		//whereas the buttons have their origin at the bottom.
		int y = v.getHeight() - (int)event.getY();
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		//Check if a regular button was pressed
		boolean buttonPressed = false;
		if (mRegularButtons != null) {
			for (int i = 0; i < mRegularButtons.size(); i++) {
				ScanditSDKButton button = mRegularButtons.elementAt(i);
				// Only buttons that are shown can be hit; the top button has no action beyond the
				// highlight, but it still counts as a press.
				if (((button == mTopButton) && (globals.isTitleBarShown()))
					||	((button == mLeftButton || (button == mRightButton)) && (globals.isToolBarShown()))) {
					if (button.isWithin(y, x)) {
						buttonPressed = true;
						button.setCurrentBackgroundColor(Color.argb(200, 255,255, 255));
						if (button == mLeftButton) {
							onLeftButtonPressed();
						}
						if (button == mRightButton) {
							onRightButtonPressed();
						}
					}
				}
			}
		}
		// A left or right press earlier in this same event has already changed mKeyboardVisible,
		// so this loop sees the new keypad state.
		if (mKeyboardButtons != null && mKeyboardVisible) {
			for (int i = 0; i < mKeyboardButtons.size(); i++) {
				ScanditSDKButton button = mKeyboardButtons.elementAt(i);
				if (button.isWithin(y, x)) {
					onKeyboardButtonPressed(button);
					buttonPressed = true;
				}
			}
		}
        if (mTorchButton != null && mTorchMode != TORCH_MODE_NONE && !mKeyboardVisible) {
            if (mTorchButton.isWithin(y, x)) {
            	buttonPressed = true;
            	Bitmap torchImage;
            	if (mTorchMode == TORCH_MODE_OFF) {
                    mTorchMode = TORCH_MODE_ON;
                    mBarcodePicker.setTorch(true);
                    torchImage = globals.getTorchOnImage();
            	} else {
                    mTorchMode = TORCH_MODE_OFF;
                    mBarcodePicker.setTorch(false);
                    torchImage = globals.getTorchOffImage();
            	}
                mTorchButton.setImage(torchImage);
            }
        }
		
        // Touching any area outside the buttons asks the picker to autofocus.
        if (!buttonPressed) {
            mBarcodePicker.triggerAutoFocus();
        }
        invalidate();
		
		return false;
	}


    @Override
    public void removeAllListenes() {
        registeredScanDKListerens.clear();
    }

    @Override
    public void removeListener(ScanditSDKListener listener) {
        registeredScanDKListerens.remove(listener);
    }


    /**
     * Restores the UI state and the title, and closes an open keypad, which also re-enables
     * recognition through removeKeyboard.
     */
    @Override
    public void resetGUI() {
        mUiState.resetValues();
    	ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    	if (mTopButton != null) {
    		mTopButton.setContent(globals.getTitleMessage());
    	}
    	if (mKeyboardVisible) {
            mLeftButton.setContent(globals.getLeftButtonCaption());
            mKeyboardVisible = false;
            removeKeyboard();
        }
	}
	
    @Override
	public void setBeepEnabled(boolean value) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setBeepEnabled(value);
    }
	

    public void setExtra_gui_refresh_required(boolean value) {
		mExtraGuiRefreshRequired = value;
	}

    @Override
	public void setInfoBannerY (float position) {
		//Not supported by this overlay
	}
	
    /**
     * Captions stored in the globals reach the buttons only when onDraw rebuilds them or a press
     * handler sets them, so invalidate() alone doesn't change an existing button's text.
     */
    @Override
	public void setLeftButtonCaption(String caption) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setLeftButtonCaption(caption);
		invalidate();
	}

    @Override
	public void setLeftButtonCaptionWhenKeypadVisible(String caption) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setLeftButtonCaptionWhenKeypadVisible(caption);
		invalidate();
	}

    @Override
	public void setRightButtonCaption(String caption) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setRightButtonCaption(caption);
		invalidate();
	}

    @Override
	public void setRightButtonCaptionWhenKeypadVisible(String caption) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setRightButtonCaptionWhenKeypadVisible(caption);
		invalidate();
	}

    @Override
	public void setSearchBarPlaceholderText(String text) {
		//search bar is not supported
	}

    @Override
	public void setTextForBarcodeDecodingInProgress(String text) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setBarcodeDecodingInProgress(text);
	}

    @Override
	public void setTextForBarcodePresenceDetected(String text) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setBarcodePresenceDetected(text);
	}

    @Override
	public void setTextForInitialScanScreenState(String text) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setInitialScanScreenState(text);
	}
	
    @Override
	public void setTextForMostLikelyBarcodeUIElement(String text) {
		//information view is not supported
	}

    @Override
	public void setTextIfNoBarcodeWasRecognized(String text) {
		//information view is not supported
	}

    @Override
	public void setTextToSuggestManualEntry(String text) {
		//information view is not supported
	}

    @Override
	public void setTitleMessage (String caption) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setTitleMessage(caption);
		invalidate();
	}

    @Override
	public void setTorchEnabled(boolean value) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setTorchEnabled(value);
	}
	
    @Override
	public void setTorchOffImage(Bitmap image) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setTorchOffImage(image);
	}
	
    @Override
	public void setTorchOnImage(Bitmap image) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setTorchOnImage(image);
	}
	
    @Override
	public void setVibrateEnabled(boolean on) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setVibrateEnabled(on);
	}
	
    @Override
	public void setViewfinderColor(float red, float green, float blue) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setViewfinderColor(red, green, blue);
	}
	
    @Override
	public void setViewfinderDecodedColor(float red, float green, float blue) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setViewfinderRecognizedColor(red, green, blue);
	}
	
    @Override
	public void setViewfinderDimension(float width, float height) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
		globals.setViewfinderDimension(width, height);
	}
	
	/**
	 * A null message hides the banner on the next draw; no redraw is requested here.
	 */
	public void showErrorMessage(String message) {
		mErrorMessage = message;
		mErrorButton = null;
	}
	
    @Override
	public void showMostLikelyBarcodeUIElement(boolean visible) {
		//information view is not supported
	}
	
    @Override
	public void showSearchBar(boolean show) {
		//search bar is not supported
	}
	
    /**
     * resetGUI afterwards also closes the keypad and restores the title.
     */
    @Override
	public void showTitleBar(boolean show) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setShowTitleBar(show);
        resetGUI();
	}
	
    @Override
	public void showToolBar(boolean show) {
		ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
        globals.setShowToolBar(show);
        resetGUI();
	}

    /**
     * Only switches between OFF and ON; a call asking for the current state, a picker still
     * setting the torch, no torch, or an open keypad leaves everything unchanged.
     */
    public void switchTorchOn(boolean value) {
    	//Skip while the torch is still being set
    	if (mBarcodePicker.isTorchBeingSet()) {
    		return;
    	}
    	if (mTorchMode == TORCH_MODE_NONE || mKeyboardVisible) {
    		return;
    	}

    	ScanditSDKGlobals gobals = ScanditSDKGlobals.getInstance(getContext());
    	if (mTorchMode == TORCH_MODE_OFF) {
    		if (value) {
    		    mTorchMode = TORCH_MODE_ON;
                mBarcodePicker.setTorch(true);
                Bitmap torchImage = gobals.getTorchOnImage();
                mTorchButton.setImage(torchImage);
    		}
    	} else if (mTorchMode == TORCH_MODE_ON) {
    		if (!value) {
    			mTorchMode  = TORCH_MODE_OFF;
                mBarcodePicker.setTorch(false);
                Bitmap torchImage = gobals.getTorchOffImage();
                mTorchButton.setImage(torchImage);
    		}
    	}
    }
}
