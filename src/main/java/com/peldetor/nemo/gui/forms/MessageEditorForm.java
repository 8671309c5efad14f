package com.peldetor.nemo.gui.forms;

import com.peldetor.nemo.utils.ALIGN;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * An outgoing message, ready to edit. This part of Nemo holds no XMPP
 * connection, so nothing sends it.
 */
public class MessageEditorForm extends BaseForm {

	public MessageEditorForm(String jid, String body) {
		super(null, false);
		setText("Mensaje para " + jid);

		Label to = new Label(this, SWT.NONE);
		to.setText("Para: " + jid);
		to.setLayoutData(ALIGN.top());

		Text text = new Text(this, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text.setLayoutData(ALIGN.client());
		text.setText(body);
		text.setSelection(body.length());
		text.setFocus();
	}

	public static MessageEditorForm outgoingMessage(String jid, String text) {
		MessageEditorForm form = new MessageEditorForm(jid, text);
		form.show();
		return form;
	}
}
