/*
 * Tests TextQuote's line wrapping and prefixing, and that a profile's prefs.properties overrides
 * the default preference values.
 */
package com.peldetor.nemo.utils;

import static org.junit.Assert.assertEquals;

import com.peldetor.nemo.Prefs;
import com.peldetor.nemo.Session;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextQuoteTest {
	@Rule
	public TemporaryFolder profile = new TemporaryFolder();

	@Test
	public void wrapsPrefixesAndKeepsLineBreaks() {
		// At width 12 the prefix counts, so "> uno dos tres" (14) breaks; the empty line keeps its
		// prefix and every break becomes CRLF.
		String quoted = new TextQuote(12, "> ").quote("uno dos tres cuatro\r\n\ncinco");
		assertEquals("> uno dos\r\n> tres\r\n> cuatro\r\n> \r\n> cinco", quoted);
	}

	@Test
	public void wordLongerThanTheLineStandsAlone() {
		// A word wider than the line gets a line to itself instead of being split.
		String quoted = new TextQuote(8, "| ").quote("a supercalifragilistico b");
		assertEquals("| a\r\n| supercalifragilistico\r\n| b", quoted);
	}

	@Test
	public void profileSettingsWinOverTheShippedDefaults() throws IOException {
		Files.write(profile.getRoot().toPath().resolve("prefs.properties"), "quote_line_size=10\n".getBytes(StandardCharsets.UTF_8));
		Prefs prefs = new Session(profile.getRoot()).getPrefs();
		assertEquals(10, prefs.getInteger("quote_line_size"));
		assertEquals("> ", prefs.getString("quote_prefix"));
		// A fresh profile without the file falls back to 72, just as quote_prefix above comes from
		// defaults.
		assertEquals(72, new Session(profile.newFolder()).getPrefs().getInteger("quote_line_size"));
	}
}
