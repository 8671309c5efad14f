/*
 * One immutable message in a contact's history: its JID, direction, time stamp and text.
 */
package com.peldetor.nemo.history;

import java.util.Date;

public class HistoryItem {
	private final String jid;
	private final Integer dir;
	/**
	 * HistoryView sorts by this stamp, parsed from the file's second column.
	 */
	private final Date stamp;
	private final String body;

	/** dir: 0 received from the contact, 1 sent to it */
	public HistoryItem(String jid, Integer dir, Date stamp, String body) {
		this.jid = jid;
		this.dir = dir;
		this.stamp = stamp;
		this.body = body;
	}

	public String getJid() {
		return jid;
	}

	public Integer getDir() {
		return dir;
	}

	public Date getStamp() {
		return stamp;
	}

	public String getBody() {
		return body;
	}
}
