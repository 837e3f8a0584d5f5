package com.e.a.a.a.a.message;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Looper;

import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.Transport;
import com.cyrilin.sdk.lib.api.core.util.ByteUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 *	Класс Connection - транспорт поверх BluetoothSocket
 */
public class Connection extends Transport {

	private static String tag = "AcmeBluetoothSocketConn";
	BluetoothSocket socket;
	InputStream inputStream;
	OutputStream outputStream;
	byte[] buffer;
	Context context7 = null;
	//флаг работы цикла чтения
	volatile boolean reading = false;

	public Connection(Context context, BluetoothSocket socket, Listener listener) {
		super(context, listener);
		this.context7 = context;
		this.socket = socket;
	}

	/**
	 * Цикл чтения входящих данных
	 */
	private void readLoop() {
		// close or a read exception clears this flag (a failed send closes the socket, so the
		// next read fails); the loop exits after the current read.
		reading = true;
		while (reading) {						
			try {
				buffer = readChunk();			
				if (buffer != null) {					
					Logger.getInstance().debug(tag, "Data received.");
					// The listener runs on the read thread; the next read waits until it returns.
					listener.onData(buffer);
					buffer = null;
				}
			} catch (Exception e) {
				Logger.getInstance().info(tag, e.getMessage());
				// onClosed fires only if reading was still set, so a local close() reports
				// nothing.
				if (reading) {
					reading = false;
					listener.onClosed();
				}
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Метод считывает данные из Inputstream и обрезает массив до количества прочитанных байт,
	 * если ничего не прочитано - возвращает null
	 */
	private byte[] readChunk() throws IOException {
		// At most 1024 bytes per read, so larger input arrives over several onData calls.
		byte[] buffer = new byte[1024];
		
		try {
			Thread.sleep(25);
		}catch (Exception e) {
			e.printStackTrace(); 	
		}
		int bytes = inputStream.read(buffer, 0, buffer.length);
		// End of stream (-1) means the other side closed the link: readLoop reports onClosed.
		if (bytes < 0) {
			throw new IOException("End of stream");
		}
		// Zero gives null, which readLoop ignores.
		if (bytes > 0) {
			byte[] data = new byte[bytes];
			System.arraycopy(buffer, 0, data, 0, bytes);
			return data;
		}
		return null;
	}

	/**
	 * Открытие соединения 
	 */
	public void open() {
		// connect blocks, so it runs here; this thread then becomes the read loop.
		Thread openThread = new Thread() {
			public void run() {
				try {
					BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
					//соединение с BluetoothSocket
					socket.connect();
					//Inputstream ввода потока
					inputStream = socket.getInputStream();
					// Gives this thread a Looper, so code it calls can create Handlers.
					Looper.prepare();
					//outputstream вывода потока для отправки сообщения	
					outputStream = socket.getOutputStream();
					// onOpened fires before readLoop starts.
					listener.onOpened();						
					//цикл чтения данных
					readLoop();						
				} catch (Exception e) {
					try {
						socket.close();
					} catch (Exception e1) {
					}
					Logger.getInstance().info(tag, e.getMessage());
					reading = false;
					// A failure while connecting or getting the streams reports onError, not
					// onClosed.
					listener.onError(ErrorCode.CONNECTION_FAILED);
				}
			}
		};
		openThread.start();
	}
	
	/**
	 * Отправка сообщения 
	 */
	public void send(byte[] data) {
		// Data sent while not connected is dropped without notice.
		if (isConnected() && outputStream != null) {
			try {	
				String value = String.valueOf(ByteUtils.toHexString(data));
				Logger.getInstance().debug(tag, "Data: (" + value + ") ");
				outputStream.write(data);
				outputStream.flush();				
				Logger.getInstance().debug(tag, "Data sended.");
			} catch (IOException e) {	
				Logger.getInstance().debug(tag, e.getMessage());					
				// A write failure closes the socket; the read loop's next read fails and reports onClosed.
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	}

	/**
	 * Закрываем сокет
	 */
	public void close() {
		reading = false;
		try {

			socket.close();

		} catch (IOException e) {
		}
	}

	/**
	 * Проверка на подключение
	 */
	public boolean isConnected() {	
		return socket != null && socket.isConnected();
	}

	/** Same as open. */
	public void connect() {
		open();
	}

	/** Same as close. */
	public void disconnect() {
		close();
	}
}
