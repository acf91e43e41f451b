package com.util;

import android.content.Context;
import android.widget.Toast;

import com.talrinex.smarp.R;

/**
 * Messages for the device's replies. A reply's status is 0x<command><result>: its low byte is 0
 * on success, for example 0x10F00 download done, 0x11100 delete done, and anything else fails.
 */
public class MessageToast {

	public static boolean isCommandSuccess(int status) {
		return (status & 0xFF) == 0;
	}

	/** The result byte; 130 (0x82) means the file is not on the device. */
	public static int getCommandStatus(int status) {
		return status & 0xFF;
	}

	public static void show2(Context context, int status) {
		show2(context, status, 0);
	}

	/** Shows the message for status; ms above 2000 shows it long. */
	public static void show2(Context context, int status, int ms) {
		int text;
		if (status == 0x10F00) {
			text = R.string.download_success;
		} else if (status == 0x10F0101) {
			text = R.string.device_error;
		} else if (status == 0x11100) {
			text = R.string.delete_success;
		} else if (status >> 8 == 0x111) {
			text = R.string.delete_fail;
		} else if (status == 0x10F011 || status >> 8 == 0x10F) {
			text = R.string.download_fail;
		} else {
			text = R.string.command_fail;
		}
		toast(context, ms, context.getString(text));
	}

	public static void toast(Context context, int ms, String text) {
		Toast.makeText(context, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
	}
}
