package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.ixtenix.funnetworks.FunNetworks;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.springframework.util.FileCopyUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Helpers shared by the FunNetworks parts: network state, device and app facts, ids, hashes,
 * stored data files, the URL cache and threads.
 */
public class Util {

	private static final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private static String cachedDid;
	private static String cachedUid;

	// ---- network

	/** The active network, or null when there is none. */
	public static NetworkInfo getActiveNetworkInfo(Context context) {
		return ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
	}

	public static boolean isOnline(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	public static boolean isOnWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	// ---- device and app

	public static String getLanguageCode() {
		return Locale.getDefault().getLanguage();
	}

	/** The country of the SIM, or null when unknown. */
	public static String getRegionId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String iso = tm == null ? null : tm.getSimCountryIso();
		return iso == null || iso.length() == 0 ? null : iso;
	}

	public static String getCpuAbi() {
		return Build.SUPPORTED_ABIS[0];
	}

	public static int getCpuCoreCount() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** An ARM CPU older than ARMv7. */
	public static boolean isLowEndCpu() {
		return "armeabi".equals(getCpuAbi());
	}

	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}

	/** The player's notification setting (settings screen), off until the player turns it on. */
	public static boolean isO7MessageEnabled(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getBoolean("notifications", false);
	}

	public static boolean isAnalyticsAllowed(Context context) {
		return true;
	}

	public static boolean shouldReportErrors(Context context) {
		return true;
	}

	public static boolean isRandomUserIdAllowed(Context context) {
		return true;
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The app's version code: stored grid data from another version is dropped. */
	public static int getDataVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	public static boolean isAppInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether the package is installed and enabled, so that its features can be used. */
	public static boolean isPackageEligible(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** The apps the user installed (package names). */
	public static Object getIasInfo(Context context) {
		JSONArray apps = new JSONArray();
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.applicationInfo == null || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				apps.put(info.packageName);
			}
		}
		return apps;
	}

	/** The device's memory in MB. */
	public static Object getAmrInfo(Context context) {
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
		return info.totalMem / (1024 * 1024);
	}

	public static boolean isActivityValid(Activity activity) {
		return activity != null && !activity.isFinishing() && !activity.isDestroyed();
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// ---- ids

	/**
	 * The device id (uid false) or the user id (uid true): 32 hex digits, generated once and kept
	 * in files/data/.udid or .uid until the backend asks for a new one.
	 */
	public static synchronized String getDeviceId(Context context, boolean uid) {
		String id = uid ? cachedUid : cachedDid;
		if (id != null) {
			return id;
		}
		File file = new File(new File(context.getFilesDir(), "data"), uid ? ".uid" : ".udid");
		try {
			id = file.exists() ? readFile(file).trim() : null;
			if (id == null || id.length() < 8) {
				id = UUID.randomUUID().toString().replace("-", "");
				file.getParentFile().mkdirs();
				writeFile(file, id);
			}
		} catch (IOException e) {
			id = UUID.randomUUID().toString().replace("-", "");
		}
		if (uid) {
			cachedUid = id;
		} else {
			cachedDid = id;
		}
		return id;
	}

	public static String getDeviceId(Context context) {
		return getDeviceId(context, false);
	}

	/** The id the backend knows this install by: the user id or the device id, as FunNetworks uses. */
	public static String getUdid(Context context) {
		return getDeviceId(context, FunNetworks.isUseUid());
	}

	public static synchronized void clearCachedDIDs() {
		cachedDid = null;
		cachedUid = null;
	}

	// ---- hashes

	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static String getSha1Hex(byte[] bytes) {
		try {
			return toHexString(MessageDigest.getInstance("SHA-1").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** SHA-1 of the string's UTF-8 bytes, in hex. */
	public static String computeHash(String s) {
		try {
			return getSha1Hex(s.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- files

	/** The root of downloaded content (html/, vghtml/, videonews/). */
	public static File getStorageDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	/** A zip entry name made relative and freed of "." and ".." parts, so it stays inside its folder. */
	public static String sanitizePath(String path) {
		StringBuilder sb = new StringBuilder();
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.length() == 0 || part.equals(".") || part.equals("..")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('/');
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/** Stores a data file (in the app's files folder) under the name. */
	public static void storeData(Context context, String name, String data) throws IOException {
		writeFile(context.getFileStreamPath(name), data);
	}

	public static boolean fileExists(Context context, String name) {
		return context.getFileStreamPath(name).exists();
	}

	public static void removeData(Context context, String name) {
		context.getFileStreamPath(name).delete();
	}

	/** When the data file was stored, 0 when there is none. */
	public static long getDataTimestamp(Context context, String name) {
		return context.getFileStreamPath(name).lastModified();
	}

	/** Binds a stored JSON data file to the class's fields; unknown keys are ignored. */
	public static <T> T readData(Context context, String name, Class<T> cls) throws IOException {
		return mapper.readValue(context.getFileStreamPath(name), cls);
	}

	/** The stored data file's text. */
	public static String readData(Context context, String name) throws IOException {
		return readFile(context.getFileStreamPath(name));
	}

	private static String readFile(File file) throws IOException {
		return streamToString(new FileInputStream(file));
	}

	private static void writeFile(File file, String data) throws IOException {
		FileCopyUtils.copy(data, new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
	}

	// ---- URL cache: files/F_<last path part>#<encoded URL>

	public static String fileNameFromUrl(URL url) {
		try {
			String path = url.getPath();
			return "F_" + path.substring(path.lastIndexOf('/') + 1) + "#" + URLEncoder.encode(url.toString(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static URL urlFromFileName(String fileName) {
		try {
			return new URL(URLDecoder.decode(fileName.substring(fileName.lastIndexOf('#') + 1), "UTF-8"));
		} catch (IOException e) {
			return null;
		}
	}

	/** The cached copy of the URL, or null. */
	public static File getFromCache(Context context, URL url) {
		File file = context.getFileStreamPath(fileNameFromUrl(url));
		return file.exists() ? file : null;
	}

	/** Downloads the URL into the cache; null when that fails. */
	public static File fetchToCache(Context context, URL url) {
		File file = context.getFileStreamPath(fileNameFromUrl(url));
		File part = new File(file.getPath() + ".part");
		try {
			InputStream in = url.openStream();
			FileCopyUtils.copy(in, new FileOutputStream(part));
			return part.renameTo(file) ? file : null;
		} catch (IOException e) {
			part.delete();
			return null;
		}
	}

	/** The cached image of the URL, or null when it isn't cached. */
	public static Drawable loadDrawable(Context context, URL url) {
		File file = getFromCache(context, url);
		if (file == null) {
			return null;
		}
		BitmapDrawable drawable = new BitmapDrawable(context.getResources(), file.getPath());
		return drawable.getBitmap() == null ? null : drawable;
	}

	// ---- dialogs: fonts, drawables and sizes

	/** The font at the asset path, or null when the path is empty or the font can't be loaded. */
	public static Typeface loadTypeface(String path, AssetManager assets) {
		if (path == null || path.length() == 0) {
			return null;
		}
		try {
			return Typeface.createFromAsset(assets, path);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** A bitmap copy of the drawable at its intrinsic size, or at its bounds when it has none. */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		Rect bounds = drawable.copyBounds();
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : Math.max(1, bounds.width());
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : Math.max(1, bounds.height());
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(bounds);
		return bitmap;
	}

	public static Drawable getDrawable(int resId, Context context) {
		return context.getResources().getDrawable(resId, context.getTheme());
	}

	/** The nine-patch image with the given content padding; other drawables come as they are. */
	public static Drawable createNinePatchDrawable(int resId, Context context, Rect padding) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
		if (bitmap == null || !NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
			return getDrawable(resId, context);
		}
		return new NinePatchDrawable(context.getResources(), bitmap, bitmap.getNinePatchChunk(), padding, null);
	}

	public static int dpToPx(Context context, int dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	// ---- threads and views

	public static boolean isOnUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	public static void ensureUiThread() {
		if (!isOnUiThread()) {
			throw new IllegalStateException("must run on the UI thread");
		}
	}

	public static void ensureNotUiThread() {
		if (isOnUiThread()) {
			throw new IllegalStateException("must not run on the UI thread");
		}
	}

	public static void hideSoftKeyboard(Context context, View view) {
		((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FunNetworks.SHARED_PREFERENCES, Context.MODE_PRIVATE);
	}

	// ---- interstitial and video gallery

	/** The referral id of the install; null, as no install referrer reaches this app. */
	public static String getReferralId(Context context) {
		return null;
	}

	/** Binds JSON text to the class's fields; unknown keys are ignored. */
	public static <T> T deserialize(String json, Class<T> cls) throws IOException {
		return mapper.readValue(json, cls);
	}

	// ---- crash reports and the ANR watchdog

	/** Posts {@code r} to the main thread's queue, from any thread. */
	public static void postOnMainThread(Runnable r) {
		new android.os.Handler(Looper.getMainLooper()).post(r);
	}

	/** Deletes the folder and all it holds; false when it is still there. */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDirectory(f);
				} else {
					f.delete();
				}
			}
		}
		return dir.delete();
	}

	/** Packs the files, each under its own name, into one zip file; false when that fails. */
	public static boolean zipFiles(String[] paths, String zipPath) {
		try {
			java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zipPath));
			try {
				for (String path : paths) {
					File file = new File(path);
					out.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
					InputStream in = new FileInputStream(file);
					try {
						org.springframework.util.StreamUtils.copy(in, out);
					} finally {
						in.close();
					}
					out.closeEntry();
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// ---- ads

	/** Stores the object as a JSON data file under the name. */
	public static void ObjToJSON(Context context, String name, Object o) throws IOException {
		storeData(context, name, ObjToJSON(o));
	}

	/** The object's public fields as JSON text. */
	public static String ObjToJSON(Object o) throws IOException {
		return mapper.writeValueAsString(o);
	}

	/** The packages the user installed, comma-separated. */
	public static String getInstalledApps(Context context) {
		JSONArray apps = (JSONArray) getIasInfo(context);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < apps.length(); i++) {
			sb.append(i == 0 ? "" : ",").append(apps.optString(i));
		}
		return sb.toString();
	}

	/** The first non-loopback IPv4 address of the device, or null. */
	public static String getIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && addr instanceof Inet4Address) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			// no address
		}
		return null;
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getNetworkOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
	}

	public static String getSimOperator(Context context) {
		return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
	}

	/** The active network's type name (e.g. WIFI, MOBILE), or null when offline. */
	public static String getConnTypeName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? null : info.getTypeName();
	}

	/** The active network's subtype name (e.g. LTE), or null when offline. */
	public static String getConnSubtypeName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? null : info.getSubtypeName();
	}

	public static String readAsset(String path, Context context) throws IOException {
		return streamToString(context.getAssets().open(path));
	}

	/** The stream's text (UTF-8); the stream is closed. */
	public static String streamToString(InputStream in) throws IOException {
		return FileCopyUtils.copyToString(new InputStreamReader(in, "UTF-8"));
	}

	/** Full screen: the system bars stay hidden until swiped in, and hide again by themselves. */
	public static void enableImmersiveMode(Activity activity) {
		enableImmersiveMode(activity.getWindow());
	}

	public static void enableImmersiveMode(Window window) {
		window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
	}

	/** An OK dialog with the message (and the title, unless -1); with finish, the activity ends when it closes. */
	public static void showDialog(final Activity activity, int titleId, int messageId, boolean finish) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
				.setMessage(messageId).setPositiveButton(android.R.string.ok, null);
		if (titleId != -1) {
			builder.setTitle(titleId);
		}
		android.app.AlertDialog dialog = builder.create();
		if (finish) {
			dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(android.content.DialogInterface d) {
					activity.finish();
				}
			});
		}
		dialog.show();
	}
}
