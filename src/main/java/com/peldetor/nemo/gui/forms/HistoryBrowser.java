/*
 * Shows a paged chat history in a read-only styled text window, with pager buttons, a context menu
 * and a menu bar. A HistoryView drives the window. Buttons and menu items call its navigation and
 * option setters. The page listener registered in the constructor rebuilds the text from each
 * HistoryPage and enables the pager buttons from the page number and the total. showMessages turns
 * items into one string plus colored style ranges, exportMessages writes the view's unfiltered
 * items to a text file, and clearHistory asks for confirmation before delegating to the view.
 * setSession must be called before any quote action, because openQuote reads its settings from the
 * session; it also closes the window on matching "/history/clear" events.
 */
package com.peldetor.nemo.gui.forms;

import com.google.common.base.Objects;
import com.peldetor.nemo.Session;
import com.peldetor.nemo.history.HistoryItem;
import com.peldetor.nemo.history.HistoryPage;
import com.peldetor.nemo.history.HistoryView;
import com.peldetor.nemo.signals.Callback;
import com.peldetor.nemo.utils.ALIGN;
import com.peldetor.nemo.utils.SysUtils;
import com.peldetor.nemo.utils.TextQuote;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.xtend2.lib.StringConcatenation;
import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IntegerRange;
import org.eclipse.xtext.xbase.lib.ObjectExtensions;
import org.eclipse.xtext.xbase.lib.Procedures.Procedure1;
import org.eclipse.xtext.xbase.lib.StringExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Top-level window built on BaseForm. Every widget is created in the constructor and never
 * rebuilt; only the text content and the enabled state of the pager buttons change when pages
 * arrive.
 */
@SuppressWarnings("all")
public class HistoryBrowser extends BaseForm {
  /**
   * Used as heightHint for all four pager buttons and the spacer, so the pager row keeps a uniform
   * 25-pixel height.
   */
  private final int pagerLinkHeight = 25;
  
  /**
   * The single read-only text control for the current page, replaced wholesale by showMessages.
   * Copy, select-all and quote all read from it.
   */
  private StyledText messages;
  
  /**
   * The four pager buttons are fields because the page listener toggles their enabled state each
   * time a page arrives. Each one starts disabled.
   */
  private Button prevPage;
  
  private Button nextPage;
  
  private Button firstPage;
  
  private Button lastPage;
  
  /**
   * Source of pages and target of every navigation, option and clear action; its page listener is
   * added once, in the constructor.
   */
  private HistoryView view;
  
  private Logger logger = LoggerFactory.getLogger(this.getClass());
  
  /**
   * Written as the sender label for items whose getDir() is not 0, both on screen and in exports;
   * set once in the constructor.
   */
  private String jid;
  
  /**
   * Null until setSession is called; openQuote dereferences it, so quoting needs setSession first.
   */
  private Session session;
  
  /**
   * Builds the whole widget tree, registers the page listener, attaches the menu bar, then calls
   * view.update(). The widgets must exist before the listener can run, because it touches the
   * buttons and the text control.
   */
  public HistoryBrowser(final String jid, final HistoryView view) {
    super(null, false);
    this.view = view;
    this.jid = jid;
    // Each ObjectExtensions.operator_doubleArrow(obj, proc) call applies proc to obj and returns
    // obj, so every block configures a widget or layout in place and yields it for assignment.
    // Zero margins and spacing let the messages panel fill the shell edge to edge.
    GridLayout _gridLayout = new GridLayout();
    final Procedure1<GridLayout> _function = new Procedure1<GridLayout>() {
      @Override
      public void apply(final GridLayout it) {
        it.marginWidth = 0;
        it.marginHeight = 0;
        it.verticalSpacing = 0;
        // Runs immediately while the layout object is configured, so it has the same effect as
        // setting the 700 by 500 minimum directly in the constructor.
        HistoryBrowser.this.setMinimumSize(700, 500);
      }
    };
    GridLayout _doubleArrow = ObjectExtensions.<GridLayout>operator_doubleArrow(_gridLayout, _function);
    this.setLayout(_doubleArrow);
    // One-column panel: the text control on top, the pager row beneath it.
    Composite _composite = new Composite(this, SWT.NONE);
    final Procedure1<Composite> _function_1 = new Procedure1<Composite>() {
      @Override
      public void apply(final Composite it) {
        GridLayout _gridLayout = new GridLayout(1, false);
        final Procedure1<GridLayout> _function = new Procedure1<GridLayout>() {
          @Override
          public void apply(final GridLayout it) {
            it.marginWidth = 0;
            it.marginHeight = 0;
          }
        };
        GridLayout _doubleArrow = ObjectExtensions.<GridLayout>operator_doubleArrow(_gridLayout, _function);
        it.setLayout(_doubleArrow);
        it.setLayoutData(ALIGN.client());
      }
    };
    final Composite messagesPanel = ObjectExtensions.<Composite>operator_doubleArrow(_composite, _function_1);
    // WRAP with only V_SCROLL means long message lines wrap instead of scrolling sideways.
    StyledText _styledText = new StyledText(messagesPanel, (SWT.BORDER | SWT.V_SCROLL | SWT.WRAP));
    final Procedure1<StyledText> _function_2 = new Procedure1<StyledText>() {
      @Override
      public void apply(final StyledText it) {
        it.setLayoutData(ALIGN.client());
        // No editing, no caret and an arrow cursor make the control a viewer, while mouse
        // selection still works for copy and quote.
        it.setEditable(false);
        it.setCaret(null);
        Display _display = it.getDisplay();
        Cursor _cursor = new Cursor(_display, SWT.CURSOR_ARROW);
        it.setCursor(_cursor);
        // Context menu offering copy, quote and select all, the same three actions as the Edit
        // menu built further down.
        Menu _menu = new Menu(it);
        final Procedure1<Menu> _function_1 = new Procedure1<Menu>() {
          @Override
          public void apply(final Menu it) {
            MenuItem _menuItem = new MenuItem(it, SWT.PUSH);
            final Procedure1<MenuItem> _function = new Procedure1<MenuItem>() {
              @Override
              public void apply(final MenuItem it) {
                it.setText("&Copiar");
                final Listener _listener = new Listener() {
                  @Override
                  public void handleEvent(final Event it) {
                    StyledText _messages = HistoryBrowser.this.messages;
                    _messages.copy();
                  }
                };
                it.addListener(SWT.Selection, _listener);
              }
            };
            ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem, _function);
            MenuItem _menuItem_1 = new MenuItem(it, SWT.PUSH);
            final Procedure1<MenuItem> _function_1 = new Procedure1<MenuItem>() {
              @Override
              public void apply(final MenuItem it) {
                it.setText("C&itar");
                final Listener _listener = new Listener() {
                  @Override
                  public void handleEvent(final Event it) {
                    // Quotes the current selection through openQuote, addressed to the view's jid
                    // rather than the jid field.
                    String _jid = view.getJid();
                    String _selectionText = HistoryBrowser.this.messages.getSelectionText();
                    HistoryBrowser.this.openQuote(_jid, _selectionText);
                  }
                };
                it.addListener(SWT.Selection, _listener);
              }
            };
            ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_1, _function_1);
            new MenuItem(it, SWT.SEPARATOR);
            MenuItem _menuItem_2 = new MenuItem(it, SWT.PUSH);
            final Procedure1<MenuItem> _function_2 = new Procedure1<MenuItem>() {
              @Override
              public void apply(final MenuItem it) {
                it.setText("&Seleccionar todo");
                final Listener _listener = new Listener() {
                  @Override
                  public void handleEvent(final Event it) {
                    HistoryBrowser.this.messages.selectAll();
                  }
                };
                it.addListener(SWT.Selection, _listener);
              }
            };
            ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_2, _function_2);
          }
        };
        Menu _doubleArrow = ObjectExtensions.<Menu>operator_doubleArrow(_menu, _function_1);
        it.setMenu(_doubleArrow);
      }
    };
    StyledText _doubleArrow_1 = ObjectExtensions.<StyledText>operator_doubleArrow(_styledText, _function_2);
    this.messages = _doubleArrow_1;
    Composite _composite_1 = new Composite(messagesPanel, SWT.NONE);
    final Procedure1<Composite> _function_3 = new Procedure1<Composite>() {
      @Override
      public void apply(final Composite it) {
        // Six columns: first, previous, a spacer spanning two, next and last, so 1 + 1 + 2 + 1 + 1
        // = 6.
        GridLayout _gridLayout = new GridLayout(6, false);
        final Procedure1<GridLayout> _function = new Procedure1<GridLayout>() {
          @Override
          public void apply(final GridLayout it) {
            it.horizontalSpacing = 10;
          }
        };
        GridLayout _doubleArrow = ObjectExtensions.<GridLayout>operator_doubleArrow(_gridLayout, _function);
        it.setLayout(_doubleArrow);
        GridData _gridData = new GridData();
        final Procedure1<GridData> _function_1 = new Procedure1<GridData>() {
          @Override
          public void apply(final GridData it) {
            it.horizontalAlignment = SWT.FILL;
          }
        };
        GridData _doubleArrow_1 = ObjectExtensions.<GridData>operator_doubleArrow(_gridData, _function_1);
        it.setLayoutData(_doubleArrow_1);
      }
    };
    final Composite pagerPanel = ObjectExtensions.<Composite>operator_doubleArrow(_composite_1, _function_3);
    Button _button = new Button(pagerPanel, SWT.NONE);
    final Procedure1<Button> _function_4 = new Procedure1<Button>() {
      @Override
      public void apply(final Button it) {
        // Stays disabled until the page listener computes its state from the first page it
        // receives.
        it.setEnabled(false);
        it.setText("<< Más anti&guo");
        final Listener _listener = new Listener() {
          @Override
          public void handleEvent(final Event it) {
            // The handler only asks the view to move. The text and button states are refreshed by
            // the page listener registered below, not here.
            view.first();
          }
        };
        it.addListener(SWT.Selection, _listener);
        GridData _gridData = new GridData();
        final Procedure1<GridData> _function = new Procedure1<GridData>() {
          @Override
          public void apply(final GridData it) {
            it.horizontalAlignment = SWT.FILL;
            it.heightHint = HistoryBrowser.this.pagerLinkHeight;
          }
        };
        GridData _doubleArrow = ObjectExtensions.<GridData>operator_doubleArrow(_gridData, _function);
        it.setLayoutData(_doubleArrow);
      }
    };
    Button _doubleArrow_2 = ObjectExtensions.<Button>operator_doubleArrow(_button, _function_4);
    this.firstPage = _doubleArrow_2;
    Button _button_1 = new Button(pagerPanel, SWT.NONE);
    final Procedure1<Button> _function_5 = new Procedure1<Button>() {
      @Override
      public void apply(final Button it) {
        it.setEnabled(false);
        it.setText("< &Anterior");
        final Listener _listener = new Listener() {
          @Override
          public void handleEvent(final Event it) {
            view.previous();
          }
        };
        it.addListener(SWT.Selection, _listener);
        GridData _gridData = new GridData();
        final Procedure1<GridData> _function = new Procedure1<GridData>() {
          @Override
          public void apply(final GridData it) {
            it.horizontalAlignment = SWT.FILL;
            it.heightHint = HistoryBrowser.this.pagerLinkHeight;
          }
        };
        GridData _doubleArrow = ObjectExtensions.<GridData>operator_doubleArrow(_gridData, _function);
        it.setLayoutData(_doubleArrow);
      }
    };
    Button _doubleArrow_3 = ObjectExtensions.<Button>operator_doubleArrow(_button_1, _function_5);
    this.prevPage = _doubleArrow_3;
    // Invisible spacer. It grabs the excess width across its two columns, which pushes the next
    // and last buttons to the right edge.
    Composite _composite_2 = new Composite(pagerPanel, SWT.NONE);
    final Procedure1<Composite> _function_6 = new Procedure1<Composite>() {
      @Override
      public void apply(final Composite it) {
        GridData _gridData = new GridData();
        final Procedure1<GridData> _function = new Procedure1<GridData>() {
          @Override
          public void apply(final GridData it) {
            it.grabExcessHorizontalSpace = true;
            it.horizontalSpan = 2;
            it.heightHint = HistoryBrowser.this.pagerLinkHeight;
          }
        };
        GridData _doubleArrow = ObjectExtensions.<GridData>operator_doubleArrow(_gridData, _function);
        it.setLayoutData(_doubleArrow);
      }
    };
    ObjectExtensions.<Composite>operator_doubleArrow(_composite_2, _function_6);
    Button _button_2 = new Button(pagerPanel, SWT.NONE);
    final Procedure1<Button> _function_7 = new Procedure1<Button>() {
      @Override
      public void apply(final Button it) {
        it.setEnabled(false);
        it.setText("&Posterior >");
        final Listener _listener = new Listener() {
          @Override
          public void handleEvent(final Event it) {
            view.next();
          }
        };
        it.addListener(SWT.Selection, _listener);
        GridData _gridData = new GridData();
        final Procedure1<GridData> _function = new Procedure1<GridData>() {
          @Override
          public void apply(final GridData it) {
            it.horizontalAlignment = SWT.FILL;
            it.heightHint = HistoryBrowser.this.pagerLinkHeight;
          }
        };
        GridData _doubleArrow = ObjectExtensions.<GridData>operator_doubleArrow(_gridData, _function);
        it.setLayoutData(_doubleArrow);
      }
    };
    Button _doubleArrow_4 = ObjectExtensions.<Button>operator_doubleArrow(_button_2, _function_7);
    this.nextPage = _doubleArrow_4;
    Button _button_3 = new Button(pagerPanel, SWT.NONE);
    final Procedure1<Button> _function_8 = new Procedure1<Button>() {
      @Override
      public void apply(final Button it) {
        it.setEnabled(false);
        it.setText("Más &reciente >>");
        final Listener _listener = new Listener() {
          @Override
          public void handleEvent(final Event it) {
            view.last();
          }
        };
        it.addListener(SWT.Selection, _listener);
        GridData _gridData = new GridData();
        final Procedure1<GridData> _function = new Procedure1<GridData>() {
          @Override
          public void apply(final GridData it) {
            it.horizontalAlignment = SWT.FILL;
            it.heightHint = HistoryBrowser.this.pagerLinkHeight;
          }
        };
        GridData _doubleArrow = ObjectExtensions.<GridData>operator_doubleArrow(_gridData, _function);
        it.setLayoutData(_doubleArrow);
      }
    };
    Button _doubleArrow_5 = ObjectExtensions.<Button>operator_doubleArrow(_button_3, _function_8);
    this.lastPage = _doubleArrow_5;
    // Menu bar with File, Edit and Options cascades. It is built here but attached with setMenuBar
    // only after the page listener is registered.
    Menu _menu = new Menu(this, SWT.BAR);
    final Procedure1<Menu> _function_9 = new Procedure1<Menu>() {
      @Override
      public void apply(final Menu bar) {
        MenuItem _menuItem = new MenuItem(bar, SWT.CASCADE);
        final Procedure1<MenuItem> _function = new Procedure1<MenuItem>() {
          @Override
          public void apply(final MenuItem file) {
            file.setText("&Archivo");
            Menu _menu = new Menu(file);
            final Procedure1<Menu> _function = new Procedure1<Menu>() {
              @Override
              public void apply(final Menu it) {
                // Makes the new drop-down the cascade's menu; without it the File entry would open
                // nothing.
                file.setMenu(it);
                MenuItem _menuItem = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("E&xportar mensajes");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        // Runs the whole export flow synchronously: the file dialog, any overwrite
                        // question, the write and the result message.
                        HistoryBrowser.this.exportMessages();
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem, _function);
                MenuItem _menuItem_1 = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function_1 = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("&Limpiar historial");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        HistoryBrowser.this.clearHistory();
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_1, _function_1);
                MenuItem _menuItem_2 = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function_2 = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("&Recargar mensajes");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        // Issues the same refresh request the constructor sends at the end of
                        // construction.
                        view.update();
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_2, _function_2);
                new MenuItem(it, SWT.SEPARATOR);
                MenuItem _menuItem_3 = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function_3 = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("Ce&rrar");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        // Closes the window, which also fires the SWT.Close listener that
                        // setSession adds to unsubscribe from the session.
                        HistoryBrowser.this.close();
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_3, _function_3);
              }
            };
            ObjectExtensions.<Menu>operator_doubleArrow(_menu, _function);
          }
        };
        ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem, _function);
        MenuItem _menuItem_1 = new MenuItem(bar, SWT.CASCADE);
        final Procedure1<MenuItem> _function_1 = new Procedure1<MenuItem>() {
          @Override
          public void apply(final MenuItem edit) {
            edit.setText("&Edición");
            Menu _menu = new Menu(edit);
            final Procedure1<Menu> _function = new Procedure1<Menu>() {
              @Override
              public void apply(final Menu it) {
                edit.setMenu(it);
                MenuItem _menuItem = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("&Copiar");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        StyledText _messages = HistoryBrowser.this.messages;
                        _messages.copy();
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem, _function);
                MenuItem _menuItem_1 = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function_1 = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("C&itar");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        String _jid = view.getJid();
                        String _selectionText = HistoryBrowser.this.messages.getSelectionText();
                        HistoryBrowser.this.openQuote(_jid, _selectionText);
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_1, _function_1);
                new MenuItem(it, SWT.SEPARATOR);
                MenuItem _menuItem_2 = new MenuItem(it, SWT.PUSH);
                final Procedure1<MenuItem> _function_2 = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("&Seleccionar todo");
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        HistoryBrowser.this.messages.selectAll();
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_2, _function_2);
              }
            };
            ObjectExtensions.<Menu>operator_doubleArrow(_menu, _function);
          }
        };
        ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_1, _function_1);
        MenuItem _menuItem_2 = new MenuItem(bar, SWT.CASCADE);
        final Procedure1<MenuItem> _function_2 = new Procedure1<MenuItem>() {
          @Override
          public void apply(final MenuItem prefs) {
            prefs.setText("&Opciones");
            Menu _menu = new Menu(prefs);
            final Procedure1<Menu> _function = new Procedure1<Menu>() {
              @Override
              public void apply(final Menu it) {
                prefs.setMenu(it);
                // Check item whose initial state mirrors view.getShowOutbound(); toggling it
                // writes the new state back to the view.
                MenuItem _menuItem = new MenuItem(it, SWT.CHECK);
                final Procedure1<MenuItem> _function = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem it) {
                    it.setText("&Mensajes enviados");
                    boolean _showOutbound = view.getShowOutbound();
                    it.setSelection(_showOutbound);
                    final Listener _listener = new Listener() {
                      @Override
                      public void handleEvent(final Event it) {
                        // The listener is attached only to this item, so the event's widget is
                        // this MenuItem, and its selection is the state after the toggle.
                        Widget _widget = it.widget;
                        MenuItem _menuItem = ((MenuItem) _widget);
                        boolean _selection = _menuItem.getSelection();
                        view.setShowOutbound(_selection);
                      }
                    };
                    it.addListener(SWT.Selection, _listener);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem, _function);
                MenuItem _menuItem_1 = new MenuItem(it, SWT.CASCADE);
                final Procedure1<MenuItem> _function_1 = new Procedure1<MenuItem>() {
                  @Override
                  public void apply(final MenuItem pages) {
                    pages.setText("&Tamaño de página");
                    Menu _menu = new Menu(pages);
                    final Procedure1<Menu> _function = new Procedure1<Menu>() {
                      @Override
                      public void apply(final Menu it) {
                        pages.setMenu(it);
                        // Creates one radio item per value of i. IntegerRange(1, 3) includes both
                        // ends, so there are three items.
                        final Consumer<Integer> _function = new Consumer<Integer>() {
                          @Override
                          public void accept(final Integer i) {
                            MenuItem _menuItem = new MenuItem(it, SWT.RADIO);
                            final Procedure1<MenuItem> _function = new Procedure1<MenuItem>() {
                              @Override
                              public void apply(final MenuItem it) {
                                // Page sizes come from (i*i + 1) * 10: i = 1 gives 20, i = 2 gives
                                // 50, i = 3 gives 100.
                                int _multiply = ((i) * (i));
                                final int items = ((_multiply + 1) * 10);
                                StringConcatenation _builder = new StringConcatenation();
                                _builder.append(items);
                                it.setText(_builder.toString());
                                // Stores the count as the item's data, so the handler reads it
                                // back without parsing the label.
                                it.setData(items);
                                int _pageMaxItems = view.getPageMaxItems();
                                boolean _equals = (items == _pageMaxItems);
                                // Only the item equal to the view's current page size starts
                                // checked. If the view uses any other value, no radio item is
                                // checked.
                                it.setSelection(_equals);
                                final Listener _listener = new Listener() {
                                  @Override
                                  public void handleEvent(final Event it) {
                                    Widget _widget = it.widget;
                                    final MenuItem item = ((MenuItem) _widget);
                                    boolean _selection = item.getSelection();
                                    // SWT sends Selection both to the radio item being deselected
                                    // and to the one being selected. This check makes only the
                                    // newly chosen item update the view.
                                    if (_selection) {
                                      final Object itemData = item.getData();
                                      view.setPageMaxItems(((Integer) itemData));
                                    }
                                  }
                                };
                                it.addListener(SWT.Selection, _listener);
                              }
                            };
                            ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem, _function);
                          }
                        };
                        new IntegerRange(1, 3).forEach(_function);
                      }
                    };
                    ObjectExtensions.<Menu>operator_doubleArrow(_menu, _function);
                  }
                };
                ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_1, _function_1);
              }
            };
            ObjectExtensions.<Menu>operator_doubleArrow(_menu, _function);
          }
        };
        ObjectExtensions.<MenuItem>operator_doubleArrow(_menuItem_2, _function_2);
      }
    };
    final Menu menu = ObjectExtensions.<Menu>operator_doubleArrow(_menu, _function_9);
    // Page listener. Pages are treated as 1-based: next and last need page < total, previous and
    // first need page > 1. With page 1 of 3, next and last are enabled and previous and first are
    // not. With page 3 of 3 it is the reverse, and with page 1 of 1 all four are disabled.
    final Procedure1<HistoryPage> _function_10 = new Procedure1<HistoryPage>() {
      @Override
      public void apply(final HistoryPage page) {
        int _page = page.getPage();
        int _total = page.getTotal();
        boolean _lessThan = (_page < _total);
        HistoryBrowser.this.nextPage.setEnabled(_lessThan);
        int _page_1 = page.getPage();
        int _total_1 = page.getTotal();
        boolean _lessThan_1 = (_page_1 < _total_1);
        HistoryBrowser.this.lastPage.setEnabled(_lessThan_1);
        int _page_2 = page.getPage();
        boolean _greaterThan = (_page_2 > 1);
        HistoryBrowser.this.prevPage.setEnabled(_greaterThan);
        int _page_3 = page.getPage();
        boolean _greaterThan_1 = (_page_3 > 1);
        HistoryBrowser.this.firstPage.setEnabled(_greaterThan_1);
        // Suspend redrawing while the text is rebuilt
        Control _parent = HistoryBrowser.this.messages.getParent();
        // WM_SETREDRAW is sent to the parent panel through SWT's internal Win32 binding, so this
        // path depends on the Windows SWT port.
        OS.SendMessage(_parent.handle, OS.WM_SETREDRAW, 0, 0);
        try {
          List<HistoryItem> _historyItems = page.getHistoryItems();
          HistoryBrowser.this.showMessages(_historyItems);
          // StyledText always reports at least one line, so an empty page gives top index 0.
          // Otherwise the last line becomes the top visible line, showing the end of the page.
          int _lineCount = HistoryBrowser.this.messages.getLineCount();
          final int lastLine = (_lineCount - 1);
          HistoryBrowser.this.messages.setTopIndex(lastLine);
        } finally {
          // Placed in finally so redraw is turned back on even if showMessages throws; otherwise
          // the panel would stay frozen. Invalidating the text control forces a repaint of content
          // changed while drawing was off, and focus returns to the text control.
          Control _parent_1 = HistoryBrowser.this.messages.getParent();
          OS.SendMessage(_parent_1.handle, OS.WM_SETREDRAW, 1, 0);
          OS.RedrawWindow(HistoryBrowser.this.messages.handle, null, 0, OS.RDW_INVALIDATE);
          HistoryBrowser.this.messages.setFocus();
        }
      }
    };
    // Added only after every widget it touches exists, and before view.update() below, so a page
    // published by that call is not missed.
    this.view.addListener(_function_10);
    this.setMenuBar(menu);
    // Opens at 700 by 500, the same as the minimum size set on the layout above.
    this.setSize(700, 500);
    this.view.update();
  }
  
  /**
   * Builds one string and a parallel list of style ranges, then sets the text before the ranges.
   * setStyleRanges needs ranges that fit in the current text and are sorted and non-overlapping.
   * Ranges are appended in text order and abut without overlap. An empty list yields empty text
   * and no ranges.
   */
  public void showMessages(final List<HistoryItem> items) {
    StringBuilder _stringBuilder = new StringBuilder();
    final StringBuilder builder = _stringBuilder;
    // One formatter is reused for every item; it uses the default time zone and locale.
    SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    final SimpleDateFormat dateFormat = _simpleDateFormat;
    List<StyleRange> _newArrayList = CollectionLiterals.<StyleRange>newArrayList();
    final List<StyleRange> styles = _newArrayList;
    for (final HistoryItem item : items) {
      {
        String jid = this.jid;
        // The sender defaults to the jid field in dark green. When getDir() is 0, the item's own
        // jid is shown in blue. getDir() is unboxed, so it must not be null.
        int rangeColor = SWT.COLOR_DARK_GREEN;
        Integer _dir = item.getDir();
        boolean _equals = ((_dir).intValue() == 0);
        if (_equals) {
          jid = item.getJid();
          rangeColor = SWT.COLOR_BLUE;
        }
        // The header is "[stamp] <jid>". The stamp pattern yields 19 characters, so with jid "x@y"
        // the header spans 21 + 1 + 5 = 27 characters from headerStart.
        final int headerStart = builder.length();
        StringConcatenation _builder = new StringConcatenation();
        _builder.append("[");
        String _format = dateFormat.format(item.getStamp());
        _builder.append(_format);
        _builder.append("]");
        builder.append(_builder);
        builder.append(" ");
        StringConcatenation _builder_1 = new StringConcatenation();
        _builder_1.append("<");
        _builder_1.append(jid);
        _builder_1.append(">");
        builder.append(_builder_1);
        final int headerEnd = builder.length();
        final int headerLength = (headerEnd - headerStart);
        // Equals headerEnd, so the body range starts exactly where the bold header ends. The body
        // range covers the leading space, the body and the trailing CRLF.
        final int rangeStart = builder.length();
        builder.append(" ");
        String _body = item.getBody();
        builder.append(_body);
        builder.append(SysUtils.CRLF);
        // System colors belong to the Display and need no disposal, so fetching one per item
        // creates nothing to release.
        Display _display = this.getDisplay();
        final Color color = _display.getSystemColor(rangeColor);
        StyleRange _styleRange = new StyleRange();
        final Procedure1<StyleRange> _function = new Procedure1<StyleRange>() {
          @Override
          public void apply(final StyleRange it) {
            it.start = headerStart;
            it.length = headerLength;
            it.foreground = color;
            it.fontStyle = SWT.BOLD;
          }
        };
        final StyleRange headerStyle = ObjectExtensions.<StyleRange>operator_doubleArrow(_styleRange, _function);
        StyleRange _styleRange_1 = new StyleRange();
        final Procedure1<StyleRange> _function_1 = new Procedure1<StyleRange>() {
          @Override
          public void apply(final StyleRange it) {
            it.start = rangeStart;
            // The procedure runs immediately inside operator_doubleArrow, after the body and CRLF
            // were appended. The length therefore covers them. For body "hi" it is 3 plus the
            // length of SysUtils.CRLF.
            int _length = builder.length();
            int _minus = (_length - rangeStart);
            it.length = _minus;
            it.foreground = color;
          }
        };
        final StyleRange style = ObjectExtensions.<StyleRange>operator_doubleArrow(_styleRange_1, _function_1);
        styles.add(headerStyle);
        styles.add(style);
      }
    }
    String _string = builder.toString();
    this.messages.setText(_string);
    // Converts the list into the StyleRange[] that setStyleRanges takes.
    StyleRange[] _unwrapArray = ((StyleRange[]) Conversions.unwrapArray(styles, StyleRange.class));
    this.messages.setStyleRanges(_unwrapArray);
  }
  
  /**
   * Asks a yes/no question naming the view's jid. Any answer other than YES leaves the history
   * untouched.
   */
  public void clearHistory() {
    final int style = ((SWT.YES | SWT.NO) | SWT.ICON_QUESTION);
    Shell _shell = this.getShell();
    MessageBox _messageBox = new MessageBox(_shell, style);
    final Procedure1<MessageBox> _function = new Procedure1<MessageBox>() {
      @Override
      public void apply(final MessageBox it) {
        it.setText("Limpiar historial");
        final String viewJid = HistoryBrowser.this.view.getJid();
        String _plus = ("Esta operación no se puede deshacer,¿seguro que quieres eliminar el historial de " + viewJid);
        String _plus_1 = (_plus + "?");
        it.setMessage(_plus_1);
      }
    };
    final MessageBox qbox = ObjectExtensions.<MessageBox>operator_doubleArrow(_messageBox, _function);
    int _open = qbox.open();
    final boolean confirmed = (_open == SWT.YES);
    if (confirmed) {
      this.view.clearHistory();
    }
  }
  
  /**
   * The dialog is opened, and the whole export finishes, inside the configuring procedure. The
   * returned FileDialog has therefore already been closed when the caller receives it.
   */
  public FileDialog exportMessages() {
    FileDialog _fileDialog = new FileDialog(this, SWT.SAVE);
    final Procedure1<FileDialog> _function = new Procedure1<FileDialog>() {
      @Override
      public void apply(final FileDialog it) {
        it.setText("Guardar como...");
        // The suggested name is the view's jid, a dash, a 14-digit yyyyMMddHHmmss timestamp of the
        // current moment, and ".txt".
        StringConcatenation _builder = new StringConcatenation();
        String _jid = HistoryBrowser.this.view.getJid();
        _builder.append(_jid);
        _builder.append("-");
        SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        Date _date = new Date();
        String _format = _simpleDateFormat.format(_date);
        _builder.append(_format);
        _builder.append(".txt");
        it.setFileName(_builder.toString());
        it.setFilterExtensions(((String[])Conversions.unwrapArray(CollectionLiterals.<String>newArrayList("*.txt"), String.class)));
        it.setFilterNames(((String[])Conversions.unwrapArray(CollectionLiterals.<String>newArrayList("Archivo de texto (*.txt)"), String.class)));
        // Blocks until the user chooses. FileDialog.open returns null on cancel, which the empty
        // check below turns into an early return.
        String _open = it.open();
        final Procedure1<String> _function = new Procedure1<String>() {
          @Override
          public void apply(final String filename) {
            try {
              boolean _isNullOrEmpty = StringExtensions.isNullOrEmpty(filename);
              if (_isNullOrEmpty) {
                return;
              }
              final File file = new File(filename);
              boolean _exists = file.exists();
              // An existing file is replaced only after an explicit YES; any other answer aborts
              // before the file is opened.
              if (_exists) {
                final int style = ((SWT.YES | SWT.NO) | SWT.ICON_QUESTION);
                Shell _shell = HistoryBrowser.this.getShell();
                MessageBox _messageBox = new MessageBox(_shell, style);
                final Procedure1<MessageBox> _function = new Procedure1<MessageBox>() {
                  @Override
                  public void apply(final MessageBox it) {
                    it.setText("Exportar historial");
                    it.setMessage("El archivo ya existe, ¿quieres reemplazarlo?");
                  }
                };
                final MessageBox qbox = ObjectExtensions.<MessageBox>operator_doubleArrow(_messageBox, _function);
                int _open = qbox.open();
                final boolean declined = (_open != SWT.YES);
                if (declined) {
                  return;
                }
              }
              // FileWriter truncates an existing file and uses the default charset.
              FileWriter _fileWriter = new FileWriter(filename);
              final FileWriter w = _fileWriter;
              try {
                StringBuilder _stringBuilder = new StringBuilder();
                final StringBuilder builder = _stringBuilder;
                // Uses the same line layout as the display: "[stamp] <jid> body" plus CRLF. For
                // items with getDir() 0 the sender here is view.getJid(), otherwise the jid field.
                final Consumer<HistoryItem> _function_1 = new Consumer<HistoryItem>() {
                  @Override
                  public void accept(final HistoryItem it) {
                    String _xifexpression = null;
                    Integer _dir = it.getDir();
                    boolean _equals = ((_dir).intValue() == 0);
                    if (_equals) {
                      _xifexpression = HistoryBrowser.this.view.getJid();
                    } else {
                      _xifexpression = HistoryBrowser.this.jid;
                    }
                    final String fjid = _xifexpression;
                    StringConcatenation _builder = new StringConcatenation();
                    _builder.append("[");
                    SimpleDateFormat _simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    Date _stamp = it.getStamp();
                    String _format = _simpleDateFormat.format(_stamp);
                    _builder.append(_format);
                    _builder.append("]");
                    builder.append(_builder);
                    builder.append(" ");
                    StringConcatenation _builder_1 = new StringConcatenation();
                    _builder_1.append("<");
                    _builder_1.append(fjid);
                    _builder_1.append(">");
                    builder.append(_builder_1);
                    builder.append(" ");
                    String _body = it.getBody();
                    builder.append(_body);
                    builder.append(SysUtils.CRLF);
                  }
                };
                // Exports the items from view.unfiltered(), not the page currently shown.
                HistoryBrowser.this.view.unfiltered().forEach(_function_1);
                String _string = builder.toString();
                // The whole export is built in memory first and written in one call.
                w.write(_string);
                Shell _shell_1 = HistoryBrowser.this.getShell();
                MessageBox _messageBox_1 = new MessageBox(_shell_1, SWT.ICON_INFORMATION);
                final Procedure1<MessageBox> _function_2 = new Procedure1<MessageBox>() {
                  @Override
                  public void apply(final MessageBox it) {
                    it.setText("Exportar historial");
                    it.setMessage("Historial exportado con éxito");
                    it.open();
                  }
                };
                ObjectExtensions.<MessageBox>operator_doubleArrow(_messageBox_1, _function_2);
              } finally {
                // Placed in finally so the file is closed even when writing throws.
                w.close();
              }
            } catch (final Throwable _t) {
              // Any Exception, including an IOException from opening or writing the file, is
              // logged and shown in an error box. Other Throwables are rethrown unchanged through
              // sneakyThrow.
              if (_t instanceof Exception) {
                final Exception e = (Exception)_t;
                HistoryBrowser.this.logger.error(e.getMessage(), e);
                Shell _shell = HistoryBrowser.this.getShell();
                MessageBox _messageBox = new MessageBox(_shell, SWT.ICON_ERROR);
                final Procedure1<MessageBox> _function = new Procedure1<MessageBox>() {
                  @Override
                  public void apply(final MessageBox it) {
                    it.setText("Exportar historial");
                    String _message = e.getMessage();
                    String _plus = ("Error exportando historial: " + _message);
                    it.setMessage(_plus);
                    it.open();
                  }
                };
                ObjectExtensions.<MessageBox>operator_doubleArrow(_messageBox, _function);
              } else {
                throw Exceptions.sneakyThrow(_t);
              }
            }
          }
        };
        ObjectExtensions.<String>operator_doubleArrow(_open, _function);
      }
    };
    return ObjectExtensions.<FileDialog>operator_doubleArrow(_fileDialog, _function);
  }
  
  /**
   * Reads the line width ("quote_line_size") and prefix ("quote_prefix") from the session
   * preferences on every call, so changes apply to the next quote. Returns the new editor form
   * addressed to jid.
   */
  public MessageEditorForm openQuote(final String jid, final String text) {
    int _integer = this.session.getPrefs().getInteger("quote_line_size");
    String _string = this.session.getPrefs().getString("quote_prefix");
    final TextQuote qtext = new TextQuote(_integer, _string);
    final String quoted = qtext.quote(text);
    return MessageEditorForm.outgoingMessage(jid, quoted);
  }
  
  /**
   * BaseForm hook; this form's default size is 400 by 200.
   */
  @Override
  protected void setDefaultSize() {
    this.setSize(400, 200);
  }
  
  /**
   * Stores the session and subscribes to "/history/clear". The registration id is kept so the
   * SWT.Close listener removes exactly this subscription. Each call adds its own subscription and
   * its own removal.
   */
  public void setSession(final Session session) {
    this.session = session;
    final Callback<Object> _function = new Callback<Object>() {
      @Override
      public void onEvent(final String event, final Object data) {
        final String viewJid = HistoryBrowser.this.view.getJid();
        // Objects.equal compares null-safely, so a null payload also matches when the view's jid
        // is null.
        final boolean sameJid = Objects.equal(data, viewJid);
        if (sameJid) {
          HistoryBrowser.this.close();
        }
      }
    };
    final int lid = session.<Object>addListener("/history/clear", _function);
    final Listener _listener = new Listener() {
      @Override
      public void handleEvent(final Event event) {
        session.removeListener(lid);
      }
    };
    // Unsubscribes when the window closes, so session events no longer reach this closed form.
    this.addListener(SWT.Close, _listener);
  }
}
