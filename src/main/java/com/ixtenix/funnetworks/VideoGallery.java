/*
 * Keeps a local copy of the video gallery's HTML bundle and its JSON data under vghtml/extract in
 * app storage, driven by URLs, names and timestamps kept in the "prefs" shared preferences.
 * refresh runs downloadAndExtract first and fetches data only once the bundle is in place. Both
 * static steps return false when the gallery is unsupported, and return true at once when a
 * redirect URL is set, so nothing is downloaded then. The zip's file name doubles as its SHA-1 hex
 * digest, checked before extraction, and the name of the last extracted zip is stored so an
 * unchanged bundle is not fetched twice. Data fetches are serialized on a static lock and stamped
 * with videoGalleryTs to honor a maximum age.
 */
package com.ixtenix.funnetworks;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.news.SoftNewsManager;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.springframework.util.FileCopyUtils;

public class VideoGallery {
	public static final String TAG = VideoGallery.class.getName();

	/**
	 * Static, so data fetches from every instance and thread share one lock and never write
	 * data.json at the same time.
	 */
	private static Object downloadLock = new Object();
	public Activity activity;

	public VideoGallery(Activity activity) {
		this.activity = activity;
	}

	public static boolean isSupported() {
		return FunNetworks.isVideoSharingGallery() && !isDisabled();
	}

	/** The gallery needs Jelly Bean or later. */
	public static boolean isDisabled() {
		return !Util.isJellyBean();
	}

	/** Downloads the gallery if it changed, then its data, as a grid download does. */
	public final void refresh(boolean skipDownloadsInNewThread) {
		// A false result (unsupported, no URL, skipped download, bad hash or failed extraction)
		// means the data fetch is not attempted at all.
		if (downloadAndExtract(activity, skipDownloadsInNewThread)) {
			fetchData(skipDownloadsInNewThread);
		}
	}

	public static boolean downloadAndExtract(Activity activity, boolean skipDownloadsInNewThread) {
		if (isSupported() == false) {
			return false;
		}

		if (getRedirectUrl(activity) != null) {
			return true;
		}

		String url = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryHtmlUrl", null);
		if (url == null)
			return false;

		String lastExtractedZip = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryLastExtractedZip", null);
		String urlParts[] = url.split("/");
		String zipName = urlParts[urlParts.length - 1];
		// The bundle counts as current only if the URL's last path segment matches the stored name
		// and both index.html and play.html survive on disk; otherwise it is downloaded again.
		if (zipName.equals(lastExtractedZip)) {
			File extractDir = new File(new File(Util.getStorageDir(activity), "vghtml"), "extract");
			File indexFile = new File(extractDir, "index.html");
			File playFile = new File(extractDir, "play.html");
			if (indexFile.exists() && playFile.exists())
				return true;
		}

		// With the flag set, a missing or stale bundle is not downloaded here, and refresh then
		// skips fetching data as well.
		if (skipDownloadsInNewThread) {
			return false;
		}

		File downloadDir = new File(new File(Util.getStorageDir(activity), "vghtml"), "download");
		downloadDir.mkdirs();

		File zipFile = new File(downloadDir, zipName);

		SoftNewsManager.downloadToFile(url, zipFile);

		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			FileInputStream fis = new FileInputStream(zipFile);
			try {
				byte[] dataBytes = new byte[1024 * 4];
				int nread = 0;
				while ((nread = fis.read(dataBytes)) != -1) {
					md.update(dataBytes, 0, nread);
				}
			} finally {
				fis.close();
			}
			byte[] mdbytes = md.digest();
			String sha1 = Util.toHexString(mdbytes);
			// The name without ".zip" must equal the hex of the file's SHA-1, so a URL ending in
			// "<digest>.zip" whose bytes hash to anything else is rejected before extraction.
			String fileHash = zipName.replace(".zip", "");
			if (fileHash.equals(sha1) == false) {
				return false;
			}

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		File extractDir = new File(new File(Util.getStorageDir(activity), "vghtml"), "extract");
		// The old tree is deleted, data.json included, and the stored zip name and timestamp are
		// reset before extracting. If extraction then fails partway, the next call sees no
		// matching name and downloads again, and the reset timestamp forces a fresh data fetch.
		SoftNewsManager.deltree(extractDir);

		activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
				.edit()
				.putString("videoGalleryLastExtractedZip", "")
				.putLong("videoGalleryTs", 0)
				.commit();

		extractDir.mkdirs();
		File noMediaFile = new File(extractDir, ".nomedia");
		ZipFile zip = null;
		InputStream is = null;
		FileOutputStream fos = null;

		try {
			// An empty .nomedia file asks the Android media scanner to skip the extracted files.
			noMediaFile.createNewFile();
			zip = new ZipFile(zipFile);
			Enumeration<?> enu = zip.entries();
			while (enu.hasMoreElements()) {
				ZipEntry ze = (ZipEntry) enu.nextElement();

				// Entry names go through Util.sanitizePath before being joined to extractDir, for
				// directories and files alike.
				String name = Util.sanitizePath(ze.getName());
				if (ze.isDirectory()) {
					new File(extractDir, name).mkdirs();
					continue;

				} else {
					File fmd = new File(extractDir, name);
					fmd = fmd.getParentFile();
					if (fmd.exists() == false) {
						fmd.mkdirs();
					}
				}

				is = zip.getInputStream(ze);
				fos = new FileOutputStream(new File(extractDir, name));
				BufferedOutputStream bos = new BufferedOutputStream(fos, 1024 * 4);
				byte[] bbuf = new byte[1024 * 4];
				int len;
				while ((len = is.read(bbuf)) != -1) {
					fos.write(bbuf, 0, len);
				}
				bos.close();
				fos.close();
				is.close();
			}
			zip.close();
			// The zip is deleted and its name recorded only after every entry was written; any
			// exception falls through to return false with the name still cleared.
			zipFile.delete();
			activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
					.edit()
					.putString("videoGalleryLastExtractedZip", zipName)
					.commit();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try { if (is != null) is.close(); } catch (Exception e) { }
			try { if (fos != null) fos.close(); } catch (Exception e) { }
			try { if (zip != null) zip.close(); } catch (Exception e) { }
		}

		return false;
	}

	public final boolean fetchData(boolean onlyFetchAndUseCache) {
		return fetchDataJson(activity, onlyFetchAndUseCache);
	}

	public static File getDataFile(Context c) {
		File extractDir = new File(new File(Util.getStorageDir(c), "vghtml"), "extract");
		extractDir.mkdirs();
		return new File(extractDir, "data.json");
	}

	public static boolean fetchDataJson(Activity activity, boolean onlyFetchAndUseCache) {
		if (isSupported() == false) {
			return false;
		}

		if (getRedirectUrl(activity) != null) {
			return true;
		}

		boolean r = false;

		long ts = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getLong("videoGalleryTs", 0);
		// The maximum age is stored as a string of milliseconds, defaulting to 86,400,000 (24
		// hours); a value that does not parse as a long throws NumberFormatException from here.
		long videoGalleryMaxAge = Long.parseLong(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("videoGalleryMaxAge", Long.toString(1000 * 60 * 60 * 24)));

		File extractDir = new File(new File(Util.getStorageDir(activity), "vghtml"), "extract");
		extractDir.mkdirs();
		File dataFile = getDataFile(activity);

		// Cache hit: for example, a timestamp 3 hours old against the 24-hour default returns true
		// without any network call.
		if (dataFile.exists() && (System.currentTimeMillis() - ts) <= videoGalleryMaxAge) {
			r = true;

		} else if (onlyFetchAndUseCache) {
			if (dataFile.exists()) {
				try {
					byte[] data = FileCopyUtils.copyToByteArray(new FileInputStream(dataFile));
					String jsonStr = new String(data, "UTF-8");
					JSONObject obj = new JSONObject(jsonStr);
					r = true;

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return r;

		} else {
			// The stored timestamp goes into the request URL, and a 204 response still stamps it,
			// so later calls reuse the existing file until the max age passes again.
			String url = FunNetworks.buildVideoGalleryUrl(activity, FunNetworks.isUseApps2(activity), ts);

			new StringBuilder().append("Fetching ").append(url);

			synchronized (downloadLock) {
				int statusCode = SoftNewsManager.downloadUrlToFile(url, dataFile, true);
				if (statusCode == 204) {
					activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
							.edit()
							.putLong("videoGalleryTs", System.currentTimeMillis())
							.commit();
				} else if (statusCode != 200) {
					// a failed fetch is not stamped, so the next one tries again
					return r;
				}
			}

			// After a 200 or 204 the file on disk must exist and parse as JSON before the
			// timestamp is stamped and true returned.
			if (dataFile.exists()) {
				try {
					byte[] data = FileCopyUtils.copyToByteArray(new FileInputStream(dataFile));
					String jsonStr = new String(data, "UTF-8");
					JSONObject obj = new JSONObject(jsonStr);

				} catch (Exception e) {
					e.printStackTrace();
					return r;
				}
			} else {
				return r;
			}

			activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
					.edit()
					.putLong("videoGalleryTs", System.currentTimeMillis())
					.commit();

			r = true;
		}

		return r;
	}

	/**
	 * The vGRUCS URL wins only when it is set and the age gate is confirmed; otherwise
	 * videoGalleryRedirectUrl is returned, which may be null.
	 */
	public static String getRedirectUrl(Context c) {
		SharedPreferences p = c.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String normal = p.getString("videoGalleryRedirectUrl", null);
		String childsafe = p.getString("vGRUCS", null);
		if (childsafe != null && !FunNetworks.isAgeGateConfirmed(c)) {
			return normal;
		}
		if (childsafe != null) {
			return childsafe;
		}
		return normal;
	}

}
