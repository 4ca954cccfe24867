/*
 * Downloads a URL into a given file on its own thread and reports to a handler taken from
 * JallaTixViewAdapter.dialogHandler: not enough space, a progress percentage per chunk, completion
 * with the file, or a disconnect. Free space is checked against the content length before any
 * bytes are read. Another thread stops the transfer with setInterrupt(true), which the copy loop
 * tests before each 4096-byte read. Every path ends in DownloadUtils.close(this), which reads the
 * connection and both streams back through the getters.
 */
package com.jallatix.android.ads;

import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.jallatix.android.ads.msg.JallaTixUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownThread extends Thread {
	
	/**
	 * Volatile so that a true written by another thread through setInterrupt is seen by the copy
	 * loop.
	 */
	private volatile boolean interrupted;
	private File file;
	private URL url;
	private HttpURLConnection connection;
	private FileOutputStream fileOutputStream;
	private InputStream inputStream;
	private int totalBytes;
	private int downloadedBytes;
	private int progress;
	private Handler handler;
	
	public DownThread(URL url,File file)
	{
		this.url = url;
		this.file = file;
		// The handler is read when the thread is built, so JallaTixViewAdapter.dialogHandler must
		// already be set by then.
		this.handler = JallaTixViewAdapter.dialogHandler;
	}

	/**
	 * Getters for DownloadUtils.close; each returns null if run failed before that resource was
	 * opened.
	 */
	public HttpURLConnection getConnection(){
		return this.connection;
	}
	
	public FileOutputStream getFileOutputStream(){
		return this.fileOutputStream;
	}
	
	public InputStream getInputStream(){
		return this.inputStream;
	}
	
	public boolean isInterrupt(){
		return this.interrupted;
	}
	
	@Override
	public void run() {
		try{
			connection = (HttpURLConnection)url.openConnection();
			connection.setConnectTimeout(4000);
			connection.connect();
			// getContentLength gives -1 when the server sends no length, and apkSize below then
			// rounds to 0.
			totalBytes = connection.getContentLength();
			
			// Sizes are compared in MB, or in KB when less than one MB is free
			int apkSize = connection.getContentLength()/1024/1024;
			JallaTixUtility.DebugLog("availableBlocks", file.getAbsolutePath());
			StatFs stat = new StatFs(file.getParentFile().getAbsolutePath());
			// With 4096-byte blocks and 1000 free blocks this gives 4096/1024*1000/1024 = 3 MB.
			int availableMB = stat.getBlockSize()/1024*stat.getAvailableBlocks()/1024;
			if (availableMB<=0) {
				availableMB = stat.getBlockSize()*stat.getAvailableBlocks()/1024;
				apkSize = connection.getContentLength()/1024;
			}
			JallaTixUtility.DebugLog("availableBlocks", String.valueOf(availableMB));
			// Equal sizes are rejected too: a 3 MB file with 3 MB free fails.
			if (apkSize>=availableMB) {
				Message downmsg = handler.obtainMessage();
			    downmsg.what = JallaTixViewAdapter.DOWNLOAD_NOT_ENOUGH_DIRSPACE;
			    handler.sendMessage(downmsg);
				// This IOException is caught below, so the handler gets DOWNLOAD_DISCONNECT after
				// DOWNLOAD_NOT_ENOUGH_DIRSPACE.
				throw new IOException("not enought space");
			}

			inputStream = connection.getInputStream();

			if (inputStream == null)
				throw new RuntimeException("stream is null");
			fileOutputStream = new FileOutputStream(file);
			byte buff[] = new byte[4096];
			while (!interrupted) {
				int numread = inputStream.read(buff);
				if (numread == -1)
					break;
				fileOutputStream.write(buff, 0, numread);
				JallaTixUtility.DebugLog("buff", buff.toString());
				downloadedBytes += numread;
				// An unknown length (-1) shows no progress until the download completes.
				progress = totalBytes > 0 ? (int) (downloadedBytes * 100L / totalBytes) : 0;
				// One update message is sent per chunk read; 2048 of 8192 bytes gives 25.
				Message downmsg = handler.obtainMessage();
			    downmsg.what = JallaTixViewAdapter.DOWNLOAD_DIALOG_UPDATE;
				downmsg.obj = progress;
			    handler.sendMessage(downmsg);
			    JallaTixUtility.DebugLog("downLoadIndex", String.valueOf(progress));
		    }
			// A cancelled download sends no completion message, deletes the partial file, and its
			// Exception reaches the generic catch, which only logs.
			if (!interrupted) {
				Message downmsg = handler.obtainMessage();
			    downmsg.what = JallaTixViewAdapter.DOWNLOAD_COMPLETE;
			    downmsg.obj = file;
			    handler.sendMessage(downmsg);
			}else{
			    DownloadUtils.deleteTempfile(file.getAbsolutePath());
				throw new Exception("interrupt download");
			}
		}catch (IOException e1) {
			Message downmsg = handler.obtainMessage();
		    downmsg.what = JallaTixViewAdapter.DOWNLOAD_DISCONNECT;
		    handler.sendMessage(downmsg);
			JallaTixUtility.DebugLog("downloadException", e1.toString());
		} catch (Exception e) {
			JallaTixUtility.DebugLog("downloadException", e.toString());
		}
		finally {
			// Runs on success, failure and cancel alike, which also dismisses the progress dialog.
			DownloadUtils.close(this);
		}
	}

	public void setInterrupt(boolean interrupted) {
		this.interrupted = interrupted;
	}
}
