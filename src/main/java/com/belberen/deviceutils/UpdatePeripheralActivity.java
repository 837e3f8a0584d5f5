/*
 * Drives a card reader through up to four maintenance stages chosen by the launching intent: an OS
 * check and update, an MPI check and update, a P2PE status check with key injection (RKI), and a
 * configuration file check and update. runRequestedUpdates starts the earliest requested check.
 * Each device reply callback (onErrorCode, onStateChanged, onResult, onStatusChanged) then starts
 * the next stage, shows a result dialog, or finishes with the accumulated resultCode bits as the
 * activity result. Long device calls run on worker threads, while dialogs and results go to the UI
 * thread through runOnUiThread or the handler created in onCreate. Timers bound the device checks,
 * and each reply cancels the pending timer before it acts.
 */
package com.belberen.deviceutils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belberen.cashregister.R;
import com.belberen.cashregister.StyledAlertDialog;
import com.belberen.deviceutils.PeripheralDevice.ReadyState;
import com.belberen.deviceutils.PeripheralDevice.SwipeResult;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CardDataParser.PaymentCardData;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.PaymentResult;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.StringPair;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements both listener interfaces, but only the update replies do any work; the card, payment
 * and connection callbacks are empty.
 */
public class UpdatePeripheralActivity extends Activity implements PeripheralListener, OperationCallback {
	protected static final String TAG = UpdatePeripheralActivity.class.getName();

	// Bits of requestedActions
	private static final int RKI_UPDATE = 1;
	private static final int CONFIG_UPDATE = 2;
	private static final int MPI_UPDATE = 4;
	/**
	 * Whatever the bit values, stages start in the order OS, MPI, P2PE/RKI, then config.
	 */
	private static final int OS_UPDATE = 8;

	private Context appContext;
	Activity activity;
	PeripheralDevice manager;
	Handler handler = null;
	Timer timer;
	/**
	 * Bitmask of the constants above. It is set from the intent action in onCreate, then narrowed
	 * by the Session gates, and it decides the first stage and whether the MPI and config stages
	 * follow.
	 */
	int requestedActions = 0;
	/**
	 * Comes from the "force" extra. It makes stages run even when the device reports them current
	 * and sends 0xffff as the config code. After a forced OS or MPI update it ends the activity
	 * instead of continuing. onStateChanged can reset it to false.
	 */
	boolean forceUpdate = false;
	volatile boolean updateInProgress = false;
	private Resources resources;
	/**
	 * Result bits: 1 keys ready, 2 config updated, 4 config current, 0x10 P2PE/RKI timeout, 0x20
	 * config failure or timeout, 0x40 MPI failure, 0x80 MPI done or current, 0x100 OS failure,
	 * 0x200 OS done or current.
	 */
	int resultCode = 0;
	/**
	 * Set to 0 while OS check dialog 5 is up and to 1 for MPI check dialog 6. onErrorCode reads it
	 * to pick which one to dismiss, and any value other than 0 dismisses 6.
	 */
	private int dialogKind = -1;
	/**
	 * Latest post-reboot task. While it still waits in the handler queue, onBackPressed drops it
	 * by clearing the handler.
	 */
	private Runnable pendingTask = null;
	/**
	 * Set by dialog 12's OK so that the second call of performOsUpdate runs the update instead of
	 * showing the warning again.
	 */
	private boolean pausedBeforeOs = false;
	
	/**
	 * Starts only the first stage whose bit is set; later stages are started from the reply
	 * callbacks. For example, requestedActions 6 (CONFIG_UPDATE | MPI_UPDATE) begins with the MPI
	 * check. If DeviceManager returns no swiper peripheral, nothing starts and the activity stays
	 * open.
	 */
	private void runRequestedUpdates() {
		resources = getResources();
		manager = DeviceManager.getSwiperPeripheral();

		if (manager != null) {
			// Registering before the check calls lets their replies reach this activity's
			// callbacks.
			DeviceManager.setPeripheralListener((PeripheralListener)this);
			manager.onAttach();

			// OS check: its reply lands in onErrorCode, which dismisses dialog 5 because
			// dialogKind is 0. If no reply comes within 30 s, the run ends with 0x100.
			if ((requestedActions & OS_UPDATE) != 0) {
				startOsCheckTimeout();
				dialogKind = 0;
				showDialog(5);
				manager.onTimeout();
			} else if ((requestedActions & MPI_UPDATE) != 0) {
				dialogKind = 1;
				startMpiCheckTimeout();
				showDialog(6);
				manager.onTimeout();
			} else if ((requestedActions & RKI_UPDATE) != 0) {
				// P2PE check: onStateChanged handles the reply and dismisses dialog 0; the 40 s
				// timeout ends with 0x10.
				scheduleDefaultTimeout();
				showDialog(0);
				manager.onPinEntry();
			} else if ((requestedActions & CONFIG_UPDATE) != 0) {
				// Config check: onStatusChanged handles the reply; the 30 s timeout ends with
				// 0x20.
				startFileCheckTimeout();
				showDialog(2);
				manager.onKeyPress();
			}
		}
	}
	
	/**
	 * dismissDialog throws IllegalArgumentException for an id never shown through showDialog, so
	 * timeout and result paths can close dialogs 0, 1 and 11 without knowing which are up.
	 */
	private void dismissDialogQuietly(int dialogId) {
		try {
			dismissDialog(dialogId);
		} catch (IllegalArgumentException iae) {
			/*
			 * Already dismissed.
			 */
		}
	}
	
	/**
	 * Replaces any running timer. Timer fires on its own thread, so the expiry work is posted to
	 * the UI thread, where dialogs and finish run. Callers use 40000 ms for the P2PE check and
	 * 240000 ms for RKI; expiry adds 0x10 and closes the dialogs of both.
	 */
	private void scheduleTimeout(int timeout) {
		cancelTimeout();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						timer.cancel();
						timer = null;
						resultCode |= 0x10;
						dismissDialogQuietly(0);
						dismissDialogQuietly(1);
						manager.onAttach();
						setResult(resultCode);
						finish();
					}
				});
			}
		}, timeout);
	}

	/**
	 * Both callers pass 8; since 8 & 0x10 is 0, the update path is taken and the 0x10 skip to
	 * performMpiUpdate is not. The first pass only shows warning dialog 12 and returns. That
	 * dialog's OK sets pausedBeforeOs and calls this method again on a new thread, which then runs
	 * initDevice on that thread.
	 */
	private void performOsUpdate(final int miuraConfig) {
		manager.onAttach();
		if ((miuraConfig & 0x10) != 0 && !forceUpdate) {
			resultCode |= 0x200; 
			Session.debugLog = true;
			if (forceUpdate) {
				finish();
			} else {
				performMpiUpdate(miuraConfig);
			}
		} else {
			if (pausedBeforeOs) {
				/*
				 * This is second pass across OS update, after pause.
				 */
				pausedBeforeOs = false;
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(8);
					}
				});
			} else {
				/*
				 * Warn user.
				 */
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(12);
					}
				});
				return;
			}
			try {
				// The collections around initDevice go with the OutOfMemoryError catch below,
				// which turns a failed allocation into dialog 10 (result 1024) instead of a crash.
				System.gc();
				final boolean succeeded = manager.initDevice((Context)this);
				System.gc();
				runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog(8);
						Dialog resultDlg = new StyledAlertDialog.StyledAlertDialogBuilder(UpdatePeripheralActivity.this)
						.setTitle(getString(R.string.OS_Update_Status))
						.setMessage(getString(succeeded ? R.string.OS_Update_Succeeded : R.string.OS_Update_Failed))
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (succeeded) {
									// Success records a version through Session.setMiuraVersion
									// before the reboot wait.
									Session.setMiuraVersion(appContext, AppConfig.getBlankValue(appContext));
									
									if (!forceUpdate) {
										resultCode |= 0x200; 
										Session.debugLog = true;
										
										// The device is paused and dialog 4 is shown while it
										// reboots. The next stage starts only from the delayed
										// task below.
										updateInProgress = true;
										manager.onPause();
										showDialog(4);
										pendingTask = new Runnable() {
											public void run() {
												// Waits 144000 ms for the reboot, then polls
												// isConnected once a second for at most 50 more
												// seconds before starting the MPI step, or the
												// P2PE check when MPI was not requested.
												int maxWait = 50;
												while (manager != null && !manager.isConnected() && maxWait > 0) {
													PosUtils.sleepMillis(1000);
													maxWait--;
												}
												// A back press or timeout may have finished the
												// activity during the wait; the task then stops
												// instead of touching the device.
												if (isFinishing()) return;
												updateInProgress = false;
												manager.onAttach();
												if ((requestedActions & MPI_UPDATE) != 0) {
													Log.d(TAG, "Starting MPI Update");
													// miuraConfig is 8 here. Its bit 4 is clear, so
													// performMpiUpdate runs the MPI update rather than
													// skipping it.
													performMpiUpdate(miuraConfig);
												} else {
													scheduleDefaultTimeout();
													runOnUiThread(new Runnable() {
														public void run() {
															showDialog(0);
														}
													});
													manager.onPinEntry();
												}
											}
										};
										// Through postOffUiThread the polling loop sleeps on a
										// worker thread. The worst case is 144 s of delay plus 50
										// polls, about 194 s.
										postOffUiThread(pendingTask, 120000 + 24000);	// Wait for 2 minutes plus few more seconds for reboot
									} else {
										resultCode |= 0x200; 
										Session.debugLog = true;
										
										updateInProgress = true;
										manager.onPause();
										showDialog(4);
										pendingTask = new Runnable() {
											public void run() {
												updateInProgress = false;
												manager.onAttach();

												setResult(resultCode);
												finish();
											}
										};
										// A forced update posts straight to the handler, so this
										// task runs on the UI thread. It does no polling and
										// simply ends 100 s later with the 0x200 bit.
										handler.postDelayed(pendingTask, 100000);	// Wait for 1 minute plus 40 seconds for reboot
									}
								} else {
									// A failed OS update ends the run at once with 0x100 and
									// debugLog cleared.
									resultCode |= 0x100; 
									Session.debugLog = false;
									setResult(resultCode);
									finish();
								}
							}
						})
						.create();
						resultDlg.show();
					}
				});
			} catch (OutOfMemoryError oome) {
				System.gc();
				runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog(8);
						showDialog(10);
					}
				});
			} catch (Exception e) {
				System.gc();
				runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog(8);
						// Any other exception from initDevice counts as an OS failure, the same as
						// a false result.
						resultCode |= 0x100; 
						Session.debugLog = false;
						setResult(resultCode);
						finish();
					}
				});
			}
		}
	}

	/**
	 * Bit 4 of miuraConfig marks MPI as current. Unless forced, that path records 0x80 and goes
	 * straight to the P2PE check. For example, performMpiUpdate(6) from onErrorCode gives 6 & 4 =
	 * 4 and skips. Otherwise openDevice runs on the calling thread, which is a worker thread when
	 * reached from the OS chain.
	 */
	private void performMpiUpdate(final int miuraConfig) {
		manager.onAttach();
		if ((miuraConfig & 4) != 0 && !forceUpdate) {
			resultCode |= 0x80; 
			Session.nfcEnabled = true;
			if (forceUpdate) {
				finish();
			} else {
				scheduleDefaultTimeout();
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(0);
					}
				});
				manager.onPinEntry();
			}
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(7);
				}
			});
			try {
				System.gc();
				// openDevice's result is kept both for the dialog and in updateInProgress.
				final boolean succeeded = updateInProgress = manager.openDevice(this, miuraConfig);
				System.gc();
				runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog(7);
						Dialog resultDlg = new StyledAlertDialog.StyledAlertDialogBuilder(UpdatePeripheralActivity.this)
						.setTitle(getString(R.string.MPI_Update_Status))
						.setMessage(getString(succeeded ? R.string.MPI_Update_Succeeded : R.string.MPI_Update_Failed))
						.setCancelable(false)
						.setPositiveButton(R.string.OK, new OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if (succeeded) {
									Session.setMiuraVersion(appContext, AppConfig.getVersionTag(appContext));
									resultCode |= 0x80; 
									Session.nfcEnabled = true;
									
									// Reboot wait: 100 s of delay, up to 120 one-second polls of
									// isConnected, then another 10 s on the handler before the
									// P2PE check.
									manager.onPause();
									showDialog(4);
									pendingTask = new Runnable() {
										public void run() {
											int maxWait = 120;
											while (manager != null && !manager.isConnected() && maxWait > 0) {
												PosUtils.sleepMillis(1000);
												maxWait--;
											}
											if (isFinishing()) return;
											
											if (!forceUpdate) {
												// The non-forced path goes on to the P2PE check
												// without consulting RKI_UPDATE, like the OS chain
												// and onErrorCode.
												handler.postDelayed(new Runnable() {
													public void run() {
														updateInProgress = false;
														scheduleDefaultTimeout();
														runOnUiThread(new Runnable() {
															public void run() {
																showDialog(0);
															}
														});
														manager.onAttach();
														manager.onPinEntry();
													}
												}, 10000);
											} else {
												// A forced MPI update ends here instead of checking
												// keys.
												resultCode |= 0x80; 
												Session.nfcEnabled = true;
												setResult(resultCode);
												finish();
											}
										}
									};
									postOffUiThread(pendingTask, 100000);	// Wait for 1 minute plus 40 seconds for reboot
								} else {
									// A false result or an exception ends the run with 0x40 and
									// nfcEnabled cleared.
									resultCode |= 0x40; 
									Session.nfcEnabled = false;
									setResult(resultCode);
									finish();
								}
							}
						})
						.create();
						resultDlg.show();
					}
				});
			} catch (OutOfMemoryError oome) {
				System.gc();
				runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog(7);
						showDialog(10);
					}
				});
			} catch (Exception e) {
				System.gc();
				runOnUiThread(new Runnable() {
					public void run() {
						dismissDialog(7);
						resultCode |= 0x40; 
						Session.nfcEnabled = false;
						setResult(resultCode);
						finish();
					}
				});
			}
		}
	}

	/**
	 * This 40 s limit is shared by every path that shows dialog 0 and calls onPinEntry.
	 */
	private void scheduleDefaultTimeout() {
		scheduleTimeout(40000);
	}

	/**
	 * The delay is counted on the handler's UI looper, so removeCallbacksAndMessages in
	 * onBackPressed can drop the task before it fires. Once fired, the task runs on a new thread,
	 * so its sleep loops do not block the UI.
	 */
	private void postOffUiThread(final Runnable task, long delay) {
		handler.postDelayed(new Runnable() {
			public void run() {
				new Thread(task).start();
			}
		}, delay);
	}
	
	/**
	 * Cancels without clearing the field; each caller that needs a timer creates a fresh one,
	 * since a cancelled Timer cannot schedule again.
	 */
	private void cancelTimeout() {
		if (timer != null) {
			timer.cancel();
		}
	}
	
	/**
	 * OS check expiry after 30 s marks OS failure 0x100 and closes dialog 5.
	 */
	private void startOsCheckTimeout() {
		cancelTimeout();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						timer.cancel();
						timer = null;
						resultCode |= 0x100;
						dismissDialog(5);
						manager.onAttach();
						setResult(resultCode);
						finish();
					}
				});
			}
		}, 30000);
	}

	/**
	 * MPI check expiry after 30 s marks 0x40. A failure to dismiss dialog 6 is only printed, and
	 * the activity still finishes.
	 */
	private void startMpiCheckTimeout() {
		cancelTimeout();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						cancelTimeout();
						resultCode |= 0x40;
						try {
							dismissDialog(6);
						} catch (Exception e) {
							e.printStackTrace();
						}
						manager.onAttach();
						setResult(resultCode);
						finish();
					}
				});
			}
		}, 30000);
	}

	/**
	 * Config check expiry after 30 s marks 0x20 and closes dialog 2.
	 */
	private void startFileCheckTimeout() {
		cancelTimeout();
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						timer.cancel();
						timer = null;
						resultCode |= 0x20;
						dismissDialog(2);
						manager.onAttach();
						setResult(resultCode);
						finish();
					}
				});
			}
		}, 30000);
	}

	/**
	 * Reply to the P2PE check. It either accepts the keys (bit 1, then config or finish) or starts
	 * RKI.
	 */
	@Override
	public void onStateChanged(final ReadyState state) {
		cancelTimeout();
		System.gc();
		runOnUiThread(new Runnable() {
			public void run() {
				dismissDialog(0);
				ReadyState testState = state;
				// The reported state is kept only when testMode is set and the state is neither
				// PIN_AND_SRED_READY nor PIN_READY, when forceOffline is set and it is neither
				// PIN_AND_SRED_READY nor SRED_READY, or when either flag is set together with
				// forceUpdate. For example, testMode with SRED_READY and no force runs RKI, while
				// testMode with PIN_READY is treated as ready. With both flags off, every state
				// counts as ready.
				if (!((Session.testMode && ((state != ReadyState.PIN_AND_SRED_READY && state != ReadyState.PIN_READY) || forceUpdate)) || 
						(Session.forceOffline && ((state != ReadyState.PIN_AND_SRED_READY && state != ReadyState.SRED_READY) || forceUpdate)))) {
					testState = ReadyState.PIN_AND_SRED_READY;
					// Clearing forceUpdate here also un-forces the config step that
					// onStatusChanged may run next.
					forceUpdate = false;
				}
				
				if (testState == ReadyState.PIN_AND_SRED_READY && !forceUpdate) {
					resultCode |= 1;
					Session.signatureEnabled = true;
					if ((requestedActions & CONFIG_UPDATE) != 0) {
						startFileCheckTimeout();
						showDialog(2);
						manager.onKeyPress();
					} else {
						manager.onAttach();
						setResult(resultCode);
						finish();
					}
				} else {
					/*
					 * Perform RKI
					 */
					scheduleTimeout(240000);
					// RKI runs with the 240 s timeout set above. The manager gets this activity as
					// connection handler and host, and the outcome arrives in onResult, which
					// closes dialog 1.
					showDialog(1);
					manager.setConnectionHandler(UpdatePeripheralActivity.this);
					manager.attachActivity(UpdatePeripheralActivity.this);
				}
			}
		});
	}

	@Override
	public void onConnectionChanged(PeripheralDevice source, boolean connected) {
		/*
		 * Do nothing
		 */
	}
	
	@Override
	public void onTransactionResult(PaymentResult result) {
		/*
		 * Do nothing
		 */
	}

	@Override
	public void onCardResult(StringPair msg,SwipeResult respose) {
		/*
		 * Do nothing
		 */
	}

	@Override
	public void onCardData(String data) {
		/*
		 * Do nothing
		 */
	}
	
	/**
	 * RKI outcome. Failure ends with result 16 alone, dropping bits set by earlier stages. Success
	 * adds 1 and continues to the config check if requested. Dialog 11 is closed quietly in case
	 * it is up.
	 */
	@Override
	public void onResult(final boolean success, final String result) {
		cancelTimeout();
		
		runOnUiThread(new Runnable() {
			public void run() {
				dismissDialogQuietly(1);
				dismissDialogQuietly(11);
				
				String theResult = !success ? String.format("%s: %s", resources.getString(R.string.RKI_Failed), result) : resources.getString(R.string.RKI_Completed_Successfully);
				
				// The manager receives the same status text through setAddress, as onCreateDialog
				// does for the progress messages.
				manager.setAddress(resources.getString(!success ? R.string.RKI_Failed : R.string.RKI_Completed_Successfully));
				new StyledAlertDialog.StyledAlertDialogBuilder(UpdatePeripheralActivity.this)
				.setTitle(resources.getString(R.string.RKI_Result))
				.setMessage(theResult)
				.setCancelable(false)
				.setPositiveButton("OK", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						manager.onAttach();
						
						if (!success) {
							setResult(16);
							finish();
						} else {
							resultCode |= 1;
							Session.signatureEnabled = true;
							if ((requestedActions & CONFIG_UPDATE) != 0) {
								startFileCheckTimeout();
								showDialog(2);
								manager.onKeyPress();
							} else {
								setResult(resultCode);
								finish();
							}
						}
					}
				})
				.show();
			}
		});
	}

	@Override
	public boolean onDeviceSelected(PaymentCardData card, PeripheralDevice source) {
		/*
		 * We intentionally ignore this.
		 */
		return false;
	}


	@Override
	public boolean onAddressSelected(String address, PeripheralDevice source) {
		/*
		 * We intentionally ignore this.
		 */
		return false;
	}


	/**
	 * Reply to the config check: statusCode 0 means the files are current unless forced. Otherwise
	 * initWithCode gets the status code, or 0xffff when forced, on a new thread, and an exception
	 * counts as a failure. Success adds 2 and then waits 12 s plus up to 50 polls for reconnection
	 * before finishing; failure ends with 0x20.
	 */
	@Override
	public void onStatusChanged(final int statusCode) {
		cancelTimeout();
		dismissDialog(2);
		if (statusCode == 0 && !forceUpdate) {
			resultCode |= 4;
			Session.tipEnabled = true;
			manager.onAttach();
			setResult(resultCode);
			finish();
		} else {
			System.gc();
			manager.setAddress(resources.getString(R.string.Update_Device_Config));
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(3);
				}
			});
			new Thread(new Runnable() {
				public void run() {
					boolean updateSucceeded = false;
					try {
						updateSucceeded = manager.initWithCode(UpdatePeripheralActivity.this, forceUpdate ? 0xffff : statusCode);
					} catch (Exception e) {
						e.printStackTrace();
					}
					final boolean success = updateSucceeded;
					runOnUiThread(new Runnable() {
						public void run() {
							dismissDialog(3);
							if (success) {
								new StyledAlertDialog.StyledAlertDialogBuilder(UpdatePeripheralActivity.this)
								.setTitle(resources.getString(R.string.Update_Config_Result))
								.setCancelable(false)
								.setMessage(resources.getString(R.string.Config_Update_Completed))
								.setPositiveButton(R.string.OK, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										resultCode |= 2;
										Session.tipEnabled = true;
										updateInProgress = true;
										manager.onPause();
										showDialog(4);
										pendingTask = new Runnable() {
											public void run() {
												int maxWait = 50;
												while (manager != null && !manager.isConnected() && maxWait > 0) {
													PosUtils.sleepMillis(1000);
													maxWait--;
												}
												if (isFinishing()) return;
												// The reboot dialog is closed quietly because a back
												// press may already have ended the flow.
												dismissDialogQuietly(4);
												manager.onAttach();
												setResult(resultCode);
												finish();
											}
										};
										postOffUiThread(pendingTask, 12000);	// Wait 10 seconds plus 2 seconds for reboot
									}
								})
								.show();
							} else {
								new StyledAlertDialog.StyledAlertDialogBuilder(UpdatePeripheralActivity.this)
								.setTitle(resources.getString(R.string.Update_Config_Result))
								.setCancelable(false)
								.setMessage(resources.getString(R.string.Config_Update_Failed))
								.setPositiveButton(R.string.OK, new OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										resultCode |= 0x20;
										manager.onAttach();
										setResult(resultCode);
										finish();
									}
								})
								.show();
							}
						}
					});
				}
			}).start();
			
		}
	}

	@Override
	public void onPinRequested() {
		/*
		 * Do nothing
		 */
	}

	/**
	 * Reply to the OS or MPI check. Exactly 32 shows license mismatch dialog 9, so 40 (32 | 8)
	 * takes the other path. Bit 4 sets nfcEnabled and 0x10 sets debugLog. Bit 8 or force starts
	 * the OS update when requested; otherwise bit 2 or force starts the MPI update. For example,
	 * 0x14 with both requested and no force only sets the two flags and runs the P2PE check.
	 */
	@Override
	public void onErrorCode(final int errorCode) {
		cancelTimeout();
		if (dialogKind == 0) {
			dismissDialog(5);
		} else {
			dismissDialog(6);
		}
		if (errorCode == 32) {
			runOnUiThread(new Runnable() {
				public void run() {
					showDialog(9);
				}
			});
		} else {
			System.gc();
			if ((errorCode & 4) != 0) {
				Session.nfcEnabled = true;
			}
			if ((errorCode & 0x10) != 0) {
				Session.debugLog = true;
			}
			if ((requestedActions & OS_UPDATE) != 0 && 
					((errorCode & 8) != 0 || forceUpdate)) {
				// Passes 8 rather than errorCode, so the later MPI step sees bit 4 clear and
				// updates.
				performOsUpdate(8);
			} else if ((requestedActions & MPI_UPDATE) != 0 && 
					((errorCode & 2) != 0 || forceUpdate)) {
				// The full errorCode is forwarded, so a reply with bit 4 set makes
				// performMpiUpdate skip unless forced.
				performMpiUpdate(errorCode);
			} else {
				// No OS or MPI update required
				Session.debugLog = true;
				Session.nfcEnabled = true;
				scheduleDefaultTimeout();
				runOnUiThread(new Runnable() {
					public void run() {
						showDialog(0);
					}
				});
				manager.onPinEntry();
			}
		}
	}
	
	@Override
	public void onPinCompleted() { /* Unused here */ }

	@Override
	public void onPaperOut() { /* Unused here */ }

	@Override
	public void onConnectFailed() { /* Unused here */ }
	
	@Override
	public void onDisconnected() { /* Unused here */ }
	
	/**
	 * The run is cancelled only after OK. Removing handler callbacks drops queued reboot tasks;
	 * tasks already on worker threads stop at their isFinishing checks. The result is 4096 alone.
	 */
	@Override
	public void onBackPressed() {
		new StyledAlertDialog.StyledAlertDialogBuilder(this)
		.setTitle(resources.getString(R.string.Update_Failed))
		.setMessage(getString(R.string.User_Cancelled))
		.setCancelable(false)
		.setPositiveButton("OK", new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (manager != null) {
					manager.onAttach();
				}
				
				cancelTimeout();
				if (handler != null) handler.removeCallbacksAndMessages(null);
				setResult(4096);
				finish();
			}
		})
		.show();
	}
	
	/**
	 * The orientation is set before super.onCreate. An instance restored from saved state returns
	 * early, so it does not start the updates again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		/*
		 * If we're on a PayPoint terminal, lock the orientation properly.
		 */
		if (DeviceModel.isPayPointTerminal() && AppConfig.model.toLowerCase().contains("paypoint")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		}
		super.onCreate(savedInstanceState);
		resources = getResources();
		if (savedInstanceState != null) return;
		appContext = getApplicationContext();
		handler = new Handler();
		// This flag gates both the RKI stage and signatureEnabled below.
		boolean testMode = Session.printEnabled && (Session.testMode || Session.forceOffline);
		Intent i = getIntent();
		if (i != null) {
			String action = i.getAction();
			Bundle extras = i.getExtras();
			activity = this;
			if (extras != null) {
				forceUpdate = extras.getBoolean("force", false);
			}
			// Each stage turned off by a Session gate has its Session flag preset as done, and its
			// bit is cleared below: busy goes with OS and debugLog, cardReadEnabled with MPI and
			// nfcEnabled, testMode with RKI and signatureEnabled, emvEnabled with config and
			// tipEnabled.
			if (!Session.busy) {
				Session.debugLog = true;
			}
			if (!Session.cardReadEnabled) {
				Session.nfcEnabled = true;
			}
			if (!testMode) {
				Session.signatureEnabled = true;
			}
			if (!Session.emvEnabled) {
				Session.tipEnabled = true;
			}
			// A null action or the complete-update action requests all four stages. An
			// unrecognised action leaves 0, and then no stage starts.
			if (action == null || action.equals("com.belberen.deviceutils.PERFORM_COMPLETE_UPDATE")) {
				requestedActions = RKI_UPDATE | CONFIG_UPDATE | MPI_UPDATE | OS_UPDATE;
			} else if (action.equals("com.belberen.deviceutils.PERFORM_RKI")) {
				requestedActions = RKI_UPDATE;
			} else if (action.equals("com.belberen.deviceutils.PERFORM_CONFIG_UPDATE")) {
				requestedActions = CONFIG_UPDATE;
			} else if (action.equals("com.belberen.deviceutils.PERFORM_MPI_UPDATE")) {
				requestedActions = MPI_UPDATE;
			} else if (action.equals("com.belberen.deviceutils.PERFORM_OS_UPDATE")) {
				requestedActions = OS_UPDATE;
			}
		}		
		// The gates apply after the action, so PERFORM_MPI_UPDATE with cardReadEnabled false
		// leaves 0 and starts nothing.
		if (!Session.busy) requestedActions &= ~OS_UPDATE;
		if (!Session.cardReadEnabled) requestedActions &= ~MPI_UPDATE;
		if (!testMode) requestedActions &= ~RKI_UPDATE;
		if (!Session.emvEnabled) requestedActions &= ~CONFIG_UPDATE;
		
		setContentView(R.layout.update_peripheral_activity);
		if (requestedActions == (RKI_UPDATE | CONFIG_UPDATE | MPI_UPDATE | OS_UPDATE)) {
			runRequestedUpdates();
		} else {
			runRequestedUpdates();
		}
	}
	
	/**
	 * These are managed dialogs, built once per id on first showDialog and then reused. The text
	 * and the manager.setAddress calls therefore happen only when each dialog is first built. Ids
	 * 0 to 8 fall through to a non-cancellable Please Wait dialog with no buttons, which closes
	 * only through dismissDialog or finishing. Ids 9 to 12 return one-button dialogs with the
	 * progress bar hidden.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog pd = new ProgressDialog(this);
		LayoutInflater inflater = pd.getLayoutInflater();
		View customLayout = inflater.inflate(R.layout.custom_dialog, (ViewGroup) findViewById(R.id.body));
		TextView tv = (TextView) customLayout.findViewById(R.id.message);
		ProgressBar progressBar = (ProgressBar) customLayout.findViewById(android.R.id.progress);
		
		Log.d(TAG, "Showing dialog: " + id);
		
		switch (id) {
		case 5:
			tv.setText(resources.getString(R.string.Please_Wait_CHECKING_OS) + "...");
			break;
		case 6:
			tv.setText(resources.getString(R.string.Please_Wait_CHECKING_MPI) + "...");
			break;
		case 7:
			tv.setText(resources.getString(R.string.Please_Wait_Updating_MPI) + "...");
			break;
		case 8:
			tv.setText(resources.getString(R.string.Please_Wait_Updating_OS) + "...");
			break;
		case 2:
			tv.setText(resources.getString(R.string.Checking_File_Versions) + "...");
			if (manager != null) manager.setAddress(resources.getString(R.string.Checking_File_Versions) + "...");
			break;
		case 3:
			tv.setText(resources.getString(R.string.Updating_Config_Files) + "...");
			if (manager != null) manager.setAddress(resources.getString(R.string.Updating_Config_Files) + "...");
			break;
		case 1:
			tv.setText(resources.getString(R.string.Running_RKI) + "...");
			if (manager != null) manager.setAddress(resources.getString(R.string.Running_RKI) + "...");
			break;
		case 4:
			if (manager != null) manager.setAddress(resources.getString(R.string.Please_Wait_While_Device_Reboots) + "...");
			tv.setText(resources.getString(R.string.Please_Wait_While_Device_Reboots) + "...");
			break;
		case 0:
			tv.setText(resources.getString(R.string.Checking_P2PE_Status) + "...");
			if (manager != null) manager.setAddress(resources.getString(R.string.Checking_P2PE_Status) + "...");
			break;
		case 9:	// Terminating dialog.
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			int hostNameIndex = Session.getIntSetting(this, "HostNameIndex");
			// A HostNameIndex of 0 picks one mismatch message, and any other value picks the
			// other.
			tv.setText(resources.getString(hostNameIndex == 0 ? R.string.Test_Miura_Prod_License_Mismatch : R.string.Prod_Miura_Test_License_Mismatch));
			return new StyledAlertDialog.StyledAlertDialogBuilder(this)
			.setTitle(resources.getString(R.string.Error))
			.setCancelable(false)
			.setView(customLayout)
			.setPositiveButton(R.string.OK, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Both error dialogs, license mismatch and low memory, end with result 1024
					// alone.
					setResult(1024);
					finish();
				}
			})
			.create();
		case 10:
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			tv.setText(resources.getString(R.string.Insufficient_Device_Memory));
			return new StyledAlertDialog.StyledAlertDialogBuilder(this)
			.setTitle(resources.getString(R.string.Error))
			.setCancelable(false)
			.setView(customLayout)
			.setPositiveButton(R.string.OK, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					setResult(1024);
					finish();
				}
			})
			.create();
		case 11:
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			tv.setText("");
			return new StyledAlertDialog.StyledAlertDialogBuilder(this)
			.setTitle(resources.getString(R.string.Error))
			.setMessage(resources.getString(R.string.Device_Disconnected))
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cancelTimeout();
					dismissDialog(11);
					// A disconnection ends with result 8192 alone.
					setResult(8192);
					finish();
				}
			})
			.create();
		case 12:
			if (progressBar != null) progressBar.setVisibility(View.GONE);
			tv.setText("");
			return new StyledAlertDialog.StyledAlertDialogBuilder(this)
			.setMessage(resources.getString(R.string.Pause_Before_OS_Message))
			.setCancelable(false)
			.setPositiveButton(R.string.OK, new OnClickListener() {
				// The OK starts the second pass of performOsUpdate on a new thread, so initDevice
				// does not run on the UI thread.
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					pausedBeforeOs = true;
					/*
					 * Run the OS update off the UI thread.
					 */
					(new Thread() {
						public void run() {
							performOsUpdate(8);
						}
					}).start();
				}
			})
			.create();
		default:
			break;
		}

		return new StyledAlertDialog.StyledAlertDialogBuilder(this)
		.setTitle(resources.getString(R.string.Please_Wait))
		.setCancelable(false)
		.setView(customLayout)
		.create();
	}
	
	/**
	 * Once the activity is ending, this detaches the listener that runRequestedUpdates registered.
	 */
	@Override
	protected void onPause() {
		if (isFinishing()) {
			DeviceManager.clearSwiperListener();
		}
		super.onPause();
	}
}
