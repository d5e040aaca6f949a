package net.jaldanix.WebServices;

import android.content.Context;

import net.jaldanix.MuseClient.R;

public class ErrorMapping {
	/** The message of a code such as E00004: its letter picks the string-array, its number the entry. */
	public static String getErrorCodeString(Context context, String errorCode) {
		int array;
		switch (errorCode.charAt(0)) {
		case 'E':
			array = R.array.WebServicesError;
			break;
		case 'W':
			array = R.array.WebServicesWarning;
			break;
		default:
			array = R.array.WebServicesInfo;
			break;
		}
		return context.getResources().getStringArray(array)[Integer.parseInt(errorCode.substring(1))];
	}
}
