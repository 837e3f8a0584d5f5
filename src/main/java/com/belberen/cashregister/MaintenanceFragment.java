/*
 * Builds a maintenance menu and acts on the chosen entry. Three entries are always present; the
 * rest depend on the swiper's abilities, session flags, the configured processor, a saved pending
 * transaction and the scanner type. Clicks are dispatched by comparing the tapped label with
 * string resources. KEK and key rotation run on a worker thread and report back through the main
 * handler. Unregistering opens the registration activity for result code 2 and finishes the host
 * on success. Each EMV report builds a text body, XML-entity encodes it, narrows it to bytes,
 * Base64- and URL-encodes it and passes it to the email activity as extras.
 */
package com.belberen.cashregister;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belberen.base.EmailReceiptActivity;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.deviceutils.MiuraDevice;
import com.belberen.deviceutils.PayPointPrinter;
import com.belberen.deviceutils.PeripheralDevice;
import com.belberen.utils.AppConfig;
import com.belberen.utils.Base64;
import com.belberen.utils.BrandedTextView;
import com.belberen.utils.IconItem;
import com.belberen.utils.IconListAdapter;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Session;
import com.belberen.utils.StoreInitializer;
import com.belberen.utils.Transaction;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Maintenance screen listing device and configuration options such as
 * unregistering the device (through {@link RegistrationActivity}), rotating the
 * KEK and keys, peripheral updates, clearing a pending reversal and EMV reports.<br>
 * <br>
 * Some options are only listed when the {@link DeviceManager} reports a peripheral
 * that supports them. Peripheral updates are started through
 * {@link DeviceManager#startPeripheralUpdate(Activity, int, boolean)}.<br>
 * <br>
 * The back button returns to the previous screen through the host listener.
 *
 * @see RegistrationActivity
 * @see DeviceManager
 */
public class MaintenanceFragment extends BaseFragment implements AdapterView.OnItemClickListener{

    /**
     * Holds the menu rows in the same order as the adapter, so a click position indexes straight
     * into it; it must be shrunk whenever the adapter drops a row.
     */
    IconItem[] optionItems;
    private ListView optionsList;
    private View backButton;

    /**
     * Rebuilds the option list from current device and session state on every view creation, so
     * entries that appear or disappear, such as the pending reversal, reflect the state at that
     * moment.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
    						 final Bundle savedInstanceState) {
        
        final View layout = inflater.inflate(R.layout.fragment_options, container, false);
        
        // get some references to some common UI elements
        final Context hostContext = getActivity();
                
        BrandedTextView uiTitle = (BrandedTextView)layout.findViewById(R.id.title);
        uiTitle.setText(getString(R.string.Maintenance));
        
        optionsList = (ListView)layout.findViewById(R.id.listView);
        
        // Unregister, Rotate KEK and Rotate Keys are always the first three rows; every later row
        // is conditional, so positions past index 2 vary between devices.
        ArrayList<String> itemList = new ArrayList<String>();
        itemList.add(getString(R.string.Unregister));
        itemList.add(getString(R.string.Rotate_KEK));
        itemList.add(getString(R.string.Rotate_Keys));
        if(DeviceManager.isSwiperModeActive())
        	itemList.add(getString(R.string.Set_Pre_PAN_Clear_Data));
        if(DeviceManager.hasSwiper() && DeviceManager.getSwiperPeripheral().canSend())
        	itemList.add(getString(R.string.Update_Config_Files));
        // RKI update is offered only for a PIN-capable swiper, and only while the session is in
        // test mode or forced offline.
        if(DeviceManager.hasSwiper() && DeviceManager.getSwiperPeripheral().requiresPin() &&
        		(Session.testMode || Session.forceOffline))
        	itemList.add(getString(R.string.Update_RKI));
        if(DeviceManager.hasSwiper() && DeviceManager.getSwiperPeripheral().isPrinting() && Session.cardReadEnabled)
        	itemList.add(getString(R.string.Update_MPI));
        // The clear option is listed only while a pending transaction is stored; once cleared it
        // is not shown the next time the view is built.
        if(Session.loadPendingTransaction(context) != null)
            itemList.add(getString(R.string.Clear_Pending_Reversal));
        
        if(AppConfig.isProcessor6(context)||AppConfig.isProcessor16(context) ) {
            itemList.add(getString(R.string.EMV_Reports));
        }
        
        // The laser entry needs the scanner peripheral to be a PayPointPrinter that also reports
        // isPayPoint1; any other scanner leaves the row out.
        if (DeviceManager.getScannerPeripheral() instanceof PayPointPrinter &&
             ((PayPointPrinter)DeviceManager.getScannerPeripheral()).isPayPoint1()){
            itemList.add(getString(R.string.Toggle_Scanner_Laser));
        }
        
        // Copies the labels into IconItems with no icon; the array keeps list order, which the
        // adapter and onItemClick both rely on.
        int length = itemList.size();
        optionItems = new IconItem[length];
        
        for(int i=0;i<length;i++)
        	optionItems[i] = new IconItem((String)itemList.get(i),null);
        IconListAdapter adapter = new IconListAdapter(hostContext, optionItems);
        optionsList.setAdapter(adapter);
        // The fragment handles row clicks itself through onItemClick.
        optionsList.setOnItemClickListener(this);

        backButton = layout.findViewById(R.id.button_back);
        backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back goes through the host listener rather than popping the fragment directly.
				listener.showOptions();
			}});
        
        return layout;
    }
    
    /**
     * Request code 2 is the one used when the registration activity is started for unregistering;
     * any other code is ignored here.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case 2:
            // A successful unregister closes the whole host activity, which must be an Activity
            // for this cast to succeed.
            if (resultCode == Activity.RESULT_OK) {
                ((Activity)listener).finish();
            }
            break;
        }
    }
    
    /**
     * Matches on the label text instead of the position because the conditional rows make
     * positions differ from device to device.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // Positions come from the adapter, so optionItems must stay the same length and order as
        // the adapter's rows.
        String text = optionItems[position].getText();
        
        if(text.equals(getString(R.string.Unregister))) {

            // users other than the current one must close their shift
            // before the device can be unregistered
            ArrayList<String> l = AppConfig.getDataStore(context).getShiftUserNames();
            // One open shift is tolerated only when it belongs to the current user. Otherwise every
            // open-shift user other than the current one is listed and unregistering is blocked.
            // An empty list also passes.
            if(l.size() > 1 || (l.size() == 1 && !l.get(0).equals(AppConfig.getCurrentUser(context)))) {
                // The current user is left out of this list, so with two open shifts, one of them
                // the current user's, only the other user is named.
                String m = "The following users must close their shift on this device before you can unregister:\n";
                for(String u : l) {
                    if(!u.equals(AppConfig.getCurrentUser(context)))
                        m = m + u + "\n";
                }
                listener.createDialogBuilder()
                    .setTitle(R.string.Unregister)
                    .setMessage(m)
                    .setPositiveButton(R.string.OK, null)
                    .setCancelable(true)
                    .show();
                // Stops here so the registration activity is never started while another user's
                // shift is open.
                return;
            }
            
            final Intent intent = new Intent(context, RegistrationActivity.class);
            // The false flag starts the registration activity in unregister mode; the result comes
            // back through onActivityResult with code 2.
            intent.putExtra("isRegistration", false);
            startActivityForResult(intent, 2);
        }else if(text.equals(getString(R.string.Rotate_KEK))){
            final LoadingDialog loading = listener.createLoadingDialog();
            loading.setMessage(getString(R.string.Please_Wait));
            loading.show();
            // The store check runs off the UI thread while the loading dialog is shown; the dialog
            // is dismissed on both success and failure.
            Thread t = new Thread() {
                public void run() {
                    boolean success = false;
                    try {
                        if(StoreInitializer.verifyStore(context)){
                            Session.logUser(context, "KEK Rotated");
                            success = true;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Session.logUser(context, getString(R.string.Issue_Rotating_KEK));
                    }finally {
                        // Copies the mutable flag into a final local so the anonymous Runnable can
                        // capture it; success stays false if verifyStore returns false or throws.
                        final boolean result = success;
                        // Dialogs must be touched on the main thread, so the outcome is posted to
                        // the shared main handler rather than shown from this worker thread.
                        AppConfig.mainHandler.post(new Runnable() {
                            public void run() {
                                loading.dismiss();
                                listener.createDialogBuilder()
                                .setCancelable(false)
                                .setMessage(   result ? R.string.Rotating_KEK_Success    :   R.string.Problem_Rotating_KEK)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                            };
                        });
                    }
                };
            };
            t.start();
        }else if(text.equals(getString(R.string.Rotate_Keys))){
            final LoadingDialog loading = listener.createLoadingDialog();
            loading.setMessage(getString(R.string.Please_Wait));
            loading.show();
            Thread t = new Thread() {
                public void run() {
                    boolean success = false;
                    try {
                        if(StoreInitializer.verifyBackup(context)){
                            // The rotation date is written as the current Julian day in string
                            // form, and only when verifyBackup returns true; a failure or
                            // exception leaves the previous value.
                            Session.setSetting(context, "KeyRotationDate", Long.toString(PosUtils.currentJulianDay()));
                            success = true;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                        Session.logUser(context, "Issue rotating keys");
                    }finally {
                        final boolean result = success;
                        AppConfig.mainHandler.post(new Runnable() {
                            public void run() {
                                loading.dismiss();
                                listener.createDialogBuilder()
                                .setCancelable(false)
                                .setMessage(   result ? R.string.Key_Rotation_Successful    :   R.string.Key_Rotation_Failed)
                                .setPositiveButton(R.string.OK, null)
                                .show();
                            };
                        });
                    }
                };
            };
            t.start();
        }else if(text.equals(getString(R.string.Set_Pre_PAN_Clear_Data))){
        	// this option currently does nothing
        }else if(text.equals(getString(R.string.Update_Config_Files))) {
        	// Each update row passes its own integer to startPeripheralUpdate along with the host
        	// activity: 2 for config files, 1 for RKI and 4 for MPI.
        	DeviceManager.startPeripheralUpdate((Activity)listener, 2, true);
        }else if(text.equals(getString(R.string.Update_RKI))) {
        	DeviceManager.startPeripheralUpdate((Activity)listener, 1, true);
        }else if(text.equals(getString(R.string.Update_MPI))) {
        	DeviceManager.startPeripheralUpdate((Activity)listener, 4, true);
        }else if(text.equals(getString(R.string.Clear_Pending_Reversal))) {
        	((IconListAdapter)(optionsList.getAdapter())).removeItem(position);
            // Shrinks the array to match the adapter after removal. With five rows and position 2,
            // rows 0 to 1 are copied as they are, then rows 3 and 4 move to indexes 2 and 3,
            // keeping later clicks aligned.
            IconItem[] remaining = new IconItem[optionItems.length - 1];
            System.arraycopy(optionItems, 0, remaining, 0, position);
            System.arraycopy(optionItems, position + 1, remaining, position, remaining.length - position);
            optionItems = remaining;
            // The row is gone before the stored transaction is cleared, so the option cannot be
            // tapped a second time in this view.
            Session.clearPendingTransaction(context);
            Toast.makeText(context, getString(R.string.Pending_Reversal_Clearead_Successsfully), Toast.LENGTH_SHORT).show();
        }else if (text.equals(getString(R.string.Toggle_Scanner_Laser))){
            ((PayPointPrinter)DeviceManager.getScannerPeripheral()).stopScanner();
        }else if(text.equals(getString(R.string.EMV_Reports))){
            // The order of these labels fixes the item index received in the click handler below.
            String[] reports = new String[]{ 
                getString(R.string.EMV_Public_Key_Report),
                getString(R.string.EMV_Parameters_Report),
                getString(R.string.EMV_Statistics_Report),
                getString(R.string.Offline_Declined_Transaction_Report)
            };
            
            listener.createDialogBuilder()
            .setTitle(R.string.EMV_Reports)
            .setItems(reports, new DialogInterface.OnClickListener() {
                // Index 0 to 3 follow the reports array; any other index does nothing.
                public void onClick(DialogInterface dialog, int item) {
                    switch(item) {
                        case 0:
                            sendPublicKeyReport();
                            break;
                        case 1:
                            sendEmvParametersReport();
                            break;
                        case 2:
                            sendEmvStatisticsReport();
                            break;
                        case 3:
                            sendOfflineDeclinedReport();
                            break;
                        default:
                            break;
                    }
                }
            })
            .show();
            
            
        }
    }
    
    
    /**
     * Builds a plain text report from a receipt header and the reader's key report asset, then
     * hands it to the email activity. It needs a MiuraDevice swiper; otherwise a toast is shown
     * and nothing is sent.
     */
    private void sendPublicKeyReport() {
	    PeripheralDevice pd = DeviceManager.getSwiperPeripheral();
	    if(pd != null && pd instanceof MiuraDevice) {
	          MiuraDevice md = (MiuraDevice)pd;
	          // The asset bytes are appended one per char further down, so each byte becomes a
	          // single character.
	          byte[] pubKeys = md.readCaConfigAsset(context, "capkeys.cfg.report");
	          // The title is centred across a width of 100 columns.
	          String header = PosUtils.centerText(getString(R.string.EMV_Public_Key_Report),100);
	    		    
	          Transaction tran = new Transaction(context); 
	          Vector<String> keysVector = new Vector<String>();
	          // The receipt header is laid out at the reader's buffer size, while the title above
	          // uses a width of 100.
	          tran.addReceiptHeader(keysVector, pd.getBufferSize());
		      StringBuilder emailBody = new StringBuilder();
		      emailBody.append(header).append("\r\n");
		      for(int n=0;n<keysVector.size();n++)
		    	  emailBody.append(keysVector.elementAt(n));		    	  	    	  	    	  
		    	  
		      emailBody.append("\r\n");
		    	  
		      // Each byte is cast to char, so a negative byte becomes a char in the high Unicode
		      // range rather than a value from 128 to 255.
		      for(int n=0;n<pubKeys.length;n++)
		    	  emailBody.append((char)pubKeys[n]);
		    	     		    		    	     	
		      // Encodes XML special characters in the full body before it is turned into bytes.
		      String finalKeys = PosUtils.encodeXmlEntities(emailBody.toString());
		    	    		 
		      // send directly to email report
		      byte[] bytes = new byte[finalKeys.toCharArray().length];
		      // Each char is narrowed to its low eight bits, so only characters up to 255 keep
		      // their value in the byte array.
		      for(int j=0;j<bytes.length;j++)
		    		  bytes[j] = (byte)finalKeys.toCharArray()[j];
		      // Base64 output uses only ASCII letters, digits, plus, slash and equals signs.
		      String b64Encoded = String.valueOf(Base64.encodeBytes(bytes, bytes.length));						
		      // URL-encoding then escapes the Base64 symbols, so "+" becomes "%2B", "/" becomes
		      // "%2F" and "=" becomes "%3D"; the single-argument form uses the platform default
		      // charset.
		      String receiptData = URLEncoder.encode(String.valueOf(b64Encoded));
		    	        		    	    	
		      // The extras tell the email activity the body is plain text carried as Base64; the
		      // subject comes from the EmailReceiptSubject setting.
		      final Intent intent = new Intent((Activity)listener, EmailReceiptActivity.class);
			  intent.putExtra("subject", Session.getSetting(context, "EmailReceiptSubject"));
			  intent.putExtra("html", false);
			  intent.putExtra("base64", true);
			  intent.putExtra("receiptData",receiptData);
			  startActivity(intent);
		  }else{
			  Toast.makeText(context, R.string.No_EMV_reader_connected, Toast.LENGTH_SHORT).show();
		  }							
	}
    
    /**
     * Follows the same steps as the public key report, but lays out the receipt header at a fixed
     * width of 100 and starts the email activity from the fragment's context.
     */
    private void sendEmvParametersReport() {
        PeripheralDevice pd = DeviceManager.getSwiperPeripheral();
	    if(pd != null && pd instanceof MiuraDevice) {
	    	MiuraDevice md = (MiuraDevice)pd;
	    	// The bytes read here go into the body unchanged after the header lines.
	    	byte[] parameters = md.readCaConfigAsset(context, "capkeys.cfg.report");
	    	String header = PosUtils.centerText(getString(R.string.EMV_Parameters_Report),100);
	    		    
	    	Transaction tran = new Transaction(context); 
		    Vector<String> keysVector = new Vector<String>();
		    tran.addReceiptHeader(keysVector, 100);
		    StringBuilder emailBody = new StringBuilder();
		    emailBody.append(header).append("\r\n");
		    for(int n=0;n<keysVector.size();n++)
		        emailBody.append(keysVector.elementAt(n));		  	    	  
	    	  
		    emailBody.append("\r\n");
	    	  
		    for(int n=0;n<parameters.length;n++)
		    	emailBody.append((char)parameters[n]);
	    	  		    	 	    	
	    	String finalKeys = PosUtils.encodeXmlEntities(emailBody.toString());
	    	
	    	// send directly to email report
		    byte[] bytes = new byte[finalKeys.toCharArray().length];
		    for(int k=0;k<bytes.length;k++)
	    		bytes[k] = (byte)finalKeys.toCharArray()[k];
	    	String b64Encoded = String.valueOf(Base64.encodeBytes(bytes, bytes.length));						
	    	String receiptData = URLEncoder.encode(String.valueOf(b64Encoded));
		    	        		    	    	
	    	final Intent intent = new Intent(context, EmailReceiptActivity.class);
			intent.putExtra("subject", Session.getSetting(context, "EmailReceiptSubject"));
			intent.putExtra("html", false);
			intent.putExtra("base64", true);
			intent.putExtra("receiptData",receiptData);
			startActivity(intent);
		}else{
			Toast.makeText(context, R.string.No_EMV_reader_connected, Toast.LENGTH_SHORT).show();
		}							
	}
    
    /**
     * Needs no reader: the body holds a receipt header followed by four counters kept in settings,
     * each printed after its label.
     */
    private void sendEmvStatisticsReport() {
	    String header = PosUtils.centerText(getString(R.string.EMV_Statistics_Report),100);
	    	
		Transaction tran = new Transaction(context); 
		Vector<String> statsVector = new Vector<String>();
		tran.addReceiptHeader(statsVector, 100);
		StringBuilder emailBody = new StringBuilder();
			  
		// Header lines are appended as they are, with no separator added between them.
		emailBody.append(header).append("\r\n");
		for(int n=0;n<statsVector.size();n++)
		     emailBody.append(statsVector.elementAt(n));		    	  
		    	  
		// Read saved stats counters and add them to the email
		emailBody.append("\r\n")
					 .append(getString(R.string.Chip_Card_Read_Fail_Colon))
					 .append(" ")
					 .append(Session.getIntSetting(context, "EMVChipReadFailureCounter"))
					 .append("\r\n")
					 .append(getString(R.string.PIN_Entry_Error_Colon))
					 .append(" ")
					 .append(Session.getIntSetting(context, "EMVPINEntryErrosCounter"))
					 .append("\r\n")
					 .append(getString(R.string.Offline_Funds_Decline_Colon))
					 .append(" ")
					 .append(Session.getIntSetting(context, "EMVOfflineDeclines"))
					 .append("\r\n")
					 .append(getString(R.string.Technical_Fallback_Colon))
					 .append(" ")
					 .append(Session.getIntSetting(context, "EMVFallbackCounter"));
		    	  		    	 	    	
		// Same encoding chain as the other reports: XML entities, then byte narrowing, then
		// Base64, then URL-encoding.
		String finalKeys = PosUtils.encodeXmlEntities(emailBody.toString());
		    	
		// send directly to email report
		byte[] bytes = new byte[finalKeys.toCharArray().length];
		for(int j=0;j<bytes.length;j++)
		    	bytes[j] = (byte)finalKeys.toCharArray()[j];
		String b64Encoded = String.valueOf(Base64.encodeBytes(bytes, bytes.length));						
		String receiptData = URLEncoder.encode(String.valueOf(b64Encoded));
		    	        		    	    	
		final Intent intent = new Intent(context, EmailReceiptActivity.class);
			// The subject is a fixed literal here, unlike the reader reports, which take it from
			// the EmailReceiptSubject setting.
			intent.putExtra("subject", "EMV Statistics Report");
			intent.putExtra("html", false);
			intent.putExtra("base64", true);
			intent.putExtra("receiptData",receiptData);
			startActivity(intent);
	}
    
    /**
     * Emails the saved declined transaction as a receipt header followed by its response slip,
     * both at a width of 100.
     */
    private void sendOfflineDeclinedReport() {	
	      String header = PosUtils.centerText(getString(R.string.Offline_Declined_Transaction_Report),100);
	    		    
    	  // When no declined transaction is stored, only a long toast is shown and no email
    	  // activity is started.
    	  Transaction lastTran = Session.loadDeclineTransaction(context);
	    if(lastTran == null){
	    	Toast.makeText(context, R.string.No_offline_declines_available, Toast.LENGTH_LONG).show();
	    }else{	    	  	    	
	    	Vector<String> emailVector = new Vector<String>();
	    	// Header and slip lines are collected into one vector in that order before the title
	    	// is prepended.
	    	lastTran.addReceiptHeader(emailVector, 100);
	    	lastTran.addResponseSlip(emailVector, 100);
	    	StringBuilder emailBody = new StringBuilder();	    	  
	    	emailBody.append(header).append("\r\n");
	    	for(int n=0;n<emailVector.size();n++)
	    		emailBody.append(emailVector.elementAt(n));
	    	  		    	 	    	
	    	// A final CRLF is appended before entity encoding, so the encoded text ends with a
	    	// line break.
	    	String finalReceipt = PosUtils.encodeXmlEntities(emailBody.append("\r\n").toString());
			byte[] bytes = new byte[finalReceipt.toCharArray().length];
			for(int j=0;j<bytes.length;j++)
			    bytes[j] = (byte)finalReceipt.toCharArray()[j];
			String b64Encoded = String.valueOf(Base64.encodeBytes(bytes, bytes.length));						 
			String receiptData = URLEncoder.encode(String.valueOf(b64Encoded));
			    	        		    	    	
			final Intent intent = new Intent(context, EmailReceiptActivity.class);
			intent.putExtra("subject", "Offline Declined Transaction Report");
			intent.putExtra("html", false);
			intent.putExtra("base64", true);
			intent.putExtra("receiptData",receiptData);
			// This report is started from the context directly rather than through the fragment.
			context.startActivity(intent);		    	    	    	  			    	    	
	    }	    	  
    }
}
