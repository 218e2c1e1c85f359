/*
 * Shows a modal dialog for editing the saved FTP site accounts: a sorted list of site names on the
 * left and tabs of connection settings on the right. updateSitesList rebuilds the site list from
 * the "ftpaccount." preference family, so the sites vector and the table rows share the same
 * index. Selecting a row first writes the controls back into the previously shown account, then
 * loads the newly selected one. The adjustingControls flag stops programmatic refreshes from
 * saving stale control values or treating model rebuilds as renames. A site is renamed by
 * double-clicking its name cell, and the table model listener applies the edited text to the
 * account.
 */
package com.t4l.io.ftp;

import com.t4l.Misc;
import com.t4l.awt.MiscAWT;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.IntegerPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class FTPSiteManager extends JDialog {

	/**
	 * Label, button and message texts are read from the FTP.strings resource bundle when each
	 * dialog instance is created.
	 */
	String title = FTP.strings.getString("FTPSiteManager.DialogTitle");
	String hostTitle = FTP.strings.getString("FTPSiteManager.HostLabel");
	String userTitle = FTP.strings.getString("FTPSiteManager.UsernameLabel");
	String passTitle = FTP.strings.getString("FTPSiteManager.PasswordLabel");
	String rememberPassTitle = FTP.strings.getString("FTPSiteManager.RemeberPasswordLabel");
	String portTitle = FTP.strings.getString("FTPSiteManager.PortLabel");
	String modeTitle = FTP.strings.getString("FTPSiteManager.ModeLabel");
	String timeoutTitle = FTP.strings.getString("FTPSiteManager.TimeoutLabel");
	String initialDirTitle = FTP.strings.getString("FTPSiteManager.InitialDirectoryLabel");
	String newButtonTitle = FTP.strings.getString("FTPSiteManager.NewSiteLabel");
	String copyButtonTitle = FTP.strings.getString("FTPSiteManager.CopySiteLabel");
	String deleteButtonTitle = FTP.strings.getString("FTPSiteManager.DeleteSiteLabel");
	String tabsLabelGeneral = FTP.strings.getString("FTPSiteManager.GeneralTabLabel");
	String tabsLabelAdvanced = FTP.strings.getString("FTPSiteManager.AdvancedTabLabel");
	String okButtonTitle = FTP.strings.getString("FTPSiteManager.OKLabel");
	String cancelButtonTitle = FTP.strings.getString("FTPSiteManager.CancelLabel");
	String defaultSiteName = FTP.strings.getString("FTPSiteManager.NewSiteDefaultName");
	String defaultCopySiteSuffix = FTP.strings.getString("FTPSiteManager.CopiedSiteDefaultSuffix");

	String errorPortNotANumber = FTP.strings.getString("FTPSiteManager.PortInputNotANumber");
	String errorTimeoutNotANumber = FTP.strings.getString("FTPSiteManager.TimeoutInputNotANumber");

	/**
	 * Owner frame passed to the constructor; it also becomes the JDialog parent.
	 */
	JFrame frame;
	/**
	 * FTPAccount objects in the same order as the table rows, so a selected row index can be used
	 * directly as an index into this vector; refilled by updateSitesList.
	 */
	Vector sites = new Vector();
	JTable sitesTable;
	JTextField hostField;
	JTextField userField;
	JPasswordField passField;
	JCheckBox rememberPasswordCheckbox;
	JTabbedPane tabs;
	IntegerPanel portField;
	IntegerPanel timeoutField;
	JTextField initialDirField;
	JComboBox modeCombobox;

	/**
	 * The order matters: saveSite and loadSite map combo index 0 to FTP.ACTIVE and index 1 to
	 * FTP.PASV.
	 */
	String modeItems[] = { FTP.strings.getString("FTPSiteManager.ActiveModeLabel"), FTP.strings.getString("FTPSiteManager.PassiveModeLabel") };

	JButton newButton;
	JButton copyButton;
	JButton deleteButton;
	JButton okButton;
	JButton cancelButton;

	/**
	 * Account whose values the edit controls currently show; it is the one saved on OK or when
	 * another row is selected, and null after a delete.
	 */
	FTPAccount currentSite;
	/**
	 * While true, selection changes do not save the previous site and model updates are not
	 * handled as renames; refresh and the rename handler set it around their own changes.
	 */
	boolean adjustingControls;

	Object cacheObject;

	/**
	 * OK saves the shown site and hides the dialog, while Cancel hides it without writing the
	 * controls back. Edits that were already saved by switching rows are kept either way.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == okButton) {
				saveSite(currentSite);
				setVisible(false);
			} else if (obj == cancelButton) {
				setVisible(false);
			} else if (obj == newButton) {
				newSite(null);
			} else if (obj == deleteButton) {
				int r = sitesTable.getSelectedRow();
				if (r >= 0) {
					FTPAccount account = (FTPAccount) sites.get(r);
					FTPAccount.delete(account.getName());
					updateSitesList();
					// Cleared so that a later OK or row switch does not write the controls into
					// the account that was just deleted; saveSite returns early on null.
					currentSite = null;
					refresh();
				}
			} else if (obj == copyButton) {
				int r = sitesTable.getSelectedRow();
				if (r >= 0) {
					FTPAccount account = (FTPAccount) sites.get(r);
					// The copy gets the source name plus a space and the copy suffix, and the list
					// is then reread from preferences.
					FTPAccount n = (FTPAccount) account.clone();
					n.setName(account.getName() + " " + defaultCopySiteSuffix);
					updateSitesList();
				}
			}
		}
	};
	
	/**
	 * The name column's editor needs 99 clicks to start, so ordinary clicks only select rows. A
	 * double click starts editing explicitly and then passes the click on to the editor component.
	 */
	MouseAdapter mouseAdapter = new MouseAdapter() {
		public void mouseClicked(MouseEvent ev) {
			if (ev.getClickCount() >= 2) {
				DefaultTableModel model = (DefaultTableModel) sitesTable.getModel();
				int r = sitesTable.getSelectedRow();
				if (r < 0) return;
				String old = (String)model.getValueAt(r, 1);
				ev.consume();
				
				sitesTable.editCellAt(r, 1, null);
				Component editor = sitesTable.getEditorComponent();
				if (editor instanceof JLabel) {
					((JLabel)editor).setText(old);
				}
				ev.setSource(editor);
				editor.dispatchEvent(ev);
			}
		}
	};

	/**
	 * Handles an edited name cell. It reads the new text from the first changed row and renames
	 * that row's account only if the text differs. It then rebuilds the list, which re-sorts the
	 * rows, so the renamed site may move to another row.
	 */
	TableModelListener tableModelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			if (adjustingControls) return;
			// The rebuild below commits any open edit and changes the model, so the flag stops
			// this listener from handling its own changes again.
			adjustingControls = true;
			int r = e.getFirstRow();
			if (e.getType() == TableModelEvent.UPDATE) {
				Object o = sitesTable.getValueAt(r, 1);
				String newval = null;
				if (o instanceof JLabel)
					newval = ((JLabel)o).getText();
				else
					newval = o.toString();
				FTPAccount account = (FTPAccount) sites.get(r);
				if (!account.getName().equals(newval)) {
					account.setName(newval);
					updateSitesList();
				}
			}
			adjustingControls = false;
		}
	};

	/**
	 * Only reacts when the selected account changes. It saves the old account first so its edits
	 * are not lost, then loads the new one. An empty selection just disables the controls and
	 * leaves currentSite as it is.
	 */
	ListSelectionListener listSelectionListener = new ListSelectionListener() {
		public void valueChanged(ListSelectionEvent e) {
			Object obj = e.getSource();
			if (obj == sitesTable.getSelectionModel()) {
				// Site selection
				int r = sitesTable.getSelectedRow();
				if (r >= 0) {
					FTPAccount account = (FTPAccount) sites.get(r);
					if (!account.equals(currentSite)) {
						if (!adjustingControls && currentSite != null)
							saveSite(currentSite);
						currentSite = account;
						loadSite(account);
					}
				} else {
					setEditable(false);
				}
			}
		}
	};

	/**
	 * Copies every control into the account. The timeout field holds seconds and is stored
	 * multiplied by 1000, so a field value of 30 is saved as 30000. Combo index 1 selects FTP.PASV
	 * and any other index selects FTP.ACTIVE. A null account is ignored.
	 */
	public void saveSite(FTPAccount account) {
		if (account == null) return;
		// Read controls
		account.setHost(hostField.getText());
		account.setUser(userField.getText());
		String p = new String(passField.getPassword());
		account.setRememberPass(rememberPasswordCheckbox.isSelected());
		account.setPassword(p);
		account.setPort(portField.getInt());
		account.setTimeout(timeoutField.getInt() * 1000);
		account.setDefaultDir(initialDirField.getText());
		int m = FTP.ACTIVE;
		if (modeCombobox.getSelectedIndex() == 1)
			m = FTP.PASV;
		account.setConnectMode(m);
	}

	/**
	 * Reverse of saveSite. The timeout is divided by 1000 using integer division, so a stored
	 * 45500 shows as 45. A connect mode that is neither ACTIVE nor PASV leaves the combo box on
	 * its previous choice. Ends by enabling the controls.
	 */
	public void loadSite(FTPAccount account) {
		// Set controls
		hostField.setText(account.getHost());
		userField.setText(account.getUser());
		String p = account.getPassword();
		passField.setText(p);
		rememberPasswordCheckbox.setSelected(account.getRememberPass());
		portField.setInt(account.getPort());
		timeoutField.setInt(account.getTimeout() / 1000);
		initialDirField.setText(account.getDefaultDir());
		int m = account.getConnectMode();
		if (m == FTP.ACTIVE)
			modeCombobox.setSelectedIndex(0);
		else if (m == FTP.PASV)
			modeCombobox.setSelectedIndex(1);
		setEditable(true);
	}

	/**
	 * Enables or disables every account control and the tab pane together; the site list and the
	 * buttons are not affected.
	 */
	public void setEditable(boolean b) {
		hostField.setEnabled(b);
		userField.setEnabled(b);
		passField.setEnabled(b);
		rememberPasswordCheckbox.setEnabled(b);
		portField.setEnabled(b);
		timeoutField.setEnabled(b);
		initialDirField.setEnabled(b);
		modeCombobox.setEnabled(b);
		tabs.setEnabled(b);
	}

	/**
	 * init builds all components and selects the first site before packing.
	 * setLocationRelativeTo(null) then centers the dialog on the screen.
	 */
	public FTPSiteManager(JFrame frame) throws HeadlessException {
		super(frame);
		this.frame = frame;
		setTitle(title);
		setModal(true);
		setResizable(false);
		init();
		pack();
		pack();
		setLocationRelativeTo(null);
		// The account controls start disabled until a site is selected. If init's refresh did
		// select a site, they stay enabled for it.
		setEditable(currentSite != null);
	}

	/**
	 * Rebuilds the list with the guard flag set, so the selection changes caused by the rebuild do
	 * not save the current controls into any account. It clears host, user and password, then
	 * selects and loads the first site if there is one. With no sites, the fields stay blank and
	 * currentSite keeps its prior value.
	 */
	public void refresh() {
		adjustingControls = true;
		updateSitesList();
		tabs.setSelectedIndex(0);
		hostField.setText("");
		userField.setText("");
		passField.setText("");
		if (sites.size() > 0) {
			sitesTable.setRowSelectionInterval(0, 0);
			currentSite = (FTPAccount) sites.get(0);
			loadSite(currentSite);
		}
		adjustingControls = false;
	}

	/**
	 * The fields are created before listPanel and accountPanel because the panel builders only add
	 * them and set their tooltips.
	 */
	private void init() {
		hostField = new JTextField();
		userField = new JTextField();
		passField = new JPasswordField();
		passField.setFont(hostField.getFont());
		rememberPasswordCheckbox = new JCheckBox(rememberPassTitle);
		if (Misc.usingMac)
			rememberPasswordCheckbox.setFont(rememberPasswordCheckbox.getFont().deriveFont(10.0f));
		
		portField = new IntegerPanel(0, 50000, 21, 1);
		timeoutField = new IntegerPanel(0, 60, 30, 1);
		initialDirField = new JTextField();
		modeCombobox = new JComboBox(modeItems);
		final JPanel lPanel = listPanel();
		final JTabbedPane aPanel = accountPanel();
		// Gives the tab pane the same preferred size as the list panel, so both halves of the
		// dialog start out the same size.
		aPanel.setPreferredSize(lPanel.getPreferredSize());

		// Layout
		GridBagLayout gbl = new GridBagLayout();
		Container container = getContentPane();
		container.setLayout(gbl);
		GridBagConstraints gbc = new GridBagConstraints();

		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		// The list panel goes in cell (0,0) and the tabs in (1,0). The OK/Cancel row spans both
		// columns below them and is anchored to the right.
		container.add(lPanel, gbc);
		gbc.gridx++;
		container.add(aPanel, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		gbc.anchor = GridBagConstraints.EAST;
		container.add(buttonsPanel(), gbc);

		// Runs last because it needs sitesTable and every edit control to exist.
		refresh();
	}

	private JPanel listPanel() {
		// Sites table
		DefaultTableModel model = new DefaultTableModel() {
			// Column 0 holds the folder icon and column 1 the site name; only the name column is
			// editable.
			public Class getColumnClass(int col) {
				Class c = null;
				switch (col) {
					case 0 :
						return javax.swing.Icon.class;
					case 1 :
						return java.lang.String.class;
				}
				return c;
			}

			public boolean isCellEditable(int row, int col) {
				if (col == 0) return false;
				else return true;
			}
		};
		
		sitesTable = new JTable(model) {
			// Each call returns a fresh renderer that paints the selected row light gray and every
			// other row white, so the row highlight does not depend on the look and feel's
			// selection colors.
			public TableCellRenderer getCellRenderer(int row, int col) {
				return new DefaultTableCellRenderer() {
					public Component getTableCellRendererComponent(JTable table,
					                                               Object value, boolean isSelected, boolean hasFocus, int row, int column) {
						Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
						if (table.getSelectedRow() == row)
							c.setBackground(new Color(0xEE, 0xEE, 0xEE));
						else
							c.setBackground(Color.white);
						return c;
					}
				};
			}
		};
		
		sitesTable.setToolTipText(FTP.strings.getString("FTPSiteManager.ListTip"));
		
		sitesTable.setCellSelectionEnabled(false);
		sitesTable.setRowSelectionAllowed(true);
		Icon ico = UIManager.getIcon("FileView.directoryIcon");
		// Adding the columns with one-element arrays also creates a placeholder first row; the
		// refresh at the end of init replaces it with the stored sites.
		model.addColumn("Icon", new Object[] {ico});
		model.addColumn("Name", new Object[] {""});

		sitesTable.setShowGrid(false);
		sitesTable.setIntercellSpacing(new Dimension(0, 0));
		sitesTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		sitesTable.getTableHeader().setResizingAllowed(false);
		sitesTable.getTableHeader().setVisible(false);
		sitesTable.getTableHeader().setEnabled(false);
		sitesTable.setAutoResizeMode(sitesTable.AUTO_RESIZE_ALL_COLUMNS);

		TableColumn col;
		col = sitesTable.getColumnModel().getColumn(0);
		// Min, max and preferred widths are all 20, which fixes the icon column's width, and the
		// table's Icon renderer draws the image rather than its text.
		col.setPreferredWidth(20);
		col.setMinWidth(20);
		col.setMaxWidth(20);
		col.setCellRenderer(sitesTable.getDefaultRenderer(javax.swing.Icon.class));
		col = sitesTable.getColumnModel().getColumn(1);
		DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
		// Set so high that ordinary clicks never start editing; the mouse adapter starts editing
		// on a double click instead.
		editor.setClickCountToStart(99);
		col.setCellEditor(editor);

		Dimension dim = new Dimension(200, 150);
		sitesTable.setPreferredScrollableViewportSize(dim);
		// The model listener is removed and added again around each rebuild in updateSitesList, so
		// only user edits reach it.
		sitesTable.getModel().addTableModelListener(tableModelListener);
		sitesTable.addMouseListener(mouseAdapter);
		sitesTable.getSelectionModel().addListSelectionListener(listSelectionListener);

		JScrollPane scroll = new JScrollPane(sitesTable);
		scroll.setVerticalScrollBarPolicy(scroll.VERTICAL_SCROLLBAR_ALWAYS);
		scroll.setHorizontalScrollBarPolicy(scroll.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setBackground(Color.white);
		scroll.getViewport().setBackground(Color.white);

		// Buttons
		newButton = new JButton(newButtonTitle);
		copyButton = new JButton(copyButtonTitle);
		deleteButton = new JButton(deleteButtonTitle);
		newButton.setToolTipText(FTP.strings.getString("FTPSiteManager.NewButtonTip"));
		copyButton.setToolTipText(FTP.strings.getString("FTPSiteManager.CopyButtonTip"));
		deleteButton.setToolTipText(FTP.strings.getString("FTPSiteManager.DeleteButtonTip"));

		newButton.addActionListener(actionListener);
		copyButton.addActionListener(actionListener);
		deleteButton.addActionListener(actionListener);

		// Layout
		JPanel p = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 3;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
		p.add(scroll, gbc);
		gbc.gridy++;
		gbc.gridwidth = 1;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(newButton, gbc);
		gbc.gridx++;
		p.add(copyButton, gbc);
		gbc.gridx++;
		p.add(deleteButton, gbc);

		// Gives the New, Copy and Delete buttons the same size.
		MiscAWT.equalizeButtons(new JComponent[] { newButton, copyButton, deleteButton });
		return p;
	}

	private JTabbedPane accountPanel() {
		tabs = new JTabbedPane();
		tabs.add(tabsLabelGeneral, generalPanel());
		tabs.add(tabsLabelAdvanced, advancedPanel());
		return tabs;
	}

	// Panel - general
	private JPanel generalPanel() {
		// Host
		hostField.setToolTipText(FTP.strings.getString("FTPFileDialog.HostFieldTip"));
		// The host, user and password tooltips come from the FTPFileDialog keys, while the
		// checkbox tooltip uses an FTPSiteManager key.
		userField.setToolTipText(FTP.strings.getString("FTPFileDialog.UsernameFieldTip"));
		passField.setToolTipText(FTP.strings.getString("FTPFileDialog.PasswordFieldTip"));
		rememberPasswordCheckbox.setToolTipText(FTP.strings.getString("FTPSiteManager.RemeberPasswordCheckboxTip"));

		JPanel p = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(new JLabel(hostTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(userTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(passTitle), gbc);
		// The labels fill column 0, aligned right. The fields fill column 1, aligned left, stretch
		// with weightx 1, and are placed on the same rows as their labels.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.gridy = 0;
		gbc.gridx = 1;
		p.add(hostField, gbc);
		gbc.gridy++;
		p.add(userField, gbc);
		gbc.gridy++;
		p.add(passField, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridwidth = 2;
		// The checkbox spans both columns under the password row and is aligned right.
		p.add(rememberPasswordCheckbox, gbc);
		// space
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1;
		gbc.gridy++;
		// An empty panel with weighty 1 takes up the extra height, so the rows above stay packed
		// at the top of the tab.
		p.add(new JPanel(), gbc);
		return p;
	}

	// Panel - advanced
	private JPanel advancedPanel() {
		// Port
		portField.setToolTipText(FTP.strings.getString("FTPSiteManager.PortTip"));
		// Connect mode

		modeCombobox.setToolTipText(FTP.strings.getString("FTPSiteManager.ModeTip"));
		// Timeout
		timeoutField.setToolTipText(FTP.strings.getString("FTPSiteManager.TimeoutTip"));
		// Initial directory
		initialDirField.setToolTipText(FTP.strings.getString("FTPSiteManager.DefaultDirectoryTip"));
		
		JPanel p = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.EAST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 0;
		gbc.weighty = 0;
		p.add(new JLabel(portTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(modeTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(timeoutTitle), gbc);
		gbc.gridy++;
		p.add(new JLabel(initialDirTitle), gbc);
		// Port, mode and timeout keep their preferred widths because fill is NONE; only the
		// initial directory field below is stretched.
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.weightx = 1;
		gbc.gridy = 0;
		gbc.gridx = 1;
		p.add(portField, gbc);
		gbc.gridy++;
		p.add(modeCombobox, gbc);
		gbc.gridy++;
		p.add(timeoutField, gbc);
		gbc.gridy++;
		gbc.fill = GridBagConstraints.BOTH;
		p.add(initialDirField, gbc);
		gbc.weighty = 1;
		gbc.gridy++;
		// Empty filler panel, used here for the same reason as on the general tab.
		p.add(new JPanel(), gbc);
		return p;
	}

	// Panel - Buttons
	private JPanel buttonsPanel() {
		okButton = new JButton(okButtonTitle);
		cancelButton = new JButton(cancelButtonTitle);
		
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);

		JPanel p = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.NONE;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 0, 0, 0);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 0;
		// Both cells have weightx 1 and opposite anchors, so Cancel sits at the left edge of this
		// panel and OK at the right edge.
		p.add(cancelButton, gbc);
		gbc.gridx++;
		gbc.anchor = GridBagConstraints.EAST;
		p.add(okButton, gbc);

		MiscAWT.equalizeButtons(new JComponent[] { cancelButton, okButton });
		return p;
	}

	/**
	 * Rereads all sites from preferences, sorts them, and replaces every table row. Afterwards the
	 * sites index matches the table row index.
	 */
	private void updateSitesList() {
		sites.clear();
		// Each key in this family that ends in ".name" holds one site name, and an FTPAccount is
		// built from that name.
		Properties prefs = PreferenceManager.shared.getFamily("ftpaccount.");
		for (Enumeration e = prefs.keys(); e.hasMoreElements();) {
			String s = (String) e.nextElement();
			if (s.endsWith(".name")) {
				String n = (String) prefs.get(s);
				FTPAccount account = new FTPAccount(n);
				sites.add(account);
			}
		}

		// Collections.sort needs the FTPAccount elements to be mutually comparable.
		Collections.sort(sites);

		// Update GUI
		if (sitesTable.getCellEditor() != null)
			sitesTable.getCellEditor().stopCellEditing();
		DefaultTableModel model = (DefaultTableModel) sitesTable.getModel();
		// Detached so the remove and add events below are not handled as renames.
		model.removeTableModelListener(tableModelListener);
		int rowcount = model.getRowCount();
		// Rows are removed from the last to the first so that each index stays valid while rows
		// are deleted.
		if (rowcount > 0)
			for (int i = rowcount - 1; i >= 0; i--)
				model.removeRow(i);
		for (int i = 0; i < sites.size(); i++) {
			FTPAccount a = (FTPAccount) sites.get(i);
			model.addRow(new Object[] { UIManager.getIcon("FileView.directoryIcon"), a.getName() });
		}
		model.addTableModelListener(tableModelListener);
	}

	/**
	 * Picks a unique name, clears the selection, creates the account, rereads the list, and then
	 * selects the new row. That selection makes the selection listener save the previously shown
	 * site and load the new one.
	 */
	public void newSite(String defaultName) {
		if (defaultName == null)
			defaultName = defaultSiteName;
		int c = 1;
		String defname = defaultName;

		// Find original name
		boolean okName = false;
		// Tries the base name, then appends " 1", " 2" and so on. For example, if "New Site" and
		// "New Site 1" already exist, the second pass is rejected and "New Site 2" is chosen. The
		// check uses the sites vector as last rebuilt.
		while (!okName) {
			boolean goodname = true;
			for (int i = 0; i < sites.size(); i++) {
				FTPAccount a = (FTPAccount) sites.get(i);
				if (a.getName().equals(defname))
					goodname = false;
			}
			if (goodname) {
				okName = true;
				break;
			} else {
				defname = defaultName + " " + (c++);
			}
		}
		// Clearing the selection means the new row is seen as a change even if the same index was
		// selected before. The controls stay disabled until it is loaded.
		sitesTable.getSelectionModel().clearSelection();
		setEditable(false);

		FTPAccount n = new FTPAccount(defname);
		updateSitesList();

		// Finds the new account's row by name, because sorting decides where it lands; idx stays
		// -1 if no row has that name.
		int idx = -1;
		for (int i = 0; i < sites.size(); i++) {
			FTPAccount site = (FTPAccount) sites.get(i);
			if (site.getName().equals(n.getName()))
				idx = i;
		}
		// Prints the new site's name and its row index to standard output.
		System.out.println(n.getName() + " " + idx);
		sitesTable.getSelectionModel().setSelectionInterval(idx, idx);
	}
	
	
	/**
	 * Returns at once if the cell is already fully visible or the table is not inside a viewport.
	 * Otherwise it scrolls the viewport so the cell comes into view.
	 */
	public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
		if (isCellVisible(table, rowIndex, vColIndex)) return;
		if (!(table.getParent() instanceof JViewport)) return;
		JViewport viewport = (JViewport) table.getParent();
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		Point pt = viewport.getViewPosition();
		// The cell rectangle is in table coordinates, while scrollRectToVisible takes viewport
		// coordinates. For example, a cell at y=300 with the view positioned at y=100 becomes
		// y=200.
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		viewport.scrollRectToVisible(rect);
	}
	
	/**
	 * Uses the same change to viewport coordinates as scrollToVisible, and returns false when the
	 * table is not inside a viewport.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) return false;
		JViewport viewport = (JViewport) table.getParent();
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);
		Point pt = viewport.getViewPosition();
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);
		// The extent rectangle starts at (0,0), so the cell counts as visible only if all of it
		// fits. For example, with a 150-pixel-high extent, a 16-pixel row at y=140 reaches 156 and
		// returns false.
		return new Rectangle(viewport.getExtentSize()).contains(rect);
	}


}
