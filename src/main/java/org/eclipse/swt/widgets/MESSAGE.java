/*
 * Plain holder for one window message, handed to WMListener.
 */
package org.eclipse.swt.widgets;

public class MESSAGE {
	public int hwnd;
	public int msg;
	public int wParam;
	public int lParam;
}
