/*
 * Builds an editable combo box from a single-line text box, an optional caller-supplied arrow
 * control and a separate popup shell holding a FlatList. One shared Listener sends each event, by
 * its source widget, to textEvent, buttonEvent, shellEvent, listEvents, popupEvent or anchorEvent.
 * Key, wheel, traverse, modify and verify events from the text box are first re-fired on the
 * combo. Some handlers then copy doit back, so client listeners can veto or alter them before the
 * list selection moves, autocompletion runs or the popup opens or closes. A list Selection copies
 * the item text into the text box and fires Selection on the combo. Popup placement and
 * autocomplete selection use win32 OS calls.
 */
package org.eclipse.swt.custom;

import com.google.common.collect.Lists;
import com.peldetor.nemo.utils.ALIGN;

import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Lays its children out in a two-column grid: the text box in the first column and, after
 * setArrow, the arrow control in the second. The popup shell and its list are created in the
 * constructor and disposed when the combo is disposed.
 */
public class FlatCombo extends Composite {

    Text textBox;
    /**
     * Null until setArrow supplies it, so every other use checks it for null first.
     */
    Composite dropButton;
    /**
     * Child shell of the combo's shell; its visibility is what isDropped reports.
     */
    Shell popup;
    FlatList list;
    /**
     * Listeners are called in registration order by notifyAutocompleteListeners and
     * notifyDropdownListeners.
     */
    List<AutocompleteListener> autocompleteListeners = Lists.newArrayList();
    List<DropdownListener>     dropdownListeners     = Lists.newArrayList();
    /**
     * Attached to the text box, arrow, top-level shell, list, the combo itself and the anchor;
     * handleEvent picks a handler by comparing event.widget.
     */
    Listener listener;
    Shell shell;
    Color borderColor;
    Color backgroundColor;
    
    /**
     * Grid margin around the children: 2 for SWT.FLAT style, which leaves room for the painted
     * border, otherwise 1.
     */
    int margin;
    /**
     * Control under which the popup opens and whose width it takes; attachAnchor sets it to the
     * combo itself in the constructor.
     */
    Control anchor;
    /**
     * Popup height recomputed in listEvents from the item count and used by setPopupLocation.
     */
    int listHeight;
    
    static final int ARROW_WIDTH       = 18;
    static final int TEXT_HEIGHT       = 16;
    /**
     * Caps the popup height in pixels; longer lists scroll because the list is created with
     * SWT.V_SCROLL.
     */
    static final int MAX_POPUP_HEIGHT  = 92;
    
    int[] shellEvents = {SWT.Move, SWT.Resize};
    
    public FlatCombo(Composite parent, int style) {
        super(parent, style);
        shell = getShell();
        borderColor = getDisplay().getSystemColor(SWT.COLOR_WIDGET_BORDER);
        backgroundColor = getDisplay().getSystemColor(SWT.COLOR_WHITE);
        
        // Two columns with zero horizontal spacing, so an arrow added by setArrow sits flush
        // against the right of the text box.
        GridLayout layout = new GridLayout(2, false);
        
        if ((style & SWT.FLAT) != 0) {
            margin = 2;
        } else {
            margin = 1;
        }
        
        layout.marginHeight = margin;
        layout.marginWidth = margin;
        layout.horizontalSpacing = 0;
        setLayout(layout);
        
        GridData textBoxData = ALIGN.top();
        // setArrow copies this height hint so the arrow matches the text box.
        textBoxData.heightHint = TEXT_HEIGHT;
        textBox = new Text(this, SWT.FLAT | SWT.SINGLE);
        textBox.setLayoutData(textBoxData);
        
        listener = new Listener() {
            
            @Override
            public void handleEvent(Event event) {
                if (event.widget == textBox) {
                    textEvent(event);
                } else if (event.widget == dropButton) {
                    buttonEvent(event);
                } else if (event.widget == shell) {
                    shellEvent(event);
                } else if (event.widget == list) {
                    listEvents(event);
                } else if (event.widget == FlatCombo.this) {
                    popupEvent(event);
                } else if (event.widget == anchor) {
                    anchorEvent(event);
                }
            }
            
        };
        
        // Verify drives autocompletion, Modify clears a stale list selection, and KeyDown and
        // MouseVerticalWheel move the selection.
        int[] textEvents = {SWT.FocusOut, SWT.FocusIn, SWT.KeyDown, SWT.KeyUp,
                SWT.DefaultSelection, SWT.Modify, SWT.Traverse, SWT.MouseVerticalWheel,
                SWT.Verify};
        
        for (int e : textEvents) {
            textBox.addListener(e, listener);
        }
        
        for (int e : shellEvents) {
            shell.addListener(e, listener);
        }
        
        int[] popupEvents = {SWT.Paint, SWT.MouseVerticalWheel, SWT.Activate, SWT.Dispose};
        for (int e : popupEvents) {
            addListener(e, listener);
        }
        
        // Must run before setBackground below, which also colours the list created here.
        createDropdown();
        
        attachAnchor(this);
        setBackground(backgroundColor);
        setBorderColor(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
    }
    
    void anchorEvent(Event event) {
        switch (event.type) {
        case SWT.Resize:
            setPopupLocation(popup, anchor);
            break;
        }
    }
    
    /**
     * Any Composite can serve as the arrow; only its MouseUp is handled, and it toggles the popup.
     * With transparent set, the arrow takes the combo's current background.
     */
    public void setArrow(Composite arrow, boolean transparent) {
        dropButton = arrow;
        if (transparent) {
            dropButton.setBackground(getBackground());
        }
        GridData gdata = new GridData();
        // Reuses the text box height hint so the arrow and text box line up in the grid row.
        gdata.heightHint = ((GridData) textBox.getLayoutData()).heightHint;
        gdata.widthHint = ARROW_WIDTH;
        dropButton.setLayoutData(gdata);
        
        int[] buttonEvents = {SWT.MouseUp};
        for (int e : buttonEvents) {
            dropButton.addListener(e, listener);
        }
    }
    
    /**
     * Handles events whose source is the combo itself. On Dispose the anchor listener is removed
     * and the popup shell, with its list, is disposed.
     */
    protected void popupEvent(Event event) {
        switch (event.type) {
        case SWT.Paint:
            if ((getStyle() & SWT.FLAT) != 0) {
                GC gc = event.gc;
                gc.setForeground(getBorderColor());
                Rectangle r = getBounds();
                // drawRectangle covers width + 1 by height + 1 pixels, so subtracting one keeps
                // the border inside the control's own area.
                gc.drawRectangle(0, 0, r.width - 1, r.height - 1);
                break;
            }
            // without a flat border, painting is handled like an activation
        case SWT.Activate:
            // Moves focus from the combo to the text box, so typing reaches the text box.
            if (isFocusControl()) {
                textBox.setFocus();
            }
            break;
        case SWT.Dispose:
            detachAnchor();
            releaseDropdown();
            break;
        }
    }
    
    void textEvent(Event event) {
        switch (event.type) {
        case SWT.KeyDown:
            // Key fields are copied into a fresh event fired on the combo, so its listeners see
            // the combo as the source; a doit cleared by them is copied back and cancels the key.
            Event keyEvent = new Event();
            keyEvent.time = event.time;
            keyEvent.character = event.character;
            keyEvent.keyCode = event.keyCode;
            keyEvent.stateMask = event.stateMask;
            notifyListeners(SWT.KeyDown, keyEvent);
            event.doit = keyEvent.doit;
            
            if (event.doit) {
                // The selection moves one item and is clamped to the list. With 5 items and index
                // 4, Down gives min(5, 4) = 4, so nothing changes and no Selection fires. With no
                // selection (-1), both Down and Up select item 0.
                if (event.keyCode == SWT.ARROW_DOWN ||
                        event.keyCode == SWT.ARROW_UP) {
                    // Clearing doit keeps the arrow key from also moving the caret in the text
                    // box.
                    event.doit = false;
                    int idx = list.getSelectionIndex();
                    int newidx;
                    if (event.keyCode == SWT.ARROW_DOWN) {
                        newidx = Math.min(idx + 1, list.getItemCount() - 1);
                    } else {
                        newidx = Math.max(idx - 1, 0);
                    }
                    
                    if (newidx != idx) {
                        select(newidx);
                        Event e = new Event();
                        e.time = event.time;
                        e.index = newidx;
                        // Firing Selection on the list goes through listEvents, which copies the
                        // item text into the text box and fires Selection on the combo.
                        list.notifyListeners(SWT.Selection, e);
                    }
                }
                
            }
            
            break;
            
        case SWT.KeyUp:
            keyEvent = new Event();
            keyEvent.time = event.time;
            keyEvent.character = event.character;
            keyEvent.keyCode = event.keyCode;
            keyEvent.stateMask = event.stateMask;
            notifyListeners(SWT.KeyUp, keyEvent);
            event.doit = keyEvent.doit;
            
            // F4 toggles the popup on key release; the check reads keyCode from the forwarded
            // event.
            if (event.doit && keyEvent.keyCode == SWT.F4) {
                dropDown(!isDropped());
            }
            
            break;
        case SWT.DefaultSelection:
            // The original event is forwarded, so a listener clearing doit stops the commit and
            // the popup stays as it is.
            notifyListeners(SWT.DefaultSelection, event);
            if (!event.doit) {
                return;
            }
            // A blank Selection on the list copies the current selection, if any, into the text
            // box through listEvents.
            list.notifyListeners(SWT.Selection, new Event());
            dropDown(false);
            break;
        case SWT.MouseVerticalWheel:
            
            notifyListeners(SWT.MouseVerticalWheel, event);
            if (!event.doit) {
                return;
            }
            
            if (event.count != 0) {
                int index = list.getSelectionIndex();
                int newidx;
                // A positive count steps to the previous item and a negative one to the next. It
                // moves one step per event whatever the count's size: count 3 at index 2 moves
                // only to index 1.
                if (event.count > 0) {
                    newidx = Math.max(index - 1, 0);
                } else {
                    newidx = Math.min(index + 1, list.getItemCount() - 1);
                }
                                
                if (newidx != index) {
                    select(newidx);
                    Event e = new Event();
                    e.time = event.time;
                    e.index = newidx;
                    list.notifyListeners(SWT.Selection, e);
                }
            }
            break;
        case SWT.Traverse:
            Event e = new Event();
            e.time = event.time;
            e.detail = event.detail;
            // Combo listeners get a copy, but its doit is not read back here, so they cannot
            // cancel the traversal.
            notifyListeners(SWT.Traverse, e);
            
            switch (event.detail) {
            case SWT.TRAVERSE_ESCAPE:
                dropDown(false);
                break;
                
            case SWT.TRAVERSE_TAB_PREVIOUS:
            case SWT.TRAVERSE_TAB_NEXT:
                // Tabbing away commits the list selection into the text box before the popup
                // closes.
                list.notifyListeners(SWT.Selection, new Event());
                dropDown(false);
                break;
                
            case SWT.TRAVERSE_ARROW_PREVIOUS:
            case SWT.TRAVERSE_ARROW_NEXT:
                // Cancelling arrow traversal makes the platform deliver the key as a KeyDown,
                // where the arrow handling above moves the selection.
                event.doit = false;
                break;
            }
            break;
            
        case SWT.FocusIn:
            // Deferred with asyncExec so selectAll runs after the platform has finished its own
            // focus handling; the isDisposed check covers a combo disposed before the runnable
            // runs.
            getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (isDisposed()) {
                        return;
                    }
                    textBox.selectAll();
                    Event e = new Event();
                    notifyListeners(SWT.FocusIn, e);
                }
            });
            break;
        case SWT.FocusOut:
            // Skipped while the popup shell is active, so focus moving into the popup does not
            // close it.
            if (getDisplay().getActiveShell() != popup) {
                notifyListeners(SWT.FocusOut, event);
                dropDown(false);
                textBox.clearSelection();
            }
            break;
        case SWT.Modify: {
            e = new Event();
            e.time = event.time;
            e.text = event.text;
            notifyListeners(SWT.Modify, e);
            if (e.doit) {
                FlatList.ListItem item = list.getSelection();
                String text = textBox.getText();
                // Deselects once the typed text no longer equals the selected item text. With
                // "Apple" selected, typing to "Applx" deselects it, so getSelectionIndex does not
                // report a stale item.
                if (item != null && !text.equals(item.text)) {
                    list.deselectAll();
                }
            }
            break;
        }
        case SWT.Verify: {
            e = new Event();
            e.text = event.text;
            e.start = event.start;
            e.end = event.end;
            e.character = event.character;
            e.keyCode = event.keyCode;
            e.stateMask = event.stateMask;
            notifyListeners(SWT.Verify, e);
            // Combo Verify listeners may rewrite the inserted text or veto it; both results are
            // copied back to the text box event.
            event.text = e.text;
            event.doit = e.doit;
            
            if (event.doit) {
                String criteria;
                
                // Criteria is the text the box would hold after the edit; an empty insertion, such
                // as a deletion, gives empty criteria. With "ap" in the box and "p" typed at 2..2,
                // criteria is "app".
                if (event.text.equals("")) {
                    criteria = "";
                } else {
                    StringBuilder text = new StringBuilder(textBox.getText());
                    text.replace(event.start, event.end, event.text);
                    criteria = text.toString();
                }
                // check event listeners
                AutocompleteEvent autocompEvent = new AutocompleteEvent(this);
                autocompEvent.time = event.time;
                autocompEvent.criteria = criteria;
                autocompEvent.text = event.text;
                autocompEvent.start = event.start;
                autocompEvent.end = event.end;
                autocompEvent.keyCode = event.keyCode;
                autocompEvent.character = event.character;
                
                notifyAutocompleteListeners(autocompEvent);
                
                // Autocomplete listeners can clear doit to stop the list lookup and the inline
                // suggestion.
                if (autocompEvent.doit) {
                    int index = list.indexOf(criteria);
                    if (index >= 0) {
                        select(index);
                        String itemText = list.getItem(index).text;
                        int start, end;
                        if (itemText.equals(criteria)) {
                            start = 0;
                            end = itemText.length();
                        } else {
                            // The suggestion is the item text with the first literal occurrence of
                            // criteria removed, since Pattern.quote makes criteria match as plain
                            // text. With criteria "app" and item "apple", suggest is "le", start
                            // 3, end 5, and the inserted "p" becomes "ple", so "le" ends up
                            // selected after the caret.
                            String suggest = itemText.replaceFirst(Pattern.quote(criteria), "");
                            start = criteria.length();
                            end = start + suggest.length();
                            event.text += suggest;
                        }
                        // PostMessage queues the messages, so they run after the verified text is
                        // inserted: EM_SETSEL selects the range from start to end, and
                        // EM_SCROLLCARET scrolls the caret into view.
                        OS.PostMessage(textBox.handle, OS.EM_SETSEL, start, end);
                        OS.PostMessage(textBox.handle, OS.EM_SCROLLCARET, 0, 0);
                    }

                }
            }
            break;
        }
        }
    }
    
    /**
     * Redraws each part; the popup and list are redrawn only while the popup is visible.
     */
    @Override
    public void redraw() {
        super.redraw();
        textBox.redraw();
        if (dropButton != null) {
            dropButton.redraw();    
        }
        if (popup.isVisible()) {
            popup.redraw();
            list.redraw();
        }
    }
    
    /**
     * A negative index clears both the list selection and the text; an index at or past the item
     * count is ignored. No Selection event is fired here; the callers in textEvent fire one
     * themselves.
     */
    public void select(int index) {
        if (index < 0) {
            list.deselectAll();
            textBox.setText("");
            return;
        }
        if (index >= 0 && index < list.getItemCount()) {
            list.select(index);
            list.showSelection();
        }
    }
    
    public void setEditable(boolean editable) {
        textBox.setEditable(editable);
    }
    
    @Override
    public boolean setFocus() {
        // Returns false without trying when the combo is hidden or disabled.
        return (isVisible() && isEnabled()) ?
                super.setFocus() : false;
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        // The popup is closed before the children are disabled so it is not left open over a
        // disabled combo.
        dropDown(false);
        textBox.setEnabled(enabled);
        if (dropButton != null) {
            dropButton.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }
    
    @Override
    public void setBackground(Color color) {
        super.setBackground(color);
        textBox.setBackground(color);
        if (dropButton != null) {
            dropButton.setBackground(color);
        }
        list.setBackground(color);
    }
    
    void listEvents(Event event) {
        switch (event.type) {
        case SWT.Resize:
        case SWT.Modify:
            // The height is the item count times the item height, plus 2 for the border when there
            // are items, capped at MAX_POPUP_HEIGHT; an empty list gives 0. When the popup is
            // closed only listHeight is updated, and setPopupLocation uses it on the next drop.
            int height = list.getItemCount() * FlatList.ITEM_HEIGHT;
            if (height > 0) {
                height += 2;
            }
            listHeight = Math.min(MAX_POPUP_HEIGHT, height);
            if (isDropped()) {
                popup.setSize(popup.getSize().x, listHeight);
                list.layout();
            }
            break;
        case SWT.MouseUp:
            // A left-button release closes the popup; the selection itself arrives separately as a
            // Selection event.
            if (event.button == 1) {
                dropDown(false);
            }
            break;
        case SWT.Selection:
            FlatList.ListItem item = list.getSelection();
            if (item != null) {
                // setText raises Modify, but the text then equals the item text, so the Modify
                // handler keeps the selection.
                textBox.setText(item.text);
                textBox.selectAll();
                Event e = new Event();
                e.time = event.time;
                e.index = list.getSelectionIndex();
                notifyListeners(SWT.Selection, e);
            }
            break;
        }
    }
    
    /**
     * The top-level shell outlives the combo, so its Move and Resize listeners are removed
     * explicitly; disposing the popup also disposes the list.
     */
    void releaseDropdown() {
        shell.removeListener(SWT.Move, listener);
        shell.removeListener(SWT.Resize, listener);
        
        popup.dispose();
    }
    
    void createDropdown() {
        // A trimless shell parented to the combo's shell; FillLayout makes the list fill it.
        popup = new Shell(getShell(), SWT.NONE);
        popup.setLayout(new FillLayout());
        list = new FlatList(popup, SWT.V_SCROLL);
        
        int[] listEvents = {SWT.Selection, SWT.Resize, SWT.MouseUp, SWT.Modify};
        for (int e : listEvents) {
            list.addListener(e, listener);
        }
        
        Listener popupShellListener = new Listener() {

            @Override
            public void handleEvent(Event event) {
                switch (event.type) {
                case SWT.MouseVerticalWheel:
                    Event e = new Event();
                    e.time = event.time;
                    e.count = event.count;
                    
                    // Wheel events over the popup are sent to the text box with focus, so
                    // scrolling there steps the selection the same way as the wheel over the text
                    // box.
                    textBox.setFocus ();
                    textBox.notifyListeners(SWT.MouseVerticalWheel, e);
                break;
            }
            };
        };
        
        int[] popupShellEvents = {SWT.MouseVerticalWheel};
        for (int e : popupShellEvents) {
            popup.addListener(e, popupShellListener);
        }
    }
    
    boolean isDropped() {
        return popup.isVisible();
    }
    
    /**
     * A null anchor is ignored; the previous anchor's Resize listener is removed before the new
     * one is added.
     */
    public void attachAnchor(Control anchor) {
        if (anchor != null) {
            detachAnchor();
            anchor.addListener(SWT.Resize, listener);
            this.anchor = anchor;
        }
    }
    
    void detachAnchor() {
        if (anchor != null) {
            anchor.removeListener(SWT.Resize, listener);
        }
    }
    
    public void dropDown(boolean drop) {
        // Returns early when the popup is already in the requested state, so dropdown listeners
        // are not notified twice. Opening notifies STATUS_DROPPING before positioning and
        // STATUS_DROPPED after; closing notifies no one.
        if (drop == isDropped()) {
            return;
        }
        
        if (drop) {
            DropdownEvent event = new DropdownEvent(this);
            event.status = DropdownEvent.STATUS_DROPPING;
            notifyDropdownListeners(event);

            setPopupLocation(popup, anchor);
            
            // show the popup without taking focus from the text box
            OS.ShowWindow(popup.handle, OS.SW_SHOWNOACTIVATE);

            list.layout();
            
            // Takes focus back for the combo after the popup is shown, so typing continues in the
            // text box.
            setFocus();
            event = new DropdownEvent(this);
            event.status = DropdownEvent.STATUS_DROPPED;
            notifyDropdownListeners(event);
        } else {
            popup.setVisible(false);
        }
    }
    
    /**
     * The popup's top-left corner is placed at the anchor's display position two pixels down, plus
     * the anchor's height, using the anchor's width and listHeight. SWT.BORDER shifts it by -2 in
     * x and y, and SWT.FLAT by -1 in y. A flat anchor at display (100, 200) that is 20 high gives
     * y = 202 - 1 + 20 = 221.
     */
    void setPopupLocation(Shell popup, Control anchor) {
        Rectangle r = anchor.getBounds();
        Point pos = anchor.toDisplay(0, 2);
        
        int style = anchor.getStyle();
        Point offset = new Point(0, 0);

        if ((style & SWT.BORDER) != 0) {
            offset.x = -2;
            offset.y = -2;
            
        } else if ((style & SWT.FLAT) != 0) {
            offset.y = -1;
        }
        
        popup.setBounds(pos.x + offset.x, pos.y + offset.y + r.height,
                r.width, listHeight);
    }
    
    void buttonEvent(Event event) {
        switch (event.type) {
        case SWT.MouseUp:
            dropDown(!isDropped());
            break;
        }
    }
    
    /**
     * Any registered shell event, Move or Resize, closes the popup, because the popup is a
     * separate shell that would not follow the parent.
     */
    void shellEvent(Event event) {
        dropDown(false);
    }
    
    /**
     * The icon and data may be null; the two shorter overloads pass null for them.
     */
    public void add(String text, Image icon, Object data) {
        FlatList.ListItem item = list.add(text);
        item.data = data;
        item.icon = icon;
    }
    
    public void add(String text) {
        add(text, null);
    }
    
    public void add(String text, Image icon) {
        add(text, icon, null);
    }
    
    public void remove(int index) {
        FlatList.ListItem item = list.getItem(index);
        
        list.remove(item);
    }
    
    public FlatList.ListItem getItem(int index) {
        return list.getItem(index);
    }
    
    public FlatList.ListItem[] getItems() {
        return list.getItems();
    }
    
    /**
     * The popup is closed before the items are removed.
     */
    public void clear() {
        dropDown(false);
        list.clear();
    }
    
    public int getItemCount() {
        return list.getItemCount();
    }
    
    public void setBorderColor(Color color) {
        borderColor = color;
    }
    
    public Color getBorderColor() {
        return borderColor;
    }

    public void setText(String text) {
        textBox.setText(text);
    }
    
    public String getText() {
        return textBox.getText();
    }
    
    public void addSeparator() {
        list.addSeparator();
    }
    
    @Override
    public void setRedraw(boolean redraw) {
        super.setRedraw(redraw);
        textBox.setRedraw(redraw);
        if (dropButton != null) {
            dropButton.setRedraw(redraw);
        }
        list.setRedraw(redraw);
    }

    public void addAutocompleteListener(AutocompleteListener ls) {
        autocompleteListeners.add(ls);
    }
    
    public void removeAutocompleteListener(AutocompleteListener ls) {
        autocompleteListeners.remove(ls);
    }
    
    /**
     * Every listener receives the same event object, so a doit cleared by one listener stays
     * cleared unless a later listener sets it back.
     */
    public void notifyAutocompleteListeners(AutocompleteEvent event) {
        for (AutocompleteListener ls : autocompleteListeners) {
            ls.handleAutocomplete(event);
        }
    }
    
    public void addDropdownListener(DropdownListener listener) {
        dropdownListeners.add(listener);
    }
    
    public void removeDropdownListener(DropdownListener listener) {
        dropdownListeners.remove(listener);
    }
    
    public void notifyDropdownListeners(DropdownEvent event) {
        for (DropdownListener listener : dropdownListeners) {
            listener.handleDropdown(event);
        }
    }
    
    public interface AutocompleteListener extends EventListener {
        void handleAutocomplete(AutocompleteEvent event);
    }
    
    /**
     * An inner class, so creating one needs a FlatCombo instance; doit starts true, and the fields
     * are filled from the Verify event in textEvent.
     */
    public class AutocompleteEvent extends EventObject {

        private static final long serialVersionUID = 3228774941114001922L;

        public AutocompleteEvent(Object source) {
            super(source);
        }
        
        public int index = -1;
        public boolean doit = true;
        public String criteria;
        public int time;
        public char character;
        public int keyCode;
        public String text;
        public int start;
        public int end;
    }
    
    public interface DropdownListener extends EventListener {
        void handleDropdown(DropdownEvent event);
    }
    
    public int getSelectionIndex() {
        return list.getSelectionIndex();
    }
    
    /**
     * status is STATUS_DROPPING before the popup is positioned and shown and STATUS_DROPPED after;
     * both are sent from dropDown.
     */
    public class DropdownEvent extends EventObject {

        public DropdownEvent(Object source) {
            super(source);
        }

        private static final long serialVersionUID = 6471518396581542669L;
        
        public static final int STATUS_DROPPING = 0;
        public static final int STATUS_DROPPED  = 1;
        
        public int status;
    }

    @Override
    public void setVisible(boolean visible) {
        // The popup is a separate shell, so it is closed explicitly before the combo is hidden.
        if (!visible && isDropped()) {
            dropDown(false);
        }
        super.setVisible(visible);
    }
    
    /**
     * Reports the caret position and location of the inner text box.
     */
    public int getCaretPosition() {
        return textBox.getCaretPosition ();
    }
    
    public Point getCaretLocation() {
        return textBox.getCaretLocation();
    }
}
