/*
 * Provides a modal Swing dialog in which a user logs in to an FTP server, then browses, creates,
 * renames and deletes remote folders before choosing one as the destination for a save. One
 * CardLayout pane holds two cards: a login card filled from saved favorites and last-used
 * preferences, and a browser card with a path combo, a folder table and toolbar buttons. Swing
 * listeners record each request in shared fields (chdirPath, mkdirPath, rmdirPath, renameOldname
 * and renameNewname) and start one Runnable on actionThread. That Runnable makes the FTP calls,
 * then rebuilds the path combo, the table and the button states. The adjustingControls flag keeps
 * listeners from reacting to changes made by those rebuilds, and getResult hands back the session
 * only when closeDialog(true) ran.
 */
package com.t4l.io.ftp;

import com.t4l.Misc;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.plaf.ComboBoxRenderer;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JIdler;
import com.t4l.swing.MessageDialog;
import com.t4l.swing.Toolbar;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * Components and session state are package-visible fields because the nested LoginPanel and
 * Browser panels create many of them and assign them into this dialog.
 */
public class FTPFileDialog extends JDialog {

	/**
	 * Localized labels, read from FTP.strings once when each dialog instance is built.
	 */
	String ftpTitle = FTP.strings.getString("FTPFileDialog.FTPTitle");

	String favoritesTitle = FTP.strings.getString("FTPFileDialog.FavoritesTitle");

	String connectionTitle = FTP.strings.getString("FTPFileDialog.ConnectionTitle");

	String hostTitle = FTP.strings.getString("FTPFileDialog.HostLabel");

	String userTitle = FTP.strings.getString("FTPFileDialog.UserNameLabel");

	String passTitle = FTP.strings.getString("FTPFileDialog.PasswordLabel");

	String saveInTitle = FTP.strings.getString("FTPFileDialog.SaveInLabel");

	String saveButtonTitle = FTP.strings.getString("FTPFileDialog.SaveLabel");

	String openButtonTitle = FTP.strings.getString("FTPFileDialog.OpenLabel");
	
	String deleteFolderWarningTitle = FTP.strings.getString("FTPFileDialog.DeleteDirecotryWarningTitle");
	
	String deleteFolderWarningMessage= FTP.strings.getString("FTPFileDialog.DeleteDirecotryWarningMessage");

	/**
	 * Created the first time the edit-favorites button is pressed, then reused for later presses.
	 */
	FTPSiteManager manager;

	JFrame frame;

	JPanel cards;

	CardLayout cardLayout;

	JComboBox favorites;

	JTextField hostField;

	JTextField userField;

	JPasswordField passField;

	/**
	 * Shared by every Runnable. loginRunnable creates it on first login, and getResult sets it
	 * back to null when the dialog was not saved.
	 */
	FTP ftp;

	/**
	 * Favorite last loaded into the login fields. loginRunnable applies its timeout, mode, port
	 * and default folder only while the host field still equals its host.
	 */
	FTPAccount curaccount;

	JButton editFavoriteButton = new JButton(FTP.strings.getString("FTPFileDialog.EditLabel"));

	JButton loginButton = new JButton(FTP.strings.getString("FTPFileDialog.LoginLabel"));

	JButton saveButton = new JButton(FTP.strings.getString("FTPFileDialog.SaveLabel"));

	JButton openButton = new JButton(FTP.strings.getString("FTPFileDialog.OpenLabel"));

	JButton cancelLoginButton = new JButton(FTP.strings.getString("FTPFileDialog.CancelLabel"));

	JButton cancelSaveButton = new JButton(FTP.strings.getString("FTPFileDialog.CancelLabel"));

	/**
	 * Breadcrumb of the current remote path. Item 0 is the root "/", and each later item is one
	 * path segment, rebuilt by updateSaveDirectoryList.
	 */
	JComboBox saveDirectory;

	JButton upDirectory;

	JButton newDirectory;

	JButton deleteDirectory;

	/**
	 * Column 0 shows a folder icon and column 1 the folder name. After each listing, rows line up
	 * index for index with currentDirVector.
	 */
	JTable directories;

	JLabel loginLabel = new JLabel(" ");

	JLabel statusLabel = new JLabel(" ");

	/**
	 * idler spins on the login card and statusIdler on the browser card while background work
	 * runs.
	 */
	JIdler idler = new JIdler();

	JIdler statusIdler = new JIdler();

	/**
	 * Folder names as the server last listed them. A rename is pending when a name cell's text
	 * differs from the entry at the same index.
	 */
	Vector currentDirVector = new Vector();

	/**
	 * Re-entrancy guard: listeners return at once while it is true, so control updates made in
	 * code do not trigger further actions.
	 */
	boolean adjustingControls = false;

	/**
	 * Dispatches clicks and combo changes by event source. Server work is handed to a Runnable on
	 * actionThread, so the event thread does not block on the network.
	 */
	ActionListener actionListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (adjustingControls) {
				return;
			}
			adjustingControls = true;
			// Commits any in-progress cell edit into the model first. adjustingControls is already
			// true, so tableModelListener ignores that commit; the branches below compare the cell
			// with currentDirVector and record the edit as a pending rename instead.
			if (directories.getCellEditor() != null)
				directories.getCellEditor().stopCellEditing();
			Object obj = e.getSource();
			// The favorites combo and the sites vector share one sorted order, so the selected
			// index picks the matching account.
			if (obj == favorites) {
				int i = favorites.getSelectedIndex();
				if (i >= 0) {
					FTPAccount account = (FTPAccount) sites.get(i);
					loadSite(account);
				}
			} else if ((obj == cancelLoginButton) || (obj == cancelSaveButton)) {
				// While a background action runs, Cancel clears continueAction, which makes
				// loginRunnable skip switching to the browser card. It also resets the login
				// controls and aborts the session. With nothing running, Cancel closes the dialog
				// unsaved.
				if (actionThread.isAlive()) {
					continueAction = false;
					loginLabel.setText("");
					loginButton.setEnabled(true);
					idler.stop();
					if (ftp != null) {
						ftp.abort();
					}
				} else {
					closeDialog(false);
				}
			} else if (obj == saveButton) {
				// Runs on its own thread because saveRunnable queries the server and may show a
				// question dialog.
				actionThread = new Thread(saveRunnable);
				actionThread.start();
			} else if (obj == openButton) {
				// updateControls enables Open only while a row is selected, so r is expected to
				// name a real row.
				int r = directories.getSelectedRow();
				Object o = directories.getValueAt(r, 1);
				String oldval = (String) currentDirVector.get(r);
				String newval = null;
				if (o instanceof JLabel) {
					newval = ((JLabel) o).getText();
				} else {
					newval = o.toString();
				}
				if (!newval.equals(oldval)) {
					renameOldname = oldval;
					renameNewname = newval;
				}
				// Builds the target from the edited cell text. For example, pwd "/www" and cell
				// "img" give "/www/img/". chdirRunnable applies any pending rename first, so a
				// renamed folder already has the new name when the chdir happens.
				if (o instanceof String) {
					String path = null;
					try {
						path = ftp.pwd();
					} catch (Exception e1) {
					}
					path += "/" + o + "/";
					chdirPath = path;
					// Only one background action runs at a time. If one is busy, this request is
					// dropped and the path stays recorded.
					if (!actionThread.isAlive()) {
						actionThread = new Thread(chdirRunnable);
						actionThread.start();
					}
				}
			} else if (obj == editFavoriteButton) {
				// Favorites are reloaded from preferences once the manager's setVisible call
				// returns, so edits made there show up in the combo.
				if (manager == null)
					manager = new FTPSiteManager(frame);
				manager.refresh();
				manager.setVisible(true);
				sitesList();
			} else if (obj == loginButton) {
				// The login button stays disabled until loginRunnable re-enables it at the end,
				// which blocks a second concurrent login.
				loginLabel.setText(FTP.strings.getString("FTPFileDialog.LoginStausMessage"));
				loginButton.setEnabled(false);
				actionThread = new Thread(loginRunnable);
				actionThread.start();
			} else if (obj == saveDirectory) {
				// Rebuilds an absolute path from items 0 through the selection and skips the root
				// item. With items "/", "www", "img" and selection 1, path becomes "/" then
				// "/www/".
				int sel = saveDirectory.getSelectedIndex();
				String path = "/";
				for (int i = 0; i <= sel; i++) {
					if (sel < saveDirectory.getItemCount()) {
						Object o = saveDirectory.getItemAt(i);
						String d = "";
						if (o instanceof JLabel) {
							d = ((JLabel) o).getText();
						} else {
							d = o.toString();
						}
						if ( d != "/" && d!="") {
							path += d + "/";
						}
					}
				}
				chdirPath = path;
				if (!actionThread.isAlive()) {
					actionThread = new Thread(chdirRunnable);
					actionThread.start();
				}
			} else if (obj == upDirectory) {
				// Each early return resets adjustingControls itself, because the reset at the end
				// of the method is skipped.
				if (ftp == null) {
					adjustingControls = false;
					return;
				}
				String path = null;
				try {
					path = ftp.pwd();
				} catch (Exception e1) {
				}
				if (path == null) {
					adjustingControls = false;
					return;
				}
				// Already at the root, so there is nothing to go up to.
				if (path.equals("/")) {
					adjustingControls = false;
					return;
				}
				// Records an edited but uncommitted name so cdupRunnable renames it before leaving
				// the folder.
				int r = directories.getSelectedRow();
				if (r > -1) {
					Object o = directories.getValueAt(r, 1);
					String oldval = (String) currentDirVector.get(r);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					if (!newval.equals(oldval)) {
						renameOldname = oldval;
						renameNewname = newval;
					}
				}
				if (!actionThread.isAlive()) {
					actionThread = new Thread(cdupRunnable);
					actionThread.start();
				}
			} else if (obj == newDirectory) {
				// Picks the first unused default name. If "UntitledFolder" and "UntitledFolder1"
				// are listed, the loop tries "UntitledFolder1", then settles on "UntitledFolder2".
				String defaultName = "UntitledFolder";
				String defname = defaultName;
				int suffix = 1;
				while (currentDirVector.contains(defname)) {
					defname = defaultName + suffix++;
				}
				int r = directories.getSelectedRow();
				if (r > -1) {
					Object o = directories.getValueAt(r, 1);
					String oldval = (String) currentDirVector.get(r);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					if (!newval.equals(oldval)) {
						renameOldname = oldval;
						renameNewname = newval;
					}
				}
				mkdirPath = defname;
				if (!actionThread.isAlive()) {
					actionThread = new Thread(mkdirRunnable);
					actionThread.start();
				}
			} else if ( obj == deleteDirectory ) {
				// The folder to delete is the cell's value, unless its text was edited but not yet
				// renamed on the server; then the original server name from currentDirVector is
				// used.
				int r = directories.getSelectedRow();
				if (r >= 0) {
					String dir = (String) currentDirVector.get(r);
					
					Object o = directories.getValueAt(r, 1);
					dir = (String)o;
					String oldval = (String) currentDirVector.get(r);
					String newval = null;
					if (o instanceof JLabel) {
						newval = ((JLabel) o).getText();
					} else {
						newval = o.toString();
					}
					if (!newval.equals(oldval)) {
						dir = oldval;
					}
					
					// With NO_YES_OPTIONS, only an answer of 1 goes on to delete.
					int ans = MessageDialog.showQuestionDialog(frame, deleteFolderWarningMessage, MessageDialog.NO_YES_OPTIONS, deleteFolderWarningTitle);
					System.out.println("Button clicked: " + ans);
					if ( ans == 1 ) {
						rmdirPath = dir;
						if (!actionThread.isAlive()) {
							actionThread = new Thread(rmdirRunnable);
							actionThread.start();
						}
					}
				}
			}
			// Reached by every branch except the early returns in the up-directory branch, which
			// reset the flag themselves.
			adjustingControls = false;
		}
	};

	/**
	 * All actions for the save button are performed here
	 */
	Runnable saveRunnable = new Runnable() {
		@Override
		public void run() {
			int res = 1;
			if (ftp.exists(null, "index.html")) {
				String msg = FTP.strings.getString("FTPFileDialog.OverwriteExistingSiteWarningMessage");
				// Modality is turned off around the question and turned back on afterward.
				setModal(false);
				res = MessageDialog.showQuestionDialog(frame, msg, MessageDialog.NO_YES_OPTIONS, FTP.strings.getString("FTPFileDialog.OverwriteExistingSiteWarningTitle"));
				setModal(true);
			}
			if (res == 1) {
				closeDialog(true);
			}
		}
	};

	/**
	 * All actions for the itemStateChanged() events are performed here
	 */
	ItemListener itemListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			if (adjustingControls) {
				return;
			}
			adjustingControls = true;
			Object obj = e.getSource();

			int i;
			if (obj == favorites) {
				i = favorites.getSelectedIndex();
				if (i >= 0) {
					FTPAccount account = (FTPAccount) sites.get(i);
					loadSite(account);
				}
			}
			adjustingControls = false;
		}
	};

	/**
	 * Mirrors server traffic into both status labels, so whichever card is showing displays the
	 * latest command, reply or byte count.
	 */
	FTPListener ftpListener = new FTPListener() {

		/**
		 * Notifies the listener that an FTPCommand was sent to the server.
		 * 
		 * @param s
		 *            command sent
		 */
		@Override
		public void logCommand(String s) {
			// Longer text is cut to 27 characters plus "...", so a 40-character command shows as
			// 30 characters.
			if (s.length() > 30) {
				s = s.substring(0, 27) + "...";
			}
			statusLabel.setText("> " + s);
			loginLabel.setText("> " + s);
		}

		/**
		 * Notifies the listener that a reply from the ftp server was recieved
		 * 
		 * @param s
		 *            reply received
		 */
		@Override
		public void logReply(String s) {
			if (s.length() > 30) {
				s = s.substring(0, 27) + "...";
			}
			statusLabel.setText(s);
			loginLabel.setText(s);
		}

		/**
		 * Notifies the listener that so many bytes were successfully sent/recieved.
		 * 
		 * @param count
		 *            number of bytes transferred so far
		 */
		@Override
		public void bytesTransferred(long count) {
			// Builds the message as localized prefix, byte count, localized suffix, and writes the
			// same text to both labels.
			statusLabel.setText(FTP.strings.getString("FTPFileDialog.TransferredStatusLabel") + count + FTP.strings.getString("FTPFileDialog.TransferredStatusBytes"));
			loginLabel.setText(FTP.strings.getString("FTPFileDialog.TransferredStatusLabel") + count + FTP.strings.getString("FTPFileDialog.TransferredStatusBytes"));
		}

		/**
		 * Notifies the listener that so many bytes were successfully sent/recieved out of the data size.
		 * 
		 * @param count
		 *            number of bytes transferred so far
		 * @param total
		 *            total number of bytes to send
		 */
		@Override
		public void bytesTransferred(long count, long total) {
			// The total-aware progress goes only to standard output; the labels are not updated.
			System.out.println("Bytes: " + count + " of " + total);
		}
	};

	/**
	 * Set by mkdirRunnable to the cell value of the folder it just created.
	 */
	Object cacheObject;

	/**
	 * Restores values in controls for the ftp account
	 * 
	 * @param account
	 *            ftp account
	 */
	private void loadSite(FTPAccount account) {
		curaccount = account;
		if (curaccount == null) {
			return;
		}
		hostField.setText("");
		userField.setText("");
		passField.setText("");
		String s = account.getHost();
		if (s != null) {
			hostField.setText(s);
		}
		s = account.getUser();
		if (s != null) {
			userField.setText(s);
		}
		s = account.getPassword();
		if (s != null) {
			passField.setText(s);
		}
	}

	/**
	 * mkdirRunnable resets this to -1 before starting an edit on a new row.
	 */
	long lastMouseClick = -1;

	/**
	 * A right-click on a selected row, with no action running, opens a Rename/Delete popup. Rename
	 * is created disabled. Delete asks for confirmation, then starts rmdirRunnable for the selected folder.
	 */
	MouseAdapter mouseAdapter = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			// BUTTON3_MASK selects the right mouse button. No menu appears without a selected row,
			// with an empty listing, or while an action runs.
			if ((e.getModifiers() & InputEvent.BUTTON3_MASK) != 0) {
				int r = directories.getSelectedRow();
				if (r < 0) {
					return;
				}
				if (currentDirVector.isEmpty()) {
					return;
				}
				if (actionThread.isAlive()) {
					return;
				}
				JPopupMenu menu = new JPopupMenu();
				Action delete = new AbstractAction("Delete") {
					public void actionPerformed(ActionEvent ev) {
						// Uses the server's name from currentDirVector, not any unsaved text in
						// the cell.
						String dir = (String) currentDirVector.get(directories.getSelectedRow());
						int ans = MessageDialog.showQuestionDialog(frame, deleteFolderWarningMessage, MessageDialog.NO_YES_OPTIONS, deleteFolderWarningTitle);
						if (ans == 1 && !actionThread.isAlive()) {
							rmdirPath = dir;
							actionThread = new Thread(rmdirRunnable);
							actionThread.start();
						}
					}
				};
				Action rename = new AbstractAction("Rename") {
					public void actionPerformed(ActionEvent ev) {
						int r = directories.getSelectedRow();
						if (r < 0) {
							return;
						}
						// editCellAt starts the edit from code, so the editor's 99-click threshold
						// does not block it.
						directories.grabFocus();
						scrollToVisible(directories, r, 1);
						directories.editCellAt(r, 1);
					}
				};
				rename.setEnabled(false);
				menu.add(rename);
				menu.add(delete);
				menu.show(directories, e.getX(), e.getY());
			}
		}
	};

	/**
	 * Reacts to committed cell edits. An UPDATE whose text differs from the listed name becomes a
	 * rename. If a thread is busy, the names stay pending and the next cd, up, open or mkdir
	 * action applies them first.
	 */
	TableModelListener tableModelListener = new TableModelListener() {
		public void tableChanged(TableModelEvent e) {
			if (adjustingControls) {
				return;
			}
			adjustingControls = true;
			int r = e.getFirstRow();
			// updateDirectoryList detaches this listener while it removes and adds rows, so only
			// user edits reach this point.
			if (e.getType() == TableModelEvent.UPDATE) {
				Object o = directories.getValueAt(r, 1);
				String oldval = (String) currentDirVector.get(r);
				String newval = null;
				if (o instanceof JLabel) {
					newval = ((JLabel) o).getText();
				} else {
					newval = o.toString();
				}
				if (!newval.equals(oldval)) {
					renameOldname = oldval;
					renameNewname = newval;
					if (!actionThread.isAlive()) {
						actionThread = new Thread(renameDirRunnable);
						actionThread.start();
					}
				}
			}
			adjustingControls = false;
		}
	};

	/**
	 * Rebuilds the breadcrumb from pwd. For "/www/img" it adds "/", "www", "img" and selects
	 * "img". StringTokenizer skips empty tokens, so doubled slashes add no items.
	 */
	private void updateSaveDirectoryList() {
		if (ftp == null) {
			return;
		}
		String path = null;
		try {
			path = ftp.pwd();
		} catch (Exception e) {
		}
		if (path == null) {
			return;
		}
		// These combo changes fire actionListener events. When this runs on actionThread, that
		// thread is alive, so the listener does not start another chdir.
		saveDirectory.removeAllItems();
		saveDirectory.addItem(new JLabel("/", UIManager.getIcon("FileView.directoryIcon"), SwingConstants.TRAILING));
		StringTokenizer tokens = new StringTokenizer(path, "/");
		while (tokens.hasMoreTokens()) {
			String d = tokens.nextToken();
			if ( d != null && d!= "") {
				JLabel label = new JLabel(d, UIManager.getIcon("FileView.directoryIcon"), SwingConstants.TRAILING);
				saveDirectory.addItem(label);
			}
		}
		saveDirectory.setSelectedIndex(saveDirectory.getItemCount() - 1);
		updateControls();
	}

	/**
	 * Cached result of ftp.canWrite for the current folder, refreshed by updateControls.
	 */
	boolean canWrite = true;

	/**
	 * False while a row is selected in a writable folder. The table model allows name edits only
	 * in that state.
	 */
	boolean saveMode = true;

	/**
	 * Up is disabled when the breadcrumb holds only the root. Delete and Open need both a selected
	 * row and write permission, and New folder needs write permission.
	 */
	final void updateControls() {
		statusIdler.start();
		canWrite = ftp.canWrite(null);
		if (saveDirectory.getItemCount() == 1) {
			upDirectory.setEnabled(false);
		} else {
			upDirectory.setEnabled(true);
		}
		int r = directories.getSelectedRow();
		if ( r >= 0 && canWrite) {
			deleteDirectory.setEnabled(true);
			openButton.setEnabled(true);
			saveMode = false;
		} else {
			deleteDirectory.setEnabled(false);
			openButton.setEnabled(false);
			saveMode = true;
		}
		newDirectory.setEnabled(canWrite);

		statusIdler.stop();
	}

	/**
	 * Leaves both Cancel buttons untouched, so the user can still cancel while buttons are
	 * disabled during work.
	 */
	private void setAllButtonsEnabled(boolean b) {
		
		saveButton.setEnabled(b);
		openButton.setEnabled(b);
		deleteDirectory.setEnabled(b);
		newDirectory.setEnabled(b);
		upDirectory.setEnabled(b);
	}
	

	
	/**
	 * Stops editing, then detaches tableModelListener so that clearing and refilling the model is
	 * not taken as renames. Rows are removed from the last index down. A null listing leaves the
	 * table empty.
	 */
	private void updateDirectoryList() {
		currentDirVector.clear();
		
		if (directories.getCellEditor() != null) {
			directories.getCellEditor().stopCellEditing();
		}
		
		DefaultTableModel model = ((DefaultTableModel) directories.getModel());
		model.removeTableModelListener(tableModelListener);
		int rowcount = model.getRowCount();
		
		if ( rowcount > 0 ) {
			for (int i = rowcount - 1; i >= 0; i--) {
				model.removeRow(i);
			}
		}

		String dirs[] = ftp.dir(null, false, true);
		if (dirs != null) {
			for (int i = 0; i < dirs.length; i++) {
				model.addRow(new Object[] { UIManager.getIcon("FileView.directoryIcon"), dirs[i] });
				// Adding to the table and the vector in the same loop keeps row i and entry i the
				// same folder.
				currentDirVector.add(dirs[i]);
			}
		}
		model.addTableModelListener(tableModelListener);
	}

	/**
	 * Creates a modal file select dialog box
	 * 
	 * @param frame
	 *            parent frame
	 */
	public FTPFileDialog(JFrame frame) throws HeadlessException {
		super(frame);
		this.frame = frame;
		setTitle(ftpTitle);
		setModal(true);
		setResizable(false);

		editFavoriteButton.addActionListener(actionListener);

		loginButton.addActionListener(actionListener);

		cancelLoginButton.addActionListener(actionListener);

		cancelSaveButton.addActionListener(actionListener);

		saveButton.addActionListener(actionListener);

		openButton.addActionListener(actionListener);

		editFavoriteButton.setToolTipText(FTP.strings.getString("FTPFileDialog.EditFavoritesButtonTip"));

		loginButton.setToolTipText(FTP.strings.getString("FTPFileDialog.LoginButtonTip"));

		cancelLoginButton.setToolTipText(FTP.strings.getString("FTPFileDialog.CancelLoginButtonTip"));

		saveButton.setToolTipText(FTP.strings.getString("FTPFileDialog.PublishButtonTip"));

		cancelSaveButton.setToolTipText(FTP.strings.getString("FTPFileDialog.CancelPublisingButtonTip"));
		
		openButton.setToolTipText(FTP.strings.getString("FTPFileDialog.OpenDirectoryButtonTip"));

		cards = new JPanel();
		cardLayout = new CardLayout();
		cards.setLayout(cardLayout);
		// The root pane is passed so LoginPanel can make Login the default button. loginRunnable
		// later makes Save the default button.
		cards.add("login", new LoginPanel(this, getRootPane()));
		cards.add("browser", new Browser(this, getRootPane()));

		cardLayout.show(cards, "login");
		setContentPane(cards);
		pack();

		pack();
		setLocationRelativeTo(null);

	}

	/**
	 * Starts as an unstarted Thread, so isAlive() is false before the first action. Every launch
	 * path checks it, so one action runs at a time.
	 */
	Thread actionThread = new Thread();

	boolean actionRunning = false;

	/**
	 * Cleared by Cancel so an in-flight login does not switch to the browser card when it
	 * finishes.
	 */
	boolean continueAction = true;

	/**
	 * Connects to the FTP Server
	 * 
	 */
	Runnable loginRunnable = new Runnable() {

		@Override
		public void run() {
			idler.start();
			setAllButtonsEnabled(false);

			continueAction = true;
			if (ftp == null) {
				ftp = new FTP(frame);
				ftp.addFTPListener(ftpListener);
			}
			String h;
			String u;
			String p;
			h = hostField.getText();
			u = userField.getText();
			p = new String(passField.getPassword());
			// A host ending in "/" loses every slash, so "myhost/" becomes "myhost" and "a/b/"
			// becomes "ab".
			if ( h.trim().endsWith("/")) {
				h = h.trim().replaceAll("/", "");
			}
			
			// Stores host, user, encrypted password and favorite name so LoginPanel can prefill
			// them next time.
			PreferenceManager.shared.setString("ftp.host.last", h);
			PreferenceManager.shared.setString("ftp.user.last", u);
			PreferenceManager.shared.setEncryptedString("ftp.pass.last", p);

			String fav = (String)favorites.getItemAt(favorites.getSelectedIndex());
			PreferenceManager.shared.setString("ftp.site.last", fav );

			ftp.setRemoteHost(h);
			ftp.setLogin(u, p);

			String defaultDir = null;
			// Favorite settings apply only when the typed host still equals the favorite's host.
			// An empty default folder becomes null and is passed to chdir as null.
			if (curaccount != null && h.equals(curaccount.getHost())) {

				ftp.setTimeout(curaccount.getTimeout());
				ftp.setConnectMode(curaccount.getConnectMode());
				ftp.setPort(curaccount.getPort());
				defaultDir = curaccount.getDefaultDir();
				if (defaultDir.length() <= 0) {
					defaultDir = null;
				}
			}
			try {
				ftp.connect();

				ftp.chdir(defaultDir);
			} catch (Exception e1) {
				if (ftp != null) {
					ftp.abort();
				}
				ErrorManager.println(e1);
				if ( e1 instanceof UnknownHostException && h.indexOf("/")!=-1) {
					String t = h.substring(h.indexOf("/")+1);
					MessageDialog.showErrorDialog( frame, FTP.strings.get("FTP.InvalidFTPServer", h, t));
				} else {
					MessageDialog.showErrorDialog( frame, FTP.strings.get("FTP.ConnectionError",e1.getMessage()));
				}
			}
			// Switches cards only when the login was not cancelled and the session is connected.
			// adjustingControls is held true while the lists are filled, so those updates do not
			// start actions.
			if (continueAction) {
				setAllButtonsEnabled(true);
				if (ftp.isConnected()) {
					adjustingControls = true;
					statusIdler.start();
					cardLayout.show(cards, "browser");
					getRootPane().setDefaultButton(saveButton);
					updateSaveDirectoryList();
					updateDirectoryList();
					updateControls();
					statusIdler.stop();
					adjustingControls = false;
				}
			}
			// Runs on success, failure and cancel alike, so the login card is usable again.
			loginLabel.setText("");
			loginButton.setEnabled(true);
			idler.stop();
		}
	};

	/**
	 * Goes up a directory
	 * 
	 */
	Runnable cdupRunnable = new Runnable() {
		@Override
		public void run() {
			statusIdler.start();
			setAllButtonsEnabled(false);

			if (ftp.isConnected()) {
				if (renameOldname != null && renameNewname != null) {
					String pwd = null;
					try {
						pwd = ftp.pwd();
					} catch (Exception e) {
					}

					ftp.rename(pwd + "/" + renameOldname, pwd + "/" + renameNewname);
					updateDirectoryList();
				}
				ftp.cdup();
				updateSaveDirectoryList();
				updateDirectoryList();
				updateControls();
				renameOldname = null;
				renameNewname = null;
			}
			setAllButtonsEnabled(true);
			statusIdler.stop();
		}
	};

	/**
	 * Chdir to some path
	 * 
	 */
	String chdirPath = null;

	/**
	 * Commits any open edit, applies a pending rename in the current folder, then changes to
	 * chdirPath and refreshes. When not connected, nothing runs and any pending rename stays
	 * recorded.
	 */
	Runnable chdirRunnable = new Runnable() {
		@Override
		public void run() {
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);

				if (directories.getCellEditor() != null) {
					directories.getCellEditor().stopCellEditing();
				}

				if (renameOldname != null && renameNewname != null) {
					String pwd = null;
					try {
						pwd = ftp.pwd();
					} catch (Exception e) {
					}
					ftp.rename(pwd + "/" + renameOldname, pwd + "/" + renameNewname);
				}
				ftp.chdir(chdirPath);
				updateSaveDirectoryList();
				updateDirectoryList();
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
				renameOldname = null;
				renameNewname = null;
			}
		}
	};

	/**
	 * Make a directory
	 * 
	 */
	String mkdirPath = null;

	/**
	 * Applies a pending rename, then creates mkdirPath. Errors from mkdir are ignored and the
	 * listing is simply rebuilt.
	 */
	Runnable mkdirRunnable = new Runnable() {
		@Override
		public void run() {
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);

				if (renameOldname != null && renameNewname != null) {
					String pwd = null;
					try {
						pwd = ftp.pwd();
					} catch (Exception e) {
					}

					ftp.rename(pwd + "/" + renameOldname, pwd + "/" + renameNewname);
				}
				try {
					ftp.mkdir(null, mkdirPath);
				} catch (Exception e) {
				}

				updateDirectoryList();
				// If the new folder is listed, selecting it runs updateControls through the
				// table's valueChanged, which clears saveMode in a writable folder. The name cell
				// can then be opened for editing at once.
				int r = currentDirVector.indexOf(mkdirPath);
				if (r >= 0) {
					directories.setRowSelectionInterval(r, r);
					Object o = directories.getValueAt(r, 1);
					cacheObject = o;
					lastMouseClick = -1;
					scrollToVisible(directories, r, 1);
					directories.editCellAt(r, 1);
				}
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}
	};

	/**
	 * Pending rename pair, set when a name cell's text differs from the server name and consumed
	 * and cleared by the next Runnable that handles it.
	 */
	String renameOldname;

	String renameNewname;

	/**
	 * Rename a directory
	 * 
	 */
	Runnable renameDirRunnable = new Runnable() {
		@Override
		public void run() {
			if (renameOldname == null || renameNewname == null) {
				return;
			}
			if (renameOldname.equals(renameNewname)) {
				return;
			}
			if (renameNewname.length() == 0) {
				return;
			}
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);

				String pwd = null;
				try {
					pwd = ftp.pwd();
				} catch (Exception e) {
				}

				ftp.rename(pwd + "/" + renameOldname, pwd + "/" + renameNewname);

				updateDirectoryList();
			}
			setAllButtonsEnabled(true);
			updateControls();
			statusIdler.stop();
			renameOldname = null;
			renameNewname = null;
		}
	};

	/**
	 * Remove a directory
	 * 
	 */
	String rmdirPath;

	Runnable rmdirRunnable = new Runnable() {
		@Override
		public void run() {
			if (ftp.isConnected()) {
				statusIdler.start();
				setAllButtonsEnabled(false);

				String path = null;
				try {
					path = ftp.pwd();
				} catch (Exception e) {
				}
				if ( !path.endsWith("/")) {
					path += "/";
				}
				path += rmdirPath;
				
				ftp.rmdir(path, true);

				updateDirectoryList();
				setAllButtonsEnabled(true);
				updateControls();
				statusIdler.stop();
			}
		}
	};

	/**
	 * FTPAccount objects sorted in the same order as the favorites combo, so an index in one is
	 * valid in the other.
	 */
	Vector sites = new Vector();

	/**
	 * Rebuilds favorites from preference keys under "ftpaccount." that end with ".name", using
	 * each value as an account name, then sorts the list.
	 */
	private void sitesList() {
		favorites.removeAllItems();
		sites.removeAllElements();
		sites.clear();

		Properties prefs = PreferenceManager.shared.getFamily("ftpaccount.");
		for (Enumeration keys = prefs.keys(); keys.hasMoreElements();) {
			String s = (String) keys.nextElement();
			if ( s.endsWith(".name")) {
				String name = (String) prefs.get(s);
				sites.add(new FTPAccount(name));
			}
		}
		Collections.sort(sites);

		if (!sites.isEmpty()) {
			for (int i = 0; i < sites.size(); i++) {
				FTPAccount a = (FTPAccount) sites.get(i);
				favorites.addItem(a.getName());
			}
		}

		// sites.indexOf compares with FTPAccount.equals. A missing or unmatched last-used name
		// falls back to index 0.
		String lastUsed = PreferenceManager.shared.getString("ftp.site.last", null);
		int index = 0;
		if (lastUsed != null && lastUsed != "") {
			FTPAccount a = new FTPAccount(lastUsed);
			index = sites.indexOf(a);
		}
		if ( index < 0 ) index = 0;
		
		// The selection is set with the guard on, so listeners ignore it, and the account is then
		// loaded directly.
		adjustingControls = true;
		if (sites.size() > 0) {
			favorites.setEnabled(true);
			favorites.setSelectedIndex(index);
			loadSite((FTPAccount) sites.get(index));
		} else {
			favorites.setEnabled(false);
		}
		adjustingControls = false;
	}

	boolean save = false;

	/**
	 * Records the outcome for getResult. Hiding a modal dialog returns control to the caller
	 * waiting in setVisible(true).
	 */
	public void closeDialog(boolean save) {
		this.save = save;
		setVisible(false);
	}

	/**
	 * Returns instance of ftp
	 * 
	 * @return ftp instance containing current folder, or null if the dialog was cancelled
	 */
	public FTP getResult() {
		if (!save && ftp != null) {
			try {
				ftp.quit();
			} catch (Exception e) {
			}
			ftp = null;
		}
		setVisible(false);
		return ftp;
	}

	/**
	 * Used before starting an edit so the editor cell is on screen. Does nothing when the cell is
	 * already fully visible or the table is not inside a viewport.
	 */
	public void scrollToVisible(JTable table, int rowIndex, int vColIndex) {
		if (isCellVisible(table, rowIndex, vColIndex)) {
			return;
		}
		if (!(table.getParent() instanceof JViewport)) {
			return;
		}
		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Scroll the area into view
		viewport.scrollRectToVisible(rect);
	}

	/**
	 * Returns true only when the whole cell rectangle lies inside the viewport's visible extent.
	 * Outside a viewport it returns false.
	 */
	public boolean isCellVisible(JTable table, int rowIndex, int vColIndex) {
		if (!(table.getParent() instanceof JViewport)) {
			return false;
		}
		JViewport viewport = (JViewport) table.getParent();

		// This rectangle is relative to the table where the
		// northwest corner of cell (0,0) is always (0,0).
		Rectangle rect = table.getCellRect(rowIndex, vColIndex, true);

		// The location of the viewport relative to the table
		Point pt = viewport.getViewPosition();

		// Translate the cell location so that it is relative
		// to the view, assuming the northwest corner of the
		// view is (0,0)
		rect.setLocation(rect.x - pt.x, rect.y - pt.y);

		// Check that the cell is completely visible within the viewport
		return new Rectangle(viewport.getExtentSize()).contains(rect);
	}

	/**
	 * LoginPanel is shown before the directory browser
	 * 
	 */
	private static class LoginPanel extends JPanel {

		final FTPFileDialog dialog;

		LoginPanel(FTPFileDialog dialog, JRootPane pane) {
			super(new GridBagLayout());
			this.dialog = dialog;
			dialog.loginButton.setDefaultCapable(true);
			pane.setDefaultButton(dialog.loginButton);

			// The fields must exist before favoritesPanel runs, because sitesList loads the
			// selected favorite into them.
			dialog.hostField = new JTextField();
			dialog.userField = new JTextField();
			dialog.passField = new JPasswordField();

			dialog.passField.setFont(dialog.hostField.getFont());

			dialog.hostField.setToolTipText(FTP.strings.getString("FTPFileDialog.HostFieldTip"));
			dialog.userField.setToolTipText(FTP.strings.getString("FTPFileDialog.UsernameFieldTip"));
			dialog.passField.setToolTipText(FTP.strings.getString("FTPFileDialog.PasswordFieldTip"));
			
			// Prefills last-used values. When any favorite exists, sitesList later replaces them
			// with that favorite's values.
			String s = PreferenceManager.shared.getString("ftp.host.last", null);
			if (s != null) {
				dialog.hostField.setText(s);
			}

			s = PreferenceManager.shared.getString("ftp.user.last", null);
			if (s != null) {
				dialog.userField.setText(s);
			}

			s = PreferenceManager.shared.getEncryptedString("ftp.pass.last", null);
			if (s != null) {
				dialog.passField.setText(s);
			}
			
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;

			// Stacked rows from top to bottom: favorites, connection fields, status, then buttons
			// aligned right.
			add(favoritesPanel(), gbc);

			gbc.gridy++;
			add(connectionPanel(), gbc);

			gbc.gridy++;
			gbc.weighty = 0.0;
			add(statusPanel(), gbc);

			gbc.fill = GridBagConstraints.NONE;

			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;

			add(buttonsPanel(), gbc);
		}

		private JPanel favoritesPanel() {
			dialog.favorites = new JComboBox();
			
			dialog.favorites.setToolTipText(FTP.strings.getString("FTPFileDialog.FavoritesListTip"));
			
			// Filled before the action listener is attached, so the initial selection fires no
			// action.
			dialog.sitesList();
			
			dialog.favorites.addActionListener(dialog.actionListener);
			if (Misc.usingMac) {
				dialog.editFavoriteButton.setUI(new PadButtonUI());
				dialog.editFavoriteButton.setBorder(null);
			}

			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createTitledBorder(dialog.favoritesTitle));
			p.setPreferredSize(new Dimension(300, 50));
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			p.add(dialog.favorites, gbc);
			gbc.weightx = 0.0;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridx++;
			p.add(dialog.editFavoriteButton, gbc);
			return p;
		}

		private JPanel connectionPanel() {
			JPanel p = new JPanel(new GridBagLayout());
			p.setBorder(BorderFactory.createTitledBorder(dialog.connectionTitle));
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
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			p.add(new JLabel(dialog.hostTitle), gbc);
			gbc.gridy++;
			p.add(new JLabel(dialog.userTitle), gbc);
			gbc.gridy++;
			p.add(new JLabel(dialog.passTitle), gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.weightx = 1.0;
			gbc.gridy = 0;
			gbc.gridx = 1;
			p.add(dialog.hostField, gbc);
			gbc.gridy++;
			p.add(dialog.userField, gbc);
			gbc.gridy++;
			p.add(dialog.passField, gbc);
			return p;
		}

		private JPanel buttonsPanel() {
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
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			p.add(dialog.cancelLoginButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(dialog.loginButton, gbc);

			// Browser buttons already exist as field initializers, so both cards' buttons get one
			// shared width here.
			MiscAWT.equalizeButtons(new JComponent[] { dialog.loginButton, dialog.saveButton, dialog.cancelLoginButton, dialog.cancelSaveButton });
			return p;
		}

		private JPanel statusPanel() {
			// Fixed size so the login card layout does not shift when the spinner starts and
			// stops.
			dialog.idler.setPreferredSize(new Dimension(20, 20));
			dialog.idler.stop();

			JPanel p = new JPanel(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			p.add(dialog.loginLabel, gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(dialog.idler, gbc);
			return p;
		}

	}

	/**
	 * Panel for directory Browser
	 * 
	 */
	static class Browser extends JPanel {
		final FTPFileDialog dialog;

		Browser(FTPFileDialog dialog, JRootPane pane) {
			super(new GridBagLayout());
			this.dialog = dialog;
			DefaultTableModel model = new DefaultTableModel() {
				// Cells are editable only while saveMode is false. Name cells in rows past
				// currentDirVector are also editable, such as the placeholder row present before
				// the first listing.
				public boolean isCellEditable(int row, int column) {
					boolean b = !dialog.saveMode && super.isCellEditable(row, column);
					if (( column == 1 )&&(row >= dialog.currentDirVector.size())){
						b = true;
					}
					return ( b ) && true;
				}
			};

			dialog.directories = new JTable(model) {
				@Override
				public void valueChanged(ListSelectionEvent e) {
					int r = getSelectedRow();
					int c = getSelectedColumn();

					if (r < dialog.currentDirVector.size()) {

						if (((DefaultTableModel) getModel()).isCellEditable(r, c)) {
							Object o = getValueAt(r, 1);
							String oldval = (String) dialog.currentDirVector.get(r);
							String newval = null;
							if (o instanceof JLabel) {
								newval = ((JLabel) o).getText();
							} else {
								newval = o.toString();
							}
							if (!newval.equals(oldval)) {
								dialog.renameOldname = oldval;
								dialog.renameNewname = newval;
							} 
						}
					}
					super.valueChanged(e);
					if ( r <dialog.currentDirVector.size()) {
						dialog.updateControls();
					}
				}
			};
			dialog.directories.setCellSelectionEnabled(false);
			dialog.directories.setRowSelectionAllowed(true);

			Icon ico = UIManager.getIcon("FileView.directoryIcon");

			// Each addColumn call with a one-element array also creates one placeholder row, which
			// updateDirectoryList removes.
			model.addColumn("Icon", new Object[] { ico });
			model.addColumn("Name", new Object[] { "" });

			dialog.directories.setShowGrid(false);
			dialog.directories.setIntercellSpacing(new Dimension(0, 0));

			dialog.directories.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			
			dialog.directories.getTableHeader().setResizingAllowed(false);
			dialog.directories.getTableHeader().setVisible(false);

			dialog.directories.getTableHeader().setEnabled(false);
			dialog.directories.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

			dialog.directories.setAutoscrolls(true);

			TableColumn col = dialog.directories.getColumnModel().getColumn(0);
			col.setPreferredWidth(20);
			col.setMinWidth(20);
			col.setMaxWidth(20);
			// The icon column uses the table's Icon renderer so it draws the folder icon instead
			// of its text.
			col.setCellRenderer(dialog.directories.getDefaultRenderer(Icon.class));

			col = dialog.directories.getColumnModel().getColumn(1);
			DefaultCellEditor editor = new DefaultCellEditor(new JTextField());
			// With 99 clicks needed, mouse clicks do not start an edit; edits start from code
			// through editCellAt, or from typing, which DefaultCellEditor accepts for non-mouse
			// events.
			editor.setClickCountToStart(99);
			col.setCellEditor(editor);

			Dimension dim = new Dimension(200, 150);
			dialog.directories.setPreferredScrollableViewportSize(dim);

			// Table edits go to tableModelListener, and right-clicks go to the popup handler.
			dialog.directories.getModel().addTableModelListener(dialog.tableModelListener);
			dialog.directories.addMouseListener(dialog.mouseAdapter);

			JScrollPane scroll = new JScrollPane(dialog.directories);
			scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scroll.setBackground(Color.white);
			scroll.getViewport().setBackground(Color.white);

			dialog.saveButton.setDefaultCapable(true);

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(5, 5, 5, 5);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;

			add(controlsPanel(), gbc);

			gbc.gridy++;
			gbc.weighty = 1.0;
			add(scroll, gbc);

			gbc.gridy++;
			gbc.weighty = 0.0;
			add(statusPanel(), gbc);

			gbc.fill = GridBagConstraints.NONE;

			gbc.gridy++;
			gbc.anchor = GridBagConstraints.EAST;

			add(buttonsPanel(), gbc);
		}

		private JPanel controlsPanel() {

			// Selecting a breadcrumb item goes through actionListener, which rebuilds the path and
			// starts chdirRunnable.
			dialog.saveDirectory = new JComboBox();
			dialog.saveDirectory.addActionListener(dialog.actionListener);

			dialog.saveDirectory.setRenderer(new ComboBoxRenderer());

			// Icons are loaded from resources located relative to this class.
			ImageIcon upIcon = ImageUtilities.getIcon(FTPFileDialog.class.getResource("resources/upFolderIcon_win.png"));
			ImageIcon newIcon = ImageUtilities.getIcon(FTPFileDialog.class.getResource("resources/newFolderIcon_win.png"));
			ImageIcon delIcon = ImageUtilities.getIcon(FTPFileDialog.class.getResource("resources/deleteFolderIcon_win.png"));

			
			dialog.upDirectory = new JButton(upIcon);
			dialog.newDirectory = new JButton(newIcon);
			dialog.deleteDirectory = new JButton(delIcon);
			
			dialog.upDirectory.addActionListener(dialog.actionListener);
			dialog.newDirectory.addActionListener(dialog.actionListener);
			dialog.deleteDirectory.addActionListener(dialog.actionListener);
			
			dialog.saveDirectory.setToolTipText(FTP.strings.getString("FTPFileDialog.DirectoryNavgationListTip"));
			dialog.upDirectory.setToolTipText(FTP.strings.getString("FTPFileDialog.UpDirectoryButtonTip"));
			dialog.newDirectory.setToolTipText(FTP.strings.getString("FTPFileDialog.CreateNewDirectoryButtonTip"));
			dialog.deleteDirectory.setToolTipText(FTP.strings.getString("FTPFileDialog.DeleteCurrentDirectoryButtonTip"));

			JPanel p = new JPanel(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.EAST;
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0;
			gbc.weighty = 0.0;
			p.add(new JLabel(dialog.saveInTitle), gbc);
			gbc.gridx++;
			gbc.weightx = 1.0;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.anchor = GridBagConstraints.WEST;
			gbc.insets = new Insets(0, 3, 0, 3);
			p.add(dialog.saveDirectory, gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.fill = GridBagConstraints.NONE;
			Toolbar toolbar = new Toolbar(0);
			toolbar.add(dialog.upDirectory);
			toolbar.add(dialog.newDirectory);
			toolbar.add(dialog.deleteDirectory);
			p.add(toolbar, gbc);

			return p;
		}

		/**
		 * Cancel, Open and Save from left to right. Save was made the default button when login
		 * succeeded.
		 */
		private JPanel buttonsPanel() {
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
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			p.add(dialog.cancelSaveButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.CENTER;
			p.add(dialog.openButton, gbc);
			gbc.gridx++;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(dialog.saveButton, gbc);

			MiscAWT.equalizeButtons(new JComponent[] { dialog.loginButton, dialog.saveButton, dialog.cancelLoginButton, dialog.cancelSaveButton, dialog.openButton });

			return p;
		}

		/**
		 * An empty panel takes all spare width so the spinner sits at the right edge.
		 */
		private JPanel statusPanel() {
			dialog.statusIdler.setPreferredSize(new Dimension(20, 20));
			dialog.statusIdler.stop();

			JPanel p = new JPanel(new GridBagLayout());

			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.WEST;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;
			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = new Insets(0, 0, 0, 0);
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 1.0;
			gbc.weighty = 0.0;
			p.add(new JPanel(), gbc);
			gbc.gridx++;
			gbc.weightx = 0.0;
			gbc.anchor = GridBagConstraints.EAST;
			p.add(dialog.statusIdler, gbc);
			return p;
		}

	}
}
