/*
 * Loads preferences from a user file layered over defaults bundled beside this class, so a lookup
 * gets the user's value first and the bundled one otherwise.
 */
package com.peldetor.nemo;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class Prefs {
	private final Properties values;

	public Prefs(File file) {
		// keys that the user's file lacks fall back to the shipped defaults
		Properties defaults = new Properties();
		try (Reader reader = new InputStreamReader(Prefs.class.getResourceAsStream("prefs.properties"), StandardCharsets.UTF_8)) {
			defaults.load(reader);
			values = new Properties(defaults);
			if (file.exists()) {
				try (Reader userReader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
					values.load(userReader);
				}
			}
		} catch (IOException e) {
			// A read failure in either the bundled defaults or the user file makes construction
			// fail unchecked.
			throw new UncheckedIOException(e);
		}
	}

	public int getInteger(String key) {
		// Spaces around the value are allowed; a non-integer value throws NumberFormatException.
		return Integer.parseInt(getString(key).trim());
	}

	public String getString(String key) {
		return values.getProperty(key);
	}
}
