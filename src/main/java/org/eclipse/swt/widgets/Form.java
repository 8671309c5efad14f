/*
 * Provides a Win32 shell that can run its own modal event loop and route chosen window messages to
 * registered handlers. Subclasses map message numbers to WMListeners. Before the default
 * processing, windowProc passes each such message to its handler.
 */
package org.eclipse.swt.widgets;

import com.google.common.collect.Maps;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridLayout;

public class Form extends Shell {
	protected Shell parent;
	protected boolean modal;
	protected int modalResult;
	private Map<Integer, WMListener> wmListeners = Maps.newHashMap();

	public Form(Shell parent, boolean modal) {
		this(parent, modal, SWT.SHELL_TRIM);
	}

	public Form(Shell parent, boolean modal, int style) {

		// A modal form without a parent blocks the whole application; with a parent it blocks only
		// that parent.
		super(parent, (modal ? (parent == null ? SWT.APPLICATION_MODAL : SWT.PRIMARY_MODAL) : 0) | style);
		this.modal = modal;
		this.parent = parent;

		GridLayout g = new GridLayout();
		g.marginWidth = 0;
		g.marginHeight = 0;
		g.verticalSpacing = 3;
		g.horizontalSpacing = 3;

		setLayout(g);
	}

	@Override
	int windowProc(int hwnd, int msg, int wParam, int lParam) {
		// May run while Shell's constructor is still creating the window, before this field's
		// initializer has run.
		if (wmListeners != null) {
			WMListener handler = wmListeners.get(msg);
			if (handler != null) {
				MESSAGE message = new MESSAGE();
				message.hwnd = hwnd;
				message.msg = msg;
				message.lParam = lParam;
				message.wParam = wParam;

				// The handler runs first, then the default processing still runs, and the
				// handler's value is returned.
				int result = handler.onMessage(message);
				callWindowProc(hwnd, msg, wParam, lParam);

				return result;
			}
		}
		return super.windowProc(hwnd, msg, wParam, lParam);
	}

	@Override
	protected void checkSubclass() {
	}

	public int show() {
		Display display = Display.getDefault();

		super.open();

		// Runs an event loop until the form is disposed; a non-modal form returns at once.
		if (modal) {
			while (!isDisposed()) {
				if (!display.readAndDispatch())
					display.sleep();
			}
		}

		return modalResult;
	}

	public void showNoActivate() {
		// Shows the window minimized without activating it.
		OS.ShowWindow(handle, OS.SW_SHOWMINNOACTIVE);

	}

	protected void registerWMListener(int message, WMListener handler) {
		// One handler per message number; registering again replaces the earlier one.
		wmListeners.put(message, handler);
	}

}
