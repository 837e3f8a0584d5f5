/*
 * Talks to a networked printer: commands go over TCP port 9100 and status polls go over UDP port
 * 9100. connect() binds a TCP socket to a free local port and repeats a UDP request carrying that
 * port until a reply holds one of this machine's IPv4 addresses; only then does it connect.
 * getStatus() decodes nine bytes of a UDP reply through StatusParser into lastStatus.
 * waitForPrint() and waitForIdle() write commands over TCP, then poll getStatus() and the TCP
 * input until the expected reply arrives or a time limit passes. waitForPrint() sets the
 * waitTimeout that waitForIdle() reads.
 */
package com.f.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.TimeoutException;

class NetworkPrinter extends PrinterConnection {
	/**
	 * Set only by connect() from portParam; getStatus() resolves it for its datagrams.
	 */
	private String host;

	NetworkPrinter(String port, String model, int timeout) throws PrinterException {
		super(port, model, timeout);  // throws PrinterException
	}


	/**
	 * Takes only bytes that are already available, so it does not wait for more data: it stops
	 * when available() reports 0 or when length bytes are in. It reconnects first if the socket is
	 * not connected or is closed. It returns 0 when buffer is shorter than offset plus length,
	 * when reconnecting fails, or on a read error, and in that last case the bytes already read
	 * are dropped.
	 */
	private synchronized int readAvailable(byte[] buffer, int offset, int length){
		int len = 0;
		int pos = 0;
		byte[] rData = null;

		if(buffer.length < offset + length){
			return 0;
		}

		//connect if disconnect
		if(!socket.isConnected() || socket.isClosed()){
			try{
				connect();
			}catch(PrinterException e){
				return 0;
			}
		}
		len = 0;
		rData = buffer;
		while (true) {
			if (length - len <= 0) break;
			try {
				int available = inputStream.available();
				if (available == 0) {
					break;
				}
				pos = inputStream.read(rData, len, length - len);

			} catch (IOException e) {
				// Closing makes isClosed() true, so the next call reconnects.
				closeSocketQuietly();
				return 0;
			}
			len += pos;
		}
		return len;
	}

	/**
	 * Ignores close failures so that callers can still throw their own PrinterException.
	 */
	private void closeSocketQuietly() {
		try {
			socket.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Each pass opens a DatagramSocket on local port 9100, sends the request and waits 100 ms for
	 * one reply. Without a usable reply it pauses and retries until timeout ms have passed.
	 */
	@Override
	public synchronized PrinterStatus getStatus() throws PrinterException{
		PrinterStatus status = new PrinterStatus(); 

		//connect
		if(!socket.isConnected()){
			connect();
		}
		
		byte[] getRealTimeStatus = new byte[512];
		// UDP status request
		byte[] DKAsbStatusReq1 = new byte[]{
				(byte)0x00,
				(byte)0x00,
				(byte)0x30,
				(byte)0x00,
				(byte)0x23,
				(byte)0x8C,
				(byte)0x00,
				(byte)0x05,
				(byte)0x30,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
				(byte)0x00,
		};

		// header that precedes the status bytes in the response
		byte[] responseHeader = new byte[]{
				(byte)0x00,
				(byte)0x00,
				(byte)0x31,
				(byte)0x00,
				(byte)0x23,
				(byte)0x8C,
				(byte)0x00,
		};

		byte[] receiveBytes;
		byte[] receiveHead = new byte[7];
		// Checked only after a failed pass, so one request goes out even with a timeout of 0.
		long endTime = System.currentTimeMillis() + timeout;

		InetAddress remoteAddress;
		try {
			remoteAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e1) {
			throw new PrinterException(e1.getMessage());
		}
		DatagramPacket sendDP = new DatagramPacket(DKAsbStatusReq1, DKAsbStatusReq1.length, remoteAddress, 9100);

		while (true) {
			//	create socket and send request
			DatagramSocket ds = null;
			// Binding port 9100 throws if the port is in use; the finally below closes ds on each
			// pass so the next pass can bind it again.
			try {ds = new DatagramSocket(9100); ds.setSoTimeout(100); ds.send(sendDP);}
			catch (IOException e) {
				if (ds != null) {ds.close();}
				throw new PrinterException(e.getMessage());
			}

			//	receive response
			DatagramPacket receiveDP = new DatagramPacket(getRealTimeStatus, getRealTimeStatus.length);
			try {
				ds.receive(receiveDP);
				receiveBytes = receiveDP.getData();

				//	Search response header from received data
				int len = receiveBytes.length;
				int index = 0;
				while (len >= 23) {
					System.arraycopy(receiveBytes, index, receiveHead, 0, 7);
					if (Arrays.equals(receiveHead, responseHeader)) {
						// Status bytes start 14 bytes after the header start: the header's 7 bytes
						// plus 7 more.
						System.arraycopy(receiveBytes, index + 7 + 7, status.rawStatus, 0, 9);
						status.rawLength = 9;
						StatusParser.decodeDetailedStatus(status);
						// The caller gets the same object that is now held in lastStatus.
						lastStatus = (PrinterStatus)status.clone();
						return lastStatus;
					}
					index++;
					len--;
				}
			}
			// Time out
			catch (SocketTimeoutException e) {}
			catch (IOException e) {throw new PrinterException(e.getMessage());}
			finally {ds.close();}

			// nextInt(300) yields 0 to 299, so each pause lasts 300 to 599 ms.
			Random rand = new Random();
			try {Thread.sleep(rand.nextInt(300)+300);}
			catch (InterruptedException e) {}

			if (endTime <= System.currentTimeMillis()) {
				throw new PrinterException("Couldn't get printer status because device is busy.");
			}
		}
	}

	/**
	 * The body holds the same monitor as the synchronized methods, which re-enter it. It refuses
	 * an offline printer, writes the request and waits for its echo. It turns the echo's data byte
	 * into waitTimeout, writes Print End, then polls until StatusParser.checkResponseFrame()
	 * returns 0.
	 */
	@Override
	public PrinterStatus waitForPrint() throws PrinterException {
		synchronized (this) {
			/**
			 * check printer status, throw exception if printer is offline
			 */
			PrinterStatus status = getStatus();
			if (status.offline) {
				throw new PrinterException("Failed because printer is offline.");
			}
			else{
				/**
				 *  send the request ESC # , 1 to device, preceded by 16 zero bytes
				 */
				byte[] data = {
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00,
						(byte)0x1B,
						(byte)0x23,
						(byte)0x2C,
						(byte)0x31,
						(byte)0x0A,
						(byte)0x00,
				};
				
				try {
					write(data, 0, data.length);
				} catch (PrinterException ex) {
					throw new PrinterException(ex.getMessage());
				}
				
				/**
				 *  wait for the response to the request
				 */
				int to = (this.timeout>10*1000)?this.timeout:10*1000;
				long start = System.currentTimeMillis();
				int available = 0;
				int len = 0;
				int offset = 0;
				boolean receive = false;
				byte buffer[] = new byte[512];
				
				try{
					//	expected response: 1Bh 23h 2Ch 31h, one data byte, 0Ah 00h
					while(true){
						if (inputStream.available() > 0){
							// Each read appends at index available, so a reply split over several
							// reads is joined.
							int read = inputStream.read(buffer,available,buffer.length - available);
							available += read;
							len += read;
						}
						// len counts the bytes from offset that have not been checked yet
						while(len >= 7){
							if((buffer[offset] == (byte)0x1B) &&
									(buffer[offset +1] == (byte)0x23)&&
									(buffer[offset + 2] == (byte)0x2C)&&
									(buffer[offset + 3] == (byte)0x31)&&
									(buffer[offset + 5] == (byte)0x0A)&&
									(buffer[offset + 6] == (byte)0x00)){
										receive = true;
										break;
							}else{
								// Fewer than seven unchecked bytes are kept for the next read.
								offset = offset + 1;
								len = len - 1;
							}
						}
						if(receive){
							break;
						}
						if((System.currentTimeMillis() - start) > to){
							throw new TimeoutException("There was no response of the device within the timeout period.");
						}
						try{
							Thread.sleep(100);
						}catch(InterruptedException e){
						}
					}
					/**
					 * get new time out from response data
					 */
					byte data1[] = new byte[]{buffer[offset + 4]};
					int newtimeout = StatusParser.calcTimeout(data1, this.timeout);
					// A result of 0 keeps the previous waitTimeout.
					if(newtimeout != 0){
						this.waitTimeout = newtimeout;
					}
					
				}catch(IOException eIO){
					throw new PrinterException(eIO.getMessage());
				}catch(TimeoutException eTime){
					throw new PrinterException(eTime.getMessage());
				}
				
				/**
				 * send Print End Command
				 */
				byte[] PrintEnd = {
						(byte)0x1B,
						(byte)0x2A,
						(byte)0x72,
						(byte)0x42,
						(byte)0x1B,
						(byte)0x1D,
						(byte)0x03,
						(byte)0x04,
						(byte)0x00,
						(byte)0x00,
						(byte)0x1B,
						(byte)0x1D,
						(byte)0x03,
						(byte)0x02,
						(byte)0x00,
						(byte)0x00,
						(byte)0x1B,
						(byte)0x1D,
						(byte)0x03,
						(byte)0x00,
						(byte)0x00,
						(byte)0x00,};
				
				write(PrintEnd, 0, PrintEnd.length);

				/**
				 * Check Print End
				 */
				byte[] response = new byte[512];
				byte[] enquiry = {
						(byte)0x1B, (byte)0x1D, (byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00,
				};

				// The Print End wait gets its own full period.
				long endStart = System.currentTimeMillis();

				do{
					// readAvailable() fills response from index 0 each time. A read of fewer than
					// 8 bytes is therefore dropped, and checkResponseFrame() sees the newest
					// bytes.
					if (readAvailable(response, 0, response.length) >= 8) {
						if (StatusParser.checkResponseFrame(response) == 0) {
							byte[] EnquiryEnd = {
									(byte) 0x1B, (byte) 0x1D, (byte) 0x03, (byte) 0x03,
									(byte) 0x00, (byte) 0x00,
							};
							write(EnquiryEnd, 0, EnquiryEnd.length);
							return status;
						} else {
							// request the counter again
							write(enquiry, 0, enquiry.length);
						}
					}

					/**
					 * poll the printer status
					 */

					status = getStatus();
					if (status.offline) {
						throw new PrinterException("Failed because printer is offline before Print End counter is zero.");
					}

					try{
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						e.printStackTrace();
					}
					if ((System.currentTimeMillis() - endStart) > to){
						throw new PrinterException("There was no response of the printer within the timeout period.");
					}
				}while(true);
			}
		}
	}

	/**
	 * Writes three 6-byte commands at once. Each pass then polls getStatus() and scans the TCP
	 * bytes that have arrived, returning when a counter reply carries 1.
	 */
	@Override
	public PrinterStatus waitForIdle() throws PrinterException{
		// Assigned before any return, so null is never returned.
		PrinterStatus status = null;

		byte[] RequestCommand ={
				(byte)0x1B,(byte)0x1D,(byte)0x03,(byte)0x01,(byte)0x00,	(byte)0x00,
				(byte)0x1B,(byte)0x1D,(byte)0x03,(byte)0x04,(byte)0x00,	(byte)0x00,
				(byte)0x1B,(byte)0x1D,(byte)0x03,(byte)0x00,(byte)0x00,	(byte)0x00,
		};

		write(RequestCommand, 0, RequestCommand.length);


		byte[] response = new byte[512];
		byte[] enquiry = {
				(byte)0x1B, (byte)0x1D, (byte)0x03, (byte)0x00, (byte)0x00, (byte)0x00,
		};

		// At least 10 s, taken from waitTimeout as last set by waitForPrint.
		int localTimeout = this.waitTimeout;
		if (localTimeout < 10 * 1000) {localTimeout = 10 * 1000;}
		long start = System.currentTimeMillis();

		do{
			/**
			 * poll the printer status
			 */

			status = getStatus();
			if (status.offline) {
				throw new PrinterException("Failed because printer is offline before Print End counter is updated.");
			}

			int len = readAvailable(response, 0, response.length);

			//Check sync of response
			int offset = 0;
			// Eight bytes are needed because the counter check reads offset + 7.
			while(len >= 8){
				// Mask 0x91 keeps bits 7, 4 and 0. A status frame has only bit 0 of these in its
				// first byte, only bit 7 in its second, and none in the next five.
				if(((response[offset] & 0x91) == 0x01) &&
						((response[offset + 1] & 0x91) == 0x80) &&
						((response[offset + 2] & 0x91) == 0x00) &&
						((response[offset + 3] & 0x91) == 0x00) &&
						((response[offset + 4] & 0x91) == 0x00) &&
						((response[offset + 5] & 0x91) == 0x00) &&
						((response[offset + 6] & 0x91) == 0x00)){
					// skip a status frame, its length is encoded in the first byte
					int skip = ((response[offset] & 0x20) >> 2) + ((response[offset] & 0x0E) >> 1);
					offset = offset + skip;
					len = len - skip;
				}else if((response[offset] == 0x1B) &&
						(response[offset + 1] == 0x1D) &&
						(response[offset + 2] == 0x03) &&
						(response[offset + 3] == 0x00) &&
						(response[offset + 4] == 0x00) &&
						(response[offset + 5] == 0x00) &&
						(response[offset + 7] == 0x00)){

					if (response[offset + 6] == 0x01) {
						return status;
					}
					else {
						// request the counter again
						write(enquiry, 0, enquiry.length);
						// The rest of this read is dropped, and the next pass reads afresh.
						break;
					}
				}else{
					offset = offset + 1;
					len = len - 1;
				}
			}

			try{Thread.sleep(200);} catch (InterruptedException e) {e.printStackTrace();}

			if ((System.currentTimeMillis() - start) > localTimeout){
				throw new PrinterException("There was no response of the printer within the timeout period.");
			}
		}while(true);
	}


	/**
	 * host is portParam minus its first four characters; a shorter portParam ends in
	 * PrinterException.
	 */
	@Override
	protected synchronized void connect() throws PrinterException {
		/**
		 * get host from port parameter
		 */
		try {
			this.host = portParam.substring(4);
		}catch (IndexOutOfBoundsException e) {
			throw new PrinterException(e.getMessage());
		}
		InetSocketAddress isa;
		/**
		 * try to create socket
		 */
		try{
			isa = new InetSocketAddress(host, 9100);
			socket = new Socket();
			socket.setSoTimeout(timeout);
			
			socket.setKeepAlive(this.keepAlive);

			socket.setTcpNoDelay(this.tcpNoDelay);
			
			socket.setReuseAddress(true);


			// bind(null) takes a free local port now, so that port can go into the UDP request.
			socket.bind(null);
		}catch (IOException e) {
			closeSocketQuietly();
			throw new PrinterException(e.getMessage());
		}
		/**
		 * create availability request packet carrying the local port
		 */


		byte[] getStatus = new byte[512];
		// The local port goes high byte first: 50000 gives 195 and 80, since 195 × 256 + 80 =
		// 50000.
		byte[] DKAsbStatusReq = new byte[]{
				(byte)0x00,
				(byte)0x00,
				(byte)0x30,
				(byte)0x00,
				(byte)0x23,
				(byte)0x8C,
				(byte)0x00,
				(byte)0x05,
				(byte)0x31,
				(byte)(socket.getLocalPort() / 256),	// local port, high byte
				(byte)(socket.getLocalPort() % 256),	// local port, low byte
				(byte)0x00,
				(byte)0x0A,
		};

		boolean receive = false;
		byte[] rawBytes;
		long endTime = System.currentTimeMillis() + timeout;

		InetAddress remoteAddress;
		try {
			remoteAddress = InetAddress.getByName(host);
		} catch (UnknownHostException e1) {
			closeSocketQuietly();
			throw new PrinterException(e1.getMessage());
		}
		DatagramPacket sendDP = new DatagramPacket(DKAsbStatusReq, DKAsbStatusReq.length, remoteAddress, 9100);

		/**
		 * the loop about send and receive packet
		 */
		while (true) {
			//	create socket and send request
			DatagramSocket ds = null;
			// Same local port as getStatus(). Both methods synchronize on this object, so one
			// instance never binds the port twice at once.
			try {ds = new DatagramSocket(9100); ds.setSoTimeout(100); ds.send(sendDP);}
			catch (IOException e) {
				if (ds != null) {ds.close();}
				closeSocketQuietly();
				throw new PrinterException(e.getMessage());
			}

			//	receive response
			DatagramPacket receiveDP = new DatagramPacket(getStatus, getStatus.length);
			try {
				ds.receive(receiveDP);
				rawBytes = receiveDP.getData();
				
				//	compare the address in the response with the local addresses
				int len = rawBytes.length;
				// len is always 512 here, so bytes 8 to 11 are always read as an address.
				if (len >= 23) {
					byte[] aryIP = new byte[4];
					aryIP[0] = (byte)rawBytes[ 8];
					aryIP[1] = (byte)rawBytes[ 9];
					aryIP[2] = (byte)rawBytes[10];
					aryIP[3] = (byte)rawBytes[11];
					
					Enumeration<NetworkInterface> netInterfaces = NetworkInterface.getNetworkInterfaces();
					while (receive == false && netInterfaces.hasMoreElements()) {
						NetworkInterface ni = netInterfaces.nextElement();
						Enumeration<InetAddress> ips = ni.getInetAddresses();
						// IPv6 addresses are 16 bytes and never equal the 4-byte array; both loops
						// stop at the first match.
						while (!receive && ips.hasMoreElements()) {
							InetAddress localIp = ips.nextElement();
							byte[] bIP = localIp.getAddress();
							receive = Arrays.equals(aryIP, bIP);
						}
					}
				}
			}
			// Time out
			catch (SocketTimeoutException e) {}
			catch (IOException e) {closeSocketQuietly(); throw new PrinterException(e.getMessage());}
			finally {ds.close();}

			// A match skips the pause and the deadline check.
			if (receive == true) {break;}

			Random rand = new Random();
			try {Thread.sleep(rand.nextInt(300)+300);}
			catch (InterruptedException e) {}

			if (endTime <= System.currentTimeMillis()) {
				closeSocketQuietly();
				throw new PrinterException("Device is busy.");
			}
		}

		//	Connect
		try {
			socket.connect(isa, timeout);
			outputStream = new DataOutputStream(socket.getOutputStream());
			inputStream = new DataInputStream(socket.getInputStream());
			
		}
		catch (UnknownHostException e) {closeSocketQuietly(); throw new PrinterException("Cannot connect to printer.");}
		catch (IOException e) {closeSocketQuietly(); throw new PrinterException("Printer might be power off.");}

		modelName = "DK-AirCash-W";
	}
	
}
