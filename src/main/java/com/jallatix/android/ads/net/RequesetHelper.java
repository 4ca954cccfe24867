/*
 * Exchanges ad messages with servers over HTTP and downloads resources. postAdRequest posts a
 * message's binary body to a fixed endpoint and returns the response only on status 200.
 * sendAdRequeset parses that response into a ResponseAdMsg, while ReportMsg sends the message and
 * ignores the reply. sendConfirm issues a GET with the message string added to a fixed path, and
 * getResourceStream reads a URL fully into bytes. Errors are logged rather than thrown, except
 * MalformedURLException from getResourceStream.
 */
package com.jallatix.android.ads.net;

import com.jallatix.android.ads.msg.IConfirmAdMsg;
import com.jallatix.android.ads.msg.IReqAdMsg;
import com.jallatix.android.ads.msg.IResAdMsg;
import com.jallatix.android.ads.msg.JallaTixUtility;
import com.jallatix.android.ads.msg.ResponseAdMsg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*JALLATIX SDK
 * 与服务器交换数据的类
 * 需求：
 * 1、发送广告请求协议
 * 2、接收广告内容
 * 3、发送M1消息*/
public final class RequesetHelper {
	HttpClient httpClient = null;

	private static HttpResponse postAdRequest(IReqAdMsg msg){
		// Each call builds a new client with one-second connect and read timeouts.
		HttpParams httpParameters = new BasicHttpParams();
		// 建立网络连接的超时时间
		HttpConnectionParams.setConnectionTimeout(httpParameters,1000);
		//操作时间
		HttpConnectionParams.setSoTimeout(httpParameters,1000);
		HttpResponse response=null;
		try {		
			HttpClient client = new DefaultHttpClient(httpParameters);
			String postUrl="http://api.adserver.example/webproxy/default.aspx";
			HttpPost post = new HttpPost(postUrl);
			post.setEntity(new ByteArrayEntity(msg.GetBinaryStream()));
			response = client.execute(post);	
			// A non-200 status returns null, just as an I/O failure does, so callers must check
			// for null.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
				return response;
			else
				JallaTixUtility.DebugLog("JallaTixSDK", "Server has no response");
		} catch (IOException e) {			
			// Only IOException is caught here; other exceptions reach the caller.
			JallaTixUtility.DebugLog("Connection", "error");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 读取输入流的全部字节
	 */
	public static byte[] convertInputStreamToByteArray(InputStream in)
			throws IOException {
		// Reads one byte at a time until -1, so an empty stream gives an empty array. The stream
		// is not closed here; the caller owns it.
		BufferedInputStream bis = new BufferedInputStream(in);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int result = bis.read();
		JallaTixUtility.DebugLog("jdoe set it", "is it here?");
		while (result != -1) {
			buf.write(result);
			result = bis.read();
		}
		return buf.toByteArray();
	}

	public  void ReportMsg(IReqAdMsg msg){		
		// The response is dropped, so the caller gets no sign of success or failure.
		postAdRequest(msg);
	}

	/**
	 * 下载URL指向的资源
	 */
	public byte[] getResourceStream(String url) throws MalformedURLException {
		URL my_url = new URL(url);

		byte[] data;
		// try-with-resources closes the stream. An I/O failure returns an empty array, so a
		// failure and an empty resource both give length 0.
		try (InputStream in = my_url.openStream()) {
			data = convertInputStreamToByteArray(in);
		} catch (IOException e) {
			JallaTixUtility.DebugLog("io", e.toString());
			data = new byte[0];
		}
		return data;
	}

	public  IResAdMsg sendAdRequeset(IReqAdMsg msg) {
		JallaTixUtility.DebugLog("RequestAd", msg.toString());
		HttpResponse response = postAdRequest(msg);		
		// A ResponseAdMsg is always returned; when no response arrives, getStatusID stays at its
		// default 0, which callers can use to spot failure.
		IResAdMsg resMsg=new ResponseAdMsg();
		if(null!=response){
			try {
				InputStream instr=response.getEntity().getContent();	
				// fillByStream closes this stream itself.
				resMsg.fillByStream(instr);				
			} catch (Throwable e) {
				JallaTixUtility.DebugLog("JallaTixSDK", "get response stream error");
			}
		}
		return resMsg;
	}

	/*发送M1消息*/
	public  void sendConfirm(IConfirmAdMsg msg) {
		// The string is added to the path as is, with no URL encoding.
		String cfmStr = msg.GetBinaryString();
		StringBuilder sb = new StringBuilder();
		sb.append("http://trc.adserver.example/trc/M1/");
		sb.append(cfmStr);
		String cfmURL = sb.toString();
		JallaTixUtility.DebugLog("CreateM1", cfmURL);

		// These timeouts are three seconds, longer than the one second used for ad requests.
		HttpParams httpParameters = new BasicHttpParams();
		// 建立网络连接的超时时间
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		// 操作时间
		HttpConnectionParams.setSoTimeout(httpParameters, 3000);
		HttpClient conn = new DefaultHttpClient(httpParameters);
		JallaTixUtility.DebugLog("M1 messages", cfmURL);
		try {
			HttpGet httpRequest = new HttpGet(cfmURL);
			HttpResponse response = conn.execute(httpRequest);
			// The result is only logged; the method returns nothing.
			if (response.getStatusLine().getStatusCode() != 200) {
				JallaTixUtility.DebugLog("GET", "Bad Request!");
				if (cfmURL != null) {
					JallaTixUtility.DebugLog("Bing", cfmURL);
				}
			} else {
				JallaTixUtility.DebugLog("M1", cfmURL);
			}
		} catch (Throwable tr) {
			// Every failure, including runtime exceptions, is caught and logged here.
			JallaTixUtility.DebugLog("sendConfirm Error", tr.getMessage());
		}
	}
}
