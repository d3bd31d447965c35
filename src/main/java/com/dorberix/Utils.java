package com.dorberix;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;

public class Utils {

	/** True when there is an active network and it is connected. */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Bytes per second for bytes received in elapsed milliseconds. */
	public static long CalculateSpeed(long elapsed, long bytes) {
		// Zero or negative elapsed time gives 0 instead of a division by zero.
		if (elapsed <= 0) {
			return 0;
		}
		// Multiplies before dividing so fractions of a second count: 5000 bytes in 250 ms gives
		// 20000.
		return bytes * 1000 / elapsed;
	}

	/** A readable size, such as "512 B", "1.5 KB" or "1.5 MB". */
	public static String ConvertByte(long bytes) {
		String[] units = { "B", "KB", "MB", "GB" };
		double size = bytes;
		int unit = 0;
		// Stops at GB, so 2 TB shows as "2048 GB". 1536 becomes "1.5 KB".
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		// "#.#" keeps at most one decimal and drops a trailing zero: 1024 gives "1 KB". The
		// separator follows the default locale.
		return new DecimalFormat("#.#").format(size) + " " + units[unit];
	}
}
