/*
 * One page of filtered history as handed to HistoryView's listeners: its 1-based number, the page
 * count and the items on it.
 */
package com.peldetor.nemo.history;

import java.util.List;

public class HistoryPage {
	private final int page;
	private final int total;
	private final List<HistoryItem> historyItems;

	public HistoryPage(int page, int total, List<HistoryItem> historyItems) {
		this.page = page;
		this.total = total;
		this.historyItems = historyItems;
	}

	public int getPage() {
		return page;
	}

	public int getTotal() {
		return total;
	}

	public List<HistoryItem> getHistoryItems() {
		return historyItems;
	}
}
