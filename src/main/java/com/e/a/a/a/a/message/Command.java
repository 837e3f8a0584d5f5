package com.e.a.a.a.a.message;

import com.e.a.a.a.a.core.Logger;
import com.e.a.a.a.a.core.Transport;
import com.cyrilin.sdk.lib.api.core.util.ByteUtils;
import com.cyrilin.sdk.lib.api.core.util.DelayedCallback;

import java.util.ArrayList;

/**
 * Sends data as chunks of up to 250 bytes, each behind a 5-byte header; the next chunk goes out
 * only after onAck.
 */
public abstract class Command {
	
	private static String tag = "AcmeMsg";
	protected Transport connection;
	protected Listener listener;
	protected Packet header;
	protected byte[] data;
	protected boolean enabled;
	public int replyTimeout;
	protected boolean keepAlive;
	protected final int maxChunkSize = 250;
	protected int chunkSize;
	protected ArrayList<byte[]> chunks;
	protected DelayedCallback timer = null;
	//протокол синхронный: кусок данных отправляется через connection.send,
	//следующий кусок - после подтверждения в onAck
	//все куски отправлены
	protected boolean done = false;
	//ожидаем ли подтверждения
	protected boolean waiting = false;
	//индекс следующего куска для отправки
	protected int chunkIndex = 0;
	protected boolean sequenced = false;
	//задержка перед отправкой следующего куска
    private int timeout = 0;
	//подтверждение
	protected boolean ackReceived = false;
	//время последней отправки
	protected long lastSentTime = 0;	
	
	public Command(Transport connection) {
		header = new Packet();
		packet = header;
		waiting = false;
		chunkSize = maxChunkSize;
		this.connection = connection;
		keepAlive = true;
		replyTimeout = 1000;
		enabled = true;
		header.setType(Packet.Type.DATA);
	}

	/**
	 * Example: 8 bytes give the last 3; 5 or fewer give an empty array.
	 */
	public static byte[] stripHeader(byte[] data) {
		// возвращаем все кроме первых 5 байтов
		byte[] result;
		if (data.length <= 5) {
			// пустой массив
			result = new byte[0];
		} else {
			result = new byte[data.length - 5];
			for (int i = 5; i < data.length; i++)
				result[i - 5] = data[i];
		}
		return result;
	}

	//повторное отправка данных
	//вызываем фрагмент на отправку данных
	public void resend() {
		try {
			takeAliasFields();
			sendData(data);
		} catch (Exception e) {
			reset();
		}
	}

	//Set the timeout
	public void setTimeout(int value) {
		timeout = value;
	}

	public void setListener(Listener value) {
		listener = value;
	}

	//Enable the command instance
	public void setEnabled(boolean value) {
		enabled = value;
		if (enabled && !done && chunks != null) {
			sendNext();
		}
	}

	protected byte[] slice(byte[] source, int from, int to) {
		// The first 5 bytes stay zero for the header that copyTo writes later; 0 to 250 gives 255
		// bytes.
		byte[] b = new byte[to - from + 5];
		int j = 5;
		while (from < to) {
			b[j] = source[from];
			from++;
			j++;
		}
		return b;
	}

	//Free resources and set state
	public void reset() {
        // With done set, setEnabled(true) will not call sendNext on the now null chunks.
        done = true;
        waiting = false;
        enabled = false;
        chunkIndex = 0;
        chunks = null;
    }

	//При получении данных
	//оперирует сырыми данными и пытается их обработать
	public void onReceive(byte[] data) { onSuccess(data); }

	protected void sendNext() {
		done = false;
		if (enabled) {
			int chunkCount = chunks.size();
			// An out-of-range index returns quietly and leaves done false.
			if (chunkIndex < 0 || chunkIndex >= chunkCount) {
				return;
			}
			byte[] chunk = chunks.get(chunkIndex);
			long chunkSize = chunk.length;
			// Length counts the header too, e.g. 255 for a full chunk.
			header.setLength(chunkSize);
			// Byte 4 carries the device's rx sequence as it was before the increment below.
			header.setChecksum(Packet.getRxSequence(header.getDevice()));
			//получаем заголовок и копируем к чанку
			byte[] frame = header.copyTo(chunk);
			if (sequenced) {
				//Sequenced device will change to next value
				Packet.incrementRxSequence(header.getDevice());
			}
			chunkIndex = chunkIndex + 1;
			if (chunkIndex >= chunks.size()) {
				done = true;
			}
			stopTimer();
			//MCU - microcontroller unit
			if ((!header.getDevice().equals(Packet.Device.MCU))
					|| (frame.length < 6 || frame[5] != (byte) 4)) {
				// onFrameSent is skipped only for MCU frames whose first payload byte is 4.
				onFrameSent();
			}
			String value = ByteUtils.toHexString(frame);
			Logger.getInstance().debug(tag, "Data to send: (" + value + ") ");
			// Cleared for every frame; onAck sets it again.
			ackReceived = false;
			connection.send(frame);
			//хранить время когда были отправлены данные
			lastSentTime = System.currentTimeMillis();
			// Without keepAlive a single chunk finishes at once; reset also disables, so a later
			// onAck skips sendNext and onReceive.
			if ((chunkCount == 1) && (keepAlive == false)) {
				//сразу поднимаем флажок
				done = true;
				reset();
			}

		}
	}

	//обработчик
	public void onAck(byte[] data) {
        try{
        // Zero marks that no frame is outstanding.
        lastSentTime = 0;
        stopTimer();
        //проверить sequence
        if (sequenced) {
            // Tx advances on every ack, before the check below.
            Packet.incrementTxSequence(header.getDevice());
            //90 - 'Z'
            // Sequence number reset detected
            //ReturnCode == 5A
            if ((data.length == 6) && (data[3] == (byte) 0) && (data[5] == (byte) 90)) {

                // This tx decrement cancels the increment just above; such an ack goes no further.
                Packet.decrementRxSequence(header.getDevice());
                Packet.decrementTxSequence(header.getDevice());

                Logger.getInstance().warn(tag, header.getDevice().name() + " Sequence number has been decreased");
                return;
            }
        }
        ackReceived = true;
        if (enabled) {
            if (!done){
                try {
                    // The configured delay runs on the acking thread before each further chunk.
                    Thread.sleep(timeout);
                }
                catch (Exception e){
                }
                sendNext();
            } else {
                //отключаем все, что было
                //чистим данные
                reset();
                // Receives the ack of the last chunk, header included.
                onReceive(data);
            }
        }
        }
        catch(Exception e){
        // Any failure, including one in onReceive, ends the command through reset.
        reset();
        }
	}

	protected void onFrameSent() {
		onSendFinished();
	}

	protected void fragment(byte[] data) {
		if (header.getType().equals(Packet.Type.DATA)) {
			waiting = true;
		}
		chunkIndex = 0;
		//дефолт 250
		chunkSize = maxChunkSize;
		//сколько байтов отправляется за раз
		int chunkSize = this.chunkSize;
		//Split data into fragments
		int length = data.length;
		chunks = new ArrayList<byte[]>();
		// An empty payload still sends one header-only frame of length 5.
		if (length == 0) {
			byte[] b = new byte[5];
			chunks.add(b);
			sendNext();
		} else {
			// Example: 600 bytes give chunks 0-250 and 250-500; the 100-byte rest is added below.
			for (int i = 0; i < length - chunkSize + 1; i += chunkSize) {
				byte[] chunk = slice(data, i, i + chunkSize);
				chunks.add(chunk);
			}
			if (length % chunkSize != 0) {
				byte[] chunk = slice(data, length - length % chunkSize, length);
				chunks.add(chunk);
			}
			sendNext();
		}
	}

	protected void stopTimer() {
		if (timer != null) {
			Logger.getInstance().debug(tag, "Timer stopped");
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Empty; McuCommandBase declares its own Listener.
	 */
	public interface Listener {

	}

	/** Sends the command's data; same as resend. */
	public void send() {
		resend();
	}

	/** Same as stripHeader. */
	public static byte[] unwrap(byte[] data) {
		return stripHeader(data);
	}

	/** A reply to this command arrived; same as onAck. */
	public void receive(byte[] data) {
		onAck(data);
	}

	// The printer module (com.printer.escpos) names the fields above differently; resend copies
	// its values over: payload/commandCode/command = data, needsAck/waitForReply/waitForStatus/
	// expectsResponse/requiresAck = keepAlive, timeoutMs = replyTimeout, chunked = sequenced.
	protected Packet packet;
	protected byte[] payload;
	protected byte[] commandCode;
	protected byte[] command;
	protected Boolean needsAck;
	protected Boolean waitForReply;
	protected Boolean waitForStatus;
	protected Boolean expectsResponse;
	protected Boolean requiresAck;
	public int timeoutMs;
	protected boolean chunked;
	/** Copy of done, updated by sendNextChunk. */
	protected boolean finished;

	private void takeAliasFields() {
		if (data == null) {
			data = payload != null ? payload : (commandCode != null ? commandCode : command);
		}
		if (Boolean.FALSE.equals(needsAck) || Boolean.FALSE.equals(waitForReply) || Boolean.FALSE.equals(waitForStatus)
				|| Boolean.FALSE.equals(expectsResponse) || Boolean.FALSE.equals(requiresAck)) {
			keepAlive = false;
		}
		if (timeoutMs > 0) {
			replyTimeout = timeoutMs;
		}
	}

	/** Same as Listener, under the printer module's names. */
	public interface Callback extends Listener {
	}

	public interface CommandListener extends Listener {
	}

	/** Same as resend. */
	public void start() {
		resend();
	}

	/** Same as reset. */
	public void cancel() {
		reset();
	}

	/** Same as reset. */
	public void finish() {
		reset();
	}

	public void setCallback(Listener value) {
		setListener(value);
	}

	/** Same as setEnabled. */
	public void setSendingEnabled(boolean value) {
		setEnabled(value);
	}

	/** Same as setTimeout: the delay before each further chunk. */
	public void setSendDelay(int value) {
		setTimeout(value);
	}

	/** A command never resends on its own here, so the only count there is is 0. */
	public void setRetryCount(int count) {
	}

	/** Same as stripHeader. */
	public static byte[] getPayload(byte[] data) {
		return stripHeader(data);
	}

	/** Same as stripHeader. */
	public static byte[] extractPayload(byte[] data) {
		return stripHeader(data);
	}

	/** Same as stripHeader. */
	public static byte[] frame(byte[] data) {
		return stripHeader(data);
	}

	/** Called by onReceive with the final reply; passes it to onResponse. */
	public void onSuccess(byte[] data) {
		onResponse(data);
	}

	/** The final reply, header included. */
	public void onResponse(byte[] data) {
	}

	/** A frame for this command arrived; goes to onAck through onDataReceived and onFailure. */
	public void onUnhandled(byte[] data) {
		onDataReceived(data);
	}

	public void onDataReceived(byte[] data) {
		onFailure(data);
	}

	public void onFailure(byte[] data) {
		onAck(data);
	}

	/** Splits data into chunks and sends the first; same as fragment. */
	protected void sendData(byte[] data) {
		fragment(data);
	}

	/** Same as sendNext; also sets sequenced when chunked and copies done to finished. */
	protected void sendNextChunk() {
		if (chunked) {
			sequenced = true;
		}
		sendNext();
		finished = done;
	}

	/** Same as slice. */
	protected byte[] buildChunk(byte[] source, int from, int to) {
		return slice(source, from, to);
	}

	/** Called after each frame that onFrameSent reports. */
	protected void onSendFinished() {
	}
}
