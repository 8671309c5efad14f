/*
 * Runs Main in a separate JVM with only two of its three arguments and checks that it exits with
 * status 1 after printing its usage line.
 */
package com.peldetor.nemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MainTest {

	@Test
	public void withoutItsThreeArgumentsPrintsUsageAndFails() throws Exception {
		// Uses the running JVM's own java binary and class path so the child sees the same
		// classes.
		String java = new File(System.getProperty("java.home"), "bin/java").getPath();
		Process main = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), Main.class.getName(), "perfil", "yo@nemo.org")
				.redirectErrorStream(true).start();
		String output = new String(main.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, main.waitFor());
		assertTrue(output, output.startsWith("Uso: Main <carpeta del perfil> <jid propio> <jid del contacto>"));
	}
}
