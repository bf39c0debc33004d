/*
 * Shows a modal dialog that lists a container's entries in a table, lets the user tick which
 * entries to take and whether each is auto-renamed, and returns the ticked entries. The
 * constructor builds the table over a ContainerTableModel and starts an EntryResolver thread to
 * fill in titles and plugin icons. It then blocks in setVisible(true) until Apply or Cancel hides
 * the dialog. The select-all box and the model keep each other in step, and dispose stops an
 * unfinished resolver.
 */
package com.ixmedex.container.ui;

import com.ixmedex.core.DownloadManager;
import com.ixmedex.ui.MainWindow;
import com.ixmedex.ui.field.StripedTable;
import com.ixmedex.download.container.Container;
import com.ixmedex.download.container.ContainerEntry;
import com.ixmedex.utils.IconLoader;
import com.ixmedex.utils.Localization;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

public final class ContainerDialog extends JDialog implements SelectAllListener {
	ContainerTableModel tableModel;
	/**
	 * Stays null unless Apply is pressed, and even then it is null when no row is ticked.
	 */
	List<ContainerEntry> selectedEntries = null;
	private JTable table;
	private EntryResolver resolver;
	private Container container;
	private DownloadManager manager;
	public ContainerDialog(DownloadManager manager, Container container) {
		this.manager = manager;
		this.container = container;
		tableModel = new ContainerTableModel(container);
		tableModel.addSelectAllListener(this);
		// A final local lets the anonymous listeners below reach the dialog, since inside them
		// this would mean the listener.
		final ContainerDialog dialog = this;
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		getContentPane().setLayout(new MigLayout("", "[grow]", "[grow]"));
		// Initialize this dialog
		dialog.setModal(true);
		dialog.setTitle(Localization.translate("container.app.title"));
		dialog.setBounds(100, 100, 500, 400);
		dialog.setIconImage(IconLoader.getImage("res/icons/tray.png"));
		// Initialize the scroll pane
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Initialize the table
		table = new StripedTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowHeight(20);
		table.setShowVerticalLines(false);
		table.setToolTipText("");
		
		table.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		table.setSelectionBackground(new Color(0x919191));
		table.setModel(tableModel);
		table.repaint();
		// Fix column width
		TableColumnModel model = table.getColumnModel();
		// Fix the width of the first column
		TableColumn column = model.getColumn(0);
		// Column 0 is the tick box and column 1 the plugin icon, so both are pinned at 24 pixels.
		column.setResizable(false);
		column.setMaxWidth(24);
		column.setMinWidth(24);
		column.setPreferredWidth(24);
		// Fix the width of the second column
		TableColumn column2 = model.getColumn(1);
		column2.setResizable(false);
		column2.setMaxWidth(24);
		column2.setMinWidth(24);
		column2.setPreferredWidth(24);
		// Fix the fourth column's width
		TableColumn column4 = model.getColumn(3);
		// Column 3 is the auto-rename tick box: it can shrink to 24 pixels but not grow past 80,
		// leaving the title column the rest.
		column4.setMaxWidth(80);
		column4.setMinWidth(24);
		column4.setPreferredWidth(80);
		// Append the table to the scroller
		scrollPane.setViewportView(table);
		// Append the scroll pane to the dialog
		dialog.add(scrollPane, "cell 0 0, grow");
		// Create a new panel for buttons
		JPanel southPanel = new JPanel(new MigLayout("", "[grow]", "[grow]"));
		// Create approve button
		JButton applyButton = new JButton(Localization.translate("dialog.button.apply"), IconLoader.getIcon("res/icons/check.png"));
		applyButton.addActionListener(new ActionListener() {
			// Only hides the dialog, so the blocked constructor returns and the caller can read
			// getSelectedEntries. The dialog is not disposed here.
			public final void actionPerformed(ActionEvent e) {
				// Acquire selected entries
				dialog.selectedEntries = dialog.tableModel.getSelectedEntries();
				// Hide this modal to continue the code flow
				dialog.setVisible(false);
			}
		});
		// Append the approve button to the end of the list
		southPanel.add(applyButton, "cell 1 0,alignx right");
		// Create cancel button
		JButton cancelButton = new JButton(Localization.translate("dialog.button.cancel"), IconLoader.getIcon("res/icons/cancel.png"));
		cancelButton.addActionListener(new ActionListener() {
			// Hiding lets the constructor return, and dispose then cancels an unfinished resolver.
			// selectedEntries stays null.
			public final void actionPerformed(ActionEvent e) {
				// Hide the dialog
				dialog.setVisible(false);
				// Dispose all resources
				dialog.dispose();
			}
		});
		southPanel.add(cancelButton, "cell 1 0,alignx right");
		selectAllBox = new JCheckBox(Localization.translate("container.checkbox.select_all"));
		selectAllBox.setSelected(true);
		selectAllBox.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {

				// Ticks or unticks every row not marked finished, then repaints all rows.
				dialog.tableModel.setAllSelected(selectAllBox.isSelected());
			}
		});
		southPanel.add(selectAllBox, "cell 0 0,alignx left");
		dialog.add(southPanel, "dock south");
		dialog.add(new JSeparator(SwingConstants.HORIZONTAL), "dock south");
		JPanel northPanel = new JPanel(new MigLayout("","[grow]","[]"));
		northPanel.setBackground(Color.white);
		northPanel.add(new JLabel(IconLoader.getIcon("res/icons/find.png")), "gapx null 10");
		JLabel headerLabel = new JLabel(Localization.translate("container.header.link_finder")+(container.getInfo()==null ? "": ": "+container.getInfo()));
		Font currentFont = headerLabel.getFont();
		// XOR flips the bold bit: a plain font (0 ^ 1 = 1) becomes bold, and an already bold font
		// would turn plain.
		headerLabel.setFont(currentFont.deriveFont(currentFont.getStyle() ^ Font.BOLD, 16));
		northPanel.add(headerLabel,"cell 0 0,alignx left");
		dialog.add(northPanel, "dock north");
		dialog.add(new JSeparator(SwingConstants.HORIZONTAL), "dock north");
		// Adjust component positions
		dialog.setLocationRelativeTo(MainWindow.instance);
		dialog.toFront();
		resolver = new EntryResolver(this.manager, tableModel);
		// Started before setVisible(true) because that call blocks for a modal dialog.
		new Thread(resolver).start();
		dialog.setVisible(true);
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		// The resolver checks its flag only between rows, so it finishes the current row before
		// stopping.
		if(!resolver.isFinished())
			resolver.cancel(true);
	}
	/**
	 * @return the selectedEntries
	 */
	public List<ContainerEntry> getSelectedEntries() {
		// Null after Cancel or a window close, or after Apply with nothing ticked.
		return selectedEntries;
	}
	JCheckBox selectAllBox;

	@Override
	public void onSelectAllChanged(Object data) {
		// The model sends a Boolean that is true when every unfinished row is ticked.
		boolean selected = (Boolean)data;
		// setSelected fires no ActionEvent, so this never loops back into setAllSelected.
		selectAllBox.setSelected(selected);
	}
}
