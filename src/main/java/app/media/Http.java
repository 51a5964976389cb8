/*
 * Sends POST requests over HttpURLConnection and returns the body as a RawResponse. postStream and
 * postText send to the configured server URL. They encrypt the body, the response and a parameter
 * string placed in a header, using CipherProvider ciphers. postForm sends plain text to any URL
 * with the credentials in headers. Every failure becomes the shared emptyResponse, and the
 * connection is always disconnected.
 */
package app.media;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import net.galnorex.gwl.app.MyApplication;

public final class Http {
	public static Http instance = new Http();
	
	/**
	 * Returned by every method on failure. Its bytes are null, so asString gives an empty string.
	 * It is one shared object, so callers must not change its bytes.
	 */
	public static RawResponse emptyResponse = new RawResponse(null);

	/**
	 * Each entry becomes key=value followed by &, with the value URL-encoded as UTF-8 and null
	 * written as nothing. For a=1 and b=null the result is a=1&b=&, with a trailing ampersand and
	 * in the map's iteration order.
	 */
	public static String buildQuery(Map<String, Object> parameters){
		StringBuilder sb = new StringBuilder();
		Set<Entry<String, Object>> entries = parameters.entrySet();
		String value;
		for(Entry<String, Object> entry:entries){
			sb.append(entry.getKey());
			sb.append("=");
			if(entry.getValue() != null){
				try {
					value = URLEncoder.encode(entry.getValue().toString(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					value = "";
				}
			}else{
				value = "";
			}
			sb.append(value);
			sb.append("&");
		}
		return sb.toString();
	}

	public static RawResponse postStream(String tag,String request, InputStream in){
		RawResponse rp = null;
		HttpURLConnection connection = null;
		OutputStream out = null;
		String param = null;
		try {
			// Always posts to the server URL held by the application, never to a caller-supplied
			// one.
			URL host = new URL(MyApplication.instance.serverUrl);
			connection = (HttpURLConnection) host.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type","application/octet-stream");

			connection.setRequestProperty("act", tag);
			String gh = MyApplication.instance.jobNumber;
			// Missing credentials are sent as empty fields rather than left out, so the parameter
			// string always has the same keys.
			if(gh == null){
				gh = "";
			}
			String pwd = MyApplication.instance.password;
			if(pwd == null){
				pwd = "";
			}
			// imei, ver and curtime are appended without URL encoding. curtime is the current time
			// in milliseconds.
			param = "act=" + URLEncoder.encode(tag, "UTF-8") + "&cz=" + URLEncoder.encode(request, "UTF-8") + "&imei=" + MyApplication.instance.getImei()
					+ "&gh=" + URLEncoder.encode(gh, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8")
					+ "&ver=" + MyApplication.instance.versionName + "&gzip=" + "0" + "&encr=" + "1" + "&curtime=" + System.currentTimeMillis();
			byte[] data = param.getBytes("UTF-8");
			// the request parameters are sent encrypted in the "sign" header
			String p = Base64.encodeToString(CipherProvider.encryptCipher().doFinal(data), Base64.NO_WRAP);
			connection.setRequestProperty("sign", p);
			connection.connect();

			byte[] buffer = new byte[1024];
			int length;
			// The body is encrypted as it streams. close, not flush, writes the cipher's final
			// block, so out must be closed before the response is read.
			out =  new CipherOutputStream(connection.getOutputStream(), CipherProvider.encryptCipher());
			while((length = in.read(buffer, 0, 1024)) != -1){
				out.write(buffer, 0, length);
				out.flush();
			}
			out.close();
			// The response is decrypted with a separate cipher, read fully in 1024-byte chunks and
			// held in memory.
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
			in = new CipherInputStream(connection.getInputStream(), CipherProvider.decryptCipher());
			while((length = in.read(buffer, 0, 1024)) != -1){
				byteOut.write(buffer, 0, length);
			}
			in.close();
			rp = new RawResponse(byteOut.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			rp = emptyResponse;
		}
		finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return rp;
	}

	public static RawResponse postForm(String url,String text){
		InputStream  in  = null;
		OutputStream out = null;
		HttpURLConnection connection = null;
		RawResponse rp = null;
		try {
			URL host = new URL(url);
			connection =(HttpURLConnection) host.openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(60000);
			connection.setRequestMethod("POST");
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty("Content-Type", "application/octet-stream");
			// Credentials go in headers here. jobNumber and password are skipped when null, while
			// imei and ver are always sent.
			connection.setRequestProperty("imei", MyApplication.instance.getImei());
			long now = System.currentTimeMillis();
			String nowt = String.valueOf(now);
			connection.setRequestProperty("now", nowt);
			if(MyApplication.instance.jobNumber != null){
				connection.setRequestProperty("gh", MyApplication.instance.jobNumber);
			}
			if(MyApplication.instance.password != null){
				connection.setRequestProperty("pwd", MyApplication.instance.password);
			}
			connection.setRequestProperty("ver", MyApplication.instance.versionName);
			connection.setRequestProperty("encr", "0");
			connection.setRequestProperty("gzip", "0");
			connection.connect();
			byte[] buffer = new byte[1024];
			int length;
			in =  new ByteArrayInputStream(text.getBytes("UTF-8"));
			// The text is sent as unencrypted UTF-8 bytes, in line with the encr header of 0.
			out = connection.getOutputStream();
			while((length = in.read(buffer, 0, 1024)) != -1){
				out.write(buffer, 0, length);
				out.flush();
			}
			out.close();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			in = connection.getInputStream();
			while((length = in.read(buffer, 0, 1024)) != -1){
				buf.write(buffer, 0, length);
			}
			in.close();
			rp = new RawResponse(buf.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			rp = emptyResponse;
		}
		finally{
			if(connection != null){
				connection.disconnect();
			}
		}
		return rp;
	}
	
	/**
	 * Only the UTF-8 conversion can fail here. Network and cipher failures are already turned into
	 * emptyResponse by postStream.
	 */
	public static RawResponse postText(String tag,String request, String parameter){
		RawResponse rp = null;
		InputStream in = null;
		try {
			in = new ByteArrayInputStream(parameter.getBytes("UTF-8"));
			rp = postStream(tag, request,in);
		} catch (UnsupportedEncodingException e) {
			rp = emptyResponse;
		}
		return rp;
	}

	public static final class RawResponse{
		public byte[] bytes;
		
		public RawResponse(byte[] bytes){
			this.bytes = bytes;
		}
		
		/**
		 * A null body gives an empty string, so a failed request and an empty reply look the same
		 * to callers.
		 */
		public final String asString(){
			if(bytes == null){
				return "";
			}
			String result;
			try {
				result = new String(bytes,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				result = "";
			}
			return result;
		}
	}
}
