package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/** The kind of network the device is on. */
public class Connectivity {

	/** Connected through wifi, ethernet or a mobile network faster than 2G. */
	public static boolean isFastConnection(Context context) {
		NetworkInfo info = Util.getActiveNetworkInfo(context);
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}
}
