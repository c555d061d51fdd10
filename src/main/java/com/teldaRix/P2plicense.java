/*
 * Asks a remote licence service for a result code for this device. Getp2pLicense builds a GET
 * query whose six parameters (a fixed mac value, the telephony device ID, the server address and
 * port from StreamData, and two fixed strings) are each RC4-encrypted with decode_key and then
 * Base64-encoded. BeginToDown reads the response body into a byte array, and parseXml returns the
 * first non-zero integer held in a Result or result element's value attribute. Any failure along
 * the way gives 0. StreamData.mContext, ADDRESS and PORT must be set before the call.
 */
package com.teldaRix;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Xml;

import com.encode.Base64;
import com.encode.RC4;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.xmlpull.v1.XmlPullParser;

public class P2plicense {
	/**
	 * Name of the tag most recently seen by startElement; it is overwritten on every start tag.
	 */
	private static String key = null;
	/**
	 * The one key used to encrypt every query parameter.
	 */
	static final String decode_key = "RC4_KEY_PLACEHOLDER";
	public static HttpURLConnection c0 = null;
	public static InputStream is = null;
    
    /**
     * Returns the server's code, or 0 when the request or parsing fails; every exception is caught
     * and printed here, including a null device ID reaching getBytes.
     */
    public static int Getp2pLicense()
	{   
    	int iResult = 0;
		try{
			TelephonyManager mTelephonyMgr = (TelephonyManager) StreamData.mContext.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = mTelephonyMgr.getDeviceId();
			String url = "http://licence-server.example/ppa.aspx?mac=";
			// Every parameter goes through the same two steps, RC4 with decode_key and then
			// Base64, so the receiving side must undo them in reverse order.
			url += com.encode.Base64.encode(getRC4("00000000".getBytes(), decode_key));
			url += "&imei=";
			url += (com.encode.Base64.encode(getRC4(imei.getBytes(), decode_key)));
			url += "&ip=";
			url += (com.encode.Base64.encode(getRC4(StreamData.ADDRESS.getBytes(), decode_key)));
			url += "&port=";
			url += (com.encode.Base64.encode(getRC4(StreamData.PORT.getBytes(), decode_key)));
			url += "&p=";
			url += (com.encode.Base64.encode(getRC4("101".getBytes(), decode_key)));
			url += "&v=";
			url += (com.encode.Base64.encode(getRC4("android20101230".getBytes(), decode_key)));

			// BeginToDown returns null when an IOException is caught inside it, and parseXml turns
			// null into 0.
			byte[] xml = BeginToDown(url);
			iResult = parseXml(xml);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return iResult;
	}
	
    /**
     * Builds and keys a new RC4 object on every call, so nothing carries over between parameters;
     * returns null if key is null or the cipher throws.
     */
    private static byte[] getRC4(byte[] b, String key) 
    {
    	if (key == null) {
    		return null;
    	}

    	byte[] out = null;
        try
        {
            RC4 temprc4 = new RC4();
            temprc4.setKey(key.getBytes());
            out = temprc4.encrypt(b);
        }
        catch (Exception e)
        {

        }
        return out;
    }
    
     /**
      * A malformed URL or a failing openConnection throws to the caller; a non-200 response throws
      * inside the try, is caught and printed, and leaves the result null.
      */
     public static byte[] BeginToDown(String urlLink) throws IOException  {
    	URL url;
    	byte[] dbt = (byte[])null;
    	
    	url = new URL(urlLink);
    	
    	Log.d("Network", "BeginToDown url is:"+urlLink);
		URLConnection urlConn = url.openConnection();
		HttpURLConnection httpConn = (HttpURLConnection)urlConn;
		 
	    try 
	    {
	    	httpConn.setAllowUserInteraction(false);
	        httpConn.setInstanceFollowRedirects(true);
	        httpConn.setRequestMethod("GET");
	        httpConn.setConnectTimeout(15000);
			httpConn.connect(); 
			int response = httpConn.getResponseCode();                            
			if(response != HttpURLConnection.HTTP_OK) {
				 throw new IOException("HTTP response code: " + response);
			}
			 
 	        InputStream isUrl = httpConn.getInputStream();
		    // Copies the body in 1 KB chunks until read returns -1; a 2500-byte body takes reads
		    // of 1024, 1024 and 452 bytes.
		    byte[] bt = new byte[1024];
		    ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			int i;
			while((i = isUrl.read(bt)) != -1)
			{
			   dos.write(bt, 0, i);
			}

			dos.close();
			isUrl.close();
			dbt = baos.toByteArray();
	        
	    }  catch (ClassCastException e) {
	    	  throw new IllegalArgumentException("Not an HTTP URL");
	    } catch (IOException e) {
		          e.printStackTrace();
		}
	    
		if (is != null)
		{
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return dbt;
	}

	/**
	 * Walks the UTF-8 document event by event. It returns 0 for null input, for no Result element,
	 * for a value of "0", for a missing value attribute, for malformed XML and for a non-numeric
	 * value. Example: <r><Result value="3"/></r> gives 3.
	 */
	public static int parseXml(byte[] xml)
	{
		int iResult = 0;

		if (xml == null) 
		{
			return iResult;
		}
		
		ByteArrayInputStream isUrl = new ByteArrayInputStream(xml);

		try 
		{
			InputStreamReader ir = new InputStreamReader(isUrl,"UTF-8");

			XmlPullParser parser = Xml.newPullParser();		
			parser.setInput(ir);                                	// 设置输入流
			int eventType = parser.getEventType(); 
			while (eventType != XmlPullParser.END_DOCUMENT) 
			{
				switch (eventType) 
				{
					case XmlPullParser.START_DOCUMENT:// 判断当前事件是否为文档开始事件
						System.out.println("KXmlParser起始节点：" + parser.getName());// 取得文档开始节点
						break;
					case XmlPullParser.START_TAG:// 判断当前事件是否为标签元素开始事件
						// A non-zero code ends the scan at once; a zero lets later elements be
						// checked.
						iResult = startElement(parser);
						if (iResult != 0)
						{
							return iResult;
						}
						break;
				}
				eventType = parser.next();// 进入下一个元素并触发相应事件
			}
		}
		catch(Exception e)
		{
			// iResult is still 0 here, because any non-zero value has already been returned.
			return iResult;
		}
		return 0;
	}

	/**
	 * Only the exact tag names Result and result match, and the attribute name must be exactly
	 * value; a NumberFormatException from parseInt goes up to parseXml.
	 */
	public static int startElement(XmlPullParser parser) throws Exception 
	{
		key = parser.getName();  // 取得标签名
		if (key.equals("Result") || key.equals("result")) 
		{
			//读属性数
			int count = parser.getAttributeCount();

			Log.d("KXmlParser", "count"+count);                      
			for (int i = 0; i < count; i++) 
			{
				if (parser.getAttributeName(i).equals("value")) 
				{
					String value = parser.getAttributeValue(i);// 根据属性的索引得到属性的值                   	
					return Integer.parseInt(value);
				}
			}// 如果Xml中没有值，或出现错误
		}
		return 0;
	}
}
