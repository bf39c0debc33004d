/*
 * Builds the main Swing frame: a URL input, a queue table over the download manager's table model,
 * and buttons that start downloads, clean the list, toggle clipboard watching and open
 * preferences. The constructor gathers the shared manager, configuration and clipboard watcher
 * before buildUi lays out components and installs the tray icon. URLs reach the input by typing,
 * or through onTextCopied when a plugin recognises copied text; addToQueue then hands each line to
 * the manager. Download events refresh the matching row, and closing hides the window to the tray
 * when possible, otherwise asks before exiting.
 */
package com.ixmedex.ui;

import com.ixmedex.config.Configuration;
import com.ixmedex.core.ClipboardListener;
import com.ixmedex.core.ClipboardWatcher;
import com.ixmedex.core.DownloadManager;
import com.ixmedex.download.DownloadDescriptor;
import com.ixmedex.download.DownloadListener;
import com.ixmedex.download.DownloadState;
import com.ixmedex.download.DownloadTask;
import com.ixmedex.download.DownloadWorker;
import com.ixmedex.download.event.DownloadEvent;
import com.ixmedex.download.tag.TagState;
import com.ixmedex.download.tag.TagType;
import com.ixmedex.download.tag.TagWriter;
import com.ixmedex.plugins.ServicePlugin;
import com.ixmedex.rest.id3.Id3Client;
import com.ixmedex.rest.id3.Id3Data;
import com.ixmedex.ui.contextmenu.AbortAction;
import com.ixmedex.ui.contextmenu.OpenFolderAction;
import com.ixmedex.ui.contextmenu.RemoveAction;
import com.ixmedex.ui.contextmenu.ResetAction;
import com.ixmedex.ui.dialog.BaseDialog;
import com.ixmedex.ui.dialog.PreferencesDialog;
import com.ixmedex.ui.download.DownloadTableModel;
import com.ixmedex.ui.download.LabelCellRenderer;
import com.ixmedex.ui.download.ProgressCellRenderer;
import com.ixmedex.ui.download.StatusCellRenderer;
import com.ixmedex.ui.field.ExpandableScrollPane;
import com.ixmedex.ui.field.ExpansionListener;
import com.ixmedex.ui.field.FileDialogs;
import com.ixmedex.ui.field.StripedTable;
import com.ixmedex.ui.field.TaskListener;
import com.ixmedex.utils.AppUtils;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.Insets;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.TrayIcon.MessageType;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public final class MainWindow extends JFrame implements ClipboardListener, DownloadListener {
	
	/**
	 * Points at the most recently constructed window. It is set first in the constructor, so it is
	 * already assigned while buildUi runs.
	 */
	public static MainWindow instance;
	private SystemTray systemTray = null;
	private TrayIcon trayIcon = null;
	/**
	 * Whether hiding to the tray still shows the balloon hint. It is read from configuration and
	 * switched off once the hint has been shown.
	 */
	private boolean showMinimizedHint;
	
	private final FileDialogs dialogs;
	final DownloadManager downloadManager;
	final ClipboardWatcher clipboardMonitor;

	private final Configuration configuration;	
	/**
	 * One FileDropHandler instance serves both the frame and the queue table, so drops on either
	 * land in the same container import.
	 */
	private final TransferHandler transferHandler;

	/**
	 * The manager's own table model. Rows are refreshed by firing row-update events on it rather
	 * than by replacing the model.
	 */
	final DownloadTableModel queueModel;
	private JPanel contentPanel;
	JTextArea urlArea;
	private ExpandableScrollPane urlInput;
	JButton addButton;
	JTable queueTable;

	/**
	 * Used by the add button and, through that button's listener list, by the input's commit
	 * action.
	 */
	private final ActionListener addListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			addToQueue();
		}
	};
	
	private final ActionListener searchListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			searchArtist();
		}
	};

	/**
	 * Reads every dependency before buildUi, because the UI code uses the model, configuration and
	 * clipboard watcher. The clipboard setting defaults to enabled, and this window registers as a
	 * listener only when it is on, matching the initial state of the clipboard toggle button.
	 */
	public MainWindow(DownloadManager downloadManager) {
		instance = this;
		this.downloadManager = downloadManager;
		this.queueModel = downloadManager.getTableModel();
		this.dialogs = FileDialogs.getInstance();
		this.configuration = Configuration.getInstance();
		this.clipboardMonitor = ClipboardWatcher.getInstance();
		this.showMinimizedHint = configuration.getBoolean("common.popup.show_minimized", true);
		this.transferHandler = new FileDropHandler();
		buildUi();
		
		final boolean enable = configuration.getBoolean("common.clipboard.enabled", true);
		clipboardMonitor.setEnabled(enable);

		if(enable) {
			clipboardMonitor.addListener(this);
		}
	}

	public final void restore() {
		showWindow();
		// Clears only the ICONIFIED bit of the frame state, so a maximized window stays maximized
		// when restored.
		setExtendedState(getExtendedState() & ~JFrame.ICONIFIED);
	}
	
	private void buildUi() {
		setTransferHandler(transferHandler);
		addWindowListener(new WindowAdapter() {
			@Override
			public final void windowClosing(WindowEvent e) {
				// Without tray support, closing falls back to the exit prompt. Otherwise setupTray
				// returns true at once if the icon already exists, so repeated closes reuse it.
				if (!setupTray()) {
					confirmClose();
					return;
				}
				hideToTray();
			}
		});
		// The window listener above decides what closing means, so the default close action must
		// do nothing.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setBounds(100, 100, 700, 450);
		setIconImage(IconLoader.loadImage("res/icons/tray.png"));
		setTitle(Localization.translate("main.app.title"));
		
		final JScrollPane queuePane = new JScrollPane();
		final JPanel mainContainer = new JPanel(new MigLayout("", "[grow]", "[grow][]"));

		final JPanel headerPanel = new JPanel(new MigLayout("", "[grow][]", "[]"));
		headerPanel.setBackground(Color.WHITE); 
		final JLabel icon = new JLabel(IconLoader.loadIcon("res/icons/tray.png",42,42));
		headerPanel.add(icon, "cell 0 0,gapx null 10");
		final JLabel title = new JLabel(Localization.translate("main.app.title"));
		Font font = title.getFont();
		// XOR flips the bold bit of the current style, so a plain font becomes bold; the size is
		// set to 16.
		title.setFont(font.deriveFont(font.getStyle() ^ Font.BOLD, 16f));
		headerPanel.add(title, "cell 0 0,alignx left");
		mainContainer.add(headerPanel, "dock north");

		final Set<ServicePlugin> plugins = downloadManager.getPluginManager().getPlugins();
		// One icon per plugin, each with its service name as tooltip, all placed in the header's
		// second cell.
		for(ServicePlugin plugin : plugins) {
			final JLabel pluginIcon = new JLabel(plugin.getIcon());
			pluginIcon.setToolTipText(plugin.getServiceName());
			headerPanel.add(pluginIcon,"cell 1 0");
		}
		
		JSeparator separatorTop = new JSeparator(SwingConstants.HORIZONTAL);
		mainContainer.add(separatorTop, "dock north, gapbottom 10");

		contentPanel = new JPanel();
		// The rows hold, in order: the label, the URL input with the add button, an empty row, the
		// queue label, the growing queue table, and the button bar.
		contentPanel.setLayout(new MigLayout("", "[grow][]", "[][][][][grow][]"));
		contentPanel.setBorder(new EmptyBorder(0, 3, 0, 3));
		
		mainContainer.add(contentPanel, "grow");
		setContentPane(mainContainer);

		final JLabel videoLabel = new JLabel(Localization.translate("main.label.videourl"));
		Font labelFont = videoLabel.getFont();
		videoLabel.setFont(labelFont.deriveFont(labelFont.getStyle() ^ Font.BOLD));
		contentPanel.add(videoLabel, "cell 0 0");

		urlInput = new ExpandableScrollPane(100);
		urlInput.addExpansionListener(new ExpansionListener() {
			@Override
			public void onExpansionChanged() {
				validate();
			}
		});
		// Committing the input fires the add button's listeners directly with a null event.
		// addListener ignores the event, so this acts like pressing the button.
		urlInput.addCommitListener(new TaskListener() {
			@Override
			public void onComplete() {
				for(ActionListener listener : addButton.getActionListeners()) {
					listener.actionPerformed(null);
				}
			}
		});
		urlArea = urlInput.getTextArea();
		urlArea.setMargin(new Insets(7,4,7,4));
		urlArea.setFont(new Font("Tahoma", Font.PLAIN, 13));
		urlArea.setColumns(10);
		// flowx lets the add button, placed later in the same cell, sit to the right of the input.
		contentPanel.add(urlInput, "flowx,cell 0 1 2 1,grow");

		final JLabel queueLabel = new JLabel(Localization.translate("main.label.queue"));
		Font queueLabelFont = queueLabel.getFont();
		queueLabel.setFont(queueLabelFont.deriveFont(queueLabelFont.getStyle() ^ Font.BOLD));
		contentPanel.add(queueLabel, "cell 0 3");

		contentPanel.add(queuePane, "cell 0 4 2 1,grow");

		queueTable = new StripedTable();
		queueTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		queueTable.setRowHeight(20);
		queueTable.setShowVerticalLines(false);
		queueTable.setToolTipText("");
		queueTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		
		queueTable.setDefaultRenderer(JProgressBar.class, new ProgressCellRenderer());
		queueTable.setDefaultRenderer(JButton.class, new LabelCellRenderer());
		queueTable.setDefaultRenderer(Object.class, new StatusCellRenderer());
		
		queueTable.setSelectionBackground(new Color(0x919191));
		queueTable.setModel(queueModel);
		queueTable.setTransferHandler(transferHandler);

		queueTable.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				// Clicks below the last row give -1 and are ignored.
				int row = queueTable.rowAtPoint(e.getPoint());
				if(row == -1) {
					return;
				}
				final DownloadWorker download = queueModel.getDownload(row);
				if (SwingUtilities.isRightMouseButton(e)) {
					// The context menu acts on the selected rows. If nothing is selected, it falls
					// back to the row under the cursor.
					List<DownloadWorker> downloads = queueModel.getDownloads(queueTable.getSelectedRows());
					if(downloads.size() == 0) {
						downloads.add(download);
					}
					final JPopupMenu popup = new JPopupMenu();
		            popup.add(new ResetAction(downloads));
		            popup.add(new AbortAction(downloads));
		            popup.add(new RemoveAction(downloads));
		            popup.add(new JPopupMenu.Separator());
		            popup.add(new OpenFolderAction(downloads));
		            if (popup != null) {
		                Point parent = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), queueTable);
		                popup.show(queueTable, parent.x, parent.y);
		            }
		            return;
		        }
				// A single click on column 5, the tag column, opens the tag editor, but only for
				// finished downloads. A double click anywhere on a row opens that download's
				// folder.
				if(e.getClickCount() == 1) {
					final int column = queueTable.columnAtPoint(e.getPoint());
					if(column == 5 && download.getState() == DownloadState.FINISHED) {
						final FileDialogs fileDialogs = FileDialogs.getInstance();
						IconLoader.loadIcon("res/icons/green_tag.gif");
						final Map<TagType,String> map =  fileDialogs.readTagMap(download, "Tag Editor");
						// When readTagMap returns null, no tag state, file or title is touched.
						if(map != null) {
							final DownloadDescriptor descriptor = download.getDescriptor();
							// The descriptor is marked tagged on the event thread before the
							// background work begins.
							descriptor.setTagState(TagState.TAGGED);
							// Submitting tags, writing them and renaming the file run on a
							// separate thread, off the Swing event thread. The row refresh at the
							// end is handed back to the event thread.
							new Thread(new Runnable() {
								public void run() {
									String url = descriptor.getParam(DownloadDescriptor.CLEAN_URL);
									// Tags are submitted only when the descriptor has a non-empty
									// clean URL. Writing the tags to the file happens either way.
									if(url != null && !url.isEmpty()) {
										Id3Client id3Client = new Id3Client(AppUtils.getClientId());
										Id3Data id3Data = new Id3Data();
										id3Data.setTags(map);
										id3Data.setUrl(url);
										id3Data.setClient("U");
										id3Client.submit(id3Data);
									}
									new TagWriter(download).saveTags(map);
									String title = map.get(TagType.TITLE);
									String artist = map.get(TagType.ARTIST);
									// Builds the new base name from artist and title. Artist A
									// with title T gives "A - T"; only T gives "T"; only A gives
									// "A". With neither, f stays empty, so no rename, title change
									// or row refresh follows.
									String f = "";
									if(artist != null && !artist.equals("")) {
										f = artist;
									}
									if(title != null && !title.equals("")) {
										if(!f.equals("")) {
											f += " - ";
										}
										f += title;
									}
									if(f.length() > 0) {
										// cleanName is applied to the whole name including the
										// .mp3 suffix, and the file stays in its current folder.
										File newFile = new File(download.getFinishedFile().getParentFile(),AppUtils.cleanName(f + ".mp3"));
										// If the rename fails, the worker keeps pointing at the
										// old file, but the descriptor title is still changed
										// below.
										if(download.getFinishedFile().renameTo(newFile)) {
											download.setFinishedFile(newFile);
										}
										download.getDescriptor().setTitle(f);
										// force updating row, on the event thread
										SwingUtilities.invokeLater(new Runnable() {
											public void run() {
												int index = queueModel.indexOf(download);
												if(index != -1) {
													queueModel.fireTableRowsUpdated(index,index);
												}
											}
										});
									}
								}
							}).start();
						}
					}
				}
				else if(e.getClickCount() == 2) {
					openFolder(download);
				}
			}
		});
		queueTable.repaint();

		// The Delete-key action removes each selected download that RemoveAction.isRemovable
		// accepts and leaves the rest in place.
		AbstractAction delete = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int[] sel = queueTable.getSelectedRows();
				if (sel.length == 0) {
					return;
				}
				List<DownloadWorker> downloads = queueModel.getDownloads(sel);
				for(DownloadWorker download : downloads) {
					if(RemoveAction.isRemovable(download)) {
						downloadManager.remove(download);
					}
				}
			}
		};
		KeyStroke f = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
		// Bound in the ancestor-of-focused map, so the key works while the table or one of its
		// children has focus.
		InputMap im = queueTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		im.put(f, delete);
		ActionMap am = queueTable.getActionMap();
		am.put(im.get(f), delete);

		// The column setup below reads columns 0 to 5 by index, so the manager's model must expose
		// at least six columns. Fixed widths keep the check and tag columns from resizing.
		final TableColumnModel dlTblModel = queueTable.getColumnModel();

		final TableColumn checkCol = dlTblModel.getColumn(0);
		checkCol.setResizable(false);
		checkCol.setMaxWidth(24);
		checkCol.setMinWidth(24);
		checkCol.setPreferredWidth(24);

		final TableColumn initCol = dlTblModel.getColumn(1);
		initCol.setMaxWidth(120);
		initCol.setPreferredWidth(80);

		final TableColumn nameCol = dlTblModel.getColumn(2);
		nameCol.setPreferredWidth(250);

		final TableColumn progressCol = dlTblModel.getColumn(3);
		progressCol.setMaxWidth(160);
		progressCol.setPreferredWidth(110);

		final TableColumn sizeCol = dlTblModel.getColumn(4);
		sizeCol.setPreferredWidth(80);

		// This is the column the mouse handler above treats as the tag editor trigger.
		final TableColumn tagCol = dlTblModel.getColumn(5);
		tagCol.setMaxWidth(30);
		tagCol.setMinWidth(30);
		tagCol.setPreferredWidth(30);

		queuePane.setViewportView(queueTable);

		final JToggleButton startButton = new JToggleButton(Localization.translate("main.button.start_download"),IconLoader.loadIcon("res/icons/download.png"));
		Font tbtFont = startButton.getFont();
		startButton.setFont(tbtFont.deriveFont(tbtFont.getStyle() ^ Font.BOLD));
		startButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Selecting starts all downloads and turns auto-start on. Deselecting makes only
				// the setAutoStart(false) call and nothing here stops running downloads.
				if(startButton.isSelected()) {
					downloadManager.startAll();
					downloadManager.setAutoStart(true);
				}
				else{
					downloadManager.setAutoStart(false);
				}
			}
		});


		final JButton settingsButton = new JButton(Localization.translate("main.button.preferences"), IconLoader.loadIcon("res/icons/wrench.png"));
		settingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new PreferencesDialog();
			}
		});
		contentPanel.add(settingsButton, "cell 0 5");

		final JButton cleanButton = new JButton(Localization.translate("main.button.clean_list"),IconLoader.loadIcon("res/icons/delete.png"));
		cleanButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				boolean removed = false;
				// Iterates over a copy, so remove calls on the manager do not change the list
				// being walked.
				List<DownloadWorker> downloads = new ArrayList<DownloadWorker>(downloadManager.getDownloads());
				for(DownloadWorker download : downloads) {
					if(download != null) {
						DownloadState state = download.getState();
						// Starting, downloading and converting downloads are kept; a download in
						// any other state is removed.
						if(state == DownloadState.DOWNLOADING || state == DownloadState.STARTING || state == DownloadState.CONVERTING) {
							continue;
						}
						downloadManager.remove(download);
						removed = true;
					}
				}
				// The table is notified once at the end, and only if at least one row was removed.
				if(removed) {
					queueModel.fireTableDataChanged();					
				}
			}
		});


		final JToggleButton clipboardButton;
		clipboardButton = new JToggleButton(Localization.translate("main.checkbox.clipboard"));
		clipboardButton.setSelectedIcon(IconLoader.loadIcon("res/icons/clipboard_c.png"));
		clipboardButton.setIcon(IconLoader.loadIcon("res/icons/clipboard_uc.png"));
		// Starts in the same state as the constructor's clipboard setting, so the button and the
		// watcher agree at startup.
		clipboardButton.setSelected(configuration.getBoolean("common.clipboard.enabled",true));
		clipboardButton.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				final boolean enabled = clipboardButton.isSelected();
				clipboardMonitor.setEnabled(enabled);
				// The listener is removed before it is added, so switching on never starts from
				// this window already being registered.
				if (enabled) {
					clipboardMonitor.removeListener(MainWindow.this);
					clipboardMonitor.addListener(MainWindow.this);
				} else {
					clipboardMonitor.removeListener(MainWindow.this);
				}
			}
		});

		contentPanel.add(clipboardButton, "flowx,cell 1 5");
		contentPanel.add(cleanButton, "flowx,cell 1 5");
		contentPanel.add(startButton, "cell 1 5,alignx right");
		
		addButton = new JButton(Localization.translate("main.button.add_to_queue"), IconLoader.loadIcon("res/icons/add.png"));
		addButton.addActionListener(addListener);
		// Shares the input's cell, to its right, with a fixed width of 120.
		contentPanel.add(addButton, "cell 0 1 2 1,aligny top,width 120!");

		// Installs the tray icon at startup. Later close requests call setupTray again, which then
		// returns true immediately.
		setupTray();
	}
	
	protected final void openFolder(DownloadWorker download) {
		// Only finished downloads open anything, and only where the desktop supports OPEN. Other
		// cases return without effect.
		if(download == null) {
			return;
		}
		if(download.getState() != DownloadState.FINISHED) {
			return;
		}
		final Desktop desktop;
		if (!Desktop.isDesktopSupported() || !(desktop = Desktop.getDesktop()).isSupported(Desktop.Action.OPEN)) {
			return;
		}
		try {
			// Opens the folder containing the finished file, not the file itself.
			desktop.open(download.getFinishedFile().getParentFile());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	protected final boolean setupTray() {
		// Returns whether a tray icon is in place. The icon is built on the first call and reused
		// on later calls.
		if (!SystemTray.isSupported()) {
			return false;
		}
		else if(this.trayIcon != null) {
			return true;
		}
		this.systemTray = SystemTray.getSystemTray();
		final PopupMenu trayMenu = new PopupMenu();
		final MenuItem defaultItem = new MenuItem(Localization.translate("main.tray.item.restore"));
		defaultItem.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				showWindow();
			}
		});
		trayMenu.add(defaultItem);

		final MenuItem exitItem = new MenuItem(Localization.translate("main.tray.item.exit"));
		exitItem.addActionListener(new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent e) {
				// Shows the window first so the exit prompt appears over a visible frame.
				// Answering anything but Yes leaves the window shown.
				showWindow();
				confirmClose();
			}
		});
		trayMenu.add(exitItem);

		this.trayIcon = new TrayIcon(IconLoader.loadImage("res/icons/tray.png"), Localization.translate("main.tray.tooltip"), trayMenu);
		trayIcon.setImageAutoSize(true);
		trayIcon.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				// A double click on the tray icon restores the window; single clicks do nothing
				// here.
				if(e.getClickCount() > 1) {
					showWindow();
				}
			}
		});
		
		try {
			systemTray.add(trayIcon);
			return true;
		} catch (AWTException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	protected final void hideToTray() {
		// Uses trayIcon, which setupTray creates. windowClosing calls this only after setupTray
		// has returned true.
		setVisible(false);
		if(showMinimizedHint) {
			trayIcon.displayMessage(Localization.translate("main.tray.message.title.minimized"),Localization.translate("main.tray.message.minimized"),MessageType.INFO);
			showMinimizedHint = false;
			// Stored under the configuration key the constructor reads, so windows built later
			// start with the hint off.
			configuration.setProperty("common.popup.show_minimized", false);
		}
	}
	
	public final void confirmClose() {
		// The answer is compared against the same button flags that were passed in to build the
		// prompt.
		final int answer = dialogs.showOptionsAsync(Localization.translate("main.message.close"),Localization.translate("main.message.title.close"),IconLoader.loadIcon("res/icons/information.png"),BaseDialog.YES_BUTTON | BaseDialog.NO_BUTTON).intValue();
		// The application exits only on Yes. Any other answer leaves the window as it is.
		if(answer == BaseDialog.YES_BUTTON) {
			setVisible(false);
			dispose();
			System.exit(0);
		}
	}
	
	protected final void showWindow() {
		setVisible(true);
		toFront();
	}
	
	@Override
	public final void onTextCopied(String text) {
		// Ignores text already in the box and text that no plugin claims. A plugin lookup that
		// throws also counts as no match.
		String box = urlArea.getText().trim();
		try{
			if (box.contains(text) || downloadManager.getPluginManager().getPlugin(text) == null) {
				return;
			}
		}
		catch(Exception e) {
			return;
		}
		// The input expands when the copied text has several lines or the box already holds text,
		// since the result will span lines.
		if((text.contains("\n") || box.length() > 0) && !urlInput.isExpanded()) {
			urlInput.setExpanded(true);
		}
		// New text goes on top. A box holding "a" plus copied "b" gives "b\na", and the caret
		// moves to its end at position 3.
		StringBuffer out = new StringBuffer();
		out.append(text);
		if(box.length() != 0) {
			out.append("\n");
			out.append(box.trim());
		}
		box = out.toString();
		urlArea.setText(box);
		urlArea.setCaretPosition(box.length());
	}

	@Override
	public final void onDownloadEvent(DownloadEvent event, Object value) {
		// The source may be a worker or a task. For any other source, download stays null and the
		// row updates only if indexOf still finds it.
		Object source = event.getSource();
		DownloadWorker download = null;
		if(source instanceof DownloadWorker) {
			download = (DownloadWorker)source;
		}
		else if(source instanceof DownloadTask) {
			download = ((DownloadTask)source).getDownload();
		}
		int index = queueModel.indexOf(download);
		if(index != -1) {
			// force updating row
			queueModel.fireTableRowsUpdated(index,index);
		}
	}
	
	// adds every line of the url field to the download manager and clears the field
	private void addToQueue() {
		// The field is cleared before adding. Splitting on \n gives one addUrl call per line:
		// "u1\nu2" makes two calls, and trailing newlines add no extra call.
		String text = urlArea.getText();
		if(text != null && text.length() != 0) {
			urlArea.setText("");
			for(String url : text.split("\n")) {
				downloadManager.addUrl(url);
			}
		}
	}
	
	// opens the artist search preview for the url field's text in the browser
	private void searchArtist() {
		// Newlines become spaces so multi-line input forms one query. The text is URL-encoded as
		// UTF-8, and the box is cleared only after the browser call returns without an exception.
		String text = urlArea.getText().replace("\n", " ");
		if(text != null && text.length() != 0) {
			try {
				Desktop desktop = Desktop.getDesktop();
				String url = String.format("http://search.media-fetch.example/search/preview/?artist=%s", URLEncoder.encode(text, "UTF-8"));
				desktop.browse(new URI(url));
				urlArea.setText("");
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
	}
	
}
