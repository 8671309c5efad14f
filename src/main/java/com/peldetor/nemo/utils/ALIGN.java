/*
 * GridData factories: client fills the free space both ways; top spans the width at natural
 * height, or at a given height hint.
 */
package com.peldetor.nemo.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

public class ALIGN {
	public static GridData client() {
		return new GridData(SWT.FILL, SWT.FILL, true, true);
	}

	public static GridData top() {
		return new GridData(SWT.FILL, SWT.TOP, true, false);
	}

	public static GridData top(int height) {
		GridData data = top();
		data.heightHint = height;
		return data;
	}
}
