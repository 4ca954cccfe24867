/*
 * Runs a single APK download through static state. initDialog must be called first, since
 * downloadFile, close and openFile use the stored context or dialog. downloadFile makes a
 * temporary .apk file, shows the dialog and starts a DownThread. downloadInterrupt stops that
 * thread, close releases its resources, and openFile passes the finished file to the package
 * installer. Only the most recently started thread is held, so a second download replaces the
 * first in downloadThread.
 */
package com.jallatix.android.ads;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.jallatix.android.ads.msg.JallaTixUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {
	private static DownThread downloadThread;
	private static File tempFile;
	private static String fileName;
	private static String tempFilePath;
	private static URL url;
	private static DownloadProgressDialog progressDialog;
	public static Context context;
	

	/**
	 * Called from the DownThread finally block; null checks cover a thread that failed before
	 * opening a stream or connection.
	 */
	public static void close(DownThread downloadThread) {
		HttpURLConnection connection = downloadThread.getConnection();
		FileOutputStream fileOutputStream = downloadThread.getFileOutputStream();
		InputStream inputStream = downloadThread.getInputStream();
		progressDialog.dismiss();
		if (fileOutputStream != null) {
			try {
				fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (connection != null) {
			connection.disconnect();
		}
	}
	/**
	 * Used when a download is cancelled; a missing file is ignored.
	 */
	public static void deleteTempfile(String aPath){
		File aFile = new File(aPath);
		if (aFile.exists()) {
			aFile.delete();
		}
	}
	public static synchronized void downloadFile(String fileUrl) throws IOException {
		url = new URL(fileUrl);
		// A URL ending in "/files/game.apk" gives "game"; the URL needs a dot after its last slash
		// or substring throws.
		fileName = fileUrl.substring(fileUrl.lastIndexOf("/")+1,fileUrl.lastIndexOf("."));
		// createTempFile needs a prefix of at least three characters
		if (fileName.length() < 3) fileName += "_apk";
		try {
			tempFile = File.createTempFile(fileName,".apk");
		} catch (IOException e) {
			// Fall back to the app's files directory
			tempFile = File.createTempFile(fileName, ".apk", context.getFilesDir());
			// Mode 644 grants read access to all users, as files under getFilesDir are otherwise
			// private to the app.
			String cmd = "chmod 644 "+tempFile.getAbsolutePath();
			Runtime.getRuntime().exec(cmd);
		} 
		tempFilePath = tempFile.getAbsolutePath();
		// The dialog is shown before the thread starts, because close dismisses it when the thread
		// ends.
		progressDialog.show();
		downloadThread = new DownThread(url,tempFile);
		downloadThread.start();
	}

	public static void downloadInterrupt() {
		if (downloadThread != null) {
			// Sets both the thread's interrupt status, which setDialogProgress checks, and the
			// flag that the copy loop tests.
			downloadThread.interrupt();
			downloadThread.setInterrupt(true);
		}
		JallaTixUtility.DebugLog("11", String.valueOf(1));
	}

	/**
	 * Must run before downloadFile, as it stores the context and builds the dialog used elsewhere.
	 */
	public static void initDialog(Context aContext) {
		context = aContext;
		progressDialog = new DownloadProgressDialog(context);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage("Downloading the file ...");
		progressDialog.setCancelable(true);
		progressDialog.setButton("Cancel", new DownloadCancelListener());
	}

	public static void openFile(File aTempFile) {
		JallaTixUtility.DebugLog("OpenFile", aTempFile.getName());
		Intent intent = new Intent();
		// Needed because startActivity is called on a stored Context that may not be an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);

		String type = "application/vnd.android.package-archive";

		intent.setDataAndType(Uri.fromFile(aTempFile), type);
		context.startActivity(intent);
	}

	public static void setDialogProgress(int value) {
		// Checks Thread.isInterrupted, so updates stop once downloadInterrupt has called
		// interrupt().
		if (downloadThread != null && !downloadThread.isInterrupted()
				&& progressDialog != null) {
			progressDialog.setProgress(value);
			JallaTixUtility.DebugLog("ProgressBar", Integer.toString(value));
		}
	}
}
