/*
 * Builds a portrait camera view that opens the device camera on a background thread, feeds each
 * NV21 preview frame to a native barcode reader and, for 2D codes, optionally to ZXing QR and
 * DataMatrix readers. The flow is startScanning (or surfaceCreated once the surface exists)
 * starting CameraInitThread, which opens and configures the camera and registers this class as
 * preview callback. Then onPreviewFrame runs performRecognition, which fills two per-source scan
 * states, merges them into mScanState and hands that to the overlay view. Settings made before the
 * reader exists are queued in mQueued* fields and replayed in initializeRecognitionEngine. UI work
 * from the camera thread goes through mHandler messages.
 */
package com.zenberix.scanditsdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.zenberix.scanditsdk.analytics.LocationHub;
import com.zenberix.scanditsdk.analytics.LocationHubListener;
import com.zenberix.scanditsdk.deprecated.gui.standard.ScanditSDKOverlayView;
import com.zenberix.scanditsdk.interfaces.ScanditSDK;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.datamatrix.DataMatrixReader;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout holding the camera SurfaceView under the overlay view. It is its own surface,
 * preview, autofocus and location callback, so camera state and scan state are shared fields
 * between the UI thread and CameraInitThread.
 */
public class LegacyPortraitScanditSDKBarcodePicker
extends RelativeLayout
implements Camera.AutoFocusCallback, Camera.PreviewCallback, SurfaceHolder.Callback, LocationHubListener, ScanditSDK {
  private static final String DATA_TABLE_FILES_PREFIX = "zenberix";
  private static final String LICENSE_NAME_CUSTOM = "license_key_custom";
  private static final String LICENSE_NAME_PRODUCTION = "production_license_key_free_apps";
  private static final String SCANDIT_SDK_SHARED_LIBRARY_NAME = "scanditsdk-android-3.2.0";
  /**
   * Number of scan-state frames that must pass after the last autofocus before shouldAFBeTriggered
   * will ask for another one when no barcode is present.
   */
  private static final int AUTOFOCUS_FRAME_TRIGGER_THRESHOLD = 12;
  /**
   * Message codes handled by mHandler: SHOW and HIDE toggle the waiting dialog, FAILED and
   * FAILED_PREVIEW show error dialogs, ADJUST resizes the subviews to the preview aspect ratio.
   */
  public static final int SHOW = 1;
  public static final int HIDE = 2;
  public static final int FAILED = 3;
  public static final int ADJUST = 4;
  public static final int FAILED_PREVIEW = 5;
  /**
   * Location gathering modes. Only LOCATION_NONE (blocks setScanLocation) and
   * LOCATION_IF_AVAILABLE (polls the last known location in onPreviewFrame) are checked in this
   * class.
   */
  public static final int LOCATION_NONE = 0;
  public static final int LOCATION_IF_AVAILABLE = 1;
  public static final int LOCATION_FORCED = 2;
  private final String mAppKey;
  private final String mPlatformAppId;
  private final String mDeviceId;
  private int mLocationGathering;
  /**
   * Holds a location set before the reader existed; it is applied and cleared in
   * initializeRecognitionEngine.
   */
  private Location mQueuedLocation = null;
  /**
   * Time in milliseconds of the last location poll, used to space polls at least 10 seconds apart.
   */
  private long mLastLocationPoll = 0;
  private SurfaceView mSurfaceView;
  private SurfaceHolder mSurfaceHolder;
  private Camera mCamera;
  private byte[] mLastPreviewImageData;
  /**
   * Single preallocated preview buffer for API level 8 and above; it must be handed back to the
   * camera after each frame or no further frames arrive.
   */
  private byte[] mPreviewBuffer;
  /**
   * Per-frame state from the native 1D reader and from the ZXing 2D path; mScanState is their
   * merged result, which the overlay view receives.
   */
  private ScanditSDKScanState mScanState1d;
  private ScanditSDKScanState mScanState2d;
  private ScanditSDKScanState mScanState;
  /**
   * Pending symbology settings; null means nothing is pending, a value means the setter ran before
   * the reader existed.
   */
  private Boolean mQueuedEan13AndUpc12Enabled = null;
  private Boolean mQueuedEan8Enabled = null;
  private Boolean mQueuedUpceEnabled = null;
  private Boolean mQueuedCode39Enabled = null;
  private Boolean mQueuedCode128Enabled = null;
  private Boolean mQueuedItfEnabled = null;
  /**
   * Set when a hot-spot height arrives before the preview height is known, so initCamera
   * re-applies it from the globals once the preview size is set.
   */
  private boolean mHotSpotHeightBuffered = false;
  /**
   * Once true, ADJUST messages no longer resize the subviews; ignorePreviewAspectRatio sets it to
   * keep the full-size layout.
   */
  private boolean mAdjustedSubviewDimensions = false;
  private ScanditSDKBarcodeReader mBarcodeReader = null;
  private boolean mRecognitionRunning = false;
  /**
   * Turns false for good once a frame is smaller than width times height bytes, after which
   * performRecognition skips every frame.
   */
  private boolean mImageDataOk = true;
  /**
   * True while an autofocus request is outstanding; onAutoFocus clears it so another request can
   * be made.
   */
  private boolean mAfEnabled = false;
  /**
   * Value of mScanState.counter when autofocus was last triggered, used to count frames since
   * then.
   */
  private int mCounterAfLastEnabled = 0;
  private boolean mHasTorch = false;
  private boolean mTorchOn = false;
  private boolean mSetTorchActive = false;
  private CameraInitThread mCameraInitThread = null;
  /**
   * Set by CameraInitThread.run when it ends; stopScanning waits on it so the camera is never
   * released mid-initialization.
   */
  private boolean mInitThreadFinished = false;
  private boolean mSurfaceCreated = false;
  /**
   * Remembers a start request made while the surface did not exist yet, or made by setTorch, so
   * surfaceCreated can start scanning.
   */
  private boolean mStartScanningOnSurfaceCreated = false;
  private ProgressDialog mProgressDialog = null;
  /**
   * Frames since the native reader last reported a 2D code; starting at 100 keeps the ZXing path
   * off until a code is first seen.
   */
  private int mLast2dDetectedCounter = 100;
  private Result mLast2dResult = null;
  private String mLast2dSymbology = "QR";
  /**
   * Frames since the last successful ZXing decode; starting at 100 means there is no remembered
   * result to reuse at first.
   */
  private int mLast2dResultCounter = 100;
  private byte[] mImageDataOfFirstRecognition;
  private int mPreviewImageWidth;
  private int mPreviewImageHeight;
  private ScanditSDKOverlayView mOverlayView;
  private Handler mHandler;

  /**
   * Accepts and ignores the class argument, delegating to the two-argument constructor.
   */
  public LegacyPortraitScanditSDKBarcodePicker(Context context, Class<?> scanditSDK, String appKey) {
    this(context, appKey);
  }

  public LegacyPortraitScanditSDKBarcodePicker(final Context context, String appKey) {
    super(context);
    // The Handler is bound to the looper of the thread running the constructor, so dialogs and
    // layout changes posted from CameraInitThread run on that thread instead of the camera thread.
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        if (msg.what == SHOW) {
          // The camera thread may send SHOW on every retry; the null check keeps it to one dialog.
          if (mProgressDialog == null) {
            mProgressDialog = ProgressDialog.show(getContext(), "Waiting for Camera", "Media server died, waiting for it to restart...", true, false);
          }
        } else if (msg.what == HIDE) {
          if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
          }
        } else if (msg.what == FAILED) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          builder.setTitle("Camera Error");
          builder.setMessage("The device failed to give access to the camera.");
          builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        } else if (msg.what == ADJUST) {
          // Resizes both subviews so the preview keeps its aspect ratio, filling one view
          // dimension and rounding the other down to a multiple of 8 with a minimum of 16.
          if (!mAdjustedSubviewDimensions) {
            RelativeLayout.LayoutParams params = null;
            
            // In a portrait view the preview width lies along the view height, so the preview
            // dimensions are swapped before scaling. Example: view 720x1280, preview 640x480 gives
            // scaleH 2.0 and scaleW 1.5; width stays 720 and height becomes 1.5*640 = 960, already
            // a multiple of 8.
            if (getHeight() > getWidth()) {
              float scaleH = (float)getHeight() / (float)mPreviewImageWidth;
              float scaleW = (float)getWidth() / (float)mPreviewImageHeight;
              
              int newWidth = 0;
              int newHeight = 0;
              int originalWidth = mPreviewImageWidth;
              int originalHeight = mPreviewImageHeight;
              // The smaller scale factor wins so the scaled preview fits inside the view; a result
              // of 963 would be rounded down to 960.
              if (scaleW < scaleH) {
                newWidth = getWidth();
                int result = (int)(scaleW * originalWidth);
                newHeight = Math.max(16, result - (result % 8));
              } else {
                newHeight = getHeight();
                int result = (int)(scaleH * originalHeight);
                newWidth = Math.max(16, result - (result % 8));
              }

              params = new RelativeLayout.LayoutParams(newWidth, newHeight);
            } else {
              // In a landscape view the preview is not rotated, so the image width is matched to
              // the view width. Here originalWidth takes the image height, and the other dimension
              // is scaled from that swapped value.
              float scaleH = (float)getHeight() / (float)mPreviewImageHeight;
              float scaleW = (float)getWidth() / (float)mPreviewImageWidth;
              
              int newWidth = 0;
              int newHeight = 0;
              int originalWidth = mPreviewImageHeight;
              int originalHeight = mPreviewImageWidth;
              
              if (scaleW < scaleH) {
                newWidth = getWidth();
                int result = (int)(scaleW * originalWidth);
                newHeight = Math.max(16, result - (result % 8));
              } else {
                newHeight = getHeight();
                int result = (int)(scaleH * originalHeight);
                newWidth = Math.max(16, result - (result % 8));
              }

              params = new RelativeLayout.LayoutParams(newWidth, newHeight);
            }
            
            // Both subviews get the same centred params so the overlay drawing stays aligned with
            // the camera picture.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mSurfaceView.setLayoutParams(params);
            mOverlayView.setLayoutParams(params);

            mAdjustedSubviewDimensions = true;
          }
        } else if (msg.what == FAILED_PREVIEW) {
          AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
          builder.setTitle("Camera Error");
          builder.setMessage("The camera failed to start the preview.");
          builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        }
      }
    };

    // The app key, package name and device ID are stored before initializeRecognitionEngine, which
    // passes them to the reader as device information.
    mAppKey = appKey;

    ScanditSDKDiagnostics.getInstance().clean();

    mPlatformAppId = context.getPackageName();

    // Fall back to a fixed device ID if none or a too short one is available.
    String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    // A device ID is rejected when missing or shorter than 16 characters; the value kept is only
    // ever passed to the reader as a SHA-1 hex digest.
    if (deviceId == null || deviceId.length() < 16) {
      deviceId = "0000000000000000";
    }
    mDeviceId = deviceId;
    // Set before the engine is initialized because setScanLocation returns early while the mode is
    // LOCATION_NONE.
    mLocationGathering = LOCATION_IF_AVAILABLE;

    // License files are copied into the app files directory without overwriting, so an existing
    // copy is kept.
    ArrayList<Integer> rawResourceIds = getRawResourceIDsForFilesWithNamePrefix(DATA_TABLE_FILES_PREFIX);
    initializeRecognitionEngine(rawResourceIds, false);

    mSurfaceView = new SurfaceView(context);
    mSurfaceHolder = mSurfaceView.getHolder();
    // Push buffers let the camera draw straight onto the surface, which older Android versions
    // need for preview display.
    mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    mSurfaceHolder.addCallback(this);
    mScanState1d = new ScanditSDKScanState();
    mScanState2d = new ScanditSDKScanState();
    // Three scan states are kept so the 1D and 2D sources can change their flags independently
    // before being merged each frame.
    mScanState = new ScanditSDKScanState();
    mRecognitionRunning = false;
    mImageDataOfFirstRecognition = null;
    mPreviewImageWidth = 0;
    mPreviewImageHeight = 0;

    // The overlay view gets this picker and a value of 300 milliseconds.
    mOverlayView = new ScanditSDKOverlayView(context, this, 300L);

    // The surface view is added first so the overlay draws on top of the camera picture.
    addView(mSurfaceView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    addView(mOverlayView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
  }

  /**
   * Turns each byte into two lowercase hex digits, high nibble first. Example: byte 0xA7 gives
   * high 10, written as 'a', and low 7, written as '7', so "a7". Masking with 0xF0 and 0x0F makes
   * negative bytes work.
   */
  private String byteArrayToHexStr(byte inBytes[]) {
    char[] outData = new char[inBytes.length * 2];
    for (int i = 0; i < inBytes.length; i++) {
      int high = (inBytes[i] & 0xF0) >> 4;

      if (high < 10) {
        outData[i * 2] = (char)((int)'0' + high);
      } else {
        outData[i * 2] = (char)((int)'a' + high - 10);
      }
      int low = inBytes[i] & 0x0F;
      if (low < 10) {
        outData[i * 2 + 1] = (char)((int)'0' + low);
      } else {
        outData[i * 2 + 1] = (char)((int)'a' + low - 10);
      }

    }
    return new String(outData);
  }

  /**
   * Drops the shared globals instance; a later ScanditSDKGlobals.getInstance call creates it
   * again.
   */
  public static void cleanup() {
    ScanditSDKGlobals.deleteInstance();
  }

  /**
   * Copies a raw resource into targetDir under its resource entry name, skipping the copy when
   * that file already exists and overwrite is false. The input stream is closed in every case, and
   * a copy failure is logged and then rethrown wrapped in a new Exception.
   */
  private void copyResourceToNewDir(int inputResourceId, File targetDir, boolean overwrite) throws Exception {
    InputStream inputStream = getResources().openRawResource(inputResourceId);

    String resourceName = getResources().getResourceEntryName(inputResourceId);

    Exception exception = null;
    String targetDirStr = targetDir.getAbsolutePath() + "/";

    if (overwrite || (!(new File(targetDirStr + resourceName)).exists())) {
      try {
        String filePath = targetDirStr + resourceName;
        File outputFile = new File(filePath);
        FileOutputStream outputStream = new FileOutputStream(outputFile);

        int chunkSize = 1024;
        byte[] buffer = new byte[chunkSize];

        // Copy the file chunk by chunk:
        int i = inputStream.read(buffer, 0, chunkSize);
        // The read returns -1 at end of stream, and only the i bytes actually read are written, so
        // a short last chunk is not padded.
        while (i != -1) {
          outputStream.write(buffer, 0, i);
          i = inputStream.read(buffer, 0, chunkSize);
        }
      } catch (Exception e) {
        exception = e;
        ScanditSDKDiagnostics.getInstance().addException("Could not copy the resource file '" + resourceName + "'.", e, false);
        Log.e("ScanditSDK", String.format("Could not copy the resource file '%s'", resourceName), e);
      }
    }

    inputStream.close();

    if (exception != null) {
      throw new Exception(exception);
    }
  }

  /**
   * Escapes double quotes with a backslash and removes every character with code 0 to 31. Example:
   * a value with a quote and a tab, such as a"b<TAB>c, becomes a\"bc.
   */
  private String escapeJson(String input) {
    String betterOutput = input.replace("\"","\\\"");
    for (byte b=0;b<32;b++) {
      betterOutput = betterOutput.replaceAll(new String(new byte[] { b }), "");
    }
    return betterOutput;
  }

  /**
   * Splits a reader result of the form code :symbology: type into the trimmed code and type.
   * Example: "4006381333931 :symbology: EAN13" gives {"4006381333931", "EAN13"}. Null, blank input
   * or input without the marker returns null, and callers then clear their code fields.
   */
  private String[] getCodeAndSymbology(String result) {
    if (result == null || result.trim().length() == 0) {
      return null;
    }

    String[] toReturn = new String[2];

    final String pattern = ":symbology:";
    int pos = result.indexOf(pattern);
    if (pos >= 0) {
      toReturn[0] = result.substring(0, pos).trim();
      toReturn[1] = result.substring(pos + pattern.length()).trim();
      return toReturn;
    }

    return null;
  }

  /**
   * Looks up the two fixed license resource names in the app's raw resources, production first,
   * then custom. Only IDs found are added, since getIdentifier returns 0 for a missing name, and
   * lookup exceptions are swallowed, so the list may be empty.
   */
  private ArrayList<Integer> getRawResourceIDsForFilesWithNamePrefix(String namePrefix) {
    ArrayList<Integer> rawResourceIds = new ArrayList<Integer>();

    String packageName = getContext().getPackageName();
    
    int resourceId = 0;

    try {
      resourceId = getContext().getResources().getIdentifier(LICENSE_NAME_PRODUCTION, "raw", packageName);
      if (resourceId != 0) {
        rawResourceIds.add(resourceId);
      }
    } catch (Exception e) {}

    try {
      resourceId = getContext().getResources().getIdentifier(LICENSE_NAME_CUSTOM, "raw", packageName);
      if (resourceId != 0) {
        rawResourceIds.add(resourceId);
      }
    } catch (Exception e) {}

    return rawResourceIds;
  }

  /**
   * Sets up the native reader once: loads the shared library, copies the license files, subscribes
   * a reader from the factory and passes it the device information. Any settings queued while no
   * reader existed are then replayed. A second call returns right away.
   */
  private void initializeRecognitionEngine(ArrayList<Integer> rawResourceIds, boolean overwriteOldData) {

    // Avoid extra work if the recognition engine is initialized already.
    if (mBarcodeReader != null) {
      return;
    }

    RecognitionEngine.loadLibrary(SCANDIT_SDK_SHARED_LIBRARY_NAME);

    // Copy the required files to the files directory, if rawResourceIds was given.
    if (rawResourceIds != null) {
      // One failing copy stops the remaining copies but not the initialization; the reader is
      // still subscribed.
      try {
        for (Integer resourceId : rawResourceIds) {
          copyResourceToNewDir(resourceId, getContext().getFilesDir(), overwriteOldData);
        }
      } catch (Exception e) {
        ScanditSDKDiagnostics.getInstance().addException("Could not copy required files from the resources.", e, false);
        Log.e("ScanditSDK", "Could not copy required files from the resources.", e);
      }
    }

    mBarcodeReader = ScanditSDKBarcodeReaderFactory.getInstance(getContext().getFilesDir()).subscribeForReader();
    File filesDir = getContext().getFilesDir();
    // Text fields are JSON-escaped and the device ID is sent only as its SHA-1 hex digest.
    mBarcodeReader.setDeviceInformation(filesDir.getAbsolutePath(),
        escapeJson(mAppKey),
        escapeJson(mPlatformAppId),
        sha1Digest(mDeviceId),
        escapeJson(Build.MODEL),
        "android",
        escapeJson(Build.VERSION.RELEASE));
    ScanditSDKDiagnostics.getInstance().addMessage("Using legacy picker");
    ScanditSDKDiagnostics.getInstance().addMessage("Absolute path: " + filesDir.getAbsolutePath());
    ScanditSDKDiagnostics.getInstance().addMessage("OS version: " + Build.VERSION.RELEASE);
    ScanditSDKDiagnostics.getInstance().addMessage("Device: " + Build.MODEL);

    // mBarcodeReader is already set at this point, so each replayed setter calls the reader
    // directly instead of queuing again; each queued field is cleared after use.
    if (mQueuedLocation != null) {
      setScanLocation(mQueuedLocation);
      mQueuedLocation = null;
    }
    if (mQueuedEan13AndUpc12Enabled != null) {
      setEan13AndUpc12Enabled(mQueuedEan13AndUpc12Enabled);
      mQueuedEan13AndUpc12Enabled = null;
    }
    if (mQueuedEan8Enabled != null) {
      setEan8Enabled(mQueuedEan8Enabled);
      mQueuedEan8Enabled = null;
    }
    if (mQueuedUpceEnabled != null) {
      setUpceEnabled(mQueuedUpceEnabled);
      mQueuedUpceEnabled = null;
    }
    if (mQueuedCode39Enabled != null) {
      setCode39Enabled(mQueuedCode39Enabled);
      mQueuedCode39Enabled = null;
    }
    if (mQueuedCode128Enabled != null) {
      setCode128Enabled(mQueuedCode128Enabled);
      mQueuedCode128Enabled = null;
    }
    if (mQueuedItfEnabled != null) {
      setItfEnabled(mQueuedItfEnabled);
      mQueuedItfEnabled = null;
    }
  }

  /**
   * Merges the 1D and 2D states into scanState for one frame. Each flag is the OR of both sources,
   * and its change counter is set to the merged counter when the merged flag flips. For
   * close-to-code and might-be-present it is also set when either source flipped on its own latest
   * frame.
   */
  private void mergeScanStates(ScanditSDKScanState scanState1d, ScanditSDKScanState scanState2d, ScanditSDKScanState scanState) {
    scanState.counter++;

    boolean new_codeDecoded = scanState1d.codeDecoded || scanState2d.codeDecoded;
    if (new_codeDecoded != scanState.codeDecoded) {
      scanState.codeDecoded = new_codeDecoded;
      scanState.counterCodeDecodedChanged = scanState.counter;
    }
    if ((scanState1d.codeDecoded && scanState1d.counterCodeDecodedChanged == scanState1d.counter) ||
      (scanState1d.codeDecoded && scanState2d.counterCodeDecodedChanged == scanState2d.counter)) {
      scanState.counterCodeDecodedChanged = scanState.counter;
    }

    boolean new_closeToCode = scanState1d.closeToCode || scanState2d.closeToCode;
    if (new_closeToCode != scanState.closeToCode) {
      scanState.closeToCode = new_closeToCode;
      scanState.counterCloseToCodeChanged = scanState.counter;
    }
    if (scanState1d.counterCloseToCodeChanged == scanState1d.counter ||
      scanState2d.counterCloseToCodeChanged == scanState2d.counter) {
      scanState.counterCloseToCodeChanged = scanState.counter;
    }

    boolean new_codeMightBePresent = scanState1d.codeMightBePresent || scanState2d.codeMightBePresent;
    if (new_codeMightBePresent != scanState.codeMightBePresent) {
      scanState.codeMightBePresent = new_codeMightBePresent;
      scanState.counterCodeMightBePresentChanged = scanState.counter;
    }
    if (scanState1d.counterCodeMightBePresentChanged == scanState1d.counter ||
      scanState2d.counterCodeMightBePresentChanged == scanState2d.counter) {
      scanState.counterCodeMightBePresentChanged = scanState.counter;
    }

    // Corner positions come from the 1D state only when it alone is close to a code or alone has
    // decoded; otherwise the 2D state supplies them, so a 2D result wins when both see something.
    if (new_codeDecoded || new_closeToCode) {
      ScanditSDKScanState source = null;
      if ((scanState1d.closeToCode && !scanState2d.closeToCode) || (scanState1d.codeDecoded && !scanState2d.codeDecoded)) {
        source = scanState1d;
      }
      else {
        source = scanState2d;
      }

      scanState.ex0 = source.ex0;
      scanState.ey0 = source.ey0;
      scanState.ex1 = source.ex1;
      scanState.ey1 = source.ey1;
      scanState.ex2 = source.ex2;
      scanState.ey2 = source.ey2;
      scanState.ex3 = source.ex3;
      scanState.ey3 = source.ey3;
      scanState.rx0 = source.rx0;
      scanState.ry0 = source.ry0;
      scanState.rx1 = source.rx1;
      scanState.ry1 = source.ry1;
      scanState.rx2 = source.rx2;
      scanState.ry2 = source.ry2;
      scanState.rx3 = source.rx3;
      scanState.ry3 = source.ry3;
    }

    // The 1D lucky-shot result is preferred when it is non-empty and close to a code, then the 2D
    // one; otherwise the fields are cleared so no stale result stays.
    if (scanState1d.closeToCode && !scanState1d.luckyShotCodeNumber.equals("")) {
      scanState.luckyShotCodeNumber = scanState1d.luckyShotCodeNumber;
      scanState.luckyShotCodeType = scanState1d.luckyShotCodeType;
    } else if (scanState2d.closeToCode && !scanState2d.luckyShotCodeNumber.equals("")) {
      scanState.luckyShotCodeNumber = scanState2d.luckyShotCodeNumber;
      scanState.luckyShotCodeType = scanState2d.luckyShotCodeType;
    } else {
      scanState.luckyShotCodeNumber = "";
      scanState.luckyShotCodeType = "";
    }

    // The decoded code and type follow the same order, 1D first, and are cleared when neither
    // source has a non-empty decoded code.
    if (scanState1d.codeDecoded && !scanState1d.codeNumber.equals("")) {
      scanState.codeNumber = scanState1d.codeNumber;
      scanState.codeType = scanState1d.codeType;
    } else if (scanState2d.codeDecoded && !scanState2d.codeNumber.equals("")) {
      scanState.codeNumber = scanState2d.codeNumber;
      scanState.codeType = scanState2d.codeType;
    } else {
      scanState.codeNumber = "";
      scanState.codeType = "";
    }
    // Rough positions are refreshed every frame, so their change counter always equals the current
    // counter.
    scanState.counterRoughPosValidChanged = scanState.counter;
  }

  /**
   * Runs one frame through both recognizers, maps the results into overlay coordinates and pushes
   * the merged state to the overlay. It needs mBarcodeReader to be set and width and height to
   * match the preview size configured in initCamera.
   */
  private void performRecognition(byte[] data, int width, int height, int viewWidth, int viewHeight) {
    if (!mImageDataOk) {
      return;
    }

    if (data == null) {
      Log.e("ScanditSDK", "The data returned by the camera is null.");
      return;
    }

    mLastPreviewImageData = data;

    // Only the luminance plane is checked: 640x480 needs at least 307200 bytes, while a full NV21
    // frame has 460800. A smaller frame disables recognition for all later frames.
    if (data.length < width*height) {
      mImageDataOk = false;
      Log.e("ScanditSDK", "The image information for camera preview images (" + data.length + " bytes) is not consistent with the image dimensions (" + width + "x" + height + " = min." + width*height + " bytes required). No recognition is performed.");
      return;
    }

    mBarcodeReader.processImage(data, height*width, width, height);

    int visibilityFactorWidth = mOverlayView.getWidth();
    int visibilityFactorHeight = mOverlayView.getHeight();
    int originalDataWidth = width;
    int originalDataHeight = height;
    
    // Scale factors from image to overlay pixels; for a 720x1280 overlay and a 640x480 image they
    // are 1.125 and about 2.667.
    float factorWidth = ((float)visibilityFactorWidth) / ((float)originalDataWidth);
    float factorHeight = ((float)visibilityFactorHeight) / ((float)originalDataHeight);

    updateScanStateInformation(factorHeight, factorWidth);

    mLast2dDetectedCounter++;
    Result result = null;
    String symbology = "QR";
    ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    // ZXing runs only when the native reader has not decoded a 1D code, and only while a 2D code
    // is reported now or was within the last 9 frames. At least one pre-API-8 2D flag must also be
    // on.
    if (!mScanState1d.codeDecoded && (mBarcodeReader.contains2dCode() || mLast2dDetectedCounter < 10) &&
            (globals.isPreFroyoQREnabled() || globals.isPreFroyoDataMatrixEnabled())) {
      // Seeing a 2D code resets the counter, keeping the ZXing path active for the following
      // frames even if detection flickers.
      if (mBarcodeReader.contains2dCode()) {
        mLast2dDetectedCounter = 0;
      }
      // The first width times height bytes of NV21 are the luminance plane, which is all the ZXing
      // source reads.
      PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, originalDataWidth, originalDataHeight, 0, 0, originalDataWidth, originalDataHeight, false);
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

      if (globals.isPreFroyoQREnabled()) {
        try {
          result = (new QRCodeReader()).decode(bitmap);
        } catch (ReaderException e) {
        }
      }

      // DataMatrix is tried only when QR found nothing; the symbology becomes DATAMATRIX only when
      // that decode succeeds, because a thrown ReaderException skips the assignment.
      if (result == null && globals.isPreFroyoDataMatrixEnabled()) {
        try {
          result = (new DataMatrixReader()).decode(bitmap);
          symbology = "DATAMATRIX";
        } catch (ReaderException e) {
        }
      }

      // Apply memory to prevent erratic "no detections"
      mLast2dResultCounter++;
      // A success resets the counter to 0. Failing frames increment it first, so frames 1 to 4
      // after the success reuse the last result and the fifth failure drops it.
      if (result != null) {
        mLast2dResultCounter = 0;
      } else if (mLast2dResultCounter < 5 && mLast2dResult != null) {
        result = mLast2dResult;
        symbology = mLast2dSymbology;
      }
    }

    // Called every frame even when the ZXing path was skipped, so a null result clears the 2D
    // flags.
    update2dScanStateInformation(result, symbology, factorHeight, factorWidth);

    mergeScanStates(mScanState1d, mScanState2d, mScanState);
    // The frame whose merged decoded flag just turned true is kept as the image of the first
    // recognition.
    if (mScanState.codeDecoded && mScanState.counterCodeDecodedChanged == mScanState.counter) {
      mImageDataOfFirstRecognition = data;
    }
    mOverlayView.didUpdateStatus(mScanState);
  }

  private void setEan128BlackWhiteWidthCorrection(int inCorrection) {
    if (mBarcodeReader != null) {
      mBarcodeReader.setEan128OversizeOfBlackBars(inCorrection);
    }
  }

  private void setEan128CertaintyThreshold(int inThreshold) {
    if (mBarcodeReader != null) {
      // The certainty is clamped to 0..100, so 150 becomes 100 and -5 becomes 0; with no reader
      // the call does nothing.
      inThreshold = Math.max(0, Math.min(100, inThreshold));
      mBarcodeReader.setEan128Certainty(inThreshold);
    }
  }

  /**
   * Ignored when gathering is off or the location is null. Without a reader only the latest
   * location is queued, replacing any earlier one.
   */
  private void setScanLocation(Location inLocation) {
    if (mLocationGathering == LOCATION_NONE) {
      return;
    }

    if (inLocation == null) {
      return;
    }

    if (mBarcodeReader == null) {
      mQueuedLocation = inLocation;
    } else {
      mBarcodeReader.setScanLocation(inLocation);
    }
  }

  /**
   * Returns the SHA-1 digest as 40 lowercase hex characters, or an empty string when SHA-1 is
   * unavailable. The bytes come from the platform default charset.
   */
  private String sha1Digest(String in) {
    String encodedStr = "";
    try {
      MessageDigest m = MessageDigest.getInstance("SHA-1");
      m.update(in.getBytes());
      encodedStr = byteArrayToHexStr(m.digest());
    } catch (NoSuchAlgorithmException e) {
      ScanditSDKDiagnostics.getInstance().addException("SHA-1 not available.", e, false);
    }
    return encodedStr;
  }

  /**
   * Asks for autofocus only when nothing is decoded and the blur value is above 50. It also needs
   * a barcode present, or more than AUTOFOCUS_FRAME_TRIGGER_THRESHOLD frames since the last
   * autofocus.
   */
  private boolean shouldAFBeTriggered() {
    // When the counter is below the stored value, the stored value is pulled down so the frame gap
    // is never negative.
    if (mCounterAfLastEnabled > mScanState.counter) {
      mCounterAfLastEnabled = mScanState.counter;
    }

    int countersAFDisabled = mScanState.counter - mCounterAfLastEnabled;

    return !((mBarcodeReader.isBarcodeDecoded() ||
      !mBarcodeReader.isBarcodePresent() ||
      mBarcodeReader.imageBlur() <= 50) &&
      (mBarcodeReader.isBarcodeDecoded() ||
        mBarcodeReader.imageBlur() <= 50 ||
        countersAFDisabled <= AUTOFOCUS_FRAME_TRIGGER_THRESHOLD));
  }

  /**
   * Fills the 2D state from a ZXing result: with none all flags are false, otherwise all are true
   * and the result points are mapped into overlay coordinates. The result and its symbology are
   * kept for reuse on the next few frames.
   */
  private void update2dScanStateInformation(Result result, String type, float factorHeight, float factorWidth) {
    mScanState2d.counter++;

    if (result == null) {
      mScanState2d.codeDecoded = false;
      mScanState2d.closeToCode = false;
      mScanState2d.codeMightBePresent = false;
    } else {
      mScanState2d.codeDecoded = true;
      mScanState2d.closeToCode = true;
      mScanState2d.codeMightBePresent = true;

      if (!mScanState2d.codeDecoded) {
        mScanState2d.counterCodeDecodedChanged = mScanState.counter;
        mScanState2d.counterCloseToCodeChanged = mScanState.counter;
        mScanState2d.counterCodeMightBePresentChanged = mScanState.counter;
      }

      mOverlayView.getWidth();
      int height = mOverlayView.getHeight();

      // ZXing gives points in image coordinates; the mapping below rotates them by 90 degrees for
      // the portrait view.
      ResultPoint[] points = result.getResultPoints();
      mScanState2d.codeNumber = result.getText();

      if (type.equals("QR")) {
        mScanState2d.codeType = "QR";

        // Image x becomes view y and image y becomes view x, counted back from the overlay height.
        // Example: point (100, 50) with factorHeight 2, factorWidth 1.5 and overlay height 1280
        // maps to ry 200 and rx 1280 - 75 = 1205.
        mScanState2d.ry1 = (int)((points[2].getX()) * factorHeight);
        mScanState2d.rx1 = (height) - (int)((points[2].getY()) * factorWidth);

        mScanState2d.ry2 = (int)((points[0].getX()) * factorHeight);
        mScanState2d.rx2 = (height) - (int)((points[0].getY()) * factorWidth);

        mScanState2d.ry0 = (int)((points[1].getX()) * factorHeight);
        mScanState2d.rx0 = (height) - (int)((points[1].getY()) * factorWidth);

        // QR gives only three corners here, so the fourth is built by adding the edge vectors to
        // complete a parallelogram.
        int diffx = mScanState2d.rx1 - mScanState2d.rx0;
        int diffy = mScanState2d.ry2 - mScanState2d.ry0;

        mScanState2d.rx3 = mScanState2d.rx2 + diffx;
        mScanState2d.ry3 = mScanState2d.ry1 + diffy;

        // Each corner is pushed outward by a quarter of the side lengths, so the drawn box
        // encloses the whole code; with diffx 100, each x moves by 25 in integer arithmetic.
        mScanState2d.rx0 -= diffx * 1 / 4;
        mScanState2d.ry0 -= diffy * 1 / 4;

        mScanState2d.rx1 += diffx * 1 / 4;
        mScanState2d.ry1 -= diffy * 1 / 4;

        mScanState2d.rx2 -= diffx * 1 / 4;
        mScanState2d.ry2 += diffy * 1 / 4;

        mScanState2d.rx3 += diffx * 1 / 4;
        mScanState2d.ry3 += diffy * 1 / 4;
      } else {
        mScanState2d.codeType = "DATAMATRIX";

        // DataMatrix results supply four points, which are mapped directly with the same rotation
        // and no enlargement.
        mScanState2d.ry1 = (int)((points[3].getX()) * factorHeight);
        mScanState2d.rx1 = (height) - (int)((points[3].getY()) * factorWidth);

        mScanState2d.ry3 = (int)((points[2].getX()) * factorHeight);
        mScanState2d.rx3 = (height) - (int)((points[2].getY()) * factorWidth);

        mScanState2d.ry0 = (int)((points[0].getX()) * factorHeight);
        mScanState2d.rx0 = (height) - (int)((points[0].getY()) * factorWidth);

        mScanState2d.ry2 = (int)((points[1].getX()) * factorHeight);
        mScanState2d.rx2 = (height) - (int)((points[1].getY()) * factorWidth);
      }

      mLast2dResult = result;
      mLast2dSymbology = type;
    }
  }

  /**
   * Copies the native reader's flags, results and corner positions for this frame into the 1D
   * state, scaled to overlay pixels. Nothing is updated while the engine reports it is not ready.
   */
  private void updateScanStateInformation(float factorHeight, float factorWidth) {
    if (mBarcodeReader != null && !mBarcodeReader.isRecognitionEngineReady()) {
      return;
    }

    mScanState1d.counter++;

    String resultLuckyShot = mBarcodeReader.fetchLuckShotResult();
    String[] codeAndSymbology = getCodeAndSymbology(resultLuckyShot);
    if (codeAndSymbology != null) {
      mScanState1d.luckyShotCodeNumber = codeAndSymbology[0];
      mScanState1d.luckyShotCodeType = codeAndSymbology[1];
    } else {
      mScanState1d.luckyShotCodeNumber = "";
      mScanState1d.luckyShotCodeType = "";
    }

    // A flag's change counter is stamped only when the flag flips, so mergeScanStates can tell a
    // fresh change from a steady value.
    boolean currentCodeDecoded = mBarcodeReader.isBarcodeDecoded();
    if (mScanState1d.codeDecoded != currentCodeDecoded) {
      mScanState1d.codeDecoded = currentCodeDecoded;
      mScanState1d.counterCodeDecodedChanged = mScanState1d.counter;
    } else {
      mScanState1d.codeDecoded = currentCodeDecoded;
    }

    boolean currentCloseToCode = mBarcodeReader.isBarcodePresent();
    if (mScanState1d.closeToCode != currentCloseToCode) {
      mScanState1d.closeToCode = currentCloseToCode;
      mScanState1d.counterCloseToCodeChanged = mScanState1d.counter;
    } else {
      mScanState1d.closeToCode = currentCloseToCode;
    }

    boolean currentCodeMightBePresent = mBarcodeReader.isBarcodePossiblyClose();
    if (mScanState1d.codeMightBePresent != currentCodeMightBePresent) {
      mScanState1d.codeMightBePresent = currentCodeMightBePresent;
      mScanState1d.counterCodeMightBePresentChanged = mScanState1d.counter;
    } else {
      mScanState1d.codeMightBePresent = currentCodeMightBePresent;
    }

    String result = "";

    // Exact positions are only read when a code is decoded; otherwise the previous exact corners
    // remain in the state.
    if (mBarcodeReader.isBarcodeDecoded()) {
      result = mBarcodeReader.fetchResult();

      codeAndSymbology = getCodeAndSymbology(result);
      if (codeAndSymbology != null) {
        mScanState1d.codeNumber = codeAndSymbology[0];
        mScanState1d.codeType = codeAndSymbology[1];
      } else {
        mScanState1d.codeNumber = "";
        mScanState1d.codeType = "";
      }

      // The array holds four x,y pairs; x values are scaled by the width factor and y values by
      // the height factor.
      int exPositions[] = mBarcodeReader.getExactPositionOfFinalBarcode();

      mScanState1d.ex0 = (int) (exPositions[0] * factorWidth);
      mScanState1d.ey0 = (int) (exPositions[1] * factorHeight);
      mScanState1d.ex1 = (int) (exPositions[2] * factorWidth);
      mScanState1d.ey1 = (int) (exPositions[3] * factorHeight);
      mScanState1d.ex2 = (int) (exPositions[4] * factorWidth);
      mScanState1d.ey2 = (int) (exPositions[5] * factorHeight);
      mScanState1d.ex3 = (int) (exPositions[6] * factorWidth);
      mScanState1d.ey3 = (int) (exPositions[7] * factorHeight);
    }

    int rxPositions[] = mBarcodeReader.getRoughCodePosition();

    mScanState1d.rx0 = (int)(rxPositions[0] * factorWidth);
    mScanState1d.ry0 = (int)(rxPositions[1] * factorHeight);
    mScanState1d.rx1 = (int)(rxPositions[2] * factorWidth);
    mScanState1d.ry1 = (int)(rxPositions[3] * factorHeight);
    mScanState1d.rx2 = (int)(rxPositions[4] * factorWidth);
    mScanState1d.ry2 = (int)(rxPositions[5] * factorHeight);
    mScanState1d.rx3 = (int)(rxPositions[6] * factorWidth);
    mScanState1d.ry3 = (int)(rxPositions[7] * factorHeight);

    float hotSpotHeight = ScanditSDKGlobals.getInstance(getContext()).getViewfinderHeight();
    // Unless the viewfinder height is exactly 0.25, the rough box is shortened along the corner 0
    // to corner 2 diagonal to at most that fraction of the view height. Example: length 400 and
    // maxLength 300 give a ratio of 0.125; corners 0 and 1 move forward and corners 2 and 3 back
    // by an eighth of the diagonal, leaving 300.
    if(hotSpotHeight != 0.25) {
      double maxLength = hotSpotHeight * getHeight();
      int diffx = mScanState1d.rx2 - mScanState1d.rx0;
      int diffy = mScanState1d.ry2 - mScanState1d.ry0;
      double length = Math.sqrt(Math.pow(diffx, 2) + Math.pow(diffy, 2));
      if(length > maxLength) {
        double ratio = (1.0 - maxLength/length) / 2.0;
        mScanState1d.rx0 = (int)(mScanState1d.rx0 + diffx * ratio);
        mScanState1d.ry0 = (int)(mScanState1d.ry0 + diffy * ratio);
        mScanState1d.rx1 = (int)(mScanState1d.rx1 + diffx * ratio);
        mScanState1d.ry1 = (int)(mScanState1d.ry1 + diffy * ratio);
        mScanState1d.rx2 = (int)(mScanState1d.rx2 - diffx * ratio);
        mScanState1d.ry2 = (int)(mScanState1d.ry2 - diffy * ratio);
        mScanState1d.rx3 = (int)(mScanState1d.rx3 - diffx * ratio);
        mScanState1d.ry3 = (int)(mScanState1d.ry3 - ratio * diffy);
      }
    }

    mScanState1d.counterRoughPosValidChanged = mScanState1d.counter;
  }

  // *********************************************
  // Methods overridden from ScanditSDK interface.
  // *********************************************

  @Override
  public void force2dRecognition(boolean enable) {
    // Dropped, not queued, when no reader exists yet.
    if (mBarcodeReader != null) {
      mBarcodeReader.force2dRecognition(enable);
    }
  }

  @Override
  public int getCameraPreviewImageHeight() {
    return mPreviewImageHeight;
  }

  @Override
  public byte[] getCameraPreviewImageOfFirstBarcodeRecognition() {
    return mImageDataOfFirstRecognition;
  }

  @Override
  public int getCameraPreviewImageWidth() {
    return mPreviewImageWidth;
  }

  @Override
  public byte[] getMostRecentCameraPreviewImage() {
    return mLastPreviewImageData;
  }

  @Override
  public ScanditSDKOverlayView getOverlayView() {
    return mOverlayView;
  }

  @Override
  public Object getProperty(String inName) {
    if (inName.equals("diagnostics")) {
      return ScanditSDKDiagnostics.getInstance().getPlaintext();
    }
    return null;
  }

  /**
   * Returns whether the device has a torch which can be enabled.
   * @return Whether the device has a torch which can be enabled.
   */
  public boolean hasTorch() {
    // Reports no torch while no camera is open, even if an earlier camera had one.
    if (mCamera == null) {
      return false;
    }
    return mHasTorch;
  }

  @Override
  public void ignorePreviewAspectRatio() {
    // Marks the subviews as adjusted, so ADJUST messages leave both views at full parent size.
    mAdjustedSubviewDimensions = true;
  }

  @Override
  public boolean isScanning() {
    return mRecognitionRunning;
  }

  /**
   * Returns whether the torch is currently being set.
   * @return Whether the torch is currently being set.
   */
  public boolean isTorchBeingSet() {
    // True from setTorch until the camera thread finishes reopening the camera; further setTorch
    // calls are ignored meanwhile.
    return mSetTorchActive;
  }

  /**
   * Forwards the torch switch to the overlay view.
   * @param inTorchOn
   */
  @Override
  public void switchTorchOn(boolean inTorchOn) {
    // Only forwards to the overlay view; the camera itself is changed through setTorch.
    mOverlayView.switchTorchOn(inTorchOn);
  }

  @Override
  public void reset() {
    // Requires an existing reader. It clears all three scan states and the first-recognition
    // image, and lets autofocus be triggered again.
    mBarcodeReader.resetEngine();
    mScanState1d.reset();
    mScanState2d.reset();
    mScanState.reset();
    mOverlayView.resetGUI();
    mImageDataOfFirstRecognition = null;
    mAfEnabled = false;
  }

  @Override
  public void set1DScanningEnabled(boolean enabled) {
    // Stored only in the shared globals, which onPreviewFrame reads each frame, so the change
    // applies to the next frame.
    ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    globals.set1DRecognitionEnabled(enabled);
  }

  @Override
  public void set2DScanningEnabled(boolean enabled) {
    ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    globals.set2DRecognitionEnabled(enabled);
  }

  @Override
  public void setCode128Enabled(boolean code128Enabled) {
    // Each symbology setter goes straight to the reader when it exists and otherwise queues the
    // value for initializeRecognitionEngine.
    if (mBarcodeReader != null) {
      mBarcodeReader.enableEan128(code128Enabled);
    } else {
      mQueuedCode128Enabled = code128Enabled;
    }
  }

  @Override
  public void setCode39Enabled(boolean code39Enabled) {
    if (mBarcodeReader != null) {
      mBarcodeReader.enableCode39(code39Enabled);
    } else {
      mQueuedCode39Enabled = code39Enabled;
    }
  }

  @Override
  public void setDataMatrixEnabled(boolean enabled) {
    // On API level 8 and above with a reader the native engine handles DataMatrix. Otherwise the
    // flag goes into the globals, where it gates the ZXing path in performRecognition.
    if (mBarcodeReader != null && Build.VERSION.SDK_INT >= 8) {
      mBarcodeReader.enableDataMatrix(enabled);
    } else {
      ScanditSDKGlobals.getInstance(getContext()).setPreFroyoDataMatrixEnabled(enabled);
    }
  }

  @Override
  public void setEan13AndUpc12Enabled(boolean ean13AndUpc12Enabled) {
    if (mBarcodeReader != null) {
      mBarcodeReader.enableEan13Upc12(ean13AndUpc12Enabled);
    } else {
      mQueuedEan13AndUpc12Enabled = ean13AndUpc12Enabled;
    }
  }

  @Override
  public void setEan8Enabled(boolean ean8Enabled) {
    if (mBarcodeReader != null) {
      mBarcodeReader.enableEan8(ean8Enabled);
    } else {
      mQueuedEan8Enabled = ean8Enabled;
    }
  }

  @Override
  public void setInverseRecognitionEnabled(boolean enabled) {
    // Dropped, not queued, when no reader exists yet.
    if (mBarcodeReader != null) {
      mBarcodeReader.enableInverseDetection(enabled);
    }
  }

  @Override
  public void setItfEnabled(boolean itfEnabled) {
    if (mBarcodeReader != null) {
      mBarcodeReader.enableItf(itfEnabled);
    } else {
      mQueuedItfEnabled = itfEnabled;
    }
  }

  @Override
  public void setMicroDataMatrixEnabled(boolean enabled) {
    // Forcing 2D recognition happens first. Enabling micro DataMatrix also enables DataMatrix,
    // while disabling it leaves DataMatrix as it was.
    force2dRecognition(enabled);
    if (mBarcodeReader != null) {
      if (enabled) {
        mBarcodeReader.enableDataMatrix(enabled);
      }
      mBarcodeReader.enableMicroDataMatrix(enabled);
    }
  }

  @Override
  public void setProperty(String inName, Object inValue) {
    // Only the two named properties with Integer values are handled; any other name or value type
    // is ignored.
    if (inName.equals("ean128CertaintyThreshold") && inValue instanceof Integer) {
      setEan128CertaintyThreshold((Integer) inValue);
    } else if (inName.equals("ean128BlackWhiteWidthCorrection") && inValue instanceof Integer) {
      setEan128BlackWhiteWidthCorrection((Integer) inValue);
    }
  }

  @Override
  public void setQrEnabled(boolean enabled) {
    // Same split as setDataMatrixEnabled: native QR on API level 8 and above with a reader,
    // otherwise the ZXing flag in the globals.
    if (mBarcodeReader != null && Build.VERSION.SDK_INT >= 8) {
      mBarcodeReader.enableQR(enabled);
    } else {
      ScanditSDKGlobals.getInstance(getContext()).setPreFroyoQREnabled(enabled);
    }
  }

  @Override
  public void setScanningHotSpot(float offsetXInPercent, float offsetYInPercent) {
    // Kept in the globals so initCamera can apply it again to the reader after each camera start.
    ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    globals.setScanningHotSpotX(offsetXInPercent);
    globals.setScanningHotSpotY(offsetYInPercent);
    if (mBarcodeReader != null) {
      mBarcodeReader.setHotSpot(offsetXInPercent, offsetYInPercent);
    }
  }

  @Override
  public void setScanningHotSpotHeight(float heightInPercent) {
    // Values outside 0 to 0.5 are ignored.
    if (heightInPercent < 0 || heightInPercent > 0.5) {
      return;
    }

    ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());
    globals.setScanningHotSpotHeight(heightInPercent);
    if (mBarcodeReader != null) {
      int height;
      // The fraction is turned into a number of sharp scan lines from the preview height. Example:
      // height 480 and 0.25 give 120 lines; with a limit of 40 that becomes offset 120 / 39 = 3
      // and amount 40, otherwise offset 1 and amount 120.
      if (mPreviewImageHeight > 0) {
        height = (int)(mPreviewImageHeight * heightInPercent);
        int maxHeight = globals.getMaxSharpScanlineAmount();
        if (height <= maxHeight) {
          mBarcodeReader.setSharpScanlineOffset(1);
          mBarcodeReader.setSharpScanlineAmount(height);
        } else {
          int offset = height / (maxHeight-1);
          mBarcodeReader.setSharpScanlineOffset(offset);
          mBarcodeReader.setSharpScanlineAmount(maxHeight);
        }
      } else {
        // The preview size is not known yet; the height is applied once the camera is initialized.
        mHotSpotHeightBuffered = true;
      }
    }
  }

  /**
   * Allows to enable/disable the torch.
   * @param torchOn Whether the torch should be on or off.
   */
  public void setTorch(boolean torchOn) {
    // The camera is closed and reopened so the flash mode from mTorchOn is applied in initCamera;
    // calls while a switch is still running are ignored.
    if (mCamera == null || mSetTorchActive) {
      return;
    }
    mSetTorchActive = true;
    mTorchOn = torchOn;

    // Ensure no new images are processed.
    mOverlayView.setCameraRunning(false);
    mOverlayView.setCameraInitialized(false);
    mRecognitionRunning = false;

    // The callback is removed before stopPreview and release so no frame reaches a released
    // camera.
    if (mCamera != null) {
      if (Build.VERSION.SDK_INT < 8) {
        mCamera.setPreviewCallback(null);
      } else {
        mCamera.setPreviewCallbackWithBuffer(null);
      }
      mCamera.stopPreview();
      mCamera.release();
      mCamera = null;

      // Indicate that after surfaceCreated has been called, scanning should start:
      mStartScanningOnSurfaceCreated = true;
    }

    // Reruns the surface callbacks: because mStartScanningOnSurfaceCreated is set and recognition
    // was stopped, surfaceCreated calls startScanning. That starts a new CameraInitThread, which
    // clears mSetTorchActive when done.
    surfaceCreated(mSurfaceHolder);
    surfaceChanged(mSurfaceHolder, 0, 0, 0);
  }

  @Override
  public void setUpceEnabled(boolean upceEnabled) {
    if (mBarcodeReader != null) {
      mBarcodeReader.enableUpce(upceEnabled);
    } else {
      mQueuedUpceEnabled = upceEnabled;
    }
  }

  @Override
  public void startScanning() {
    if (mRecognitionRunning == true) {
      // The scanning is already running, so do nothing.
      return;
    }

    // Without a surface the camera cannot show a preview, so the start is deferred to
    // surfaceCreated.
    if (!mSurfaceCreated) {
      // In this case we will not start the scanning right away, since the surface is not created, but will
      // wait until the surfaceCreated() method will be called by the holder, which is handed the surface view.
      mStartScanningOnSurfaceCreated = true;
    } else {
      // At most one init thread runs; a second start while one runs reuses it.
      if (mCameraInitThread == null) {
        mCameraInitThread = new CameraInitThread();
        mInitThreadFinished = false;
        mCameraInitThread.start();
      }
      // The scan state is reset on the calling thread while the init thread is still opening the
      // camera.
      reset();
      mRecognitionRunning = true;
      mOverlayView.setCameraRunning(true);
    }
  }

  @Override
  public void stopScanning() {
    // Cleared first so a surface created later does not restart scanning.
    mStartScanningOnSurfaceCreated = false;

    if (mBarcodeReader == null && !mRecognitionRunning) {
      return;
    }

    if (mRecognitionRunning == true) {
      // Polls every 200 ms until the init thread ends, so the camera opened there is not released
      // mid-configuration.
      while (!mInitThreadFinished) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
        }
      }

      mOverlayView.setCameraRunning(false);
      mOverlayView.setCameraInitialized(false);
      mRecognitionRunning = false;

      //Specifically stop the camera's recognition and preview if running:
      if (mCamera != null) {
        // The preview buffer is dropped with the camera because its size belongs to this camera's
        // preview settings.
        mCamera.stopPreview();
        if (Build.VERSION.SDK_INT < 8) {
          mCamera.setPreviewCallback(null);
        } else {
          mCamera.setPreviewCallbackWithBuffer(null);
        }
        mCamera.release();
        mCamera = null;
      }
      mPreviewBuffer = null;
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    // This method is called at least once after surfaceCreated(...).
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // Any start requested before the surface existed runs now.
    mSurfaceCreated = true;
    if (mStartScanningOnSurfaceCreated) {
      startScanning();
    }
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    // Losing the surface always stops scanning and releases the camera.
    mSurfaceCreated = false;
    stopScanning();
  }

  /**
   * Override the auto focus callback.
   * @param success
   * @param camera
   */
  public void onAutoFocus(boolean success, Camera camera) {
    // Ignores success; clearing the flag only allows shouldAFBeTriggered to start the next
    // autofocus.
    mAfEnabled = false;
  }

  @Override
  public void onLocationUpdate(Location location) {
    // Null locations are skipped here, and setScanLocation also ignores them.
    if (location != null) {
      setScanLocation(location);
    }
  }

  /**
   * Implementation of the preview callback PreviewCallback.onPreviewFrame.
   */
  public void onPreviewFrame(byte[] data, Camera camera) {
    // Handles one preview frame: checks the reader for an analytics error, runs recognition and
    // autofocus, polls the location, then returns the buffer to the camera.
    if (mOverlayView == null) {
      return;
    }

    if (mRecognitionRunning && mBarcodeReader != null) {
      try {
        // On an analytics error the message is shown and the reader is dropped and unsubscribed.
        // The return skips handing the buffer back, so on API level 8 and above no further frames
        // arrive.
        if (mBarcodeReader.hasAnalyticsErrorOccured()) {
          mOverlayView.showErrorMessage(mBarcodeReader.getAnalyticsErrorMessage());
          mBarcodeReader = null;
          ScanditSDKBarcodeReaderFactory factoryInstance = ScanditSDKBarcodeReaderFactory.getInstance();
          factoryInstance.unsubscribe();
          return;
        }

        // The first frame after a camera start marks the overlay as initialized and running.
        if (!mOverlayView.isCameraInitialized()) {
          mOverlayView.setCameraInitialized(true);
          mOverlayView.setCameraRunning(true);
        }

        // Both the 1D and the ZXing 2D path sit inside performRecognition, so with this flag off
        // no recognition or autofocus happens.
        if (ScanditSDKGlobals.getInstance(getContext()).is1DRecognitionEnabled()) {
          performRecognition(data, mPreviewImageWidth, mPreviewImageHeight, mOverlayView.getWidth(), mOverlayView.getHeight());
          if (!mAfEnabled && shouldAFBeTriggered()) {
            triggerAutoFocus();
          }
        }

        // Gather the location if location gathering is turned on.
        if (mLocationGathering == LOCATION_IF_AVAILABLE) {
          // With LOCATION_IF_AVAILABLE the last known location is read at most once every 10000
          // ms.
          long currentTimeMillis = System.currentTimeMillis();
          if (currentTimeMillis - mLastLocationPoll > 10000) {
            setScanLocation(LocationHub.getInstance().getLastKnownLocation(this.getContext()));
            mLastLocationPoll = currentTimeMillis;
          }
        }
      } catch (Exception e) {
        // Exceptions are logged and do not stop frame delivery, since the buffer is still returned
        // below.
        ScanditSDKDiagnostics.getInstance().addException("Failed in onPreviewFrame().", e, true);
      }

      if (Build.VERSION.SDK_INT >= 8) {
        // The single preallocated buffer must go back after every frame, or the camera stops
        // calling back.
        mCamera.addCallbackBuffer(mPreviewBuffer);
      }
    }
  }

  /**
   * Tries to focus the camera.
   */
  public void triggerAutoFocus() {
    // Only one autofocus is in flight; the counter stamp lets shouldAFBeTriggered measure the
    // frames since this call.
    if (mAfEnabled) {
      return;
    }

    try {
      mCamera.autoFocus(this);
      mAfEnabled = true;
      mCounterAfLastEnabled = mScanState.counter;
    } catch (Exception e) {
      // A camera without autofocus support throws here; it is logged and mAfEnabled stays false.
      ScanditSDKDiagnostics.getInstance().addException("Auto focus not supported.", e, false);
    }
  }

  /**
   * Opens and configures the camera off the UI thread; run sets mInitThreadFinished, which
   * stopScanning waits on, and clears mSetTorchActive when it ends.
   */
  private class CameraInitThread extends Thread {
    /**
     * Sets the preview size, frame rate, flash, focus mode and callback on an open camera, then
     * starts the preview. It does nothing when startCamera left mCamera null.
     */
    private void initCamera() {
      if (mCamera != null) {
        ScanditSDKGlobals globals = ScanditSDKGlobals.getInstance(getContext());

        WindowManager windowManager =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // First, determine the preview resolution to use:
        int[] processedWidths = ScanditSDKDeviceInfo.determinePreviewResolutionToUse(mCamera, display.getWidth(), display.getHeight());
        // Index 0 is the preview width and index 1 the height; a zero width is only logged and
        // configuration continues.
        if (processedWidths[0] == 0) {
          Log.e("ScanditSDK", "No images can be recognized, since your device supports no camera preview images.");
        }
        else {
          if (processedWidths[1] <= 320) {
            Log.d("ScanditSDK", "The recognition will work only limited, since your device supports only very low resolution camera preview images of " + processedWidths[0] + "x" + processedWidths[1] + " pixels.");
          }
        }

        int iPreviewFormat = ScanditSDKDeviceInfo.determinePreviewFormat(mCamera);
        // The recognizers expect NV21; any other format is only logged.
        if (iPreviewFormat != ImageFormat.NV21) {
          Log.d("ScanditSDK", "No images can be recognized, since the required image format NV21 is not supported by your device. We are sorry for the inconvenience.");
        }

        // Now, let's configure the camera accordingly:
        Camera.Parameters cameraParameters = mCamera.getParameters();

        int frameRate = ScanditSDKDeviceInfo.determinePreviewFrameRate(mCamera);
        // One specific device model gets a fixed 640x480 preview at 5 frames per second.
        if (android.os.Build.MODEL.equals("VM670")) {
          // Fixed preview size and frame rate for this device model.
          processedWidths[0] = 640;
          processedWidths[1] = 480;
          frameRate = 5;
        }
        if (frameRate > 0) {
          cameraParameters.setPreviewFrameRate(frameRate);
        }

        cameraParameters.setPreviewSize(processedWidths[0], processedWidths[1]);

        // The preview size is stored before the ADJUST message so the handler can compute the
        // aspect ratio from it.
        mPreviewImageWidth = processedWidths[0];
        mPreviewImageHeight = processedWidths[1];

        mHandler.sendMessage(Message.obtain(mHandler, ADJUST));

        // Forced buffered value for hot spot height:
        if (mHotSpotHeightBuffered) {
          // Reapplies a hot-spot height that arrived before the preview height was known; with the
          // height now set it takes effect.
          setScanningHotSpotHeight(globals.getScanningHotSpotHeight());
        }

        List<String> flashModes = cameraParameters.getSupportedFlashModes();
        // The torch counts as available only if the camera lists torch flash mode; the requested
        // mTorchOn state is applied here.
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
          mHasTorch = true;
        } else {
          mHasTorch = false;
        }

        if (mHasTorch) {
          if (mTorchOn) {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
          } else {
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          }
        }

        ScanditSDKDiagnostics diagnostics = ScanditSDKDiagnostics.getInstance();
        diagnostics.addMessage("Resolution: " + mPreviewImageWidth + "/" + mPreviewImageHeight);
        diagnostics.addMessage("Frame rate: " + frameRate);
        diagnostics.addMessage("Has torch: " + mHasTorch);

        try {
          // A failure to set parameters is logged and configuration continues with the camera's
          // current settings.
          mCamera.setParameters(cameraParameters);
        } catch (Exception e) {
          diagnostics.addMessage("Failed to set camera parameters.");
          e.printStackTrace();
        }

        // and preallocate the callback buffer:
        if (Build.VERSION.SDK_INT >= 8) {
          // The buffer holds one full frame: bits per pixel times pixels over 8. NV21 at 640x480
          // gives 12 * 307200 / 8 = 460800 bytes; multiplying before dividing avoids truncation.
          mPreviewBuffer = new byte[ImageFormat.getBitsPerPixel(iPreviewFormat) * (mPreviewImageWidth * mPreviewImageHeight) / 8];
          mCamera.addCallbackBuffer(mPreviewBuffer);
        }

        try {
          // Prefer the macro focus mode, else fall back to auto focus.
          Method setFocusModeMethod = cameraParameters.getClass().getMethod("setFocusMode", String.class);
          // Reflection calls setFocusMode; macro is preferred when supported, otherwise auto, and
          // any failure is only logged.
          if (cameraParameters.getSupportedFocusModes().contains("macro")) {
            setFocusModeMethod.invoke(cameraParameters, "macro");
          } else {
            setFocusModeMethod.invoke(cameraParameters, "auto");
          }
          mCamera.setParameters(cameraParameters);
          diagnostics.addMessage("Did set macro focus mode");
        } catch (Exception e) {
          diagnostics.addMessage("Failed to set focus mode.");
          e.printStackTrace();
        }

        // The hot spot stored in the globals is handed to the reader on every camera start.
        setScanningHotSpot(globals.getScanningHotSpotX(), globals.getScanningHotSpotY());

        // Before API level 8 the camera allocates a buffer per frame; from 8 on frames go into the
        // buffer added above.
        if (Build.VERSION.SDK_INT < 8) {
          mCamera.setPreviewCallback(LegacyPortraitScanditSDKBarcodePicker.this);
        } else {
          mCamera.setPreviewCallbackWithBuffer(LegacyPortraitScanditSDKBarcodePicker.this);
        }
        try {
          // Starting the preview is retried once after 500 ms. A second failure posts
          // FAILED_PREVIEW and releases the camera, leaving mCamera null.
          mCamera.startPreview();
        } catch (Exception e) {
          diagnostics.addException("Failed to start camera preview.", e, true);
          try {
            Thread.sleep(500);
          } catch (InterruptedException e2) { }
          try {
            mCamera.startPreview();
          } catch (Exception e2) {
            diagnostics.addException("Failed to start camera preview again.", e2, true);
            mHandler.sendMessage(Message.obtain(mHandler, FAILED_PREVIEW));
            mCamera.setPreviewCallback(null);
            mCamera.release();
            mCamera = null;
          }
        }
      }
    }

    /**
     * Opens the camera with one retry after 500 ms, posting FAILED and returning if both attempts
     * throw. It then binds the preview to the surface holder.
     */
    private void startCamera() {
      try {
        mCamera = Camera.open();
      } catch (Exception e) {
        ScanditSDKDiagnostics diagnostics = ScanditSDKDiagnostics.getInstance();
        diagnostics.addException("Failed to open camera.", e, true);
        try {
          Thread.sleep(500);
        } catch (InterruptedException e2) { }
        try {
          mCamera = Camera.open();
        } catch (Exception e2) {
          diagnostics.addException("Failed to open camera again.", e2, true);
          mHandler.sendMessage(Message.obtain(mHandler, FAILED));
          mCamera = null;
          return;
        }
      }

      // Camera.open can also return null instead of throwing; this loop retries up to 100 times,
      // 200 ms apart, about 20 seconds, with the waiting dialog shown.
      int i = 0;
      while (mCamera == null && i < 100) {
        mHandler.sendMessage(Message.obtain(mHandler, SHOW));
        i++;
        Log.e("ScanditSDK", "sleep " + i);
        mCamera = Camera.open();
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) { }
      }

      // HIDE is always sent, closing the waiting dialog whether or not the camera was obtained.
      mHandler.sendMessage(Message.obtain(mHandler, HIDE));

      mOverlayView.loadBeep();

      if (mCamera != null) {
        try {
          // Without the preview display bound the camera would not draw on the surface, so an
          // IOException releases the camera.
          mCamera.setPreviewDisplay(mSurfaceHolder);
        } catch (IOException e) {
          ScanditSDKDiagnostics.getInstance().addException("Failed to set camera parameters.", e, true);
          mCamera.release();
          mCamera = null;
        }
      }
    }

    /**
     * Opens and configures the camera only when none is open. It then clears its own reference so
     * startScanning can start a new thread, and marks itself finished.
     */
    public void run() {
      mInitThreadFinished = false;

      if (mCamera == null) {
        startCamera();
        initCamera();
      }

      mCameraInitThread = null;
      mInitThreadFinished = true;
      mSetTorchActive = false;
    }
  }
}
