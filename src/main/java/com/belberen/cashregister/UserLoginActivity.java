/*
 * Drives the register's sign-in screen: the submit handler checks the typed credentials and runs
 * login on a worker thread, which posts a Login2 request, trims the reply to its Response element
 * and hands it to handleLoginResponse for SAX parsing. A successful parse flows into
 * syncAndOpenShift, which compares the locally stored shift with the server's, runs the flagged
 * catalogue syncs and then routes to the security manager screen, the opening-balance dialog or
 * the main screen. Every shift opening goes through openPortalShift, which saves the server's
 * shift id in Session before the local data store records the shift. UI work is posted to
 * AppConfig.mainHandler while network calls stay on worker threads. The shared errorMessage and
 * progressDialog fields carry state between those threads.
 */
package com.belberen.cashregister;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belberen.base.SecurityManagerActivity;
import com.belberen.cashregister.peripheral.LoginResponseParser;
import com.belberen.cashregister.peripheral.ManagerOverride;
import com.belberen.cashregister.peripheral.RegisterDatabase;
import com.belberen.cashregister.peripheral.RegisterSettings;
import com.belberen.cashregister.peripheral.RegisterUtils;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CashDrawerDialog;
import com.belberen.utils.CurrencyEditText;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.license.manager.LicenseManager;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class UserLoginActivity extends android.support.v7.app.AppCompatActivity {
    private final String logTag = "UserLoginActivity";
    /**
     * Compared with the integer flags parsed by LoginResponseParser. As a string it is also
     * compared with shiftRequired and needsSecurityManager, and it is sent as the Flag value when
     * a shift is opened.
     */
    private final int flagEnabled = 1;
    /**
     * String form used only for the userLocked comparison in handleLoginResponse.
     */
    private final String flagValue = "1";
    private final int flagStatusOne = 1;
    private final int flagStatusTwo = 2;
    /**
     * Message for the next showLoginError call. Whichever step fails sets it, and each submit
     * resets it to null. When it is still null or empty at display time, a generic login-issue
     * text replaces it.
     */
    private String errorMessage;
    private EditText usernameField;
    private EditText passwordField;
    private TextView forgotPasswordView;
    private Context appContext;
    /**
     * Recreated before each background step. dismissProgress and showResponse99Error dismiss
     * whichever instance is current, so they expect one to have been assigned by an earlier step.
     */
    private LoadingDialog progressDialog;
    private final OnClickListener submitClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The username is trimmed and lower-cased before any check, so "  Bob " is sent as
            // "bob"; the password is only trimmed.
            final String tUsername = usernameField.getText().toString().trim()
                    .toLowerCase();
            if (tUsername.equals("")) {
                Toast.makeText(appContext,
                        getString(R.string.Please_Enter_Your_Username), Toast.LENGTH_SHORT)
                        .show();
            } else {
                final String tPassword = passwordField.getText().toString().trim();
                if (tPassword.equals("")) {
                    Toast.makeText(appContext,
                            getString(R.string.Please_Enter_Your_Password), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The keyboard is hidden and errorMessage cleared before the network step, so
                    // a message left from a previous attempt cannot be shown for this one.
                    PosUtils.hideSoftInput(appContext, usernameField.getWindowToken());
                    errorMessage = null;
                    progressDialog = new LoadingDialog(UserLoginActivity.this);
                    progressDialog.setMessage(getString(R.string.Logging_in));
                    progressDialog.show();
                    // login blocks on the network, so it runs on its own thread. Any exception it
                    // throws is logged through Session.logUser and reported with the current
                    // errorMessage or the generic fallback.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                login(tUsername, tPassword);
                            } catch (Exception ex) {
                                Session.logUser(appContext, ex.toString());
                                ex.printStackTrace();
                                showLoginError();
                            }
                        }
                    }.start();
                }
            }
        }

    };

    /**
     * Posts to the main thread a dialog asking for the starting cash amount, with three exits: a
     * typed amount, the cash counter dialog, or cancel. The first two open a portal shift on a
     * worker thread and, on success, record it locally and open the main screen. Cancel only hides
     * the keyboard, leaving the user on the login screen with no shift opened.
     */
    private void showOpeningBalanceDialog(final String userName) {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The login progress dialog is dismissed before the balance prompt appears; each
                // exit that opens a shift creates a fresh one.
                dismissProgress();
                final LayoutInflater li = LayoutInflater.from(appContext);
                View textEntryView = li.inflate(R.layout.input_dialog_view, null);
                final CurrencyEditText input = (CurrencyEditText) textEntryView.findViewById(R.id.editText);
                // Caps the typed amount at 13 characters.
                input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(13)});
                final TextView msgView = (TextView) textEntryView.findViewById(R.id.message);

                msgView.setText(R.string.Enter_Opening_Balance);

                new StyledAlertDialog.StyledAlertDialogBuilder(UserLoginActivity.this)
                        .setTitle(R.string.Enter_Opening_Balance)
                        .setView(textEntryView)
                        .setPositiveButton(R.string.Submit, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PosUtils.hideKeyboard(appContext, input);
                                Date date = Calendar.getInstance().getTime();
                                // Both strings come from the current time. dateString goes to the
                                // server as CRTimestamp, while timestamp is stored locally with
                                // the shift.
                                final String dateString = PosUtils.formatDateTime(Calendar
                                        .getInstance().getTime());
                                final String timestamp = PosUtils.formatTimestamp(date);
                                // The server receives this formatted amount, while the local data
                                // store later receives the raw value read from the field.
                                final String openingBalance =
                                        PosUtils.formatAmount(input.getRawValue());

                                // A manager must approve the opening balance only when the access
                                // level is the default one and CashDrawerBalanceManagerApproval
                                // reports one; otherwise the shift opens straight away.
                                if (RegisterSettings.isAccessLevelDefault(appContext) &&
                                        Session.isSettingOne(appContext, "CashDrawerBalanceManagerApproval")) {
                                    // Requests an override at access level "1". If the manager
                                    // declines, nothing further happens and no shift is opened.
                                    fetchUserAccess(flagValue, new ManagerOverride.OverrideCallback() {
                                        @Override
                                        public void onOverrideResult(String managerUserName, boolean approved) {
                                            if (approved) {
                                                AppConfig.mainHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        progressDialog = new LoadingDialog(UserLoginActivity.this);
                                                        progressDialog.setMessage(getString(R.string.Logging_in));
                                                        progressDialog.show();
                                                    }
                                                });

                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        // Runs on a new thread because openPortalShift
                                                        // blocks on the network. The progress dialog for
                                                        // this step is created through a separate post to
                                                        // the main thread.
                                                        boolean successfullyOpenedShift = openPortalShift(userName,
                                                                openingBalance, String.valueOf(flagEnabled), dateString);
                                                        if (successfullyOpenedShift) {
                                                            // Reads the ShiftId that openPortalShift has just
                                                            // saved, so this must follow a successful
                                                            // openPortalShift call.
                                                            String shiftId = Session.getSetting(appContext, "ShiftId");
                                                            AppConfig.getDataStore(appContext).openShift(userName, shiftId,
                                                                    timestamp, input.getRawValue());

                                                            openMainScreen();
                                                        } else {
                                                            showLoginError();
                                                        }
                                                    }
                                                }.start();

                                            }
                                        }
                                    });
                                }
                                else {
                                    // This listener already runs on the main thread, so the
                                    // progress dialog is created directly here before the network
                                    // thread starts.
                                    progressDialog = new LoadingDialog(UserLoginActivity.this);
                                    progressDialog.setMessage(getString(R.string.Logging_in));
                                    progressDialog.show();
                                    new Thread() {
                                        @Override
                                        public void run() {
                                            boolean successfullyOpenedShift = openPortalShift(userName,
                                                    openingBalance, String.valueOf(flagEnabled), dateString);
                                            if (successfullyOpenedShift) {
                                                String shiftId = Session.getSetting(appContext, "ShiftId");
                                                AppConfig.getDataStore(appContext).openShift(userName, shiftId,
                                                        timestamp, input.getRawValue());

                                                openMainScreen();
                                            } else {
                                                showLoginError();
                                            }
                                        }
                                    }.start();
                                }
                            }
                        })
                        .setNeutralButton(R.string.Use_Counter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // On the counter path, CashDrawerDialog supplies the total as a
                                // string. That string goes to the server unchanged, while the
                                // local store receives it after PosUtils.parseAmountToCents.
                                CashDrawerDialog.CashDrawListener cashDrawListener = new CashDrawerDialog.CashDrawListener() {
                                    @Override
                                    public void onAmountConfirmed(final String amount) {
                                        progressDialog = new LoadingDialog(UserLoginActivity.this);
                                        progressDialog.setMessage(getString(R.string.Logging_in));
                                        progressDialog.show();
                                        new Thread() {
                                            @Override
                                            public void run() {
                                                // The time is captured when the worker thread runs,
                                                // after the counted amount has been confirmed.
                                                Date date = Calendar.getInstance().getTime();
                                                final String dateString = PosUtils.formatDateTime(Calendar
                                                        .getInstance().getTime());
                                                final String timestamp = PosUtils.formatTimestamp(date);

                                                boolean successfullyOpenedShift = openPortalShift(userName,
                                                        amount, String.valueOf(flagEnabled), dateString);
                                                if (successfullyOpenedShift) {
                                                    String shiftId = Session.getSetting(appContext, "ShiftId");
                                                    AppConfig.getDataStore(appContext).openShift(userName, shiftId,
                                                            timestamp, PosUtils.parseAmountToCents(amount));

                                                    openMainScreen();
                                                } else {
                                                    showLoginError();
                                                }
                                            }
                                        }.start();
                                    }
                                };

                                new CashDrawerDialog()
                                        .createDialog(UserLoginActivity.this, cashDrawListener)
                                        .show();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                PosUtils.hideKeyboard(appContext, input);
                            }

                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }

    /**
     * Called on the login worker thread after a successful parse. The user profile and the raw
     * auth XML are saved first, before any check. It then compares the locally stored shift id for
     * this user with the server's. When the server requires an open shift, the local id must be
     * present and equal to the server's; when it does not, the local id must be empty. Only after
     * that do the flagged syncs run and the user moves on.
     */
    private void syncAndOpenShift(final String authXML, final String username, final String password, LoginResponseParser loginResponseParser) {
        String shiftID = AppConfig.getDataStore(appContext).getShiftId(username);
        RegisterDatabase.getInstance(this).saveUserProfile(username, password, authXML);

        final String portalShiftId = loginResponseParser.serverShiftId;
        // shiftRequired equal to "1" means the server expects this user to resume an already open
        // shift.
        if (loginResponseParser.shiftRequired.equals(String.valueOf(flagEnabled))) {
            // An empty local shift id means the register has nothing to resume, so login stops
            // with Shift_Open_Error.
            if (shiftID.equals("")) {
                // no pos shift open, show error
                errorMessage = getString(R.string.Shift_Open_Error);
                showLoginError();
                return;
            }

            // check if shift ids match
            if (!shiftID.equals(portalShiftId)) {
                // Both sides report a shift but the ids differ, so the shift-conflict dialog is
                // shown instead of continuing.
                showResponse99Error();
                return;
            } else {
                // sync stuff
                if (loginResponseParser.registerSyncFlag == flagEnabled || Session.isSettingZero(appContext,
                        "registerSyncNeeded")) {
                    RegisterUtils.syncDeviceSettings(UserLoginActivity.this, progressDialog);
                    RegisterUtils.syncManagersCodes(UserLoginActivity.this);
                }
                // Only category and product sync failures abort the login, each with its own
                // message. The top-20, customer and promotion syncs report no result here.
                if (((loginResponseParser.categorySyncFlag == flagEnabled) ||
                        Session.isSettingZero(appContext, "categorySyncNeeded")) &&
                        !RegisterUtils.syncCategories(appContext, false, progressDialog)) {
                    showCategoryDownloadError();
                    return;
                }
                if (((loginResponseParser.productSyncFlag == flagEnabled) ||
                        Session.isSettingZero(appContext, "productSyncNeeded")) &&
                        !RegisterUtils.syncProducts(appContext, progressDialog)) {
                    showProductDownloadError();
                    return;
                }
                RegisterUtils.syncTop20Products(appContext);
                if ((loginResponseParser.customerSyncFlag == flagEnabled) || Session.isSettingZero(appContext,
                        "customerSyncNeeded")) {
                    RegisterUtils.syncCustomers(appContext, progressDialog);
                }
                if ((loginResponseParser.promotionSyncFlag == flagEnabled) || Session.isSettingZero(appContext,
                        "promotionSyncNeeded")) {
                    RegisterUtils.syncPromotions(appContext, progressDialog);
                }
                // CurrentUser and ShiftId are stored only after every aborting sync has passed,
                // and ShiftId keeps the existing local id.
                Session.setSetting(appContext, "CurrentUser", username);
                Session.setSetting(appContext, "ShiftId", shiftID);
                // end sync stuff

                // proceed to either Security Manager or Main screen
                if (loginResponseParser.needsSecurityManager.equals(String.valueOf(flagEnabled))) {
                    startSecurityManager(false);
                    return;
                } else {
                    openMainScreen();
                    return;
                }

            }
        } else {
            // pos thinks shift is open, show error, cannot move on
            if (!shiftID.equals("")) {
                showResponse99Error();
                return;
            } else {
                // no shift open, sync and move on to drawer amount
                if (loginResponseParser.registerSyncFlag == flagEnabled || Session.isSettingZero(
                        appContext, "registerSyncNeeded")) {
                    RegisterUtils.syncDeviceSettings(UserLoginActivity.this, progressDialog);
                    RegisterUtils.syncManagersCodes(UserLoginActivity.this);
                }
                if (((loginResponseParser.categorySyncFlag == flagEnabled) ||
                        Session.isSettingZero(appContext,
                                "categorySyncNeeded")) && !RegisterUtils.syncCategories(
                        appContext, false, progressDialog)) {
                    showCategoryDownloadError();
                    return;
                }
                if (((loginResponseParser.productSyncFlag == flagEnabled) ||
                        Session.isSettingZero(appContext,
                                "productSyncNeeded")) && !RegisterUtils.syncProducts(
                        appContext, progressDialog)) {
                    showProductDownloadError();
                    return;
                }
                RegisterUtils.syncTop20Products(appContext);
                if ((loginResponseParser.customerSyncFlag == flagEnabled) || Session.isSettingZero(
                        appContext, "customerSyncNeeded")) {
                    RegisterUtils.syncCustomers(appContext, progressDialog);
                }
                if ((loginResponseParser.promotionSyncFlag == flagEnabled) || Session.isSettingZero(
                        appContext, "promotionSyncNeeded")) {
                    RegisterUtils.syncPromotions(appContext, progressDialog);
                }
                // Only CurrentUser is set here. ShiftId is written later by openPortalShift once
                // the new shift exists.
                Session.setSetting(appContext, "CurrentUser", username);

                // dateString and timestamp are used only by the no-prompt branch below; the dialog
                // paths take their own time when the balance is entered.
                Date date = Calendar.getInstance().getTime();
                final String dateString = PosUtils.formatDateTime(Calendar.getInstance()
                        .getTime());
                final String timestamp = PosUtils.formatTimestamp(date);

                // check for session cash drawer amount settings
                if (Session.isSettingOne(this, "CashDrawerBalance")) //show popup to prompt for opening amount
                {
                    // proceed to either Security Manager or opening balance prompt

                    if (loginResponseParser.needsSecurityManager.equals(String.valueOf(flagEnabled))) {
                        // Passing true makes SecurityManagerActivity carry the openingBalance
                        // flag, so that onActivityResult can show the balance dialog afterwards.
                        startSecurityManager(true);
                    } else {
                        showOpeningBalanceDialog(username);
                    }
                } else
                    // open shift, go to main screen
                {
                    // Without a balance prompt, the shift is opened here on the login worker
                    // thread with amount "-1", and the local store records -1L.
                    boolean successfullyOpenedShift = openPortalShift(username, "-1", String.valueOf(flagEnabled),
                            dateString);
                    if (successfullyOpenedShift) {
                        String shiftId = Session.getSetting(appContext, "ShiftId");

                        AppConfig.getDataStore(appContext).openShift(username, shiftId, timestamp, -1L);

                        // proceed to either Security Manager or Main screen
                        if (loginResponseParser.needsSecurityManager.equals(String.valueOf(flagEnabled))) {
                            startSecurityManager(false);
                        } else {
                            openMainScreen();
                        }
                    } else {
                        showLoginError();
                    }
                }
            }
        }
    }

    /**
     * Launches SecurityManagerActivity with request code 1, which onActivityResult handles. The
     * username extra is trimmed but not lower-cased, and needsOpeningBalance travels as the
     * openingBalance extra.
     */
    private void startSecurityManager(boolean needsOpeningBalance) {
        PosUtils.hideKeyboard(appContext, usernameField);
        final Intent intent = new Intent(UserLoginActivity.this, SecurityManagerActivity.class);
        intent.putExtra("username", usernameField.getText().toString().trim());
        intent.putExtra("openingBalance", needsOpeningBalance);
        startActivityForResult(intent, 1);
    }

    /**
     * Blocking call that asks the server to open a drawer shift. It builds a DrawerAmount2 query
     * from the stored merchant, terminal and identification settings plus the encoded username,
     * amount, timestamp and flag. It returns true only when the reply contains ResponseCode=0 and
     * flag parses to 1, and in that case saves the returned shift id as the ShiftId setting. A
     * ResponseCode=99 reply also stores its extracted message in errorMessage, and any exception
     * yields false.
     */
    private boolean openPortalShift(String username, String openningBalance, String flag,
                                    String timestamp) {

        boolean success = true;
        String responseString;
        String postString = "MerchantId="
                + Session.getSetting(appContext, "MerchantId")
                + "&TerminalId="
                + Session.getSetting(appContext, "TerminalId")
                + "&Identification="
                + Session.getSetting(appContext, "Identification")
                + "&Username=" + encodeQueryValue(username) + "&Amount=" + openningBalance
                + "&CRTimestamp=" + timestamp + "&Flag=" + flag;
        String address = "https://" + Session.getHostName(appContext)
                + "/cashregister/CRWS/CR.asmx/DrawerAmount2?" + postString;
        responseString = PosUtils.postFormDefaultTimeout(appContext, address);
        try {
            // Escaped angle brackets are restored and CRLF pairs removed, so the wrapped
            // CRWSResponse element can be found as plain text.
            String responseBody = responseString.replaceAll("&lt;","<").replaceAll("&gt;",
                    ">").replaceAll("\r\n", "");
            // 14 is the length of "<CRWSResponse>", so start lands just after the opening tag. If
            // the tag is missing, start becomes 13 and end -1, substring throws, and the catch
            // returns false.
            int start = responseBody.indexOf("<CRWSResponse>") + 14;
            int end = responseBody.indexOf("</CRWSResponse>");
            responseBody = responseBody.substring(start, end);
            // Every caller here passes "1". A non-numeric flag would become 0, making even a
            // ResponseCode=0 reply count as failure.
            int flagInt = PosUtils.parseIntOrZero(flag);

            if (responseBody.contains("ResponseCode=0")) {
                if (flagEnabled== flagInt) {
                    // Takes the second &-separated field and keeps the text after its '='. For a
                    // body of ResponseCode=0&A=42, the stored shift id is 42.
                    String posShiftIdResponse = PosUtils.splitString(PosUtils.splitString
                            (responseBody, "&")[1], "=")[1];
                    Log.e("UserLogin", "Shift id " + posShiftIdResponse);
                    Session.setSetting(appContext, "ShiftId",
                            posShiftIdResponse);
                } else {
                    success = false;
                }
            } else if (responseBody.contains("ResponseCode=99")) {
                success = false;
                errorMessage = PosUtils.extractResponseXml(responseBody);
            } else {
                success = false;
            }

        } catch (Exception ex) {
            success = false;
            ex.printStackTrace();
            // Concatenating an empty string turns a null response into the text "null" for the log
            // call. A null response also lands in this catch, because replaceAll fails on it.
            responseString = responseString + "";
            Log.e("openPortalShift:", responseString);
            Log.e("UserLoginActivity ex:", "" + ex.getMessage());
        }
        return success;
    }

    /**
     * Posts a dialog for a locked account; its Unlock User button leads into the forgot-password
     * flow.
     */
    private void showUserLockedDialog(final String message) {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                new StyledAlertDialog.StyledAlertDialogBuilder(UserLoginActivity.this)
                        .setTitle(R.string.User_Locked)
                        .setMessage(message)
                        .setPositiveButton("Unlock User", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                forgotPassword();
                            }
                        })
                        .setNegativeButton(R.string.Cancel, null)
                        .show();
            }
        });
    }

    /**
     * Sets the category failure message and reuses showLoginError to display it.
     */
    private void showCategoryDownloadError() {
        errorMessage = getResources().getString(R.string.CategoryDownLoadFailed);
        showLoginError();
    }

    /**
     * Same pattern for a failed product download.
     */
    private void showProductDownloadError() {
        errorMessage = getResources().getString(R.string.ProductDownLoadFailed);
        showLoginError();
    }

    /**
     * Can be called from worker threads because the dialog is built inside a post to the main
     * handler. errorMessage is read when the post runs, so a message assigned just before the call
     * is the one shown.
     */
    private void showLoginError() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                dismissProgress();
                if (errorMessage == null || errorMessage.isEmpty())
                    errorMessage = getString(R.string.There_was_a_login_issue);
                new StyledAlertDialog.StyledAlertDialogBuilder(UserLoginActivity.this)
                        .setTitle(getString(R.string.Login_Error))
                        .setMessage(errorMessage)
                        .setCancelable(false)
                        .setPositiveButton(R.string.OK, null)
                        .show();
            }
        });
    }

    /**
     * initLicense and the login log run on the calling thread. Starting CRActivity, dismissing the
     * progress dialog and finishing are posted to the main thread in that order, so the login
     * screen closes only after the main screen has been started.
     */
    private void openMainScreen() {
        initLicense();
        Session.logLogin(appContext, usernameField.getText().toString().trim(), false);
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                UserLoginActivity.this.startActivity(new Intent(
                        UserLoginActivity.this, CRActivity.class));
                dismissProgress();
                finish();
            }
        });
    }

    /**
     * Posts the dismissal so it works from worker threads; progressDialog is read when the post
     * runs, not when this method is called.
     */
    private void dismissProgress() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Hands the stored license key and the typed username to LicenseManager. If that throws,
     * AppConfig.initLibrary is run and the same calls are retried once; a second failure is
     * ignored.
     */
    private void initLicense() {
        try {
            String licenseKey = Session.getSetting(getApplicationContext(), "LicenseKey");
            LicenseManager.setLicenseKey(licenseKey);
            LicenseManager.setUserName(usernameField.getText().toString());
        } catch (Exception ex) {
            AppConfig.initLibrary(this);
            try {
                String licenseKey = Session.getSetting(getApplicationContext(), "LicenseKey");
                LicenseManager.setLicenseKey(licenseKey);
                LicenseManager.setUserName(usernameField.getText().toString());
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Cancel closes the login screen without any network call.
     */
    private final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            PosUtils.hideKeyboard(appContext, usernameField);
            finish();
        }
    };

    /**
     * Usernames shorter than six characters after trimming are rejected with a prompt whose OK
     * button refocuses the field. Longer ones open SecurityManagerActivity in forgot-password
     * mode, without waiting for a result.
     */
    private void forgotPassword() {
        if (usernameField.getText().toString().trim().length() < 6) {
            new StyledAlertDialog.StyledAlertDialogBuilder(UserLoginActivity.this)
                    .setMessage("Please provide a valid username.")
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            usernameField.requestFocus();
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            PosUtils.hideKeyboard(appContext, usernameField);
            final Intent intent = new Intent(UserLoginActivity.this, SecurityManagerActivity.class);
            intent.putExtra("username", usernameField.getText().toString().trim());
            intent.putExtra("forgotPassword", true);
            startActivity(intent);
        }
    }

    /**
     * Shows the manager list for the given access level. The callback receives the chosen
     * manager's name and whether the override was approved.
     */
    public void fetchUserAccess(String accessLevel, ManagerOverride.OverrideCallback overrideCallback) {
        ManagerOverride.showManagerList(this, accessLevel, overrideCallback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // lock the screen to reverse landscape on paypoint devices
        if (DeviceModel.isPayPointTerminal()) {
            if (AppConfig.model.toLowerCase().contains("paypoint")) {
                // 8 is the platform's reverse-landscape orientation constant, requested here
                // before super.onCreate.
                setRequestedOrientation(8);
            }

        }

        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_login_activity);
        usernameField = (EditText) findViewById(R.id.user_login_name);
        passwordField = (EditText) findViewById(R.id.user_login_password);
        forgotPasswordView = (TextView) findViewById(R.id.forgotPassword);
        forgotPasswordView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPassword();
            }
        });

        AppConfig.clearCurrentUser(appContext);
        // set identification number
        TextView idTitleView = (TextView) findViewById(R.id.loginIdentification);
        String identificationNumber = Session.getSetting(this, "Identification");
        // Identification is shown upper-cased, or blank when the setting is null.
        idTitleView.setText(getString(R.string.Identification) + ": " + (identificationNumber != null ? identificationNumber.toUpperCase() : ""));
        ((TextView) findViewById(R.id.userlogin_submit))
                .setOnClickListener(submitClickListener);
        ((TextView) findViewById(R.id.userlogin_cancel))
                .setOnClickListener(cancelClickListener);
        PosUtils.toggleKeyboard(this, usernameField);
        usernameField.requestFocus();

        // scanner/printer quick config
        if (DeviceModel.isPayPointTerminal()) {

            // Defaults are written only while no address is stored for that device, so values
            // already configured are left alone; each default uses address localhost and
            // connection type 1.
            if (Session.getSetting(appContext, "PrinterAddress").isEmpty()) {
                Session.setSetting(appContext, "PrinterName", "Elotouch");
                Session.setSetting(appContext, "PrinterAddress", "localhost");
                Session.setSetting(appContext, "PrinterConnectionType", 1L);
            }

            if (Session.getSetting(appContext, "ScannerAddress").isEmpty()) {
                Session.setSetting(appContext, "ScannerName", "Elotouch");
                Session.setSetting(appContext, "ScannerAddress", "localhost");
                Session.setSetting(appContext, "ScannerConnectionType", 1L);
            }
        } else if (DeviceModel.isRk3288Device()) {
            if (Session.getSetting(appContext, "PrinterAddress").isEmpty()) {
                Session.setSetting(appContext, "PrinterName", "AZT POS");
                Session.setSetting(appContext, "PrinterAddress", "localhost");
                Session.setSetting(appContext, "PrinterConnectionType", 1L);
            }
        } else if (DeviceModel.isT1Mini()) {
            if (Session.getSetting(appContext, "PrinterAddress").isEmpty()) {
                Session.setSetting(appContext, "PrinterName", "Sunmi");
                Session.setSetting(appContext, "PrinterAddress", "localhost");
                Session.setSetting(appContext, "PrinterConnectionType", 1L);
            }
        }

        // The peripheral notice appears when any of the swiper, printer, scanner or kitchen
        // printer addresses is non-empty, including defaults just written above.
        if (!Session.getSetting(appContext, "SwiperAddress").equals("") ||
                !Session.getSetting(appContext, "PrinterAddress").equals("") ||
                !Session.getSetting(appContext, "ScannerAddress").equals("") ||
                !Session.getSetting(appContext, "KitchenPrinterAddress").equals("")) {
            View peripheralNotice = findViewById(R.id.peripheralNotice);
            peripheralNotice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocking call that builds the Login2 request from the stored terminal settings and the
     * URL-encoded credentials, then posts it with a 15000 timeout. It cuts the reply down to its
     * Response element and passes the result to handleLoginResponse with firstTime false.
     */
    public void login(String username, String password) {
        String requestURL = "https://" + Session.getHostName(this) + "/cashregister/CRWS/CR.asmx/Login2?MerchantId="
                + Session.getSetting(this, "MerchantId") + "&TerminalId="
                + Session.getSetting(this, "TerminalId") + "&Identification="
                + Session.getSetting(this, "Identification") + "&Username="
                + encodeQueryValue(username) + "&Password=" + encodeQueryValue(password)
                + "&DeviceAppVersion=1.5.0.27";
        String responseString = PosUtils.postForm(this, requestURL, 15000);
        try {
            responseString = responseString.replaceAll("&lt;", "<");
            responseString = responseString.replaceAll("&gt;", ">");
            int start = responseString.indexOf("<Response>");
            int end = responseString.indexOf("</Response>");
            // end += 11 adds the length of "</Response>", so the closing tag is kept; with start
            // 40 and end 200, the substring covers 40 to 211. The XML declaration is prepended so
            // the SAX parser sees a full document. Missing tags leave an empty string, which
            // handleLoginResponse reports as No_Response.
            if (start > -1 && end > -1) {
                responseString = responseString.substring(start, end += 11);
                responseString = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + responseString;
            } else {
                responseString = "";
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        handleLoginResponse(responseString, username, password, false);
    }

    /**
     * URL-encodes a query value as UTF-8, so characters like & or = in a username or password
     * cannot split the query. If the encoding is unavailable, the raw value is returned.
     */
    private static String encodeQueryValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            return value;
        }
    }

    /**
     * Parses the trimmed login reply with a namespace-aware SAX parser into LoginResponseParser. A
     * success value of 1 continues to syncAndOpenShift; otherwise the failure is logged and either
     * the locked-user dialog or the login error is shown. An empty reply is reported as
     * No_Response. A parse exception is reported as the generic login issue, followed by the
     * parser's message once a parser exists.
     */
    public void handleLoginResponse(String responseString, String username, String password, boolean firstTime) {
        String loginIssue = getString(R.string.There_was_a_login_issue) + " ";
        if (!responseString.equals("")) {
            LoginResponseParser loginResponseParser = null;
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                loginResponseParser = new LoginResponseParser(this);
                xr.setContentHandler(loginResponseParser);
                xr.parse(new InputSource(new StringReader(responseString)));

                if (loginResponseParser.success == flagEnabled) {
                    syncAndOpenShift(responseString, username, password,
                            loginResponseParser);
                } else {
                    Session.logLoginFailure(appContext, usernameField.getText().toString(), firstTime);
                    errorMessage = loginResponseParser.message;
                    // A server message containing the generic login-issue text is replaced by the
                    // incorrect-username-or-password text.
                    if (errorMessage.contains(getString(R.string.There_was_a_login_issue))) {
                        errorMessage = getString(R.string.Incorrect_Username_Or_Password);
                    }
                    // userLocked equal to "1" offers the unlock dialog instead of the plain error.
                    if (loginResponseParser.userLocked.equals(flagValue)) {
                        showUserLockedDialog(errorMessage);
                    } else {
                        showLoginError();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                errorMessage = loginResponseParser != null ? loginIssue + loginResponseParser.message : loginIssue;
                showLoginError();
            }
        } else {
            Session.logLoginFailure(appContext, usernameField.getText().toString(), firstTime);
            errorMessage = getString(R.string.No_Response);
            showLoginError();
        }
    }

    /**
     * Shown when the register's and the server's shift state disagree. Confirming deletes the
     * local orders stored for the typed, trimmed clerk name. The dialog cannot be cancelled, so OK
     * is the only way out.
     */
    public void showResponse99Error() {
        AppConfig.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                AlertDialog alert = new AlertDialog.Builder(UserLoginActivity.this)
                        .setTitle(R.string.Error)
                        .setMessage(R.string.response99Message)
                        .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String username = usernameField.getText().toString().trim();
                                AppConfig.getDataStore(appContext).deleteOrdersForClerk(username);
                            }
                        })
                        .setCancelable(false)
                        .create();
                alert.show();
            }
        });
    }

    /**
     * Only request code 1, from startSecurityManager, is handled. Any result other than RESULT_OK
     * just dismisses the progress dialog and leaves the user on the login screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 1 && resultCode != RESULT_OK) {
            dismissProgress();
            return;
        }
        if (requestCode == 1) {
            // The openingBalance extra returned by SecurityManagerActivity decides between the
            // balance prompt and the main screen. The username is lower-cased to match the name
            // used at login.
            if (data != null && data.getExtras() != null && data.getExtras().getBoolean("openingBalance", false)) {
                showOpeningBalanceDialog(usernameField.getText().toString().trim().toLowerCase());
            } else {
                openMainScreen();
            }
        }
    }

}
