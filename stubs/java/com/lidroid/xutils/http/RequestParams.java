/*
 * Stand-in for xUtils' RequestParams: query-string and form-body parameters and request headers.
 */
package com.lidroid.xutils.http;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class RequestParams {

	private final StringBuilder query = new StringBuilder();
	private final StringBuilder body = new StringBuilder();
	private final Map<String, String> headers = new LinkedHashMap<String, String>();

	public void addQueryStringParameter(String name, String value) {
		append(query, name, value);
	}

	public void addBodyParameter(String name, String value) {
		append(body, name, value);
	}

	public void addHeader(String name, String value) {
		headers.put(name, value);
	}

	private static void append(StringBuilder to, String name, String value) {
		try {
			to.append(to.length() == 0 ? "" : "&").append(URLEncoder.encode(name, "UTF-8")).append('=').append(value == null ? "" : URLEncoder.encode(value, "UTF-8"));
		} catch (java.io.UnsupportedEncodingException e) {
			throw new AssertionError(e);
		}
	}

	public String getQueryString() {
		return query.toString();
	}

	public String getBody() {
		return body.toString();
	}

	public Map<String, String> getHeaders() {
		return headers;
	}
}
