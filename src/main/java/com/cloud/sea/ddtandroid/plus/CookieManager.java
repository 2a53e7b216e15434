package com.cloud.sea.ddtandroid.plus;

import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies the server sets and sends them back. The app's two hosts share one session,
 * so the cookies are kept without a domain.
 */
public class CookieManager {

	private final Map<String, String> cookies = new LinkedHashMap<String, String>();

	public synchronized int count() {
		return cookies.size();
	}

	/** Takes the Set-Cookie headers of a response. */
	public synchronized void storeCookies(URLConnection conn) {
		for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet()) {
			if (h.getKey() == null || !h.getKey().equalsIgnoreCase("Set-Cookie")) {
				continue;
			}
			for (String c : h.getValue()) {
				String pair = c.split(";", 2)[0];
				int eq = pair.indexOf('=');
				if (eq > 0) {
					cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
				}
			}
		}
	}

	/** Sends the kept cookies with a request; call before it connects. */
	public synchronized void setCookies(URLConnection conn) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> c : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(c.getKey()).append('=').append(c.getValue());
		}
		conn.setRequestProperty("Cookie", sb.toString());
	}
}
