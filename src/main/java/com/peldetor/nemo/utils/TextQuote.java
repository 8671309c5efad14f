/*
 * Word-wraps text so each line fits lineSize including the prefix, prefixes every line and joins
 * them with CRLF.
 */
package com.peldetor.nemo.utils;

import java.util.ArrayList;
import java.util.List;

public class TextQuote {
	private final int lineSize;
	private final String prefix;

	public TextQuote(int lineSize, String prefix) {
		this.lineSize = lineSize;
		this.prefix = prefix;
	}

	public String quote(String text) {
		// With lineSize 10 and prefix "> ", width is 8, so "aaa bbb ccc" gives "> aaa bbb" and ">
		// ccc".
		int width = lineSize - prefix.length();
		List<String> quoted = new ArrayList<String>();

		// Limit -1 keeps trailing empty lines; an empty line splits into one empty word and comes
		// out as a bare prefix.
		for (String line : text.split("\r\n|\r|\n", -1)) {
			StringBuilder current = new StringBuilder();
			for (String word : line.trim().split(" +")) {
				// a word too long for the line stands whole on a line of its own
				if (current.length() > 0 && current.length() + 1 + word.length() > width) {
					quoted.add(prefix + current);
					current.setLength(0);
				}
				if (current.length() > 0) {
					current.append(' ');
				}
				current.append(word);
			}
			quoted.add(prefix + current);
		}

		return String.join(SysUtils.CRLF, quoted);
	}
}
