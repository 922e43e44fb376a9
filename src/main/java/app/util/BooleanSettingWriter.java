package app.util;

import java.util.List;

import app.ui.QueryBuilder;

/**
 * Small helpers for building requests: name/value pairs (form fields, query parameters, headers;
 * QueryBuilder encodes them when the request is sent) and string builders.
 */
public final class BooleanSettingWriter {

	public static void addParam(String name, String value, List<QueryBuilder.NameValuePair> params) {
		params.add(new QueryBuilder.NameValuePair(name, value));
	}

	public static StringBuilder startBuilder(String text) {
		return new StringBuilder(text);
	}

	/** text followed by separator, ready for the next part. */
	public static StringBuilder withSeparator(String text, String separator) {
		return new StringBuilder(text).append(separator);
	}
}
