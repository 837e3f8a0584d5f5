/*
 * Keeps one static set of peripheral roles for the register (primary printer, kitchen printer,
 * card swiper and scanner) and builds, connects, saves and tears down those roles.
 * connectAllPeripherals reads each role's address and connection type from Session settings and
 * creates a device for each role through the factory methods. When two roles share an address,
 * both roles get the same instance, and each distinct instance is then connected once. The save
 * methods write the same setting keys back. The release and disconnect methods check for shared
 * instances before they disconnect. USB swipers need initUsb first: it registers usbReceiver,
 * which sets the permission flag that findUsbPeripheral polls.
 */
package com.belberen.deviceutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.belberen.cashregister.R;
import com.belberen.utils.DeviceModel;
import com.belberen.utils.Session;

import java.util.HashMap;
import java.util.Iterator;

public class DeviceManager
{
	/**
	 * Set by initUsb and read by findUsbPeripheral. It stays null until initUsb runs.
	 */
	private static UsbManager usbManager=null;
	/**
	 * Broadcast intent handed to requestPermission. The system answers by sending
	 * ACTION_USB_PERMISSION back to usbReceiver.
	 */
	private static PendingIntent permissionIntent=null;
	/**
	 * The four role fields may all hold the same object, for example when the kitchen printer
	 * address equals the printer address. Code that disconnects or releases a role compares it
	 * against the other three first.
	 */
	private static PeripheralDevice primaryPeripheral = null;
	private static PeripheralDevice swiperPeripheral = null;
	private static PeripheralDevice scannerPeripheral = null;
	private static PeripheralDevice kitchenPeripheral = null;
	/**
	 * Created on first use by sendToPrimaryPeripheral and reused for every later call.
	 */
	private static PeripheralSender legacyConnector = null;
	public static byte[] firstBuffer = null;
	public static byte[] secondBuffer = null;
	public static byte[] thirdBuffer = null;
	public static byte[] fourthBuffer = null;
	public static byte[] fifthBuffer = null;
	public static byte[] sixthBuffer = null;
	public static byte[] seventhBuffer = null;
	public static byte[] eighthBuffer = null;
	public static byte[] ninthBuffer = null;
	public static byte[] tenthBuffer = null;
	/**
	 * Written by usbReceiver and polled by findUsbPeripheral, so it is volatile to make the write
	 * visible to the polling thread. It is one flag shared by all devices, not a per-device flag.
	 */
	private static volatile boolean usbPermissionGranted = false;
	/**
	 * Guards receiver registration so usbReceiver is registered only once, even if initUsb is
	 * called again.
	 */
	private static boolean initialized = false;
	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	/**
	 * A PeripheralSender passes text to the primary peripheral, one request at a time
	 */
	public static class PeripheralSender extends Thread {
		/**
		 * Inputs handed from send to run. run resets both to empty strings after delivery.
		 */
		String pendingAddress;
		String pendingData;
		boolean	busy;

		/**
		 * Waits until no other request is running, then hands the data to the primary peripheral
		 * on the calling thread
		 * @param address The address passed to the primary peripheral
		 * @param data The data passed to the primary peripheral
		 */
		public synchronized void send(String address, String data) {
			// busy is set and cleared inside run, which here is only reached from this
			// synchronized method. Concurrent callers are therefore already serialized on the
			// sender's lock.
			while(busy)
			{
				try
				{
					sleep(500);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}

			pendingAddress = address;
			pendingData = data;
			// run is called directly rather than through start, so delivery happens before send
			// returns.
			run();
		}

		@Override
		public void run()
		{
			busy = true;

			// With no primary peripheral the request is dropped silently, but the pending fields
			// are still cleared.
			if(primaryPeripheral != null)
				primaryPeripheral.onTextEvent(pendingAddress, pendingData);

			pendingAddress = "";
			pendingData = "";
			busy = false;

		}
	}

	/**
	 * Creates a USB keyboard peripheral: a scanner for device type 3, otherwise a swiper
	 * @param activity App Context
	 * @param deviceType 3 creates a scanner
	 * @param accessoryType 1 creates the MagTek encrypted keyboard device
	 * @param listener Event listener for this new device
	 * @return The new peripheral device based on the type passed in
	 */
	public static PeripheralDevice createPeripheralByType(Context activity, int deviceType, int accessoryType, PeripheralListener listener)
	{
		// deviceType is checked before accessoryType. For example, (3, 1) yields a scanner, and
		// accessory type 1 only matters for non-scanner requests.
		if(deviceType == 3)
			return new UsbKeyboardScanner(activity, listener, 0);
		else if(accessoryType == 1)
			return new MagTekEncryptedKeyboardDevice(activity, listener, 0);
		else
			return new UsbKeyboardSwiper(activity, listener, 0);
	}

	/** Finds the MagTek USB swiper with the given device id and waits for the USB permission */
	@SuppressLint("NewApi")
	public static PeripheralDevice findUsbPeripheral(Context c, int i, PeripheralListener l)
	{
		// initUsb also supplies usbManager, which is dereferenced on the next line.
		if(!initialized) //just in case the calling code didn't initialize, handle it
			initUsb(c);

        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        UsbDevice device;

        int length = deviceList.size();
        if (length == 0)
            Log.d("USB Utils", "No devices are connected!");
        else {
            Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

            while(deviceIterator.hasNext())
            {
                device = deviceIterator.next();
                // The id i is the USB device id stored as the swiper address, so only one attached
                // device can match.
                if (device.getDeviceId() == i)		//final check for port-level match
                {
                    if((device.getVendorId() == 2049) && (device.getProductId() == 2))		//MagTek keyboard
                    {
                        // requestPermission returns at once. The grant arrives later through
                        // usbReceiver, so this loop polls the shared flag once a second, up to 30
                        // times. The calling thread is blocked for up to about 30 seconds, and
                        // null is returned if no grant arrives.
                        usbManager.requestPermission(device, permissionIntent);
                        for(int timeoutCtr = 0; timeoutCtr < 30; timeoutCtr++)		//try for no longer than 30 seconds
                        {
                            if(usbPermissionGranted)
                            {
                                // Reset before returning so that a later request waits for its own
                                // grant instead of reusing this one.
                                usbPermissionGranted = false;
                                PeripheralDevice swiper = new MagtekHidSwiper(c, usbManager, device);
                                swiper.setListener(l);
                                return swiper;
                            }

                            // An interrupted sleep is ignored and simply counts as one attempt.
                            try{Thread.sleep(1000);} catch(Exception e) {}
                        }
                    }
                }
            }
        }

        return null;
	}

	/** Builds a USB keyboard peripheral; the MagTek encrypted keyboard emulation gets its own device class */
	public static PeripheralDevice createPeripheralForDevice(Context c, int connection, String id, PeripheralListener pl)
	{
		PeripheralDevice peripheral = null;

		// The id is compared with the encrypted-keyboard emulation name from the string resources.
		// The connection value is passed on as deviceType, so connection 3 gives a scanner
		// whatever the id is.
		if(c.getResources().getString(R.string.MagTekUSBEncryptedKeyboardEMU).equals(id))
			peripheral = createPeripheralByType(c, connection, 1, pl);
		else
			peripheral = createPeripheralByType(c, connection, 0, pl);

		return peripheral;
	}

	public static PeripheralDevice createPeripheral(Context c, String id, PeripheralListener pl, boolean startListening)
	{
		PeripheralDevice ret = null;

		// Only the Bluetooth path is tried. When the name lookup finds no match, the caller gets
		// null.
		ret = createBluetoothPeripheral(c, id, pl, startListening);

		if(ret == null)
		{
			ret = null;
		}

		return ret;
	}

    /**
     * type picks which saved name setting is read: 1 printer, 2 swiper, 3 scanner, 4 kitchen
     * printer. The id argument is only passed to the constructor as the address.
     */
    public static PeripheralDevice createPrinterPeripheral(Context c, String id, PeripheralListener pl, boolean startListening, int type)
    {
        String generalId = "";

        // Any other type reads no setting, so the result is null.
        if(type == 1)
            generalId = Session.getSetting(c, "PrinterName");
        else if(type == 2)
            generalId = Session.getSetting(c, "SwiperName");
        else if(type == 4)
            generalId = Session.getSetting(c, "KitchenPrinterName");
        else if(type == 3)
            generalId = Session.getSetting(c, "ScannerName");

        generalId = generalId.toLowerCase();

        PeripheralDevice ret = null;

        // The name is matched case-insensitively by substring, and "star" is tested first. A name
        // containing both substrings gets a TcpPeripheral.
        if(generalId.contains("star")){
            ret = new TcpPeripheral(c, id, pl, startListening, 0);
        }else if(generalId.contains("azt")){
            ret = new NetworkPrinter(c, id, pl, startListening, 0);
        }

        return ret;
    }

	/**
	 * Turns a raw device name into a display name using the first substring rule that matches,
	 * ignoring case. Names that match no rule come back unchanged. For example, "SH2000-01"
	 * becomes the CJ50SP label, and "Printer X" stays "Printer X".
	 */
	public static String mapPeripheralName(String compoundId)
	{
		String ret = compoundId;
		String cmp = compoundId.toLowerCase();

		if(cmp.contains("uv250s"))
			ret = "Acme Pay UV250S";
		else if(cmp.contains("sh2000") || cmp.contains("charge") || cmp.contains("cj50sp"))
			ret = "Acme Pay CJ50SP";
		else if(cmp.contains("ab320m") || cmp.contains("zr60sp"))
			ret = "Acme Pay ZR60SP";
		else if(cmp.contains("p25"))
			ret = "Acme Pay BX10SP";
		else if(cmp.contains("woosim"))
			ret = "Acme Pay WX40SP";
		else if(cmp.contains("itp"))
			ret = "Miura ITP";

		return ret;
	}

	/** Appends a check digit computed over the first 12 digits of cleanAddr; mac is not used */
	public static String appendCheckDigit(String mac, String cleanAddr)
	{
        int even = 0;
        int odd = 0;
        String ret = "";

        // Digits at even positions (0, 2, …, 10) get weight 1 and digits at odd positions get
        // weight 3, which is the EAN-13 scheme. For example, with "123456789012": even sum 26, odd
        // sum 22, (66 + 26) % 10 = 2, check = 8, giving "1234567890128". cleanAddr must hold at
        // least 12 decimal digits; otherwise substring or Integer.valueOf throws.
        for(int i=0; i<6; i++)
        {
            even += Integer.valueOf(cleanAddr.substring(i*2, i*2+1)).intValue();
            odd += Integer.valueOf(cleanAddr.substring(i*2+1, i*2+2)).intValue();
        }

        int cksum = (odd*3+even)%10;
        // The second % 10 maps a remainder of 0 to a check digit of 0 instead of 10.
        cksum = (10-cksum)%10;

        ret = cleanAddr + cksum;

        return ret;
	}

	/**
	 * Tears down all four roles in four separate try blocks, so an exception in one role does not
	 * stop the others. After this method returns, every role field is null, unless a call that
	 * throws skips the line that clears its field.
	 */
	public static void disconnectAll()
	{
		try
		{
			if(primaryPeripheral != null)
			{
				primaryPeripheral.onClose();
				primaryPeripheral.disconnect();

				// Roles that share the primary instance are disconnected and cleared here, so the
				// later blocks find them null and skip them.
				if(primaryPeripheral.equals(swiperPeripheral))
				{
					swiperPeripheral.disconnect();
					swiperPeripheral = null;
				}

				if(primaryPeripheral.equals(kitchenPeripheral))
				{
					kitchenPeripheral.disconnect();
					kitchenPeripheral = null;
				}

				if(primaryPeripheral.equals(scannerPeripheral))
				{
					scannerPeripheral.disconnect();
					scannerPeripheral = null;
				}

				primaryPeripheral = null;
			}
		}
		catch(Exception e){}

		try
		{
			if(swiperPeripheral != null)
			{
				// The listener is detached and listening is stopped before disconnecting, so no
				// events reach the old listener during teardown.
				swiperPeripheral.setListener((PeripheralListener)null);
				swiperPeripheral.stopListening();
				swiperPeripheral.disconnect();

				if(swiperPeripheral.equals(kitchenPeripheral))
				{
					kitchenPeripheral.disconnect();
					kitchenPeripheral = null;
				}

				swiperPeripheral = null;
			}
		}
		catch(Exception e){}

		try
		{
			if(scannerPeripheral != null)
			{
				scannerPeripheral.disconnect();

				// This block compares by reference, while the two blocks above use equals.
				if(scannerPeripheral == kitchenPeripheral)
				{
					kitchenPeripheral.disconnect();
					kitchenPeripheral = null;
				}

				scannerPeripheral = null;
			}
		}
		catch(Exception e){}

		try
		{
			if(kitchenPeripheral != null)
				kitchenPeripheral.disconnect();

			// Cleared even when disconnect was skipped because the field was already null.
			kitchenPeripheral = null;
		}
		catch(Exception e){}
	}

    /** Check all devices for updates */
	public static void checkPeripheralUpdates(Activity parent)
	{
        // 15 sets all four update bits. Because this call is not forced, the bits are recomputed
        // from the swiper anyway unless demo mode is on.
        startPeripheralUpdate(parent, 15, false);
	}

    /** Update bits: 1 = RKI, 2 = configuration, 4 = MPI, 8 = OS */
    public static void startPeripheralUpdate(Activity parent, int type, boolean forced)
    {
        try
        {
            PeripheralDevice usb = DeviceManager.getSwiperPeripheral();
            usb.onAttach();

            // In normal mode, the swiper's answers overwrite bits 1–8 whatever the caller passed.
            // Forced calls and demo mode use the caller's bits as given. If no swiper is set,
            // onAttach throws into the catch below and no update screen is started.
            if (Session.demoMode == false && forced == false) {
                usb.loadImage("ca.bmp");

                if (usb.needsRkiUpdate()) {
                    type |= 1;
                } else {
                    type &= ~1;
                }

                if (usb.needsConfigUpdate()) {
                    type |= 2;
                } else {
                    type &= ~2;
                }

                if (usb.needsMpiUpdate()) {
                    type |= 4;
                } else {
                    type &= ~4;
                }

                if (usb.needsOsUpdate()) {
                    type |= 8;
                } else {
                    type &= ~8;
                }
            }

            if (type != 0) {

                Intent i = new Intent(parent, UpdatePeripheralActivity.class);
                i.putExtra("force", forced);

                // When all four bits are set, a complete update is run. Otherwise the lowest set
                // bit picks the action, in the order RKI, configuration, MPI, OS. For example,
                // type 6 (2 | 4) leads to the configuration update.
                if ((type & 0xf) == 15) {
                    Session.tipEnabled = false;
                    Session.signatureEnabled = false;
                    Session.nfcEnabled = false;
                    Session.debugLog = false;
                    i.setAction("com.belberen.deviceutils.PERFORM_COMPLETE_UPDATE");
                } else if ((type & 1) != 0) {
                    Session.tipEnabled = true;
                    Session.nfcEnabled = true;
                    Session.debugLog = true;
                    Session.signatureEnabled = false;
                    i.setAction("com.belberen.deviceutils.PERFORM_RKI");
                } else if ((type & 2) != 0) {
                    Session.tipEnabled = false;
                    Session.signatureEnabled = true;
                    Session.nfcEnabled = true;
                    Session.debugLog = true;
                    i.setAction("com.belberen.deviceutils.PERFORM_CONFIG_UPDATE");
                } else if ((type & 4) != 0) {
                    Session.tipEnabled = true;
                    Session.signatureEnabled = true;
                    Session.nfcEnabled = false;
                    Session.debugLog = true;
                    i.setAction("com.belberen.deviceutils.PERFORM_MPI_UPDATE");
                } else if ((type & 8) != 0) {
                    Session.tipEnabled = true;
                    Session.signatureEnabled = true;
                    Session.nfcEnabled = true;
                    Session.debugLog = false;
                    i.setAction("com.belberen.deviceutils.PERFORM_OS_UPDATE");
                }

                // The result comes back to the parent's onActivityResult under request code 701.
                parent.startActivityForResult(i, 701);
            } else {
                // With nothing to update, the tip, signature and NFC flags are turned back on.
                Session.tipEnabled = true;
                Session.signatureEnabled = true;
                Session.nfcEnabled = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Sets up the USB manager and the permission intent, and registers usbReceiver once */
	public static void initUsb(Context c)
	{
		usbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
		// setPackage makes the permission broadcast explicit to this app. From API 31 a mutability
		// flag is required, and it is mutable so the system can add the device and grant extras
		// that usbReceiver reads. Each call replaces usbManager and the intent.
		permissionIntent = PendingIntent.getBroadcast(c, 0, new Intent(ACTION_USB_PERMISSION).setPackage(c.getPackageName()), Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
		if (!initialized) {
			// Registered on the application context so the receiver outlives the activity that
			// called initUsb.
			c.getApplicationContext().registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
			initialized = true;
		}
	}

    /** Establishes all external peripherals */
	public static void connectAllPeripherals(Context c, PeripheralListener pl, boolean listen)
	{
		// Any exception anywhere in this body ends the whole method. For example, a non-numeric
		// swiper address under type 5 leaves every later role uncreated and unconnected.
		try
		{
			String address;
			String printerAddr = Session.getSetting(c, "PrinterAddress");

			// Connection types for the printer: 1 built-in USB printer chosen by device model, 3
			// Bluetooth, 4 network printer chosen by saved name, 5 the shared PowaPos instance.
			// Any other value leaves primaryPeripheral as it was.
			if(!printerAddr.equals(""))
			{
				switch(Session.getIntSetting(c, "PrinterConnectionType"))
				{
					case 1:
						primaryPeripheral = createUsbPeripheral(c, printerAddr, pl, listen);
						break;

					case 3:
						primaryPeripheral = createBluetoothPeripheral(c, printerAddr, pl, listen);
						break;
					case 4:
						primaryPeripheral = createPrinterPeripheral(c, printerAddr, pl, listen, 1);
						break;
					case 5:
						primaryPeripheral = PowaPosPrinter.getInstance(c, "Powa", pl, false, 1);
						break;
				}
			}

			String setting = Session.getSetting(c, "KitchenPrinterAddress");
			if(!setting.equals("")) {
				// The same address means the same physical device, so the kitchen role reuses the
				// primary instance instead of opening a second connection.
				if (setting.equals(printerAddr)) {
					kitchenPeripheral = primaryPeripheral;
				} else {
					switch (Session.getIntSetting(c, "KitchenPrinterConnectionType")) {

						case 1:
							kitchenPeripheral = createUsbPeripheral(c, setting, pl, listen);
							break;

						case 3:
							kitchenPeripheral = createBluetoothPeripheral(c, setting, pl, listen);
							break;
						case 4:
							kitchenPeripheral = createPrinterPeripheral(c, setting, pl, listen, 4);
							break;
						case 5:
							kitchenPeripheral = PowaPosPrinter.getInstance(c, "Powa", pl, false, 1);
							break;
					}
				}
			}

			address = Session.getSetting(c, "SwiperAddress");
			// Non-empty address check so that two unset settings do not make the swiper an alias
			// of the primary.
			if(address.equals(printerAddr) && !address.equals(""))
				swiperPeripheral = primaryPeripheral;
			else if(!address.equals(""))
			{
				switch(Session.getIntSetting(c, "SwiperConnectionType"))
				{
					case 2:
						swiperPeripheral = new BbposEmvController(c, pl, true);
						break;

					case 3:
						swiperPeripheral = createBluetoothPeripheral(c, address, pl, listen);
						break;

					case 4:
						swiperPeripheral = createPrinterPeripheral(c, address, pl, listen, 2);
						break;

					case 5:
						// For type 5 the saved address is the USB device id, so it must parse as
						// an integer.
						swiperPeripheral = findUsbPeripheral(c, Integer.parseInt(address), pl);
						break;

					case 6:
						swiperPeripheral = createPeripheralForDevice(c, 2, address, pl);
						break;

					case 7:
						swiperPeripheral = new IdTechSerialSwiper(c.getApplicationContext(), pl);
						break;
				}
			}

			int peripheralType = Session.getIntSetting(c, "ScannerConnectionType");

			// Type 5 takes the shared PowaPos instance as the scanner whatever ScannerAddress
			// holds.
			if(peripheralType == 5)
			{
				scannerPeripheral = PowaPosPrinter.getInstance(c, "Powa", pl, false, 2);
			}
			else
			{
				address = Session.getSetting(c, "ScannerAddress");

				if(!address.equals(""))
				{
					// Reuses an existing printer instance at the same address. setting still holds
					// the kitchen printer address read above.
					if(address.equals(printerAddr) && primaryPeripheral != null)
						scannerPeripheral = primaryPeripheral;
					else if(address.equals(setting) && kitchenPeripheral != null)
						scannerPeripheral = kitchenPeripheral;
					else
					{
						switch(peripheralType)
						{
							case 1:
								scannerPeripheral = createUsbPeripheral(c, address, pl, listen);
								break;

							case 3:
								scannerPeripheral = createBluetoothPeripheral(c, address, pl, listen);
								break;

							case 6:
								scannerPeripheral = createPeripheralByType(c, 3, 0, pl);
								break;
						}
					}
				}
			}

			// Connect phase: each distinct instance is connected once. PowaPos instances are
			// registered with addDevice and a role code (1 for printer, 2 for scanner) instead of
			// connect.
			if(primaryPeripheral != null)
			{
				if(primaryPeripheral instanceof PowaPosPrinter)
					((PowaPosPrinter)primaryPeripheral).addDevice(1);
				else
					primaryPeripheral.connect();
			}

			if((kitchenPeripheral != null) && (kitchenPeripheral != primaryPeripheral))
			{
				if(kitchenPeripheral instanceof PowaPosPrinter)
				{
					((PowaPosPrinter)kitchenPeripheral).addDevice(1);
				}
				else
					kitchenPeripheral.connect();
			}

			if((swiperPeripheral != null) && (swiperPeripheral != primaryPeripheral) && (swiperPeripheral != kitchenPeripheral))
			{
				swiperPeripheral.connect();
			}

			// A PowaPos scanner always passes, even when it is the same object as the primary, so
			// that its scanner role gets registered with addDevice(2).
			if(((scannerPeripheral != null) && (scannerPeripheral != primaryPeripheral) && (scannerPeripheral != kitchenPeripheral)) ||
				(scannerPeripheral instanceof PowaPosPrinter))
			{
				if(scannerPeripheral instanceof PowaPosPrinter)
				{
					((PowaPosPrinter)scannerPeripheral).addDevice(2);
				}
				else
					scannerPeripheral.connect();
			}
		}
		catch(Exception e)
		{
			Log.e("DeviceUtils", "connectAllPeripheralDevices exception");
			e.printStackTrace();
		}
	}

	public static void setPeripheralListener(PeripheralListener l)
	{
		// Calls startListening along with setting the listener, so a swiper connected without
		// listening starts delivering events here.
		PeripheralDevice swiper = getSwiperPeripheral();

		if(swiper != null)
		{
			swiper.setListener(l);
			swiper.startListening();
		}
	}

	public static boolean isPrimaryPeripheral(PeripheralDevice dev)
	{
		// True only when both refer to the same object and at least one is non-null. Two nulls
		// give false.
		return (((primaryPeripheral != null) || (dev != null)) && (primaryPeripheral == dev));
	}

	public static PeripheralDevice getPrimaryPeripheral() {
		return primaryPeripheral;
	}

	public static PeripheralDevice createUsbPeripheral(Context c, String address, PeripheralListener l, boolean autoListen)
	{
		PeripheralDevice p = null;

        // The device model alone decides the class and the first match wins. On any other model,
        // null is returned and the role stays empty.
        if(DeviceModel.isCasioV100())
        {
        	p = new CasioVr100Device(c, address, l, autoListen, 0);
        }
        else if(DeviceModel.isRk3288Device())
        {
			p = new AztPrinter(c, address, l, autoListen, 0);
		}
		else if(DeviceModel.isPayPointTerminal())
		{
			p = new PayPointPrinter(c, address, l, autoListen, 0);
		}
        else if(DeviceModel.isT1Mini())
        {
            p = new SunmiPrinter(c, address, l);
        }

		return p;
	}

	public static void sendSwiperData(String data)
	{
		// The string is passed to setAddress on the swiper, not sent as payload data.
		if(swiperPeripheral != null)
			swiperPeripheral.setAddress(data);
	}

	public static void sendToPrimaryPeripheral(String address, String data)
	{
		if(legacyConnector == null)
			legacyConnector = new PeripheralSender();

		legacyConnector.send(address, data);
	}

    /**
     * getRemoteDevice throws IllegalArgumentException for an address that is not a valid Bluetooth
     * address. A device with no reported name yields null.
     */
    public static PeripheralDevice createBluetoothPeripheral(Context c, String address, PeripheralListener pl, boolean autoListen)
    {
        PeripheralDevice ret = null;
        String name;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        name=adapter.getRemoteDevice(address).getName();
        if (name != null)
        {
            // Index 0 is skipped. The first name in deviceNames that the lowercased device name
            // contains decides the class.
            for (int i = 1; i < PeripheralDevice.deviceNames.length; i++) {
                if (name.toLowerCase().contains(PeripheralDevice.deviceNames[i])) {
                    switch (i) {
                        case 2:
                            return new EscPosPrinter(c, address, pl, autoListen, 0);

                        case 3:
                            return new MagneticStripeReader(c, address, pl, autoListen, 0);

                        case 4:
                            return new GenericPeripheral(c, address, pl, autoListen, 0);

                        case 7:
                        case 11:
                        case 12:
                            return new LegacyPrinter(c, address, pl, autoListen, 0);

                        case 8:
                        case 9:
                            return new BluetoothBarcodeDevice(c, address, pl, autoListen, 0);

                        case 10:
                            return new WoosimPrinter(c, address, pl, autoListen, 0);

                        case 17:
                        case 18:
                        case 25:
                        case 28:
                            // A name containing "poszle" breaks out of the switch, and the loop
                            // goes on to the next entries in deviceNames.
                            if (name.toLowerCase().contains("poszle")) {
                                break;      // keep checking the remaining device names
                            }
                            return new MiuraDevice(c, address, pl, autoListen, 0);

                        case 19:
                            return new SwipeReaderModelD(c, address, pl, autoListen, 0);

                        case 20:
                            return new SwipeReaderModelE(c, address, pl, autoListen, 0);

                        case 21:
                            return new PrinterMsrDevice(c, address, pl, autoListen, 0);

                        case 24:
                            return new BluetoothSerialDevice(c, address, pl, autoListen, 0);

                        case 31:
                            return new BbposEmvController(c, address, pl);

                        // A match at an index with no case returns null right away, and later
                        // entries are not checked.
                        default:
                            return ret;
                    }
                }
            }
        }

            return ret;
    }

	public static String formatBluetoothAddress(String bluetoothAddress)
	{
        // A 12-character address is used whole. For any other length, the first character goes to
        // the unused mac argument and the rest must supply the 12 digits. For example,
        // "0123456789012" becomes "1234567890128".
        if(bluetoothAddress.length() == 12)
            return appendCheckDigit("0", bluetoothAddress);
        else
            return appendCheckDigit(bluetoothAddress.substring(0, 1), bluetoothAddress.substring(1));
	}

	public static void releasePrimaryPeripheral()
	{
		if(primaryPeripheral != null)
		{
			// A shared instance is left connected for the roles still holding it, except PowaPos,
			// which is disconnected anyway. The field is cleared in both cases, while other roles
			// keep their references.
			if(primaryPeripheral instanceof PowaPosPrinter ||
					((!primaryPeripheral.equals(swiperPeripheral)) &&
					(!primaryPeripheral.equals(scannerPeripheral)) &&
					(!primaryPeripheral.equals(kitchenPeripheral))))
			{
				primaryPeripheral.disconnect();
			}
		}

		primaryPeripheral = null;
	}

	public static void releaseKitchenPeripheral()
	{
		if(kitchenPeripheral != null)
		{
			if(kitchenPeripheral instanceof PowaPosPrinter ||
					((!kitchenPeripheral.equals(swiperPeripheral)) &&
					(!kitchenPeripheral.equals(scannerPeripheral)) &&
					(!kitchenPeripheral.equals(primaryPeripheral))))
			{
				kitchenPeripheral.disconnect();
			}
		}

		kitchenPeripheral = null;
	}

	public static void releaseSwiperPeripheral()
	{
		if(swiperPeripheral != null)
		{
			// Unlike the other release methods, there is no PowaPos case here: a swiper shared
			// with any other role is not disconnected.
			if(!swiperPeripheral.equals(primaryPeripheral) &&
				!swiperPeripheral.equals(scannerPeripheral) &&
				!swiperPeripheral.equals(kitchenPeripheral))
			{
				swiperPeripheral.disconnect();
			}
		}

		swiperPeripheral = null;
		// Releasing the swiper also clears the tip, demo and signature flags in Session.
		Session.tipEnabled = false;
		Session.demoMode = false;
		Session.signatureEnabled = false;
	}

	public static void releaseScannerPeripheral()
	{
		if(scannerPeripheral != null)
		{
			if(scannerPeripheral instanceof PowaPosPrinter ||
					((!scannerPeripheral.equals(primaryPeripheral)) &&
					(!scannerPeripheral.equals(swiperPeripheral)) &&
					(!scannerPeripheral.equals(kitchenPeripheral))))
			{
				scannerPeripheral.disconnect();
			}
		}

		scannerPeripheral = null;
	}

	public static boolean isPrimaryReady() {
		PeripheralDevice primary;
		boolean ret;

		primary = getPrimaryPeripheral();

		if(primary == null)
			ret = false;
		else
			ret = primary.isConnected();

		return ret;
	}

	public static boolean isKitchenReady()
	{
		PeripheralDevice kitchen;
		boolean ret;

		kitchen = getKitchenPeripheral();

		if(kitchen == null)
			ret = false;
		else
			ret = kitchen.isConnected();

		return ret;
	}

	public static boolean isSwiperReady()
	{
		boolean ret;

		if(swiperPeripheral == null)
			ret = false;
		else
			ret = swiperPeripheral.isConnected();

		return ret;
	}

	public static boolean isScannerReady()
	{
		PeripheralDevice scanner;
		boolean ret;

		scanner = getScannerPeripheral();

		if(scanner == null)
			ret = false;
		else
			ret = scanner.isConnected();

		return ret;
	}

	public static boolean isUsbOnlyDevice()
	{
		// True on any model other than these three, which are the models that get their own
		// built-in printer class in createUsbPeripheral.
		return ((!DeviceModel.isPayPointTerminal()) && (!DeviceModel.isCasioV100()) && (!DeviceModel.isRk3288Device()));
	}

	public static void clearSwiperListener()
	{
		PeripheralDevice swiper = getSwiperPeripheral();

		if(swiper != null)
			swiper.setListener((PeripheralListener)null);
	}

	public static void pausePrimaryPeripheral()
	{
		if(primaryPeripheral != null)
			primaryPeripheral.onClose();
	}

	public static void savePrimaryPeripheral(Context c)
	{
		PeripheralDevice sp = getPrimaryPeripheral();

		if(sp != null)
		{
			// The name is stored in mapped display form, which createPrinterPeripheral later
			// searches for "star" or "azt". The model code is what connectAllPeripherals reads
			// back as the connection type when it picks a creation path.
			Session.setSetting(c, "PrinterAddress", sp.getAddress());
			Session.setSetting(c, "PrinterName", mapPeripheralName(sp.getDeviceName()));
			Session.setSetting(c, "PrinterConnectionType", ""+sp.getModelCode());
		}
		else
		{
			// Empty values are what connectAllPeripherals treats as no device configured for this
			// role.
			Session.setSetting(c, "PrinterAddress", "");
			Session.setSetting(c, "PrinterName", "");
			Session.setSetting(c, "PrinterConnectionType", "");
		}
	}

	public static void saveKitchenPeripheral(Context c)
	{
		PeripheralDevice kitchen = getKitchenPeripheral();

		if(kitchen != null)
		{
			Session.setSetting(c, "KitchenPrinterAddress", kitchen.getAddress());
			Session.setSetting(c, "KitchenPrinterName", mapPeripheralName(kitchen.getDeviceName()));
			Session.setSetting(c, "KitchenPrinterConnectionType", ""+kitchen.getModelCode());
		}
		else
		{
			Session.setSetting(c, "KitchenPrinterAddress", "");
			Session.setSetting(c, "KitchenPrinterName", "");
			Session.setSetting(c, "KitchenPrinterConnectionType", "");
		}
	}

	public static void saveSwiperPeripheral(Context c)
	{
		PeripheralDevice sw = getSwiperPeripheral();

		if(sw != null)
		{
			Session.setSetting(c, "SwiperAddress", sw.getAddress());
			Session.setSetting(c, "SwiperName", mapPeripheralName(sw.getDeviceName()));
			Session.setSetting(c, "SwiperConnectionType", ""+sw.getModelCode());
		}
		else
		{
			Session.setSetting(c, "SwiperAddress", "");
			Session.setSetting(c, "SwiperName", "");
			Session.setSetting(c, "SwiperConnectionType", "");
		}
	}

	public static void saveScannerPeripheral(Context c)
	{
		PeripheralDevice scanner = getScannerPeripheral();

		if(scanner != null)
		{
			Session.setSetting(c, "ScannerAddress", scanner.getAddress());
			Session.setSetting(c, "ScannerName", mapPeripheralName(scanner.getDeviceName()));
			Session.setSetting(c, "ScannerConnectionType", ""+scanner.getModelCode());
		}
		else
		{
			Session.setSetting(c, "ScannerAddress", "");
			Session.setSetting(c, "ScannerName", "");
			Session.setSetting(c, "ScannerConnectionType", "");
		}
	}

    /** Saves all active peripherals to the settings */
	public static void saveAllPeripherals(Context c)
	{

		savePrimaryPeripheral(c);
		saveSwiperPeripheral(c);
		saveScannerPeripheral(c);
		saveKitchenPeripheral(c);
	}

	public static boolean isSwiperModeActive()
	{
		// True only for a swiper reporting device type 23 or 14.
		return ((swiperPeripheral != null) && ((swiperPeripheral.getDeviceType() == 23) ||
				(swiperPeripheral.getDeviceType() == 14)));
	}

	public static boolean hasSwiper()
	{
		return swiperPeripheral != null;
	}

	public static PeripheralDevice getSwiperPeripheral()
	{
		return swiperPeripheral;
	}

	public static PeripheralDevice getScannerPeripheral() {
		return scannerPeripheral;
	}

	public static PeripheralDevice getKitchenPeripheral()
	{
		return kitchenPeripheral;
	}

	public static void setKitchenPeripheral(PeripheralDevice kitchen)
	{
		kitchenPeripheral=kitchen;
	}

	public static void setPrimaryPeripheral(PeripheralDevice primary)
	{
		primaryPeripheral=primary;
	}

	public static void setSwiperPeripheral(PeripheralDevice swiper) {
		swiperPeripheral = swiper;
	}

	public static void setScannerPeripheral(PeripheralDevice scanner)
	{
		scannerPeripheral = scanner;
	}

	/** Stops the listener threads of all roles; the links stay open. */
	public static void stopAll()
	{
		// A shared instance appears more than once in this array, so it can receive stopListening
		// more than once.
		PeripheralDevice[] roles = { primaryPeripheral, kitchenPeripheral, swiperPeripheral, scannerPeripheral };
		for (PeripheralDevice device : roles) {
			if (device != null)
				device.stopListening();
		}
	}

	/** An audio-jack reader cannot be detected before it is connected, so the jack is always offered. */
	public static boolean isAudioJackAvailable()
	{
		return true;
	}

	public static boolean isAnyPeripheralReady()
	{
		return isPrimaryReady() || isSwiperReady() || isKitchenReady() || isScannerReady();
	}

    /**
     * Only the permission branch has effect. The attach and detach branches do nothing, and
     * initUsb registers this receiver with a filter for the permission action alone.
     */
    static BroadcastReceiver usbReceiver = (Build.VERSION.SDK_INT >= 12)
            ? new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {

            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {

            } else if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // A grant without a device in the extras is ignored. A denial is only logged,
                    // so a waiting findUsbPeripheral runs out its attempts and returns null.
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            usbPermissionGranted = true;
                        }
                    } else {
                        Log.d("DeviceUtils", "permission denied for device " + device);
                    }
                }
            }
        }
    } : null;

	// Name the register screen's buttons use.
	public static boolean hasPrinter() {
		return getPrimaryPeripheral() != null;
	}
}
