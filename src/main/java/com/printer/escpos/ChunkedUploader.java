/*
 * Uploads a byte array as chunks of up to 200 data bytes. sendData splits the data and sends the
 * first chunk, each reply in onDataReceived sends the next chunk until finished, and then the
 * reply is parsed and delivered. Progress is broadcast after every reply.
 */
package com.printer.escpos;

import com.e.a.a.a.a.core.Transport;
import com.e.a.a.a.a.message.McuCommandBase;
import com.e.a.a.a.a.message.Packet;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;
import java.util.ArrayList;

class ChunkedUploader extends McuCommandBase {
	/**
	 * Chooses the broadcaster event: reliable progress when true, ordinary progress otherwise.
	 */
	public boolean reliable = false;
	
	public ChunkedUploader(Transport tr, Callback callback, byte[] commandCode) {
		super(tr, callback);	
		this.commandCode = commandCode;
		expectsResponse = true;
		timeoutMs = 60000;
	}
	// Chunk layout: 5 reserved header bytes, the 0xf3 marker, then the data
	@Override
	protected byte[] buildChunk(byte[] data, int start, int end) {
		byte[] ret = new byte[end - start + 5 + 1];
		int pos = 5;
		ret[pos] = (byte)0xf3;
		// The pre-increment puts the first data byte at index 6, right after the marker.
		for (int i = start; i < end; ++i)
			ret[++pos] = data[i];
		return ret;
	}
	@Override
	public void onResponse(byte[] xdata) {
		try {
			new Packet(xdata);
			byte[] buf = extractPayload(xdata);
			deliverResult(buf, (Object)formatPayload(buf, "."));
		} catch (Exception ex) {}
	}
	
	@Override
	protected void sendData(byte[] data) {
		this.chunked = true;
		this.chunkIndex = 0;
		this.chunkSize = 200;
		
		int chunkSize = this.chunkSize, l = data.length;
		this.chunks = new ArrayList<byte[]>();
		// Empty input still sends one chunk: a 5-byte header with no marker.
		if (l == 0) {
			byte[] pckt = new byte[5];
			chunks.add(pckt);
			sendNextChunk();
			return;
		}
		int index = 0;
		// Full chunks only. For 450 bytes this gives [0,200) and [200,400), and the 50-byte
		// remainder is added below.
		for (;index < l - chunkSize + 1; index += chunkSize) {
			byte[] tmp = buildChunk(data, index, index + chunkSize);
			chunks.add(tmp);
		}
		if ((l % chunkSize) != 0) {
			byte[] tmp = buildChunk(data, l - (l % chunkSize), l);
			chunks.add(tmp);
		}
		sendNextChunk();
	}
	public float getProgress() {
		if (chunks != null && chunks.size() > 0)
			return ((float)chunkIndex / (float)chunks.size()) * 100f;
		else
			return 0;
	}
	
	@Override
	protected void onSendFinished() {
		
	}
	
	@Override
	public void onDataReceived(byte[] data) {
		try {
			this.stopTimer();
			Packet.releaseId(packet.getId());
			if (this.finished == false) {
				this.sendNextChunk();
			} else {
				this.finish();
				this.onResponse(data);
			}

			if (!reliable) {
				ListenerBroadcaster.instance().notifyProgress((int) this.getProgress());
			} else {
				ListenerBroadcaster.instance().notifyReliableProgress((int) this.getProgress());
			}
		} catch (Exception ex) {
			finish();
		}
	}
}
