/*
 * Shared constants; CRLF joins the lines TextQuote builds.
 */
package com.peldetor.nemo.utils;

public class SysUtils {
	public static final String CRLF = "\r\n";
}
