/*
 * Downloads bytes with HTTP GET and caches ad images as files in the app's cache directory. load
 * returns the cache file when it exists; otherwise it calls fetch and writes the bytes to the file
 * before returning them. fetch is also called directly, without caching, for config and report
 * URLs. Both paths read the whole body into memory through read.
 */
package com.brarelix.android.ads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载广告图片，缓存在应用的缓存目录中
 */
final class AdImageLoader {

	private AdImageLoader() {
	}

	static byte[] load(Context context, String url) throws IOException {
		// The file name comes from the URL's hash code, so the same URL always maps to the same
		// file, and an existing file is returned as it is.
		File file = new File(context.getCacheDir(), "ad" + Integer.toHexString(url.hashCode()));
		if (file.exists()) {
			return read(new FileInputStream(file));
		}
		byte[] bytes = fetch(url);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(bytes);
		} finally {
			out.close();
		}
		return bytes;
	}

	/** GET url 的内容，非200时抛出IOException */
	static byte[] fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Five-second connect and read limits; a timeout surfaces as an IOException to the caller.
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
			}
			return read(connection.getInputStream());
		} finally {
			// Runs on both the success path and the error path, including after the non-200
			// exception.
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// read always closes the stream it is given, so callers must not use that stream
			// again.
			in.close();
		}
	}
}
