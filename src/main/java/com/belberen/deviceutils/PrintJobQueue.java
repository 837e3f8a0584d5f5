package com.belberen.deviceutils;

import android.content.Context;

import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;

import java.util.Vector;

/**
 * Queues print jobs for the printer and the kitchen printer and prints them on worker threads.
 *
 */
public class PrintJobQueue {
	private static int printerTimeoutCount = 0;
	private static Vector<PrintJob> printerQueue = new Vector<PrintJob>();
	private static volatile boolean printerBusy = false;
	// The one worker that takes printer jobs; an older one ends at its next loop check.
	private static volatile Thread printerWorker;
	
	private static int kitchenTimeoutCount = 0;
	private static Vector<PrintJob> kitchenQueue = new Vector<PrintJob>();
	private static volatile boolean kitchenBusy = false;
	private static volatile Thread kitchenWorker;

	/**
	 * Enqueue text to print on the printer
	 * @param context
	 * @param text
	 */
	public static void printText(Context context, String text) {
		enqueuePrinterJob(context, text, null, 0, 0, false, false, false);
	}
	
	/**
	 * Enqueue text to print on the printer
	 * @param context
	 * @param text
	 * @param isBarcode
	 */
	public static void printTextWithFlag(Context context, String text, boolean isBarcode) {
		enqueuePrinterJob(context, text, null, 0, 0, isBarcode, false, false);
	}
	
	public static void printGraphic(Context context, byte[] data, int len, int height) {
		enqueuePrinterJob(context, "", data, len, height, false, false, false);
	}

	/**
	 * Enqueue text to print on the kitchen printer
	 * @param context
	 * @param text
	 */
	public static void printKitchenText(Context context, String text) {
		enqueueKitchenJob(context, text, null, 0, 0, false, false, false);
	}
	
	/**
	 * Enqueue a key job on the printer queue
	 * @param context
	 * @param text
	 * @param isKey
	 */
	public static void printKitchenTextWithFlag(Context context, String text, boolean isKey) {
		enqueuePrinterJob(context, text, null, 0, 0, false, isKey, false);
	}
	
	/**
	 * Enqueue a key job on the kitchen printer queue
	 * @param context
	 * @param text
	 * @param printCut
	 */
	public static void printKitchenTextWithCut(Context context, String text, boolean printCut) {
		enqueueKitchenJob(context, text, null, 0, 0, false, printCut, false);
	}

	/**
	 * Add job to queue
	 * @param context
	 * @param text			text to print
	 * @param data			image data to print
	 * @param len			bytes per line of image data
	 * @param height		image height
	 * @param isBarcode		is this a barcode print job
	 * @param isKey			is this a key job
	 * @param printCut		print a cut
	 */
	public static synchronized void enqueuePrinterJob(Context context, String text, byte[] data, int len, int height, boolean isBarcode, boolean isKey, boolean printCut) {
		if(printerQueue.size() == 0) {
			printerQueue.addElement(new PrintJob(text, data, len, height, isBarcode, isKey, printCut));
			(printerWorker = new PrinterPrintThread(context)).start();
		} else {
			printerQueue.addElement(new PrintJob(text, data, len, height, isBarcode, isKey, printCut));
		}
	}

	/**
	 * Add job to queue
	 * @param context
	 * @param text			text to print
	 * @param data			image data to print
	 * @param len			bytes per line of image data
	 * @param height		image height
	 * @param isBarcode		is this a barcode print job
	 * @param isKey			is this a key job
	 * @param printCut		print a cut
	 */
	public static synchronized void enqueueKitchenJob(Context context, String text, byte[] data, int len, int height, boolean isBarcode, boolean isKey, boolean printCut) {
		if(kitchenQueue.size() == 0) {
			kitchenQueue.addElement(new PrintJob(text, data, len, height, isBarcode, isKey, printCut));
			(kitchenWorker = new KitchenPrintThread(context)).start();
		} else {
			kitchenQueue.addElement(new PrintJob(text, data, len, height, isBarcode, isKey, printCut));
		}
	}

	/**
	 * Clear all printer jobs
	 */
	public static synchronized void clearPrinterQueue() {
		printerQueue.removeAllElements();
		printerBusy = false;
	}
	
	/**
	 * Clear all kitchen printer jobs
	 */
	public static synchronized void clearKitchenQueue() {
		kitchenQueue.removeAllElements();
		kitchenBusy = false;
	}
	
	/**
	 * 
	 * @return
	 * 		True if queue is empty, else false
	 */
	public static synchronized boolean isPrinterQueueEmpty() {
		return printerQueue.isEmpty();
	}

	/**
	 * @return
	 * 		True if kitchen printer queue is empty, else false
	 */
	public static synchronized boolean isKitchenQueueEmpty() {
		return kitchenQueue.isEmpty();
	}
	
	/**
	 * Remove the currently selected job from the queue
	 */
	private static synchronized void removeCurrentPrinterJob() {
		if(!printerQueue.isEmpty()) {
			printerQueue.removeElementAt(0);
			printerBusy = false;
		}
	}
	
	/**
	 * Remove the currently selected job from the kitchen queue
	 */
	private static synchronized void removeCurrentKitchenJob() {
		if(!kitchenQueue.isEmpty()) {
			kitchenQueue.removeElementAt(0);
			kitchenBusy = false;
		}
	}
	
	/**
	 * Thread to handle receipt printing
	 *
	 */
	private static class PrinterPrintThread extends Thread {
		private Context mContext;
		
		/**
		 * Constructor
		 * @param context
		 */
		public PrinterPrintThread(Context context) {
			mContext = context;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			printerTimeoutCount = 0;
			while(printerQueue.size() > 0 && printerWorker == this) {
				if (printerBusy == false) {
					printerTimeoutCount = 0;
					printerBusy = true;
					PrintJob currentJob =  (PrintJob)printerQueue.elementAt(0);
					if(currentJob.data == null) {
						PeripheralDevice device = DeviceManager.getPrimaryPeripheral();
						if (device != null) {
							if(currentJob.isBarcode) {
								
								if (currentJob.text != null && currentJob.text.length() >= 9) {
									if (PosUtils.parseLongOrZero(currentJob.text) > 0) {
										device.printBarcode(currentJob.text);
									}
								}
							} else {
								if(currentJob.isKey) {
									device.waitBetweenRetries();
								} else if(currentJob.printCut) {
									device.openCashDrawer();
								} else {
									device.printLine(currentJob.text);
								}
							}
							removeCurrentPrinterJob();
						} else {
							Session.logUser(mContext, "Print Data Error: " + "No connected Printer");
						}
					} else {
						PeripheralDevice device = DeviceManager.getPrimaryPeripheral();
						if (device != null) {
							if(8 == device.getDeviceType()) {
								device.disconnectDevice();
							}
							device.printImage(currentJob.data, currentJob.len, currentJob.height);
							switch(device.getDeviceType()) {									
								case 3:
								case 10:
									// wait for the device to finish printing the image
									try {
										Thread.sleep(currentJob.data.length/1388*1000);
										removeCurrentPrinterJob();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}																		
								break;
										
								default:
									removeCurrentPrinterJob();
								break;
							}
						} else {
							Session.logUser(mContext, "Print Graphic Error: " + "No connected Printer");
						}
					}
				} else {
					try {
						Thread.sleep(10);
						printerTimeoutCount ++;
						if(printerTimeoutCount > 2000) {
							Session.logUser(mContext, "Printer Job Timeout, starting next job");
							removeCurrentPrinterJob();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Thread to handle kitchen printing
	 *
	 */
	private static class KitchenPrintThread extends Thread {
		private Context mContext;
		
		/**
		 * Constructor
		 * @param context
		 */
		public KitchenPrintThread(Context context) {
			mContext = context;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run() {
			kitchenTimeoutCount = 0;
			while(kitchenQueue.size() > 0 && kitchenWorker == this) {
				if (kitchenBusy == false) {
					kitchenTimeoutCount = 0;
					kitchenBusy = true;
					PrintJob currentJob =  (PrintJob)kitchenQueue.elementAt(0);
					if(currentJob.data == null) {
						PeripheralDevice device = DeviceManager.getKitchenPeripheral();
						if (device != null) {
							if(currentJob.isBarcode) {
								
								if (currentJob.text != null && currentJob.text.length() >= 9) {
									if (PosUtils.parseLongOrZero(currentJob.text) > 0) {
										device.printBarcode(currentJob.text);
									}
								}
							} else {
								if(currentJob.isKey) {
									device.waitBetweenRetries();
								} else if(currentJob.printCut) {
									device.openCashDrawer();
								} else {
									device.printLine(currentJob.text);
								}
							}
							removeCurrentKitchenJob();
						} else {
							Session.logUser(mContext, "Print Data Error: " + "No connected Kitchen Printer");
						}
					} else {
						PeripheralDevice device = DeviceManager.getKitchenPeripheral();
						if (device != null) {
							if(8 == device.getDeviceType()) {
								device.disconnectDevice();
							}
							device.printImage(currentJob.data, currentJob.len, currentJob.height);
							switch(device.getDeviceType()) {									
								case 3:
								case 10:
									// wait for the device to finish printing the image
									try {
										Thread.sleep(currentJob.data.length/1388*1000);
										removeCurrentKitchenJob();
									} catch (InterruptedException e) {
										e.printStackTrace();
									}																		
								break;
										
								default:
									removeCurrentKitchenJob();
								break;
							}
						} else {
							Session.logUser(mContext, "Print Graphic Error: " + "No connected Kitchen Printer");
						}
					}
				} else {
					try {
						Thread.sleep(10);
						kitchenTimeoutCount ++;
						if(kitchenTimeoutCount > 2000) {
							Session.logUser(mContext, "Kitchen Printer Job Timeout, starting next job");
							removeCurrentKitchenJob();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Class to encapsulate queue elements 
	 *
	 */
	private static class PrintJob {
		public String text;
		public byte[] data = null;
		public int len;
		public int height;
		public boolean isBarcode = false;
		public boolean isKey = false;
		public boolean printCut = false;
		
		public PrintJob(String text, byte[] data, int len, int height, boolean isBarcode, boolean isKey, boolean printCut) {
			this.text = text;
			this.data = data;
			this.len = len;
			this.height = height;
			this.isBarcode = isBarcode;
			this.isKey = isKey;
			this.printCut = printCut;
		}
	}

}
