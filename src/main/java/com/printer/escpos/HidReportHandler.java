/*
 * Turns HID report bytes into connect, disconnect and data notifications on the
 * ListenerBroadcaster singleton. Byte 0 picks mouse for 0x01 and keyboard otherwise, and the
 * report id's code selects the HidPort. Byte 2 picks the event. Reports shorter than three bytes,
 * and reports with any other event byte, produce no notification.
 */
package com.printer.escpos;

import android.content.Context;

import com.e.a.a.a.a.core.HidDevice;
import com.e.a.a.a.a.message.Packet;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants.HidPort;
import com.cyrilin.sdk.lib.api.printer.PrinterConstants.InputDevice;
import com.e.a.a.a.b.dispatch.ListenerBroadcaster;

import java.util.Arrays;

public class HidReportHandler {
	private final HidDevice hidDevice;
	private final Context context;

    public HidReportHandler(HidDevice hidDevice, Context context) {
		this.hidDevice = hidDevice;
		this.context = context;
	}

    public void onStart() {

	}

    /**
     * For example, {0x01, 0x00, 0x02, 0x04, 0x05} gives a mouse data event whose keycode is {0x04,
     * 0x05}.
     */
    public void onReport(Packet.Device reportId, byte[] data) {
		if (data.length >= 3) {
            InputDevice inputDevice = InputDevice.KEYBOARD;
			if (data[0] == 0x00) inputDevice = InputDevice.KEYBOARD;
			else if (data[0] == 0x01) inputDevice = InputDevice.MOUSE;

			HidPort hidPort = HidPort.fromCode(reportId.getCode());
			if (data[2] == 0x00) {
				ListenerBroadcaster.getInstance().notifyConnected(hidPort, inputDevice);
			} else if (data[2] == 0x01) {
				ListenerBroadcaster.getInstance().notifyDisconnected(hidPort, inputDevice);
			} else if (data[2] == 0x02) {
				// A data event with nothing after byte 2 is dropped, because there would be no
				// keycode bytes to pass on.
				if (data.length > 3) {
					byte[] keycode = Arrays.copyOfRange(data, 3, data.length);
					ListenerBroadcaster.getInstance().notifyData(hidPort, inputDevice, keycode);
				}
			}
		}
	}

	/**
	 * Returns true only for the internal HID source and HID sources 1 and 2.
	 */
	public boolean isHidSource(Packet.Device reportId) {
		return reportId.equals(Packet.Source.HID_INTERNAL) || reportId.equals(Packet.Source.HID_1) || reportId.equals(Packet.Source.HID_2);
	}
}
