/*
 * Sends one HTTP request to a fixed URL and reports the outcome both as a returned HttpResult and
 * through an optional HttpCallback. execute uses GET when no parameter list is given, and
 * otherwise POST with a form-encoded body built by buildParams. It then reads the reply through
 * readStream and unwraps gzip when the server says so. For https URLs, and only when PushUtil asks
 * for it, verifyCertificate installs a TLS socket factory as the process default before
 * connecting.
 */
package com.pingan.papush.push.net;

import android.text.TextUtils;

import com.pingan.papush.base.PushLog;
import com.pingan.papush.push.util.PushUtil;
import com.ixreza.agent.android.instrumentation.HttpInstrumentation;
import com.ixreza.agent.android.instrumentation.Instrumented;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/** 
 * http请求
 */
@Instrumented
public class HttpRequest {
	
	private final String TAG = "PAPush.HttpRequest";

	/**
	 * url and callback are set once in the constructor and reused by each execute call, so one
	 * instance can be run repeatedly against the same address.
	 */
	String url;
	HttpCallback callback;
	
	public HttpRequest(String url, HttpCallback callback) {
		super();
		this.url = url;
		this.callback = callback;
	}
	
	/**
	 * 构建http请求参数
	 * @param params:http请求参数
	 * @return 参数
	 */
	private String buildParams(List<NameValuePair> params) {
		// Pairs with an empty name or value are skipped, and only values are URL-encoded. For
		// example, [a=1, b="", c="x y"] gives "a=1&c=x+y". If every pair is skipped the result is
		// an empty string, while a null or empty list gives null.
		if (params == null || params.isEmpty()) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		boolean first = true;
		for (NameValuePair pair : params) {
			String name = pair.getName();
			String value = pair.getValue();
			if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(name)) {
				if (first) {
					first = false;
				} else {
					buffer.append("&");
				}
				
				try {
					buffer.append(String.format("%s=%s", name, URLEncoder.encode(value, "UTF-8")));
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return buffer.toString();
	}
	
	
	
	/**
	 * Drains the whole stream in 1 KB chunks and decodes it with the platform default charset.
	 * Returns null for a null stream or on any read error, and closes the stream in every case.
	 */
	public String readStream(InputStream inputStream) {
		if (inputStream == null) {
			return null;
		}

		try {
			ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = inputStream.read(buffer)) != -1) {
				bytestream.write(buffer, 0, length);
			}
			bytestream.close();
			byte[] data = bytestream.toByteArray();
			return new String(data);
		} catch (Exception e) {
			PushLog.error(TAG, e.toString());
			return null;
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					PushLog.error(TAG, e.toString());
				}
			}
		}
	}
	/**
	 * http请求
	 * @param params
	 * @return http返回码及http返回结果
	 */
	public HttpResult execute(List<NameValuePair> params) {
	    HttpResult result = new HttpResult();
	    HttpURLConnection conn = null;
	    try {
	    URL url1 = new URL(url);
			boolean needVerifyCertificate = PushUtil.needVerifyCertificate();
			PushLog.debug(TAG, "executeSynchronous :" + url1.toString());
			PushLog.debug(TAG, "needVerifyCertificate :" + needVerifyCertificate);
			// A plain connection is used for http URLs or when verification is off. Otherwise the
			// https path runs, and if verifyCertificate reports failure, a fresh connection
			// replaces the one already opened.
			if (!url.startsWith("https") || !needVerifyCertificate) {
				conn = (HttpURLConnection) HttpInstrumentation.openConnection(url1
						.openConnection());
			}else{
				HttpsURLConnection httpsConn = (HttpsURLConnection) HttpInstrumentation.openConnection(url1.openConnection());
				conn = httpsConn;
				boolean verifyCertificateSuccess = verifyCertificate(httpsConn);
				PushLog.debug(TAG, "verifyCertificateSuccess :" + verifyCertificateSuccess);
				if (!verifyCertificateSuccess) {
					conn = (HttpURLConnection) HttpInstrumentation.openConnection(url1
							.openConnection());
				}
			}
			// Both timeouts are 8 s, so a silent server makes the call fail through the catch
			// below with status -1.
			conn.setReadTimeout(8 * 1000);
			conn.setConnectTimeout(8 * 1000);
			conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
	      conn.setRequestProperty("Accept-Encoding", "gzip");
	      // Asking the server to close keeps each request on its own connection, which matches the
	      // disconnect in finally.
	      conn.setRequestProperty("connection", "Close");
		  // A non-null but empty list still sends a POST. buildParams then returns null, nothing
		  // is written, and the body is empty.
		  if (params!= null) {
				// 采用POST方式
			    conn.setRequestMethod("POST");
			    conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				String body = buildParams (params);

				if (!TextUtils.isEmpty(body)) {
					os.write(body.getBytes("utf-8"));
				}
				os.flush();
				os.close();
			} else {
				// 采用GET方式
				conn.setRequestMethod("GET");
			}
	      conn.connect();
	      
	      result.statusCode = conn.getResponseCode();
	      InputStream stream;
	      // Only 200 counts as success. Any other code, including other 2xx codes, is read from
	      // the error stream and reported through requestError.
	      if (200 == result.statusCode) {
	    	  stream = conn.getInputStream();
	      }
	      else{
	    	  stream = conn.getErrorStream();
	      }
	      String contentEncoding = conn.getContentEncoding(); 
		 // The header is matched by substring, so "gzip" alone or a list that includes gzip both
		 // trigger decompression.
		 if (contentEncoding!=null &&  contentEncoding.contains("gzip")) { 
			PushLog.error(TAG, "GZIPInputStream ==== ");
			stream = new GZIPInputStream(stream); 
		 } 

	      result.body = readStream(stream);
	 
	      if (200 == result.statusCode) {
	    	  if(callback != null){
	    		  callback.requestSuccess(result.body);
	    	  }
	      }
	      else {
	    	  PushLog.error(TAG, "ERROR CODE IS: " + result.statusCode
					+ ",ERROR MSG Is:" + result.body);
	    	  if(callback != null){
	    		  callback.requestError(result.statusCode, new Exception(result.body));
	    	  }
	      }

	    } catch (Exception e) {
	    	// Any failure, from a malformed URL to a timeout, ends here. statusCode keeps whatever
	    	// was set before the failure (0 if nothing was), body holds the exception message, the
	    	// callback gets -1, and finally still disconnects.
	    	PushLog.debug(TAG, "http connection error： "+e);
	      result.body = e.getMessage();
	      if(callback != null){
	    	  callback.requestError(-1, e);
	      }
	      return result;
	    } finally {
	      if (conn != null) {
	        conn.disconnect();
	      }
	    }
	    return result;
	  }
	/**
	 * Builds a TLS context with default key and trust managers and sets its socket factory as the
	 * HttpsURLConnection default. Returns false only if that setup throws.
	 */
	private boolean verifyCertificate(HttpsURLConnection httpsConn) {
		 try{     
			 SSLContext sc = SSLContext.getInstance("TLS");     
			 sc.init(null, null, new SecureRandom());
			 HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	     }catch(Exception e){
	    	 PushLog.error(TAG, "verifyCertificate :" + e.getMessage()) ;
	    	 return false;
	     }
		return true;
	}
/**
 * Mutable holder returned by execute. body is the reply text when a response arrived, or the
 * exception message when the call failed.
 */
public static class HttpResult{
		public int statusCode;
		public String body;
	}
}
