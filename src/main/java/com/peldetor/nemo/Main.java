/*
 * Opens a window browsing one contact's stored chat history, from the profile folder, own JID and
 * contact JID given as arguments, and runs SWT's event loop until it closes.
 */
package com.peldetor.nemo;

import com.peldetor.nemo.gui.forms.HistoryBrowser;
import com.peldetor.nemo.history.HistoryView;

import java.io.File;

import org.eclipse.swt.widgets.Display;

public class Main {

	public static void main(String[] args) {
		if (args.length < 3) {
			System.err.println("Uso: Main <carpeta del perfil> <jid propio> <jid del contacto>");
			System.exit(1);
		}

		// The Display must exist before any widget is made.
		Display display = new Display();
		Session session = new Session(new File(args[0]));
		HistoryView view = new HistoryView(session, args[2]);
		HistoryBrowser browser = new HistoryBrowser(args[1], view);
		browser.setSession(session);
		browser.show();

		while (!browser.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
