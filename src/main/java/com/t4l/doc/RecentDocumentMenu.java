package com.t4l.doc;

import com.t4l.doc.resources.Messages;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.util.WatchableWeakStack;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

/**
 * This class implements a recent documents menu that can be attached to another JMenu.
 * 
 */
public class RecentDocumentMenu extends JMenu {
	/**
	 * True if running on Mac OS
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;

	/**
	 * Every menu instance is kept here so updateMenus can refresh them all. Entries can read back
	 * as null and are skipped there.
	 */
	private static Vector menuList=new WatchableWeakStack();
	
	private ActionListener menuItemListener=new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src=e.getSource();
			if (src instanceof OpenMenuItem) {
				File file=((OpenMenuItem)src).getFile();
				// A file that no longer exists shows a warning and is not opened, and its entry
				// stays in the list.
				if (!file.exists()) {
					MessageDialog.showWarningDialog((JFrame)SwingUtilities.getWindowAncestor(RecentDocumentMenu.this),new StringBuffer().append(Messages.getString("RecentDocumentMenu.MissingFileError1")).append(file.getName()).append(Messages.getString("RecentDocumentMenu.MissingFileError2")).toString(),null);
					return;
				}
				// The file is recorded before it is opened, so it moves to the top of the dates
				// even if opening fails.
				documentOpened(file,System.currentTimeMillis());
				opener.openDocument(file);
			} else if (src == clearItem) {
				clearRecentFiles();
			}  
		}
	};
	
	private JMenuItem clearItem=new JMenuItem(Messages.getString("RecentDocumentMenu.ClearMenuOption"));
	private JSeparator separator=new JSeparator();
	
	private DocumentOpener opener;
	private int depth;
	private boolean addedClearItem=false;
	private boolean addedSeparator=false;
	private boolean alphabetizeFiles=false;
	private long dateTolerance=-1;
	
	/**
	 * Constructor
	 * @param opener the DocumentOpener to initialize when an item is clicked on.
	 * @param depth the depth of the recent documents list to keep.  This number must be
	 * between and including 1 and 50.  Numbers less than 1 or greater than 50 will throw
	 * an IllegalArgumentException.
	 */
	public RecentDocumentMenu(DocumentOpener opener, int depth) {
		// Depth is limited to 50 because the preferences hold exactly the slots
		// protected.recentFile1 to protected.recentFile50.
		if (depth < 1) {
			throw new IllegalArgumentException(new StringBuffer().append("The depth provided (").append(depth).append(") was too small.  The depth must be between 1 and 50.").toString());
		} else if (depth > 50) {
			throw new IllegalArgumentException(new StringBuffer().append("The depth provided (").append(depth).append(") was too large.  The depth must be between 1 and 50.").toString());
		}
		this.opener=opener;
		setName(Messages.getString("RecentDocumentMenu.OpenRecentMenu")); //$NON-NLS-1$
		setText(Messages.getString("RecentDocumentMenu.OpenRecentMenu")); //$NON-NLS-1$
		
		this.depth=depth;
		
		menuList.add(this);
		clearItem.addActionListener(menuItemListener);
		
		populateMenu();
	}
	
	/**
	 * Sets whether to alphabetize the files when presenting the list of recent documents.
	 * True is to alphabetize, false is to leave the list sorted by last use date.
	 * @param b if to alphabetize or not.
	 */
	public void setAlphabetize(boolean b) {
		alphabetizeFiles=b;
		// This refreshes every menu, though only this menu's sorting flag changes.
		updateMenus();
	}
	
	/**
	 * Constructor
	 * @param opener the DocumentOpener to initialize when an item is clicked on.
	 * @param depth the depth of the recent documents list to keep.  This number must be
	 * between and including 1 and 50.  Numbers less than 1 or greater than 50 will throw
	 * an IllegalArgumentException.
	 * @param tolerance the number of milliseconds that files "expire".  Any file over
	 * the set number of milliseconds old will be dropped off the list.  Use -1 or 0 for
	 * no expiration date.
	 */
	public RecentDocumentMenu(DocumentOpener opener, int depth, long tolerance) {
		if (depth < 1) {
			throw new IllegalArgumentException(new StringBuffer().append("The depth provided (").append(depth).append(") was too small.  The depth must be between 1 and 50.").toString());
		} else if (depth > 50) {
			throw new IllegalArgumentException(new StringBuffer().append("The depth provided (").append(depth).append(") was too large.  The depth must be between 1 and 50.").toString());
		}
		this.opener=opener;
		setName(Messages.getString("RecentDocumentMenu.OpenRecentMenu")); //$NON-NLS-1$
		setText(Messages.getString("RecentDocumentMenu.OpenRecentMenu")); //$NON-NLS-1$
		
		this.depth=depth;
		dateTolerance=tolerance;
		
		menuList.add(this);
		clearItem.addActionListener(menuItemListener);
		
		populateMenu();
	}

	/**
	 * Called whenever the number of JMenuItems need to be set.
	 */
	private void populateMenu() {
		// Existing OpenMenuItems are reused and relabeled. New ones go right after the last
		// existing one, ahead of the separator and clear item, and any surplus is hidden rather
		// than removed.
		File[] files=getRecentFiles(depth,dateTolerance,alphabetizeFiles);
		int fileCtr=0;
		int insertionPtr=0;
		for (int a=0;a<getItemCount();a++) {
			JMenuItem i=getItem(a);
			if (i instanceof OpenMenuItem) {
				insertionPtr=a+1;
			}
		}
		int itemCount=getItemCount();
		// The bound is fixed before the loop, while getItemCount grows with each insert. That lets
		// a new item be appended at the end or placed before the clear item.
		for (int a=0;a<Math.max(files.length,itemCount);a++) {
			
			if ((fileCtr<files.length) && ((a==getItemCount()) || (getItem(a) == clearItem))) {
				//insert a new menu item.
				OpenMenuItem newItem=new OpenMenuItem(this,files[fileCtr++]);
				insert(newItem,insertionPtr++);
			} else {
				JMenuItem i=getItem(a);
				if ((fileCtr<files.length) && (i instanceof OpenMenuItem)) {
					((OpenMenuItem)i).setFile(files[fileCtr]);
					i.setVisible(true);
					fileCtr++;
				} else if ((fileCtr==files.length) && (i instanceof OpenMenuItem)) {
					i.setVisible(false);
				} else if ((i != null) && (i != clearItem)) {
					i.setVisible(false);
				}
			}
		}
		// The separator and clear item are added only once. Off the Mac the separator is added on
		// the first pass; on the Mac it waits until there is at least one file.
		if (!usingMac && !addedSeparator) {
			add(separator);
			addedSeparator=true;
		} else if (!addedSeparator && (files.length > 0) && usingMac) {
			insertSeparator(getItemCount());
			addedSeparator=true;
		}
		if (!addedClearItem) {
			addedClearItem=true;
			add(clearItem);
		}
		if (files.length == 0) {
			separator.setVisible(false);
			clearItem.setEnabled(false);
		} else {
			separator.setVisible(true);
			clearItem.setEnabled(true);
		}
	}

	/**
	 * Replaces this menu in its parent menu with a newly built one (used on the mac)
	 */
	private void reinsertMenu() {
		if (getParent()==null) {
			return;
		}
		// This assumes the menu sits in a JPopupMenu whose invoker is a JMenu; any other parent
		// throws a ClassCastException.
		JPopupMenu parent=(JPopupMenu)getParent();

		JMenu invoker=(JMenu)parent.getInvoker();
		int oldIndex=-1;
		for (int a=0;a<invoker.getItemCount();a++) {
			JMenuItem c=invoker.getItem(a);
			if (c == this) {
				oldIndex=a;
			}
		}
		if (oldIndex==-1) {
			return;
		}
		invoker.remove(this);
		
		// The new menu registers itself in menuList. It is populated again after the sort flag is
		// copied, because its constructor populated with the default of no sorting.
		RecentDocumentMenu newGuy=new RecentDocumentMenu(opener,depth,dateTolerance);
		newGuy.alphabetizeFiles=alphabetizeFiles;
		newGuy.populateMenu();
		newGuy.setIcon(getIcon());
		invoker.insert(newGuy,oldIndex);
	}
	
	/**
	 * Called to update menus on Macs and non-Macs.
	 */
	private void updateMenu() {
		if (usingMac) {
			reinsertMenu();
		} else {
			populateMenu();
		}
	}
	
	/**
	 * Called to update all menus' MenuItems
	 */
	public static void updateMenus() {
		// The size is read once, so menus added by reinsertMenu during this pass are not visited.
		// A removed menu has no parent and is skipped.
		for (int a=0,size=menuList.size();a<size;a++) {
			RecentDocumentMenu menu=(RecentDocumentMenu)menuList.get(a);
			if (menu != null) {
				if (menu.getParent() != null) menu.updateMenu();
			}
		}
	}
	
private static Comparator fileNameComparator=new Comparator() {
	
	public int compare(Object obj1,Object obj2) {
		File f1=(File)obj1;
		File f2=(File)obj2;
		// The comparison ignores case and uses the file name only, not the directory.
		return f1.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
	}
	
	public boolean equals(Object obj) {
		if (obj==this) return true;
		else return false;
	}
};
	
	static Comparator dateComparator=new Comparator() {
	
	public int compare(Object obj1,Object obj2) {
		FileEntry f1=(FileEntry)obj1;
		FileEntry f2=(FileEntry)obj2;
		int i;
		// Newer dates sort first: entries dated 200 and 100 come out as 200, then 100.
		if (f1.date < f2.date) {
			i=1;
		} else if (f1.date > f2.date) {
			i=-1;
		} else {
			i=0;
		}
		return i;
	}
	
	public boolean equals(Object obj) {
		if (obj==this) return true;
		else return false;
	}
};
	
	/**
	 * Gets the full set of recent files, given a certain depth, and a maximum number of milliseconds to 
	 * use as a history depth.  Passing -1 or 0 for tolerance will have no expiration date.
	 * 
	 * @param depth the number of files to keep.  Must be between 1 and 50.
	 * @param tolerance the number of milliseconds that files "expire".  Any file over
	 * the set number of milliseconds old will be dropped off the list.
	 * @param alphabetizeFiles a boolean that says to alphabetize the returned 
	 * list, as opposed to presenting them by their access date.
	 * @return a File array of the given max depth containing the most recently accessed files.
	 */
	public static File[] getRecentFiles(int depth, long tolerance, boolean alphabetizeFiles) {
		// Slots with no name, a missing or unparsable date, or a file that no longer exists are
		// skipped.
		Vector v=new Vector();
		for (int a=1;a<=50;a++) {
			String fileName=PreferenceManager.roaming.getString(new StringBuffer().append("protected.recentFile").append(a).toString(),null); //$NON-NLS-1$
			String fileDate=PreferenceManager.roaming.getString(new StringBuffer().append("protected.recentFile").append(a).append("Date").toString(),null); //$NON-NLS-1$
			
			File file=null;
			if (fileName != null) file=new File(fileName);
			long date=-1;
			boolean dateLoaded=false;
			try {
				date=Long.parseLong(fileDate);
				dateLoaded=true;
			} catch (Exception e) {};
			if (file != null && file.exists() && dateLoaded) v.add(new FileEntry(file,date));
		}
		FileEntry[] array1=(FileEntry[])v.toArray(new FileEntry[v.size()]);
		Arrays.sort(array1,dateComparator);
		// A tolerance of 0 or less keeps every entry. With 86400000 ms, entries more than a day
		// old are dropped.
		if (tolerance > 0) {
			long myDate=System.currentTimeMillis();
			int ctr=0;
			for (int a=0;a<array1.length;a++) {
				if ((myDate-array1[a].date) > tolerance) array1[a]=null;
				else ctr++;
			}
			FileEntry[] array2=new FileEntry[ctr];
			ctr=0;
			for (int a=0;a<array1.length;a++) {
				if (array1[a]!=null) array2[ctr++]=array1[a];
			}
			array1=array2;
		}
		// The newest entries are cut to depth first. Alphabetizing then only reorders those, so
		// older files never come back in.
		File[] files=new File[Math.min(depth,array1.length)];
		for (int a=0;a<files.length;a++) {
			files[a]=array1[a].file;
		}
		if (alphabetizeFiles) Arrays.sort(files, fileNameComparator);
		return files;
	}
	/**
	 * clears out the list of recent files.
	 *
	 */
	public static void clearRecentFiles() {
		for (int a=1;a<=50;a++) {
			// Writing null to all 50 slots empties the list for every menu.
			PreferenceManager.roaming.setString(new StringBuffer().append("protected.recentFile").append(a).toString(),null); //$NON-NLS-1$
			PreferenceManager.roaming.setString(new StringBuffer().append("protected.recentFile").append(a).append("Date").toString(),null); //$NON-NLS-1$
		}
		updateMenus();
	}
	public static void documentOpened(File file) {
		documentOpened(file,System.currentTimeMillis());
	}
	
	/**
	 * marks a document as opened, so that it can be used later in the getRecentFiles(int, long, boolean) method.
	 */
	public static void documentOpened(File file, long when) {
		long minimumDate=0;
		int minimumIndex=-1;
		// Paths are compared in absolute form, so relative and absolute names for the same file
		// match.
		String filePath=file.getAbsolutePath();
		for (int a=1;a<=50;a++) {
			String fileKey=new StringBuffer().append("protected.recentFile").append(a).toString(); //$NON-NLS-1$
			String fileName=PreferenceManager.roaming.getString(fileKey,null);
			// The first slot that is empty, or that already holds this path, takes the entry. Only
			// when all 50 are filled by other files is the slot with the oldest parsable date
			// overwritten.
			if ((fileName==null) || fileName.equals(filePath)) {
				PreferenceManager.roaming.setString(fileKey,filePath);
				PreferenceManager.roaming.setLong(new StringBuffer().append(fileKey).append("Date").toString(),when); //$NON-NLS-2$
				updateMenus();
				return;
			} else {
				String fileDate=PreferenceManager.roaming.getString(new StringBuffer().append(fileKey).append("Date").toString(),null); //$NON-NLS-2$
				try {
					long t=Long.parseLong(fileDate);
					if (minimumIndex==-1) {
						minimumIndex=a;
						minimumDate=t;
					} else if (t < minimumDate) {
						minimumDate=t;
						minimumIndex=a;
					}
				} catch (Exception e) {}
			}
		}
		String fileKey=new StringBuffer().append("protected.recentFile").append(minimumIndex).toString();
		PreferenceManager.roaming.setString(fileKey,filePath);
		PreferenceManager.roaming.setLong(new StringBuffer().append(fileKey).append("Date").toString(),when); //$NON-NLS-2$
		updateMenus();
	}
	
	
	
	static class OpenMenuItem extends JMenuItem {
		File file;
		final RecentDocumentMenu menu;
		
		public OpenMenuItem(RecentDocumentMenu menu) {
			this.menu=menu;
			addActionListener(menu.menuItemListener);
		}
		
		public OpenMenuItem(RecentDocumentMenu menu, File f) {
			this.menu=menu;
			setFile(f);
			addActionListener(menu.menuItemListener);
		}
		
		public void setFile(File f) {
			file=f;	
			// The label shows only the file name, so two files with the same name in different
			// folders look alike.
			setName(file.getName());
			setText(file.getName());
		}
		
		public File getFile() {
			return file;
		}		
	}
}
