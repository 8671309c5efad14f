/*
 * Reads one contact's history from a CSV file under the profile's history folder, sorts it by time
 * and pages it for listeners. update reloads the file; paging and the setters re-filter the loaded
 * items and push a HistoryPage to each listener. Before update nothing is loaded, so paging shows
 * one empty page.
 */
package com.peldetor.nemo.history;

import com.google.common.collect.Lists;
import com.peldetor.nemo.Session;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;

public class HistoryView {
	private final Session session;
	private final String jid;
	private final List<Procedure1<HistoryPage>> listeners = Lists.newArrayList();
	private List<HistoryItem> items = Collections.emptyList();
	private boolean showOutbound = true;
	private int pageMaxItems = 20;
	// pages are clamped to the history, so this opens on the newest one
	private int page = Integer.MAX_VALUE;

	public HistoryView(Session session, String contactJid) {
		this.session = session;
		this.jid = contactJid;
	}

	public String getJid() {
		return jid;
	}

	public void addListener(Procedure1<HistoryPage> listener) {
		listeners.add(listener);
	}

	public void update() {
		List<HistoryItem> read = Lists.newArrayList();
		File file = historyFile();
		if (file.exists()) {
			// Each record is direction, stamp in this format, then body; a bad stamp or read error
			// becomes an IllegalStateException naming the file.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
				for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
					read.add(new HistoryItem(jid, Integer.valueOf(record.get(0)), dateFormat.parse(record.get(1)), record.get(2)));
				}
			} catch (IOException | ParseException e) {
				throw new IllegalStateException(file + ": " + e.getMessage(), e);
			}
		}
		read.sort(Comparator.comparing(HistoryItem::getStamp));
		items = read;
		// Re-shows the current page, which show clamps to the new page count.
		show(page);
	}

	public void first() {
		show(1);
	}

	public void previous() {
		show(page - 1);
	}

	public void next() {
		show(page + 1);
	}

	public void last() {
		show(Integer.MAX_VALUE);
	}

	public boolean getShowOutbound() {
		return showOutbound;
	}

	public void setShowOutbound(boolean showOutbound) {
		this.showOutbound = showOutbound;
		// Filtering changes the page count, so the view jumps to the newest page.
		last();
	}

	public Integer getPageMaxItems() {
		return pageMaxItems;
	}

	public void setPageMaxItems(Integer pageMaxItems) {
		this.pageMaxItems = pageMaxItems;
		last();
	}

	public List<HistoryItem> unfiltered() {
		return Collections.unmodifiableList(items);
	}

	public void clearHistory() {
		historyFile().delete();
		// Session listeners on this event get the contact's JID; the loaded items stay until
		// update.
		session.post("/history/clear", jid);
	}

	File historyFile() {
		return new File(new File(session.getProfileFolder(), "history"), jid + ".csv");
	}

	void show(int page) {
		List<HistoryItem> shown = Lists.newArrayList();
		for (HistoryItem item : items) {
			// With outbound hidden, only received items (dir 0) are kept.
			if (showOutbound || item.getDir() == 0) {
				shown.add(item);
			}
		}
		// Ceiling division: 45 items at 20 per page give (45 + 19) / 20 = 3 pages; no items still
		// give one page.
		int total = Math.max(1, (shown.size() + pageMaxItems - 1) / pageMaxItems);
		// Clamps to 1..total, so MAX_VALUE picks the last page and previous on page 1 stays there.
		this.page = Math.max(1, Math.min(page, total));
		// Page 3 of 45 items runs from 40 to min(60, 45) = 45, so 5 items.
		int from = (this.page - 1) * pageMaxItems;
		HistoryPage historyPage = new HistoryPage(this.page, total, shown.subList(from, Math.min(from + pageMaxItems, shown.size())));
		for (Procedure1<HistoryPage> listener : listeners) {
			listener.apply(historyPage);
		}
	}
}
