/*
 * Turns a user id into a URL-safe Base64 string without padding. Filler characters are inserted at
 * fixed positions, then the bytes are reversed and XORed with a fixed key. The filler comes from
 * an unseeded Random when random ids are allowed and the app targets or runs below Android M.
 * Otherwise it comes from a Random seeded by the device id, so a given id encodes the same way on
 * one device.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.util.Random;

public class UserIdConverter {
	
	static private int[] insertPositions = new int[] {   };
	static private int[] xorKey = new int[] {   };

	public static String encodeUserId(String userId, Context context) {
		StringBuilder text = new StringBuilder(userId);
		Random generator = null;
		int taretSdk = 0;
		try {
			taretSdk = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).targetSdkVersion;
		} catch (Exception ee) {
		}

		if (Util.isRandomUserIdAllowed(context) && (taretSdk < Build.VERSION_CODES.M || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)) {
			generator = new Random();
		} else {
			try {
				// The first eight characters are read as a hexadecimal long. A shorter or non-hex
				// id throws and falls back to a fixed seed.
				String deviceId = Util.getDeviceId(context).substring(0, 8);
				long seed = Long.parseLong(deviceId, 16);
				generator = new Random(seed);
			} catch (Exception e) {
				e.printStackTrace();
				generator = new Random(12345678);
			}
		}

		// pad the id with printable filler characters at fixed positions
		for (int i = insertPositions.length - 1; i >= 0; i--) {
			// nextInt(94) gives 0 to 93, so c lies between 33 and 126, the printable ASCII range.
			char c = (char) (generator.nextInt(94) + 33);

			if (insertPositions[i] <= text.length()) {
				text.insert(insertPositions[i], c);
			}
		}
		
		// If any step here throws, the caller's userId is returned unchanged.
		try {
			byte[] idd = text.toString().getBytes("ISO-8859-1");
			
			for (int i = 0; i < idd.length / 2; i++) {
				byte tmp = idd[i];
				idd[i] = idd[idd.length - i - 1];
				idd[idd.length - i - 1] = tmp;
			}

			for (int i = 0; i < idd.length && i < xorKey.length; i++) {
				idd[i] ^= xorKey[i];
			}
			userId = Base64.encodeToString(idd, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
		} catch (Exception e) {
		}

		return userId;
	}
	


}
