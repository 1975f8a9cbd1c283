/*
 * Builds and parses URL query strings of name=value pairs, UTF-8 percent-encoded and joined by
 * '&'. The map encoder calls the pair encoder for each entry, and the byte-array decoder turns the
 * bytes into a String and hands it to the String decoder. Each method logs any exception and
 * returns null.
 */
package com.briravex.utilities;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlUtilities {
	public static String encode(String aName, String aValue) {
		try{
			// A null value still yields the name with an empty value, e.g. ("q", null) gives "q=".
			return String.format("%s=%s", URLEncoder.encode(aName, "UTF-8"), (aValue == null ? "" : URLEncoder.encode(aValue, "UTF-8")));
		}catch(Exception e){
        	LogUtilities.show(UrlUtilities.class, e);
			return null;
		}
	}

	public static String encode(Map<String, String> aParams) {
		try{
			if (aParams != null){
				StringBuilder mResult = new StringBuilder();
				for (Map.Entry<String, String> mParameter : aParams.entrySet()) {
					if (mResult.length() > 0) mResult.append("&");
					mResult.append(encode(mParameter.getKey(), mParameter.getValue()));
				}
				return mResult.toString();
			}
			return null;
		}catch(Exception e){
        	LogUtilities.show(UrlUtilities.class, e);
			return null;
		}
	}

	public static HashMap<String, String> decode(String aContent) {
		try{
			if (aContent != null){
				HashMap<String, String> mResult = new HashMap<String, String>();
				String[] mPairs = aContent.split("&");
				for (String mPair : mPairs) {
					int mIdx = mPair.indexOf("=");
					// Pairs with no '=' or an empty name are skipped; "a=" stores a with a null
					// value, and a repeated name keeps its last value.
					if (mIdx > 0) {
						if (mIdx < (mPair.length() - 1)) {
							String mName = URLDecoder.decode(mPair.substring(0, mIdx), "UTF-8");
							String mValue = URLDecoder.decode(mPair.substring(mIdx + 1), "UTF-8");
							mResult.put(mName, mValue);
						}else mResult.put(URLDecoder.decode(mPair.substring(0, mIdx), "UTF-8"), null);
					}
				}
				return mResult;
			}
			return null;
		}catch(Exception e){
        	LogUtilities.show(UrlUtilities.class, e);
			return null;
		}
	}
	
	public static HashMap<String, String> decode(byte[] aContent) {
		try{
			if (aContent != null){
				return decode(new String(aContent));
			}
			return null;
		}catch(Exception e){
        	LogUtilities.show(UrlUtilities.class, e);
			return null;
		}
	}
}
