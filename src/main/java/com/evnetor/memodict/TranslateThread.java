/*
 * Sends one translation request on its own thread and publishes the outcome through shared static
 * state. run picks a direct or gateway route from MemoDict.sequenceNo and MemoDict.phoneState,
 * reads up to 1024 response bytes, decodes them with decodeUtf8 and extracts the TranslatedText
 * element. The result or an error message goes to WordPageController.lastFilePath, and then
 * isTranslating is cleared and showTranslation is called. sequenceNo persists between requests, so
 * a route that last succeeded is tried first next time.
 */
package com.evnetor.memodict;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class TranslateThread extends Thread {
	boolean running = true;
	String url;
	String body;

	public TranslateThread(String url, String body) {
		this.url = url;
		this.body = body;
	}

	/**
	 * Handles 1-, 2- and 3-byte sequences after an optional byte-order mark. Any high byte that is
	 * not a 2-byte lead is read as a 3-byte lead, and a sequence cut off at len ends decoding.
	 * Example: E4 B8 AD gives (4<<12)|(0x38<<6)|0x2D = 0x4E2D.
	 */
	public static String decodeUtf8(byte buf[], int len) {
		StringBuffer str = new StringBuffer();
		int i = 0;
		if (len >= 3 && buf[0] == (byte) 0xef
				&& buf[1] == (byte) 0xbb && buf[2] == (byte) 0xbf)
			i = 3;
		for (; i<len; i++) {
			byte bb=buf[i];
			int b=((int)bb);
			if (b<0) b+=256;
			if (b < 128) {
				str.append((char) b);
			} else {
				if (++i >= len)
					break;
				int bc=((int)buf[i]);
				if (bc<0) bc+=256;
				if ((b & 0xE0) == 0xC0) {
					str.append((char) (((b & 0x1F) << 6)
							| (bc & 0x3F)));
				} else {
					if (++i >= len)
						break;
					int b2=((int)buf[i]);
					if (b2<0) b2+=256;
					str.append((char) (((b & 0xF) << 12)
							| ((bc & 0x3F) << 6) | (b2 & 0x3F)));
				}
			}
		}
		return str.toString();
	}

	@Override
	public void run()
    {
		InputStream is = null;
		byte buf[] = new byte[1024];
		int i = 0;
		HttpURLConnection hc = null;
		int retry = 0;
		for (;;) {
			// 0 means no route has been tried yet; a negative value marks a route that succeeded.
			if (MemoDict.sequenceNo==0) MemoDict.sequenceNo=1;
			boolean viaGateway = false;
			// With phoneState 0, sequence 1 goes direct and 2 goes through the gateway; a nonzero
			// phoneState swaps them.
			switch (MemoDict.sequenceNo) {
				case 2: viaGateway = MemoDict.phoneState==0; break;
				case -2: viaGateway = MemoDict.phoneState==0; break;
				default: viaGateway = MemoDict.phoneState!=0; break;
			}
			// bytes received in this attempt
			i = 0;
			try {
				byte bb[]=null;
				if (body!=null)
					bb=body.getBytes("UTF-8");

				if (!viaGateway) {
					System.out.println("正在连接(net)："+url);
					hc = (HttpURLConnection)(new URL(url)).openConnection();
					hc.setDoOutput(body!=null);
					hc.setDoInput(true);
					hc.setUseCaches(false);
					if (body==null) {
						hc.setRequestMethod("GET");
					} else {
						hc.setRequestMethod("POST");
						hc.setRequestProperty("If-Modified-Since", "29 Oct 1999 19:43:31 GMT");
						hc.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
						hc.setRequestProperty("Accept", "*/*");
						hc.setRequestProperty("Connection", "Keep-Alive");
						hc.setRequestProperty("Content-Language", "en-US,en");
						hc.setRequestProperty("Content-Type", "text/xml");
						hc.setRequestProperty("Content-Length", Integer.toString(bb.length));
						OutputStream os = hc.getOutputStream();
						os.write(bb);
						os.close();
					}
					int rc = hc.getResponseCode();
					if (rc != HttpURLConnection.HTTP_OK)
						throw new IOException("HTTP response code: " + rc);
				} else {
					// go through the WAP gateway, keeping only the path of the url
					int q1=url.indexOf("://");
					int q2=url.indexOf("/",q1+3);
					String gatewayUrl=MemoDict.wapGateway+url.substring(q2,url.length());
					System.out.println("正在连接(wap)："+gatewayUrl);

					hc = (HttpURLConnection)(new URL(gatewayUrl)).openConnection();
					hc.setDoOutput(body!=null);
					hc.setDoInput(true);
					hc.setUseCaches(false);
					if (body==null) {
						hc.setRequestMethod("GET");
					} else {
						hc.setRequestMethod("POST");
						hc.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.0");
						hc.setRequestProperty("X-Online-Host", "api.microsofttranslator.com");
						hc.setRequestProperty("Accept", "*/*");
						hc.setRequestProperty("Connection", "Keep-Alive");
						hc.setRequestProperty("Content-Type", "text/xml");
						hc.setRequestProperty("Content-Length", Integer.toString(bb.length));
						OutputStream os = hc.getOutputStream();
						os.write(bb);
						os.flush();
						os.close();
					}
				}
				
				is = hc.getInputStream();

				for (;;) {
					int b=is.read();
					if (b==-1) break;
					// Bytes beyond the 1024-byte buffer are read and dropped, so the stream is
					// drained.
					if (i>=buf.length) continue;
					buf[i++]=(byte)b;
				}
				try {
					is.close();
					hc.disconnect();
				} catch (Exception ex) {}
				String s="";
				try {
					s = decodeUtf8(buf, i);
				} catch (Exception ex) {}
				if (MemoDict.sequenceNo>0)
					MemoDict.sequenceNo=-MemoDict.sequenceNo;
				// A response with these cache directives is retried, at most 5 times per run
				// because retry is never reset.
				if (s.indexOf("max-age=0")>0 && 
						s.indexOf("must-revalidate")>0) {
					retry++;
					if (retry<5) continue;
				}
				int q0=s.indexOf("<TranslatedText");
				int q1=s.indexOf(">", q0+1);
				int from=q1+1;
				int q2=s.indexOf("</TranslatedText>", from);
				// If the element is not found, the whole decoded text is kept as the result.
				if (q0>=0 && q1>0 && q2>0) s = s.substring(from, q2);
				WordPageController.lastFilePath = s;
				break;
			} catch (Throwable ex) {
				// throwables other than exceptions are handled like an empty error message
				String err=ex instanceof Exception ? ex.toString() : "";
				String s=err;
				try {
					if (is != null) is.close();
					if (hc != null) hc.disconnect();
				} catch (Exception ex2) {}
				try {
					if (err.length()==0)
						s = decodeUtf8(buf, i);
				} catch (Exception ex2) {}
				// An empty message (a non-Exception throwable) is handled like a normal response,
				// using the bytes read so far.
				if (err.length()==0) {
					if (MemoDict.sequenceNo>0)
						MemoDict.sequenceNo=-MemoDict.sequenceNo;
					if (s.indexOf("max-age=0")>0 && 
							s.indexOf("must-revalidate")>0) {
						retry++;
						if (retry<5) continue;
					}
					int q0=s.indexOf("<TranslatedText");
					int q1=s.indexOf(">", q0+1);
					int from=q1+1;
					int q2=s.indexOf("</TranslatedText>", from);
					if (q0>=0 && q1>0 && q2>0) s = s.substring(from, q2);
					WordPageController.lastFilePath = s;
					break;
				}
				// Failure switches to the other route. Trace from -2: fail → -1, fail → 0 (set to
				// 1 at the loop top), fail → 2, fail → the error is reported and the loop stops.
				if (MemoDict.sequenceNo < 2) {
					MemoDict.sequenceNo++;
				} else {
					MemoDict.sequenceNo = 0;
					// A connection refusal gets a fixed network-error message; any other failure
					// stores the exception text behind an error prefix.
					if (s.indexOf("java.net.ConnectException")>=0) {
						WordPageController.lastFilePath = "发生网络错误！翻译失败。";
						break;
					} else {
						WordPageController.lastFilePath = "错误: "+s;
					}
					break;
				}
			}
		}
    	// Reached after every exit from the loop, on success and on error.
    	MemoDict.isTranslating=false;
    	MemoDict.showTranslation();
    }

}
