package printer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.util.Log;
import android.zqcom.zqcom;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriver {
    private      zqcom serialOut = null;
    private      OutputStream serialOutStream = null;
    private      InputStream  serialInStream = null;	
	private      zqcom serialPort = null;
	private OutputStream	displayOut = null;
	private InputStream		displayIn = null;
	private		zqcom auxPort = null;
	private OutputStream	auxOut = null;
	private InputStream		auxIn = null;
	private		int				displayMode = 1;
	private UsbManager mManager = null;  
	private UsbDevice mDevice = null;
	private UsbInterface mIntf = null;
	private UsbEndpoint mEndpoint1 = null;
	private UsbDeviceConnection mConnection = null;
	private UsbEndpoint mEndpoint0 = null;
	private PendingIntent permissionIntent = null;
	private String tag      = "A1088SDK";
	private Context context = null;	
	private boolean logToFile = false;
	private boolean sendLeadingZero = true;
	private boolean keepDevice = true;
	private zqcom spareSerialPort = null;
    private      OutputStream spareOut = null;
    private      InputStream  spareIn = null;
    private volatile boolean transferBusy = false;
    private boolean delayAfterWrite = false;
    private boolean transferring = false;

   private UsbReceiver mUsbReceiver = new UsbReceiver(this);
    
   public  PrinterDriver(Context context){
	   Log.v(tag,"Context:"+context.toString());
	   	// Broadcast fired when the user answers the USB permission request made in openUsbDevice.
	   	permissionIntent = PendingIntent.getBroadcast(context, 0, 
	        new Intent("com.google.android.DemoKit.action.USB_PERMISSION").setPackage(context.getPackageName()), android.os.Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
	   	this.context = context;
	   	// The result is not checked; later print calls try to open again when no serial stream is
	   	// set.
	   	openUsbDevice();
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        context.registerReceiver(mUsbReceiver, filter);
   }
   
   private static byte[] concat(byte[] first, byte[] second)  
   {  
       // Both arrays must be non-null; the result is first followed by second.
       byte[] all = new byte[first.length + second.length];  
       System.arraycopy(first, 0, all, 0, first.length);  
       System.arraycopy(second, 0, all, first.length, second.length);  
       return all;  
   }
   
   private int bulkWrite(byte[] data, int length){
	   byte[] sendByte1 = {0};	   
	   int write_count = -1;
	   // optionally append the outgoing data to a dump file in Downloads
	   {
	    	File         sdCardDir = null;
	    	File		 sdCardFile = null;
	    	FileWriter   fw = null;
	    	String       sdCard;
	    	sdCard = Environment.DIRECTORY_DOWNLOADS;
	    	if(logToFile){
	    		String state;
	    		state = Environment.getExternalStorageState();
	    		if(Environment.MEDIA_MOUNTED.equals(state)){
	    			sdCardDir = Environment.getExternalStoragePublicDirectory(sdCard);
	    			sdCardFile = new File(sdCardDir.getAbsolutePath(),"a1088usb.dat");

	    			if (sdCardFile.exists() == false) {
	    				try {
	    					sdCardFile.createNewFile();
	    				} catch (IOException e) {
	    				}
	    			}
	    			try {
	    			    fw = new FileWriter(sdCardDir.getAbsolutePath()+File.separator+
	    			    		"a1088usb.dat",true);
	    		        for(int i=0;i<length;i++)
	    		        	fw.append((char)data[i]);
	    			    fw.close();
	    			} catch (FileNotFoundException ex) {
	    			} catch (IOException ex) {
	    			}
	    		}
	    	}
	   }

	   // -2 means no printer was found, -7 no permission, -1 a missing interface, endpoint or
	   // connection.
	   if(mDevice == null){
		   Log.v(tag,"device null");		   
		   return -2;
	   }
	   
       if(!mManager.hasPermission(mDevice)){
    	    return -7;
       }

       if(mIntf == null){
		   Log.v(tag,"intf is null");		   
		   return write_count;
	   }

	   if(mEndpoint1 == null){
		   Log.v(tag,"endpoint is null");
		   return write_count;
	   }
	   
	   if(mConnection == null){
		   Log.v(tag,"connection is null");
		   return write_count;
	   }
	   
	   transferring = true;
	   
	   // Waits in 10 ms steps until no other write holds transferBusy; the flag is cleared only
	   // after the whole byte loop below ends.
	   synchronized(this){
	   while(transferBusy){
		   try{  			   
			  Thread.sleep(10);
		   } catch(InterruptedException e){
		   } 
	   }
	   
	   transferBusy = true;
	   }
	   
	   // The optional leading zero byte has a 10 s timeout and is not counted in write_count.
	   if(sendLeadingZero)
		   mConnection.bulkTransfer(mEndpoint1,sendByte1,1,10000);    
	   write_count = 0;
	   // send one byte per bulk transfer
	   for(int i=0;i<length;i++){
		   byte[] sendData = {data[i]};
		   int count = mConnection.bulkTransfer(mEndpoint1,sendData,1,1000);
		   if(count > 0)
			   write_count += count;
	   	   if(count < 0)
	   		   break;
	   }
	   Log.v(tag,String.format("blukTransfer[%d]:%d",data.length,write_count));
	   transferring = false;
	   transferBusy = false;
	   if(delayAfterWrite){
		   try{
			   Thread.sleep(20);
		   } catch(InterruptedException e){
		   }
	   }
	   // Any short write becomes -5, so success returns data.length, not 0; callers that want 0
	   // must compare against the length themselves.
	   if(write_count != length)
		   write_count = -5;
	   return write_count;
   }
        
   final int openUsbDevice()
   {
	   boolean result;
	   // Returns -11 without a context, -1 without a UsbManager, -2 for any failed step, 0 when
	   // ready.
	   if(context == null)
		   return -11;
	   // With keepDevice true, every call releases and closes the current connection and
	   // enumerates again. So each USB print call below reopens the device; with keepDevice false
	   // an existing device is reused as is.
	   if(mDevice != null){
		   if(keepDevice == false)
			   return 0;
		   if(mConnection != null && mIntf != null){
        	   mConnection.releaseInterface(mIntf);
        	   mConnection.close();
           }
		   mDevice = null;
	   }
	   
       try{  
       mManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);  
       }catch(Exception e){
    	   Log.v(tag,e.getMessage());
       }
       if(mManager != null){
    	   // pick the first supported printer
    	   for (UsbDevice Device : mManager.getDeviceList().values()) {  
    		   Log.v(tag,"Device:"+Device.getVendorId()+","+Device.getProductId()+","+Device.getDeviceId()+","+Device.getDeviceName()+","+Device.getDeviceClass()+ 
    				   ","+Device.getDeviceSubclass()+","+Device.getDeviceProtocol());
    		   if(Device.getVendorId() == 0x1CBE && Device.getProductId() == 0x03
    	     		 && Device.getDeviceClass()==0xFF && Device.getDeviceSubclass()==0x00 && Device.getDeviceProtocol()==0x00){ 
        		mDevice = Device;
        		break;
    		   }
    		   if(Device.getVendorId() == 0x0525 && Device.getProductId() == 0xa702
    		     		 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
    		        		mDevice = Device;
    		        		break;
    		   }
    		   if(Device.getVendorId() == 0x0583 && Device.getProductId() == 0x5740
   		     		 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
   		        		mDevice = Device;
   		        		break;
   		       }
    		   if(Device.getVendorId() == 0x0483 && Device.getProductId() == 0x5740
      		     		 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
      		        		mDevice = Device;
      		        		break;
      		       }
    		   if(Device.getVendorId() == 0x0583 && Device.getProductId() == 0x5740
     		     		 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
     		        		mDevice = Device;
     		        		break;
     		       }
    		   if(Device.getVendorId() == 0x10C4 && Device.getProductId() == 0x0000
     		     		 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
     		        		mDevice = Device;
     		        		break;
     		       }   
    		   // Vendor 0x125F matches on IDs alone, with no class check. This group and the ones
    		   // above all stop at the first match, so the device-list order decides between
    		   // several supported printers.
    		   if(Device.getVendorId() == 0x125F && Device.getProductId() == 0x0000){ 
 		        		mDevice = Device;
       		   }else if(Device.getVendorId() == 0x0471 && Device.getProductId() == 0x55
    		     		 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
    		        		mDevice = Device;
    		   }else if(Device.getVendorId() == 0x28E9 && Device.getProductId() == 0x5812
   		     		     	 && Device.getDeviceClass()==0 && Device.getDeviceSubclass()==0 && Device.getDeviceProtocol()==0){ 
   		        		mDevice = Device;
   		       }else continue;
    		   break;
           }
    	   
    	   if(mDevice == null){
    		   return -2;
    	   }
    	   
           // requestPermission does not block; opening goes on, and returns -7 until the
           // user grants access.
           if(!mManager.hasPermission(mDevice)){
        	    mManager.requestPermission(mDevice, permissionIntent);
           }
        	
           mIntf = mDevice.getInterface(0); 
           
           if(mIntf == null){
    		   Log.v(tag,"intf is null");		   
    		   return -2;
    	   }
           
           // Endpoint 1 is the one bulkWrite sends to.
           mEndpoint1 = mIntf.getEndpoint(1);
           
           if(mEndpoint1 == null){
   		       Log.v(tag,"endpoint1 is null");
   		       return -2;
           }
           
           try{
               mConnection = mManager.openDevice(mDevice);
           }catch(SecurityException e){
               mConnection = null;
               return -7;
           }
           											
           if(mConnection == null){
    		   Log.v(tag,"connection is null");
    		   return -2;
    	   }
           
           result = mConnection.claimInterface(mIntf, true); 

           if(!result){
        	   Log.v(tag,"claimInterface:"+result);
        	   mConnection.close();
        	   mConnection = null;
        	   return -2;
           }
           
           mEndpoint0 = mIntf.getEndpoint(0);
           
           if(mEndpoint0 == null){
    		   Log.v(tag,"endpoint0 is null");
    		   return -2;
      	   }
           
           return 0;
        }
        else{
        	Log.v(tag,"mManager null");
        	return -1;
        }
   }
   
   public int cutPaper(){
	   int result = 0;
	   byte[] cmd = {0x1b,'m'};
	   
	   // USB is opened only when no serial stream is set; an open failure code is returned
	   // unchanged.
	   if(serialOutStream == null)
		   if((result = openUsbDevice())!=0)
			   return result;
	   if(serialOutStream == null){
		result =  bulkWrite(cmd,cmd.length);   
		// bulkWrite success is the byte count, turned into 0 here; anything else becomes -5.
		if(result == cmd.length)
			return 0;
		else
			result = -5;
	   }
	   else{
	   		result = -5;
	   		try
	   		{
	        	serialOutStream.write((byte[])cmd, 0, cmd.length);
	        	result = 0;
	   		} catch(IOException e) {
	   		}
	   }
          return result;
   }
   public int	feedLines(int lines){
	  int result = 0;
	  String str = "";
	  int i = 0;
	  byte[] data = null;
	   
	  if(serialOutStream == null)
		  if((result = openUsbDevice())!=0)
			  return result;
	   
	  // Each line adds CR LF, so 3 lines send 6 bytes; 0 or fewer lines send nothing and still
	  // return 0.
	  for(i=0;i<lines;i++){
	     str += "\r\n";
	  }
	  data = str.getBytes();
	  if(serialOutStream == null){
		  result =  bulkWrite(data,data.length);   
		  if(result == data.length)
			  result = 0;
		  else
			  result = -5;
	  }
	  else{
	   		try
	   		{
	        	serialOutStream.write((byte[])data, 0, data.length);
	        	result = 0;
	   		} catch(IOException e) {
	        	result = -5;
	   		}
	    }
      return result;
   }
   
   public int printBitmap(Bitmap bm, int align, int width){
	   int adjust = 1;
	   int i, j, k;
	   int result = 0;
	   int newWidth, newHeigth;
	   int width_byte_s;
	   int bytes;
	   int[] pix = null;
	   int trans,red,blue,green;
	   int  []point = new int[8];
	   byte[] data = null;
	   
	   if(serialOutStream == null)
		   if((result = openUsbDevice())!=0)
			   return result;

	   // mode 4 is sent as 0
	   if(align == 4)
		   align = 0;
	   	
		newHeigth =bm.getHeight();
				   
       newWidth  = bm.getWidth();
		   
	   // scale down to at most 832 dots wide
	   if(newWidth>832){
		    // Keeps the aspect ratio with integer division; 1664x200 becomes 832x100.
		    newHeigth  = newHeigth*832/newWidth;
			newWidth   = 832;
		   bm = Bitmap.createScaledBitmap(bm, newWidth, newHeigth, adjust != 0);
		   newHeigth = bm.getHeight();
	   }
			   
	   Log.i(tag, bm.getWidth() + "*" + bm.getHeight());

	   // row width in dots, rounded up to a multiple of 32
	   width_byte_s = newWidth+31;
	   width_byte_s /= 8;
	   width_byte_s /= 4;
	   width_byte_s <<= 5;
		   
	   // 11 header bytes plus 3 trailer bytes; for 128-dot rows and height 50 that is 50*16+14 =
	   // 814 bytes.
	   bytes = 1*newHeigth*width_byte_s/8+14;
	   data = new byte[bytes];
	   //Bit Image
	   data[0] = 0x1b;
	   data[1] = 0x61;
	   // The width argument is sent as the ESC a value offset by 0x30, ahead of the raster
	   // command.
	   data[2] = (byte)(width+0x30);
	   data[3] = (byte)0x1d;
       data[4] = 0x76;
       data[5] = 0x30;
       data[6] = (byte)(align&0xff);
       // Bytes per row and then height, each as low byte then high byte; 300 rows give 0x2C, 0x01.
       data[7] = (byte)((width_byte_s/8)%256);
       data[8] = (byte)((width_byte_s/8)/256);
       data[9] = (byte)(newHeigth%256);
       data[10]= (byte)(newHeigth/256);
               
       pix = new int[8];	
       for(i = 0; i < newHeigth; i++){
    	   for(j = 0; j < width_byte_s/8; j++){
    		   for(k = 0; k < 8; k++){
    			   // Dots past the image width are padding and are forced to white.
    			   if(j*8 + k < newWidth)
    			       pix[k] = bm.getPixel(j*8 + k,i);
    			   else
    				   pix[k] = 0xFFFFFFFF;
    			   
    			   trans = Color.alpha(pix[k]);
    			   red   = Color.red(pix[k]);
    			   green = Color.green(pix[k]);
    			   blue  = Color.blue(pix[k]);
    			   // A dot prints only if it is opaque and every channel is below 128; transparent
    			   // pixels stay blank.
    			   if (pix[k] == 0xFF000000 || 
    			       (trans == 0xFF && red < 128 && green < 128 && blue < 128))
    				   point[k] = 1;
    			   else
    				   point[k] = 0;
               }
    		   // Leftmost dot goes into the high bit; rows start at offset 11, one after another.
    		   data[j+width_byte_s/8*i+11] =  (byte)((point[0]<<7)+(point[1]<<6)+  
			                        (point[2]<<5)+(point[3]<<4)+  
			                        (point[4]<<3)+(point[5]<<2)+  
			                        (point[6]<<1)+ point[7]);
           
    	   }
       }     
       // ESC a 0 after the image sets alignment back.
       data[bytes-3] = 0x1b;
       data[bytes-2] = 0x61;
       data[bytes-1] = 0x30;
       // Over USB the result is the byte count on success, while the stream path returns 0.
       if(serialOutStream == null){
           result =  bulkWrite(data,data.length);
       }
       else{
    	   	try
      		{
           	serialOutStream.write((byte[])data, 0, data.length);
           	result = 0;
      		} catch(IOException e) {
           	result = -5;
             	
      		}
       }
        return result;
   }
   
   
   public int printText(String text_msg) {   
       byte[] msg = null;
       int result = 0;
       msg = text_msg.getBytes();
       // printText and formFeed use only the port from open(); they return -12 before it is
       // opened.
       if(this.displayOut == null)
    	   return -12;
       try {
    	   this.displayOut.write(msg, 0, msg.length);
       } catch (IOException e) {
    	   result = -5;
       }
        return result;   
   }      
   
   //serialPath:串口名,为空时用/dev/ttyS2 baud:波特率,为0时用9600
   public int open(String serialPath, int baud, int flowMode) {  
	 int result = 0; 
     // Closes the previous streams and port before opening a new one, so calling open twice does
     // not keep two ports.
     if(this.displayOut != null)
		      try {
				this.displayOut.close();
		  	  } catch (IOException e) {


		  	  }   
      if(this.displayIn != null)
		try {
						this.displayIn.close();
			} catch (IOException e) {
				
			}    
	   if(serialPort != null)
	    	  serialPort.close();

	   // Empty path falls back to /dev/ttyS2 and baud 0 to 9600; a null path throws.
	   if(serialPath.equals("")){
	   		serialPath = "/dev/ttyS2";
	   }
	   try {
	    	serialPort = new zqcom(new File(serialPath), baud == 0 ? 9600 : baud, 0);
	        	
	   }	   	   
	   catch (SecurityException e) {
			// -7 on a SecurityException, -3 on an IOException while opening.
			result = -7;
	   		return result;
	   }
	   catch (IOException e) {
			result = -3;
			return result;
	   }
	   
	   this.displayOut = serialPort.getOutputStream();
	   this.    displayIn = serialPort.getInputStream();
	   this.displayMode = flowMode;  
	   Log.v(this.tag, "Display Mode:" + flowMode);
       return result;   	   
   }
   
   public int writeBytes(byte[] Data, int DataLength){
	   int ret = 0;
	   if(serialOutStream == null){
		   // Over USB this returns bulkWrite's raw result, the byte count on success; the stream
		   // path returns 0.
		   if((ret = openUsbDevice())!= 0){
			   return ret;
		   } else {
				ret = bulkWrite(Data, DataLength);
		   }
	   }	   
	   else{
		   try
		   {
			   serialOutStream.write((byte[])Data, 0, DataLength);
		   } 
		   catch(IOException e) {
			   ret = -5;
		   }
	   }

	   return ret;
   }
     
public int printBarcode(byte[] data,int num_cnt, int data_type, int height, int width, int offset1, int offset2){
   	 byte[] bar_print_set  = {0x1b,'a',0x30};
     byte[] bar_print_set2 = {0x1b,'a',0x30};
     byte[] barcodeReady = null;
     int result = 0;
        
    if(serialOutStream == null)
      if((result = openUsbDevice())!=0)
    	  return result;
    
    // Any other type returns -6 before anything is sent.
    if(!((data_type == 0x67 || data_type ==0x68 ||data_type ==0x69 ||data_type ==0x6a ||data_type ==0x6b ||data_type == 0x6f || data_type == 0x70)))
        return -6;
    
	// The alignment byte is 0x30 plus offset1.
	bar_print_set[2] += offset1;

	if(data_type != 0x6f){
		// GS h height, GS w width, GS k type count
		barcodeReady = new byte[]{0x1d,0x68,(byte)0xa2,0x1d,0x77,0x03,0x1d,0x6b,0x01,0x01};

		// Height outside 1..255 keeps the 0xa2 default; width outside 2..6 keeps 3.
		if(height >0 && height <=255)
        	barcodeReady[2] = (byte)height;
       	 
		if(width >=2 && width <=6)
        	barcodeReady[5] = (byte)width;
       	 
	   	if(data_type == 0x67 || data_type == 0x68){
   			// num_cnt is cast to a byte, so counts above 255 wrap.
   			barcodeReady[9] = (byte)(num_cnt);
           	barcodeReady[8] = 0x43;
   	    }else if(data_type == 0x69 || data_type == 0x6a){
   			barcodeReady[9] = (byte)(num_cnt);
           	barcodeReady[8] = 0x44;
   	    }else if(data_type == 0x6b){
   			barcodeReady[9] = (byte)(num_cnt);
           	barcodeReady[8] = 0x45;
   	    }else if(data_type == 0x70){
   			barcodeReady[9] = (byte)(num_cnt);
           	barcodeReady[8] = 0x49;
   	    }
	}else{
		// two more bytes for the "{B" prefix
		int code256BarcodeLen = num_cnt+2;

		barcodeReady = new byte[12];
		barcodeReady[0] = 0x1d;
		barcodeReady[1] = 0x68;
		barcodeReady[2] = (byte)0xa2;
		barcodeReady[3] = 0x1d;
		barcodeReady[4] = 0x77;
		barcodeReady[5] = 0x03;
		barcodeReady[6] = 0x1d;
		barcodeReady[7] = 0x6b;
		barcodeReady[8] = 0x49;
		
		if(height >0 && height <=255)
			barcodeReady[2] = (byte)height;
        	 
		if(width >=2 && width <=6)
			barcodeReady[5] = (byte)width;
		
		// Length covers the data plus the two prefix bytes, so num_cnt 10 sends 12.
		barcodeReady[9] = (byte)code256BarcodeLen;

		barcodeReady[10] = 0x7b; //'{'
		barcodeReady[11] = 0x42; //'B': code set B
	}

   	if(data_type == 0x67 || data_type == 0x68){
		// Alignment, barcode setup, data, then ESC a 0 to put alignment back; every type below
		// sends the same sequence.
		data = concat(concat(concat(bar_print_set,barcodeReady),data),bar_print_set2);	
		if(serialOutStream == null){
		    result =  bulkWrite(data,data.length);   
	    }
	    else{
		    	try
		       	{
		            	serialOutStream.write((byte[])data, 0, data.length);
		            	result =  0;
		       	} catch(IOException e) {
		            	result =  -5;
		       	}
		    }
   	} else if(data_type == 0x69 || data_type == 0x6a){
   		
	   	data = concat(concat(concat(bar_print_set,barcodeReady),data),bar_print_set2);   		 
   	    if(serialOutStream == null){
	        result =  bulkWrite(data,data.length);   
	    }else{
	    	try
	       	{
	        	serialOutStream.write((byte[])data, 0, data.length);
	        	result =  0;
	       	} catch(IOException e) {
	        	result =  -5;
	       	}
	    }           	   	   	
   	} else if(data_type == 0x6b){
   	    data = concat(concat(concat(bar_print_set,barcodeReady),data),bar_print_set2);
   	    if(serialOutStream == null){
	        result =  bulkWrite(data,data.length);   
	    }else{
	    	try
	       	{
	        	serialOutStream.write((byte[])data, 0, data.length);
	        	result =  0;
	       	} catch(IOException e) {
	        	result =  -5;
	       	}
	    }
   	}else if(data_type == 0x6f){
   		data = concat(concat(concat(bar_print_set,barcodeReady),data),bar_print_set2);
   	    if(serialOutStream == null){
	        result =  bulkWrite(data,data.length);   
	    }else{
	    	try
	       	{
	        	serialOutStream.write((byte[])data, 0, data.length);
	        	result =  0;
	       	} catch(IOException e) {
	        	result =  -5;
	       	}
	    }		
   	}else if(data_type == 0x70){
   	    data = concat(concat(concat(bar_print_set,barcodeReady),data),bar_print_set2);
   	    if(serialOutStream == null){
	        result =  bulkWrite(data,data.length);   
	    }else{
	    	try
	       	{
	        	serialOutStream.write((byte[])data, 0, data.length);
	        	result =  0;
	       	} catch(IOException e) {
	        	result =  -5;
	       	}
	    }
   	}
	return result;
}
   
public int kickDrawer(){
   	return kickDrawer(0);
}

 public int kickDrawer(int mode){
 	 byte[] cmd = {0x1b,'p',0,0x10,0x10};
 	int result = 0; 

 	 // Any mode other than 1 is sent as 0.
 	 if(mode != 1)
 		 mode = 0;
 	 
     if(serialOutStream == null)
        if((result = openUsbDevice())!=0)
      	  return result;
	cmd[2] = (byte)mode;
   	if(serialOutStream == null){
   		result =  bulkWrite(cmd,cmd.length);
   		if(result == cmd.length)
    	     return 0;
   		else
    	     return  -5;
   	}else{
   		try
   		{
    	    serialOutStream.write((byte[])cmd, 0, cmd.length);
    	    return 0;
   		} 
   		catch(IOException e) {
    	    return -5;
   		}   		
   	}
}
  public int formFeed(){
	  byte[] data = new byte[1];
	  data[0] = 0x0c;
	  if(this.displayOut == null)
		  return -12;
	  try {
			this.displayOut.write(data, 0, data.length);
		} catch (IOException e) {
			return -5;
		}
      return 0;
  }
   
 public int close() {
	   if(this.displayOut != null)
			try {
			     this.displayOut.close();
			} catch (IOException e) {
				
			}
	   if(this.serialPort != null)
		   this.serialPort.close();
       return 0;
   }
	@Override
	public void finalize()
	{	
		// Undoes the receiver registration done in the constructor.
		if(context != null)
			context.unregisterReceiver(mUsbReceiver);
	}
}
