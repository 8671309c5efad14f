/*
 * Adds balloon notifications to a tray item by filling a Win32 notify-icon structure and sending
 * NIM_MODIFY. It can clear the balloon after a timeout.
 */
package org.eclipse.swt.widgets;

import java.util.Timer;
import java.util.TimerTask;

import org.eclipse.swt.internal.win32.NOTIFYICONDATA;
import org.eclipse.swt.internal.win32.NOTIFYICONDATAA;
import org.eclipse.swt.internal.win32.NOTIFYICONDATAW;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;

public class TrayIcon extends TrayItem {
	public static final int NONE = 0;
	public static final int INFO = 1;
	public static final int WARNING = 2;
	public static final int ERROR = 3;

	public TrayIcon(Tray parent, int style) {
		super(parent, style);
	}

	/**
	 * Does nothing on Windows CE. Null strings become empty.
	 */
	public void setBalloonText(int iconState, String title, String text, final int msTimeout) {
		checkWidget();
		if (OS.IsWinCE) {
			return;
		}
		NOTIFYICONDATA data = OS.IsUnicode ? new NOTIFYICONDATAW() : new NOTIFYICONDATAA();
		TCHAR titleBuffer = new TCHAR(0, title == null ? "" : title, true);
		TCHAR textBuffer = new TCHAR(0, text == null ? "" : text, true);
		// Shell32 versions before 5 get a 64-character limit, later ones 128.
		int titleLength = OS.SHELL32_MAJOR < 5 ? 64 : 128;
		int textLength = OS.SHELL32_MAJOR < 5 ? 64 : 128;
		if (OS.IsUnicode) {
			char[] szInfo = ((NOTIFYICONDATAW) data).szInfo;
			char[] szInfoTitle = ((NOTIFYICONDATAW) data).szInfoTitle;
			int byteCount = titleLength - 1;
			// Copies at most limit minus one characters into a new, zeroed array, so a zero always
			// follows. A 200-character title under limit 128 keeps 127.
			int length = Math.min(byteCount, titleBuffer.length());
			System.arraycopy(titleBuffer.chars, 0, szInfoTitle, 0, length);
			byteCount = textLength - 1;
			length = Math.min(byteCount, textBuffer.length());
			System.arraycopy(textBuffer.chars, 0, szInfo, 0, length);
		} else {
			byte[] szInfo = ((NOTIFYICONDATAA) data).szInfo;
			byte[] szInfoTitle = ((NOTIFYICONDATAA) data).szInfoTitle;
			int byteCount = titleLength - 1;
			int length = Math.min(byteCount, titleBuffer.length());
			System.arraycopy(titleBuffer.bytes, 0, szInfoTitle, 0, length);
			byteCount = textLength - 1;
			length = Math.min(byteCount, textBuffer.length());
			System.arraycopy(textBuffer.bytes, 0, szInfo, 0, length);
		}
		data.cbSize = NOTIFYICONDATA.sizeof;
		data.uID = id;
		data.hWnd = display.hwndMessage;
		data.uFlags = OS.NIF_INFO;
		data.dwInfoFlags = iconState;
		// In the Win32 structure, uVersion shares a union with the balloon timeout.
		data.uVersion = msTimeout;
		OS.Shell_NotifyIcon(OS.NIM_MODIFY, data);

		// A one-shot timer later clears the balloon on the UI thread by calling this method again
		// with timeout 0, which schedules nothing further.
		if (msTimeout > 0) {
			final Timer timer = new Timer("TrayIconTimer");
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// Cancelling ends the timer's thread after its single run.
					timer.cancel();
					display.asyncExec(new Runnable() {
						@Override
						public void run() {
							if (!isDisposed()) {
								setBalloonText(NONE, "", "", 0);
							}
						}
					});

				}
			}, msTimeout);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}
}
