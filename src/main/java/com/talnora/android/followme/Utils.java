package com.talnora.android.followme;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class Utils {

	/** The whole raw resource id as UTF-8 text, or null if it cannot be read. */
	public static String readRawTextFile(Context ctx, int id) {
		StringBuilder sb = new StringBuilder();
		try {
			InputStream in = ctx.getResources().openRawResource(id);
			Reader reader = new InputStreamReader(in, "UTF-8");
			char[] buf = new char[4096];
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return sb.toString();
	}

	/**
	 * Escapes plain text for HTML, turns http(s) addresses into links and line breaks into
	 * &lt;br/&gt;. Null gives "".
	 */
	public static String convertPlainTextToHtml(Context ctx, String text) {
		if (text == null) {
			return "";
		}
		return TextUtils.htmlEncode(text)
				.replaceAll("(https?://[^\\s<]+)", "<a href=\"$1\">$1</a>")
				.replaceAll("\r\n|\r|\n", "<br/>");
	}
}
