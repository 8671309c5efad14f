/*
 * Provides a vertical, scrollable list of owner-drawn text rows (each with an optional icon) and
 * thin separator rows. All rows are children of one inner composite, and one shared listener sends
 * their events to itemEvents or separatorEvents. Moving the mouse over a row selects it and shows
 * a hand cursor. A left click is forwarded to this widget's own MouseUp and Selection listeners.
 * Adding or removing a row fires Modify, and layout() must run afterwards so the scroll range
 * matches the new rows.
 */
package org.eclipse.swt.custom;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldetor.nemo.utils.ALIGN;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

public class FlatList extends ScrolledComposite {
	/**
	 * Content composite: a one-column grid whose child order is the row order for items and
	 * separators alike.
	 */
	Composite list;
	/**
	 * One listener serves every row and also this widget's own Dispose event.
	 */
	Listener listener;
	/**
	 * The same array is used to hook and unhook rows, so add and remove stay symmetric.
	 */
	int[] itemEvents = { SWT.Selection, SWT.MouseUp, SWT.MouseEnter, SWT.MouseExit, SWT.Paint };
	/**
	 * Highlighted item, or null when nothing is selected.
	 */
	ListItem selection;
	Color selectionBackground;
	Color selectionForeground;

	/**
	 * Both cursors are owned here and disposed when this list is disposed.
	 */
	Cursor handCursor = new Cursor(getDisplay(), SWT.CURSOR_HAND);
	Cursor arrowCursor = new Cursor(getDisplay(), SWT.CURSOR_ARROW);
	/**
	 * Pixel height of each item row; it is also the scroll step.
	 */
	final static int ITEM_HEIGHT = 18;

	public FlatList(Composite parent, int style) {
		super(parent, style);

		final GridLayout contentLayout = new GridLayout();
		contentLayout.marginHeight = 0;
		contentLayout.marginWidth = 0;
		contentLayout.verticalSpacing = 0;
		contentLayout.horizontalSpacing = 0;

		list = new Composite(this, SWT.NONE);
		list.setLayout(contentLayout);
		list.setBackground(getBackground());
		list.setLayoutData(ALIGN.client());

		setContent(list);

		listener = new Listener() {

			@Override
			public void handleEvent(Event event) {
				// The event's source widget decides the handler; only Dispose is hooked on this
				// widget itself, so the last branch runs only on disposal.
				if (event.widget instanceof ListItem) {
					itemEvents(event);
				} else if (event.widget instanceof Separator) {
					separatorEvents(event);
				} else if (event.widget == FlatList.this) {
					handCursor.dispose();
					arrowCursor.dispose();
				}
			}
		};

		addListener(SWT.Dispose, listener);
		setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		setLayout(new FillLayout());
		setExpandHorizontal(true);
		setExpandVertical(true);

		if ((style & SWT.V_SCROLL) != 0) {
			// One line scrolls one row (18 px); one page scrolls three rows (54 px).
			getVerticalBar().setIncrement(ITEM_HEIGHT);
			getVerticalBar().setPageIncrement(3 * ITEM_HEIGHT);
		}
	}

	/**
	 * Separators swallow clicks by clearing doit, clear the selection when hovered, and paint a
	 * horizontal line through their middle, inset by margin on each side. Example: width 100,
	 * height 9, margin 5 draws from x 5 to x 95 at y 4.
	 */
	void separatorEvents(Event event) {
		switch (event.type) {
		case SWT.MouseUp:
		case SWT.Selection:
			event.doit = false;
			break;
		case SWT.MouseEnter:
			deselectAll();
			break;
		case SWT.Paint: {
			Separator sep = (Separator) event.widget;
			GC gc = event.gc;
			Point size = sep.getSize();

			int y = size.y / 2;
			gc.drawLine(sep.margin, y, size.x - sep.margin, y);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Hovering selects the row. Leaving a row restores the arrow cursor but keeps the selection.
	 */
	void itemEvents(Event event) {
		switch (event.type) {
		case SWT.MouseEnter:
			setCursor(handCursor);
			select((ListItem) event.widget);
			break;
		case SWT.MouseExit:
			setCursor(arrowCursor);
			break;
		case SWT.Paint: {
			ListItem item = (ListItem) event.widget;
			GC gc = event.gc;
			Rectangle rect = item.getClientArea();
			// The text starts 20 px past a 2 px inset (x = 22) whether or not there is an icon, so
			// all labels line up.
			int x = rect.x + 2;

			Image icon = item.icon;
			if (icon != null) {
				Rectangle bounds = icon.getBounds();
				// Centres the icon vertically: a 16 px icon in an 18 px row gives y = 1.
				int y = (rect.height - bounds.height) / 2;
				gc.fillRectangle(rect);
				gc.drawImage(icon, x, y);

			}
			FontMetrics fm = gc.getFontMetrics();
			int h = fm.getHeight();

			// Centres the text line; integer division rounds down, so a 15 px font in 18 px gives
			// y = 1.
			int y = (rect.height - h) / 2;
			x += 20;

			// Transparent drawing lets the item background, including the selection highlight,
			// show behind the text.
			gc.drawString(item.text, x, y, true);

			break;
		}
		case SWT.Selection:
			ListItem item = (ListItem) event.widget;
			select(item);

			Event e = new Event();
			// Re-fires the selection on the list itself, so clients only listen to the list.
			notifyListeners(SWT.Selection, e);

			break;
		case SWT.MouseUp:
			// forward the mouse up to the list; a left click also selects
			Event mouseUpEvent = new Event();
			mouseUpEvent.time = event.time;
			mouseUpEvent.button = event.button;
			mouseUpEvent.x = event.x;
			mouseUpEvent.y = event.y;
			mouseUpEvent.stateMask = event.stateMask;
			notifyListeners(SWT.MouseUp, mouseUpEvent);
			
			// A MouseUp listener on the list can veto the click by clearing doit. select is not
			// called here because the MouseEnter hover has normally selected the item already.
			if (mouseUpEvent.doit && event.button == 1) {
				Event selectionEvent = new Event();
				selectionEvent.time = event.time;
				notifyListeners(SWT.Selection, selectionEvent);
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Appends a row at the bottom. The minimum size is recomputed only in layout(), so call that
	 * afterwards.
	 */
	public ListItem add(String text) {
		ListItem item = new ListItem(list, SWT.NONE);
		item.setLayoutData(ALIGN.top(ITEM_HEIGHT));

		for (int e : itemEvents) {
			item.addListener(e, listener);
		}
		
		item.text = text;

		notifyListeners(SWT.Modify, new Event());
		return item;
	}

	@Override
	public void layout(boolean changed) {
		super.layout(changed, true);
		// Sets the minimum size to the rows' preferred size so scroll bars appear once the rows
		// overflow; ten items need 180 px.
		setMinSize(list.computeSize(-1, -1));
	}

	/**
	 * Clears the selection before disposing so that selection never refers to a disposed item.
	 */
	public void remove(ListItem item) {
		for (int e : itemEvents) {
			item.removeListener(e, listener);
		}

		if (item == selection) {
			deselectAll();
		}

		item.dispose();
		notifyListeners(SWT.Modify, new Event());
	}

	public ListItem getSelection() {
		return selection;
	}

	/**
	 * An index outside the items throws from getItem.
	 */
	public void setSelection(int index) {
		ListItem item = getItem(index);
		select(item);
	}

	/**
	 * The item must be non-null. The previous highlight is undone first, so at most one row is
	 * highlighted.
	 */
	void select(ListItem item) {
		deselectAll();
		selection = item;
		selection.setBackground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW));
		selection.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
	}

	public void select(int index) {
		ListItem item = getItem(index);
		select(item);
	}

	public void deselectAll() {
		if (selection == null) {
			return;
		}
		// Restores the normal colours; calling this with nothing selected is a no-op.
		selection.setBackground(getDisplay().getSystemColor(SWT.COLOR_LIST_BACKGROUND));
		selection.setForeground(getDisplay().getSystemColor(SWT.COLOR_LIST_FOREGROUND));
		selection = null;
	}

	@Override
	public void redraw() {
		super.redraw();
		list.redraw();
	}

	/**
	 * Counts only ListItems, not separators; returns -1 when nothing is selected.
	 */
	public int getSelectionIndex() {
		int idx = -1;

		if (selection != null) {
			int i = 0;
			for (ListItem item : getItems()) {
				if (item == selection) {
					idx = i;
					break;
				}
				i++;
			}
		}

		return idx;
	}

	/**
	 * Indexes count items only. With children [item, separator, item], index 1 is the third child.
	 */
	public ListItem getItem(int index) {
		ListItem[] items = getItems();
		return items[index];
	}

	public int getItemCount() {
		return getItems().length;
	}

	/**
	 * Builds a new array on each call, in child order, leaving out separators.
	 */
	public ListItem[] getItems() {
		Control[] children = list.getChildren();
		List<ListItem> items = Lists.newArrayList();
		
		for (Control ctrl : children) {
			if (ctrl instanceof ListItem) {
				items.add((ListItem) ctrl);
			}
		}

		return items.toArray(new ListItem[0]);
	}

	public void clear() {
		// Walks a snapshot while each remove disposes a child.
		for (ListItem item : getItems().clone()) {
			remove(item);
		}

		// Once the items are disposed, only separators are left among the children.
		for (Control ctrl : list.getChildren()) {
			if (ctrl instanceof Separator) {
				removeSeparator((Separator) ctrl);
			}
		}

	}

	/**
	 * Case-sensitive prefix match that returns the first hit. With "Apple" and "Apricot", "Ap"
	 * gives 0. Null or empty text gives -1.
	 */
	public int indexOf(String text) {
		int idx = -1;

		if (!Strings.isNullOrEmpty(text)) {
			int i = 0;
			for (ListItem item : getItems()) {
				if (item.text.startsWith(text)) {
					idx = i;
					break;
				}
				i++;
			}
		}

		return idx;
	}

	/**
	 * Row widget holding the painted text and icon plus a free data slot; itemEvents draws it.
	 */
	public class ListItem extends Composite {
		public String text;
		public Object data;
		public Image icon;

		public ListItem(Composite parent, int style) {
			super(parent, style);
			setBackground(parent.getBackground());
		}
	}

	public Color getSelectionBackground() {
		return selectionBackground;
	}

	public void setSelectionBackground(Color selectionBackground) {
		this.selectionBackground = selectionBackground;
	}

	public Color getSelectionForeground() {
		return selectionForeground;
	}

	public void setSelectionForeground(Color selectionForeground) {
		this.selectionForeground = selectionForeground;
	}

	@Override
	public void setBackground(Color color) {

		// The constructor calls this after list is created, so list is already set. Every existing
		// row is recoloured too.
		super.setBackground(color);
		list.setBackground(color);

		for (ListItem item : getItems()) {
			item.setBackground(color);
		}

	}

	public void showSelection() {
		// Scrolls so the selected item's top-left corner is at the origin; it needs a selection.
		setOrigin(selection.getLocation());
	}

	@Override
	public void setRedraw(boolean redraw) {
		// Applies the flag to the content composite as well, so batched row changes do not
		// repaint.
		super.setRedraw(redraw);
		list.setRedraw(redraw);
	}

	/**
	 * Appends a 9 px separator row that takes the same events as items.
	 */
	Separator addSeparator() {
		Separator sep = new Separator(list, SWT.NONE);
		sep.setLayoutData(ALIGN.top(9));
		for (int e : itemEvents) {
			sep.addListener(e, listener);
		}

		return sep;
	}

	void removeSeparator(Separator sep) {
		for (int e : itemEvents) {
			sep.removeListener(e, listener);
		}

		sep.dispose();
	}

	public class Separator extends Composite {
		/**
		 * Horizontal inset, in pixels, on each side of the painted line.
		 */
		public int margin = 0;
		public Color color = getDisplay().getSystemColor(SWT.COLOR_GRAY);
		
		public Separator(Composite parent, int style) {
			super(parent, style);
			setBackground(parent.getBackground());
			// The paint handler's GC takes this foreground colour for the line.
			setForeground(color);
		}
	}
}
