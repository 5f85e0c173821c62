/*
 * Captures app, device, network and memory state alongside a crash or ANR stack trace. The
 * constructor fills it from a Context, and it travels between components as a Parcelable. The
 * Parcel constructor and writeToParcel must handle the fields in exactly the same order and types.
 * A new field therefore has to be inserted at the same position in both.
 */
package com.ixtenix.unity.exceptions;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.unity.AppVersion;

import java.util.Locale;
import java.util.TimeZone;

public class ErrorObject implements Parcelable {

	public String an;
	public String v;
	public int vc;
	public String lv;
	public String bv;
	public String uid;
	public String m;
	public String dv;
	public String dm;
	public String cpu;
	public int w;
	public int h;

	// reserved fields
	public String ssc;
	public String ssf;

	public long ts;
	/**
	 * Stack trace text with one element per line.
	 */
	public String[] st;
	public String cc;
	public String lc;
	public String os;
	public String sdk;
	public int tzo;
	public int wifi;
	public long mam;
	public long maa;
	public long mat;
	public boolean msl;

	public static final int ERROR_TYPE_EXC = 0;
	public static final int ERROR_TYPE_ANR = 1;

	public ErrorObject(Context context, String[] stackTrace) {

		an = context.getPackageName();
		// If the package lookup fails, the version falls back to "000" and code 0 so the report
		// still builds.
		try {
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			v = pinfo.versionName;
			vc = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			v = "000";
			vc = 0;
		}
		lv = "10.7";
		bv = AppVersion.BUILD_TYPE;
		uid = FunNetworks.getUdid();
		m = Build.MODEL;
		dv = Build.FINGERPRINT;
		dm = Build.MANUFACTURER;

		updateStats(context);

		ts = System.currentTimeMillis();

		this.st = stackTrace;
		cc = Locale.getDefault().getCountry();
		lc = Util.getLanguageCode();
		os = Build.VERSION.RELEASE;
		sdk = Integer.toString(Build.VERSION.SDK_INT);
		TimeZone tz = TimeZone.getDefault();
		// getRawOffset is in milliseconds and excludes daylight saving; for example, 3600000 ms
		// becomes 3600 seconds.
		tzo = tz.getRawOffset() / 1000; // get the reported timezone
										// offset in seconds

		wifi = 0;
		if (Util.isOnline(context)) {
			wifi = 1;
			if (Util.isOnWifi(context)) {
				wifi = 2;
			}
		}

		// >>> MEMORY
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// threshold stays in bytes, while availMem is converted to megabytes below.
		mam = mi.threshold;
		// Example: 2147483648 bytes of free memory divided by 1048576 gives 2048.
		maa = mi.availMem / 1048576L;
		// MemoryInfo.totalMem exists from API 16 and is kept in bytes; older devices report -1.
		if (android.os.Build.VERSION.SDK_INT >= 16) {
			mat = mi.totalMem;
		} else {
			mat = -1;
		}
		msl = mi.lowMemory;
		// <<< MEMORY
	}

	private void updateStats(Context context) {
		// update the current stats
		// >>> SCREEN
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		w = metrics.widthPixels;
		h = metrics.heightPixels;

		// Comma-joined ABI, core count, 0 for a low-end CPU or 1 otherwise, and a constant 1, for
		// example "arm64-v8a,4,1,1".
		cpu = Util.getCpuAbi() + "," + Util.getCpuCoreCount() + "," + (Util.isLowEndCpu() ? "0" : "1")
				+ "," + 1;
		// <<< SCREEN
	}

	private ErrorObject(Parcel in) { // the order of reading has to be the same
										// as the order of writing
		an = in.readString();
		v = in.readString();
		vc = in.readInt();
		lv = in.readString();
		bv = in.readString();
		uid = in.readString();
		m = in.readString();
		dv = in.readString();
		dm = in.readString();

		// dynamic data
		cpu = in.readString();
		w = in.readInt();
		h = in.readInt();

		// reserved
		ssc = in.readString();
		ssf = in.readString();

		// static data collection
		ts = in.readLong();

		// stack trace
		Object[] elements = in.readArray(null);
		st = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			st[i] = (String) elements[i];
		}

		cc = in.readString();
		lc = in.readString();
		os = in.readString();
		sdk = in.readString();
		tzo = in.readInt();
		wifi = in.readInt();
		
		// >>> MEMORY
		mam = in.readLong();
		maa = in.readLong();
		mat = in.readLong();
		// Pairs with Boolean.toString in writeToParcel; any string other than "true" parses as
		// false.
		msl = Boolean.parseBoolean(in.readString());
		// <<< MEMORY
	}

	public static final Parcelable.Creator<ErrorObject> CREATOR = new Parcelable.Creator<ErrorObject>() {
		public final ErrorObject createFromParcel(Parcel in) {
			return new ErrorObject(in);
		}

		public final ErrorObject[] newArray(int size) {
			return new ErrorObject[size];
		}

	};

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// static data collection
		dest.writeString(an);
		dest.writeString(v);
		dest.writeInt(vc);
		dest.writeString(lv);
		dest.writeString(bv);
		dest.writeString(uid);
		dest.writeString(m);
		dest.writeString(dv);
		dest.writeString(dm);

		// dynamic data
		dest.writeString(cpu);
		dest.writeInt(w);
		dest.writeInt(h);

		// reserved
		dest.writeString(ssc);
		dest.writeString(ssf);

		// static data collection
		dest.writeLong(ts);

		// stack trace
		dest.writeArray(st);

		dest.writeString(cc);
		dest.writeString(lc);
		dest.writeString(os);
		dest.writeString(sdk);
		dest.writeInt(tzo);
		dest.writeInt(wifi);
		
		// >>> MEMORY
		dest.writeLong(mam);
		dest.writeLong(maa);
		dest.writeLong(mat);
		dest.writeString(Boolean.toString(msl));
		// <<< MEMORY
	}
}
