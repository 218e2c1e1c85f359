/*
 * Builds an editor panel where the user picks a CoolEdge shape from a wrapping grid of files
 * accepted by a "snippet" suffix filter, then passes the chosen file, or its URL, to the filter as
 * its source. The constructor builds SimplePanel, which creates the shared list and model, finds
 * the shape folder through findDefaultDirectory and calls populateList. populateList fills the
 * model and updateIconVector in step, then starts a thread running updateIconRunnable to load each
 * label's icon and repaint the list. Selection events call setSrc and fireChangeListener, while
 * adjustingControls and listIndex stop the editor's own selection changes from firing again.
 */
package com.t4l.raster.filters.editors;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.raster.filters.CoolEdge;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FileLabel;
import com.t4l.util.win32.registry.Registry;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CoolEdgeEditor extends ImageFilterEditor {

	String SHAPE = "Shape";

	CoolEdge filter;

	JList list;

	JScrollPane scrollingList;

	DefaultListModel model;

	/**
	 * Holds the same FileLabel objects as the model, in the same order; the icon thread reads it
	 * by index, so populateList clears and refills both together.
	 */
	Vector updateIconVector = new Vector();

	/**
	 * Icon edge length in pixels, given to each new FileLabel and overwritten by setListIconSize.
	 */
	int DEFAULT_ICON_SIZE = 41;

	/**
	 * Loop flag shared with the icon thread; populateList sets it true before each start, and the
	 * runnable sets it false once its index passes the end of updateIconVector.
	 */
	boolean continueToUpdate = true;

	// Loads the icons of the listed labels one after another in the background
	Runnable updateIconRunnable = new Runnable() {
		public void run() {

			// With 3 labels, passes 0 to 2 update icons and pass 3 clears the flag, so the loop
			// repaints size + 1 times.
			int c = 0;
			while (continueToUpdate) {
				if (c < updateIconVector.size()) {
					FileLabel f = (FileLabel)updateIconVector.get(c);
					f.updateIcon();
				} else {
					continueToUpdate = false;
				}
				list.repaint();
				c++;
			}
		}
	};

	SimplePanel simplePanel;

	public CoolEdgeEditor(CoolEdge filter) {
		super(filter);
		this.filter = filter;
		// Building SimplePanel also creates list and model and fills them, so the list can be used
		// only after this line.
		if (simplePanel == null)
			simplePanel = new SimplePanel(this);

	}

	/**
	 * Set while updatePanel changes the selection itself, so the selection listener ignores those
	 * events.
	 */
	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {

		/**
		 * Index of the item the listener last applied to the filter, -1 before any user choice;
		 * used to skip reselection and to snap back while the filter runs.
		 */
		int listIndex;

		final CoolEdgeEditor editor;

		/**
		 * Acts only when nothing is selected: selects item 0, applies its file, or its URL when
		 * there is no file, and notifies listeners. An empty list ignores index 0, so nothing
		 * fires. listIndex is left unchanged here.
		 */
		public void updatePanel() {

			editor.adjustingControls = true;
			if (editor.list.getSelectedIndex() == -1) {
				editor.list.setSelectedIndex(0);

				Object obj = editor.list.getSelectedValue();
				if (obj instanceof FileLabel) {
					FileLabel fl = (FileLabel)obj;

					// Stays null when the label has neither a file nor a URL, and null then goes
					// to setSrc.
					Object str = null;
					if (fl.getFile() != null) {
						str = fl.getFile();
					}
					else if (fl.getURL() != null) {
						str = fl.getURL();
					}

					editor.filter.setSrc(str);

					editor.fireChangeListener(new ChangeEvent(this));
				}
			}

			editor.adjustingControls = false;

		}

		public SimplePanel(CoolEdgeEditor editor) {
			super(new GridBagLayout());

			this.editor = editor;
			listIndex = -1;

			editor.model = new DefaultListModel();
			editor.list = new JList(editor.model);

			editor.list.setCellRenderer(new ListCellRendererUI());
			// A row count of 0 with HORIZONTAL_WRAP makes the list wrap items to fit the viewport
			// width.
			editor.list.setVisibleRowCount(0);
			editor.list.setValueIsAdjusting(false);
			editor.list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			editor.list.setLayoutOrientation(JList.HORIZONTAL_WRAP);

			editor.list.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {

					// Order matters: the snap-back setSelectedIndex below re-enters this listener
					// and stops at the listIndex check.
					if (editor.adjustingControls)
						return;
					if (editor.list.getSelectedIndex() == listIndex)
						return;

					// While the filter runs, a move away from an applied choice is undone; before
					// any choice, with listIndex at -1, it goes through.
					if (editor.filter.isFilterRunning() && listIndex != -1) {
						editor.list.setSelectedIndex(listIndex);
						return;
					}

					// Only the final event of a selection gesture is applied.
					if (e.getValueIsAdjusting() == false) {

						JList list = (JList)e.getSource();
						int i = list.getSelectedIndex();
						if (i < 0)
							return;
						Object obj = list.getSelectedValue();
						if (obj instanceof FileLabel) {
							FileLabel fl = (FileLabel)obj;

							Object str = null;
							if (fl.getFile() != null) {
								str = fl.getFile();
							}
							else if (fl.getURL() != null) {
								str = fl.getURL();
							}

							listIndex = list.getSelectedIndex();

							editor.filter.setSrc(str);
							editor.fireChangeListener(new ChangeEvent(this));

						}

					}
				}
			});

			// Vertical scrolling only, so wrapped rows grow downward; the width comes from the
			// preferred size and the height is pinned at 180 for the minimum, preferred and
			// maximum sizes.
			JScrollPane scrollingList =
				new JScrollPane(editor.list, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
						ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollingList.validate();
			Dimension d = scrollingList.getPreferredSize();
			scrollingList.setMinimumSize(new Dimension(d.width, 180));
			scrollingList.setPreferredSize(new Dimension(d.width, 180));
			scrollingList.setMaximumSize(new Dimension(d.width, 180));
			scrollingList.validate();

			GridBagConstraints c = new GridBagConstraints();

			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1;
			c.weighty = 0;
			c.gridwidth = 2;
			c.anchor = GridBagConstraints.WEST;
			// Row 0 holds the heading, row 1 the list filling both ways, and row 2 an empty panel
			// that shares extra height.
			add(new JLabel(editor.SHAPE), c);
			c.fill = GridBagConstraints.BOTH;
			c.insets = normalInsets;
			c.gridy++;
			c.weighty = 1;
			c.anchor = GridBagConstraints.CENTER;
			add(scrollingList, c);

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;

			add(new JPanel(), c);

			// With no folder, the error is reported and the list stays empty, but the panel is
			// still complete.
			File dir = CoolEdgeEditor.findDefaultDirectory();
			if (dir == null) {
				Exception e = new Exception("Could not find default directory.");
				ErrorManager.println(e);
				return;
			}

			editor.populateList(dir);
		}
	}

	/**
	 * Returns the first non-hidden file in listFiles order that the "snippet" filter accepts,
	 * skipping FileLabel.INDEX_ICON; null when no folder or no file qualifies.
	 */
	public static Object getDefaultEdge() {

		File dir = CoolEdgeEditor.findDefaultDirectory();
		if (dir == null) {
			Exception e = new Exception("Could not find default directory.");
			ErrorManager.println(e);
			return null;
		}

		File dlist[] = dir.listFiles();

		for (int i = 0; i < dlist.length; i++) {

			File file = dlist[i];
			String name = file.getName();

			if (file.isHidden() || name.equals(FileLabel.INDEX_ICON)) {
				continue;
			}

			FilenameFilter f = new SuffixFileFilter(new String[] { "snippet" });
			if (!f.accept(file.getParentFile(), file.getName())) {

				continue;
			}

			return file;

		}

		return null;
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Swaps the edited filter without rebuilding the list; listeners read editor.filter on each
	 * event. Any other type throws, and a null argument throws NullPointerException at getName.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof CoolEdge) {
			this.filter = (CoolEdge)filter;
			return;
		}
		throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}

	/**
	 * On Windows, tries "Cool Edges" under the media folder Registry reports, keeping it only if
	 * it exists, is readable and is a directory. Otherwise MiscIO.findFile searches for "Cool
	 * Edges", passing System.out. Returns the folder only when it exists, else null.
	 */
	public static File findDefaultDirectory() {

		File folder = null;
		if (OSTricks.usingWindows) {
			String path = Registry.getT4LMediaFolder() + File.separator + "Cool Edges";

			if (path != null) {

				File f = new File(path);
				if (f.exists() && f.canRead() && f.isDirectory()) {

					folder = f;

				}
			}
		}
		boolean searchedYet = false;

		if (folder == null) {
			if (!searchedYet) {
				folder = MiscIO.findFile("Cool Edges", System.out);
				searchedYet = true;
			}
			else {
				folder = MiscIO.findFile("Cool Edges", null);
			}
		}

		if (folder != null) {

			if (folder != null && folder.exists()) {
				return folder;
			}
			else {
				return null;
			}

		}
		else {

			return null;
		}

	}

	/**
	 * Folder that populateList last got past its null check; set before the existence checks.
	 */
	File currentDir = null;

	/**
	 * Fills the list with one FileLabel per accepted file, sizes the icons, scrolls to the top and
	 * starts the icon thread. Returns null on every path.
	 */
	private String populateList(File dir) {

		int p = 0;

		model.removeAllElements();
		updateIconVector.clear();

		if (dir == null) { return null; }

		if (dir.equals(currentDir)) { return null; }

		currentDir = dir;

		File dlist[] = null;
		if (!dir.exists()) { return null; }

		if (!dir.isDirectory()) { return null; }

		dlist = dir.listFiles();
		if (dlist == null) { return null; }

		for (int i = 0; i < dlist.length; i++) {

			File file = dlist[i];
			String name = file.getName();

			if (file.isHidden() || name.equals(FileLabel.INDEX_ICON)) {
				continue;
			}

			FilenameFilter f = new SuffixFileFilter(new String[] { "snippet" });
			if (!f.accept(file.getParentFile(), file.getName())) {

				continue;
			}

			FileLabel label = new FileLabel(file, null, false, DEFAULT_ICON_SIZE);

			// p counts only the labels added, so skipped files leave no gaps in the model.
			model.add(p++, label);
			updateIconVector.add(label);

		}

		setListIconSize(DEFAULT_ICON_SIZE);
		list.updateUI();

		// Queued on the event thread, so it runs after events already pending there.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				list.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
			}
		});

		// Set just before start, or the new thread's loop would not run.
		continueToUpdate = true;

		Thread t = new Thread(updateIconRunnable, "hi");
		t.start();

		return null;

	}

	/**
	 * Stores s; when positive, rescales each label's current image to s by s with SCALE_FAST, e.g.
	 * 41 gives 41×41 icons. Zero or less only stores it. Each item must be a FileLabel with an
	 * ImageIcon.
	 */
	public void setListIconSize(int s) {

		DEFAULT_ICON_SIZE = s;

		if (DEFAULT_ICON_SIZE > 0) {

			int size = list.getModel().getSize();

			for (int i = 0; i < size; i++) {

				FileLabel item = (FileLabel)list.getModel().getElementAt(i);
				Image image = ((ImageIcon)item.getIcon()).getImage();

				ImageIcon icon =
					new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE,
								Image.SCALE_FAST));
				item.setIcon(icon);

			}

		}
	}
}
