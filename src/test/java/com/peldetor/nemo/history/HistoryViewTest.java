/*
 * Tests HistoryView against a per-contact CSV file under a temporary profile folder. The cases
 * cover paging 20 rows at a time from the newest page, hiding sent rows while unfiltered() still
 * returns them all, resizing pages, rereading appended rows, quoted bodies, and clearing history
 * through the session's "/history/clear" event. Each test writes rows, calls update(), then checks
 * the last HistoryPage the view passed to its listener.
 */
package com.peldetor.nemo.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldetor.nemo.Session;
import com.peldetor.nemo.signals.Callback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HistoryViewTest {
	@Rule
	public TemporaryFolder profile = new TemporaryFolder();

	Session session;
	HistoryView view;
	HistoryPage shown;

	@Before
	public void openView() {
		session = new Session(profile.getRoot());
		view = new HistoryView(session, "ana@nemo.org");
		// The listener keeps only the latest page, so each check sees the page produced by the
		// last call on the view.
		view.addListener(new Procedure1<HistoryPage>() {
			@Override
			public void apply(HistoryPage page) {
				shown = page;
			}
		});
	}

	/**
	 * Appends raw CSV text, creating the history folder and file as needed, so later calls add
	 * rows after earlier ones.
	 */
	void write(String rows) throws IOException {
		File file = new File(profile.getRoot(), "history/ana@nemo.org.csv");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), rows.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
	}

	/** rows from 0 up to count - 1, one a minute, received when even, sent when odd */
	void writeMessages(int count) throws IOException {
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// For i = 3 this yields 1,2026-01-01 10:03:00,m3 followed by CRLF.
			rows.append(String.format("%d,2026-01-01 10:%02d:00,m%d\r\n", i % 2, i, i));
		}
		write(rows.toString());
	}

	/**
	 * get(0) requires the page to hold at least one row.
	 */
	void assertPage(int page, int total, String firstBody, int size) {
		assertEquals(page, shown.getPage());
		assertEquals(total, shown.getTotal());
		assertEquals(firstBody, shown.getHistoryItems().get(0).getBody());
		assertEquals(size, shown.getHistoryItems().size());
	}

	@Test
	public void pagesFromTheNewestToTheOldestAndBack() throws IOException {
		// 45 rows at 20 a page give 3 pages (m0–m19, m20–m39, m40–m44), so the view opens on page
		// 3 with 5 rows.
		writeMessages(45);
		view.update();
		assertPage(3, 3, "m40", 5);
		// next on the last page and previous on the first leave the page unchanged.
		view.next();
		assertPage(3, 3, "m40", 5);
		view.previous();
		assertPage(2, 3, "m20", 20);
		view.first();
		assertPage(1, 3, "m0", 20);
		view.previous();
		assertPage(1, 3, "m0", 20);
		view.next();
		assertPage(2, 3, "m20", 20);
		view.last();
		assertPage(3, 3, "m40", 5);
	}

	@Test
	public void hidesSentMessagesButExportsThem() throws IOException {
		writeMessages(4);
		view.update();
		// m0 and m2 are received (0), m1 and m3 sent, so hiding sent rows leaves 2 on one page.
		view.setShowOutbound(false);
		assertPage(1, 1, "m0", 2);
		assertEquals("m2", shown.getHistoryItems().get(1).getBody());
		assertEquals(4, view.unfiltered().size());
		view.setShowOutbound(true);
		assertPage(1, 1, "m0", 4);
	}

	@Test
	public void pageSizeChangeShowsTheNewestPage() throws IOException {
		writeMessages(45);
		view.update();
		view.first();
		// At 50 a page all 45 rows fit on one page; after each resize the view shows its last
		// page, even though first() was called.
		view.setPageMaxItems(20 * 2 + 10);
		assertPage(1, 1, "m0", 45);
		view.setPageMaxItems(10);
		assertPage(5, 5, "m40", 5);
	}

	@Test
	public void updateReadsRowsAddedToTheFile() throws IOException {
		// With no file yet the view still reports one empty page.
		view.update();
		assertEquals(1, shown.getTotal());
		assertTrue(shown.getHistoryItems().isEmpty());
		writeMessages(1);
		write("1,2026-01-02 09:00:00,hola\r\n");
		view.update();
		assertPage(1, 1, "m0", 2);
		assertEquals("hola", shown.getHistoryItems().get(1).getBody());
		assertEquals(Integer.valueOf(1), shown.getHistoryItems().get(1).getDir());
	}

	@Test
	public void bodyWithCommaQuoteAndLineBreakReadsBackWhole() throws IOException {
		// Inside quotes, doubled quotes stand for one quote, and the comma and CRLF stay part of
		// the body.
		write("0,2026-01-01 10:00:00,\"uno, \"\"dos\"\"\r\ntres\"\r\n");
		view.update();
		assertEquals("uno, \"dos\"\r\ntres", view.unfiltered().get(0).getBody());
	}

	@Test
	public void clearHistoryDeletesTheFileAndTellsTheListeners() throws IOException {
		writeMessages(1);
		final List<String> heard = new ArrayList<String>();
		// The array holds the listener's own id so the callback can remove itself during dispatch.
		final int[] self = new int[1];
		self[0] = session.addListener("/history/clear", new Callback<Object>() {
			@Override
			public void onEvent(String event, Object data) {
				heard.add("closing " + data);
				session.removeListener(self[0]);
			}
		});
		int removed = session.addListener("/history/clear", new Callback<Object>() {
			@Override
			public void onEvent(String event, Object data) {
				heard.add("removed");
			}
		});
		// A listener removed before the event never hears it.
		session.removeListener(removed);
		session.addListener("/history/clear", new Callback<Object>() {
			@Override
			public void onEvent(String event, Object data) {
				heard.add("next " + data);
			}
		});

		view.clearHistory();
		assertFalse(new File(profile.getRoot(), "history/ana@nemo.org.csv").exists());
		// The self-removing listener ran first and the next one still ran; both received the
		// contact's jid as data.
		assertEquals("[closing ana@nemo.org, next ana@nemo.org]", heard.toString());
		// With no file left, a second clear still fires the event, now only to the remaining
		// listener.
		view.clearHistory();
		assertEquals("[closing ana@nemo.org, next ana@nemo.org, next ana@nemo.org]", heard.toString());
	}
}
