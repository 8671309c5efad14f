/*
 * Base for forms: sets a 400 by 300 size on construction, which subclasses change by overriding
 * setDefaultSize.
 */
package com.peldetor.nemo.gui.forms;

import org.eclipse.swt.widgets.Form;
import org.eclipse.swt.widgets.Shell;

public class BaseForm extends Form {

	public BaseForm(Shell parent, boolean modal) {
		super(parent, modal);
		setDefaultSize();
	}

	protected void setDefaultSize() {
		setSize(400, 300);
	}
}
