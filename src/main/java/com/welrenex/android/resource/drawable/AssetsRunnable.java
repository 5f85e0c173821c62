package com.welrenex.android.resource.drawable;

import com.welrenex.context.WelreNexContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;

import llc.ufwa.data.resource.provider.ResourceProvider;
import llc.ufwa.util.StreamUtil;
import llc.ufwa.util.WebUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads the configuration's assets (URLs split by commas) into the private folder "assets", each under the last
 * part of its path; one already there is kept, and one that fails is left for the next time.
 */
public class AssetsRunnable {

	private static final Logger logger = LoggerFactory.getLogger(AssetsRunnable.class);

	private final WelreNexContext context;
	private final ResourceProvider<String> assets;

	public AssetsRunnable(WelreNexContext context, ResourceProvider<String> assets) {
		this.context = context;
		this.assets = assets;
	}

	public void downloadThem() {
		String list;
		try {
			list = assets.provide();
		} catch (Exception e) {
			logger.error("no assets", e);
			return;
		}
		if (list == null) {
			return;
		}
		File dir = context.getPrivateDir("assets");
		for (String asset : list.split(",")) {
			asset = asset.trim();
			if (asset.isEmpty()) {
				continue;
			}
			try {
				URL url = new URL(asset);
				File file = new File(dir, new File(url.getPath()).getName());
				if (!file.isFile()) {
					File part = new File(dir, file.getName() + ".part");
					try (InputStream in = WebUtil.doGetInputStream(url, new HashMap<String, String>());
							OutputStream out = new FileOutputStream(part)) {
						StreamUtil.copyTo(in, out);
					}
					part.renameTo(file);
				}
			} catch (Exception e) {
				logger.error("asset " + asset + " not downloaded", e);
			}
		}
	}
}
