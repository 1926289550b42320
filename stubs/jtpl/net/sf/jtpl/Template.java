/*
 * Stand-in for jtpl's net.sf.jtpl.Template (the jtpl library is not served by any registry here).
 * Holds only what the app calls. Syntax: blocks <!-- BEGIN: name --> ... <!-- END: name -->, nested,
 * addressed by dotted paths such as "main.links.link"; variables {NAME}, empty when unassigned.
 */
package net.sf.jtpl;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

	private static final Pattern TAG = Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w-]+)\\s*-->");
	/** {NAME} is a variable; {.path} marks where child block path goes. */
	private static final Pattern VAR = Pattern.compile("\\{(\\w+|\\.[\\w.-]+)\\}");

	private final Map<String, String> blocks = new HashMap<String, String>();
	private final Map<String, String> parsed = new HashMap<String, String>();
	private final Map<String, String> vars = new HashMap<String, String>();

	public Template(String text) {
		Stack<StringBuilder> open = new Stack<StringBuilder>();
		StringBuilder body = new StringBuilder();
		String path = "";
		Matcher m = TAG.matcher(text);
		int last = 0;
		while (m.find()) {
			body.append(text, last, m.start());
			last = m.end();
			if ("BEGIN".equals(m.group(1))) {
				path = path.length() == 0 ? m.group(2) : path + "." + m.group(2);
				body.append("{.").append(path).append('}');
				open.push(body);
				body = new StringBuilder();
			} else if (!open.isEmpty()) {
				blocks.put(path, body.toString());
				body = open.pop();
				int dot = path.lastIndexOf('.');
				path = dot < 0 ? "" : path.substring(0, dot);
			}
		}
	}

	public Template(Reader reader) throws IOException {
		this(readAll(reader));
	}

	private static String readAll(Reader reader) throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		int n;
		while ((n = reader.read(buf)) > 0) {
			sb.append(buf, 0, n);
		}
		reader.close();
		return sb.toString();
	}

	public void assign(String var, String value) {
		vars.put(var, value);
	}

	/**
	 * Renders the block at path with the current variables and its children's parsed output,
	 * appends it to the block's output and clears the children's output.
	 */
	public void parse(String path) {
		String body = blocks.get(path);
		if (body == null) {
			throw new IllegalArgumentException("No block " + path);
		}
		StringBuffer out = new StringBuffer();
		Matcher m = VAR.matcher(body);
		while (m.find()) {
			String key = m.group(1);
			String value = key.startsWith(".") ? parsed.remove(key.substring(1)) : vars.get(key);
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(out);
		String before = parsed.get(path);
		parsed.put(path, before == null ? out.toString() : before + out);
	}

	/** The parsed output of the main block, which is parsed here when nobody has parsed it. */
	public String out() {
		if (!parsed.containsKey("main")) {
			parse("main");
		}
		return parsed.get("main");
	}
}
