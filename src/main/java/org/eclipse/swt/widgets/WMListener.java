/*
 * Callback for a Win32 message sent to a Form; its return value becomes the window procedure's
 * result.
 */
package org.eclipse.swt.widgets;

public interface WMListener {
	public int onMessage(MESSAGE message);
}
