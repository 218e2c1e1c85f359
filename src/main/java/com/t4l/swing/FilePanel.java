/*
 * Shows a browsable list of folders and files, starting from a top level made of the given special
 * folders, or opening the only one directly when there is just one. Double-clicking or pressing
 * Enter on a directory re-lists it through populateList, while on a file it calls select, which by
 * default notifies the registered action listeners. populateList rebuilds the list model under
 * synchronizationLock and starts a background thread that loads each label's icon and repaints;
 * continueToUpdate and updateThread let a newer listing stop an older loader. updateControls
 * enables the home and back buttons and shows the current folder's name, localized from the
 * parent's index.properties when present.
 */
package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.border.RoundedBorder;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.SuffixFileFilter;
import com.t4l.plaf.ListCellRendererUI;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.PropertyResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;

public class FilePanel 
extends JPanel 
{ 
	JButton homeButton;
	JButton backButton;
	/**
	 * populateList compares its path to this by reference, so only this string (or null) leads to
	 * the top level.
	 */
	String HOME_KEY="home";
	RoundedBorder roundedBorder;
	JScrollPane scrollingList;
	JLabel currentLabel=new JLabel(" ");
	JList list; 	
	/**
	 * Null while the top level of special folders is shown, which updateControls uses to disable
	 * the home and back buttons.
	 */
	File currentDirectory;
	SortedListModel model;
	/**
	 * Parents of the special folders; going back into one of these shows the top level instead of
	 * listing that parent.
	 */
	Vector specialFoldersParents=new Vector();

	/**
	 * Passed to each FileLabel and used for the fixed row height of iconSize+8, e.g. 64 gives 72
	 * pixel rows.
	 */
	int iconSize=64;
	/**
	 * Shared by both buttons and by the list's mouse and key handlers, and it tells them apart
	 * only by the event source.
	 */
	ActionListener actionListener =new ActionListener(){
		public void actionPerformed(ActionEvent e){
			if (e.getSource()==list){
				itemSelected(null);
			}
			else 
			if (e.getSource()==backButton){
				if (currentDirectory!=null){
					File parent=currentDirectory.getParentFile();
					// Example: with special folder /a/b, backing out of /a/b gives parent /a,
					// which is in this vector, so the top level is shown.
					if (specialFoldersParents.contains(parent)){
						populateList(null);
					}
					else {
						populateList(parent.getAbsolutePath());
					}
				}
			} 
			else 
			if (e.getSource()==homeButton){
				populateList(null);
			}
		}
	};

	public FilePanel(File file, boolean thumbnailsOnly){
		// The default filter combines the graphics filter with the txt and rtf suffixes.
		this(file,thumbnailsOnly,new CombinedFilenameFilter(new FilenameFilter[]{Tech4Learning.GRAPHIC_FILEFILTER,new SuffixFileFilter(new String[]{"txt","rtf"})},"Supported Images"));
	}

	public FilePanel(File file, boolean thumbnailsOnly, FilenameFilter filter){
		this(new File[]{file},thumbnailsOnly,filter);	
	}

	public FilePanel(File[] special, boolean thumbnailsOnly, FilenameFilter filter){
		this(special,thumbnailsOnly,filter,64);
	}

	
	public FilePanel(File[] special, boolean thumbnailsOnly, FilenameFilter filter, int iconSize){
			this.filter=filter;
			this.iconSize=iconSize;
			//the special folders are listed at the top level
			for (int i=0;i<special.length;i++){
				System.out.println(new StringBuffer("Adding ").append(special[i].getAbsolutePath()).toString());
				specialFolders.add(special[i]);
				specialFoldersParents.add(special[i].getParentFile());
			} 
			//a single special folder becomes the home directory
			if (special.length==1){
				homeDirectory=special[0].getAbsolutePath();
			}
			// The preferred size is fixed at 200 by 250 regardless of content.
			Dimension d=getPreferredSize();
			d.width=200;
			d.height=250;
			setPreferredSize(d);
			ImageIcon homeIcon;
			// The class is looked up once and cached in the static panelClass so icon resources
			// resolve relative to this package.
			Class c= panelClass;
			if (c ==null) {
				try {
					c=Class.forName("com.t4l.swing.FilePanel");
					} catch ( ClassNotFoundException e ) {
					throw new NoClassDefFoundError( e.getMessage());
				}
				panelClass=c;
			}
			homeIcon = ImageUtilities.getIcon(c.getResource("resources/buttonHome.png"));

			ImageIcon backIcon;
			c= panelClass;
			if (c ==null) {
				try {
					c=Class.forName("com.t4l.swing.FilePanel");
					} catch ( ClassNotFoundException e ) {
					throw new NoClassDefFoundError( e.getMessage());
				}
				panelClass=c;
			}
			backIcon = ImageUtilities.getIcon(c.getResource("resources/buttonBackArrow.png"));
			backButton=new JButton(backIcon);
			homeButton=new JButton(homeIcon);
			backButton.addActionListener(actionListener);
			homeButton.addActionListener(actionListener);
			model=new SortedListModel();
			list=new JList(model);
			list.setCellRenderer(new ListCellRendererUI(!thumbnailsOnly,2));
			list.setVisibleRowCount(4);
			list.setValueIsAdjusting(true);
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			if (thumbnailsOnly){
				// In thumbnail mode the cells wrap horizontally instead of forming one column.
				list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
			}
			list.addMouseListener(new MouseAdapter()  {
				public void mouseClicked(MouseEvent me) {
					Object[] ob = list.getSelectedValues();
					// Clicks are ignored unless exactly one item is selected.
					if (ob.length>1 || ob.length==0) {
						return;		
					}


					 //if double click
					if (me.getClickCount()==2){
						// The command string is the selected value's text, but actionListener only
						// checks the source.
						actionListener.actionPerformed(new ActionEvent(
							list, ActionEvent.ACTION_PERFORMED,ob[0].toString()));
						me.consume();
					}
				}
			});
			list.addKeyListener(new KeyAdapter(){
				public void keyReleased(KeyEvent ke){
					//return selects the item
					Object[] ob = list.getSelectedValues();
					if (ob.length!=1) {
						return;		
					}
					if (ke.getKeyCode()==KeyEvent.VK_ENTER ){
						actionListener.actionPerformed(new ActionEvent(
							list, ActionEvent.ACTION_PERFORMED,ob[0].toString()));
						ke.consume();
					}
				
				}
			});
			scrollingList=new JScrollPane(list);
			// With no horizontal scrollbar, wrapped thumbnails flow into rows that scroll
			// vertically.
			scrollingList.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	
			JToolBar weeToolbar=new JToolBar();
			weeToolbar.setFloatable(false);
			homeButton.setOpaque(false);
			backButton.setOpaque(false);
			weeToolbar.add(homeButton);	
			weeToolbar.add(backButton);	
			GridBagLayout gbl=new GridBagLayout();
			setLayout(gbl);
			GridBagConstraints gbc=new GridBagConstraints();
			gbc.anchor=GridBagConstraints.CENTER;
			gbc.fill=GridBagConstraints.HORIZONTAL;
			gbc.gridheight=1;
			gbc.gridwidth=1;
			gbc.gridx=0;
			gbc.gridy=0;
			gbc.insets=new Insets (5,5,3,0);
			gbc.ipadx=0;
			gbc.ipady=0;
			gbc.weightx=0.0;
			gbc.weighty=0.0;
			// Row 0 holds the fixed-width toolbar, and the label next to it takes the extra width.
			add(weeToolbar,gbc);
			gbc.gridx++;
			gbc.weightx=1.0;
			gbc.anchor=GridBagConstraints.WEST;
			gbc.fill=GridBagConstraints.NONE;
			add(currentLabel,gbc);
			gbc.insets=new Insets(3,5,3,5);
			gbc.fill=GridBagConstraints.BOTH;
			gbc.anchor=GridBagConstraints.CENTER;
			gbc.gridwidth=2;
			gbc.weightx=0.0;
			gbc.gridx=0;
			gbc.gridy=1;
			gbc.weighty=1.0;
			// Row 1 holds the list across both columns and takes all extra height.
			add(scrollingList,gbc);
			gbc.gridy=2;
			gbc.weighty=0.0;
			gbc.fill=GridBagConstraints.NONE;
			// Failures of the first listing are printed so that construction still completes.
			try {
				populateList(null);
			} catch (Exception e1){e1.printStackTrace();}
			list.setFixedCellHeight(iconSize+8);
	}

		public void addListSelectionListener(ListSelectionListener l){
			list.addListSelectionListener(l);
		}
		public void removeListSelectionListener(ListSelectionListener l){
			list.removeListSelectionListener(l);
		}

		Vector actionListeners;
		/**
		 * The vector is created on the first add; a remove before any add does nothing.
		 */
		public void addActionListener(ActionListener l){
			if (actionListeners==null){
				actionListeners=new Vector();
			}
			actionListeners.add(l);
		}
		public void removeActionListener(ActionListener l){
			if (actionListeners==null){
				return;
			}
			actionListeners.remove(l);
		}

		public void selectNone(){
			list.clearSelection();
			list.setSelectedIndex(-1);
		}

		//a directory changes the listing, a file is selected
		private void itemSelected(Point2D point){
			// Nothing happens when no item is selected.
			if (list.getSelectedIndex()<0){
				return ;
			}
				Object sel=list.getSelectedValue();
			if (sel  instanceof FileLabel) {
				FileLabel l=(FileLabel)sel;
				File file=l.getFile();
				if (file.isDirectory()) {
					populateList(file.getAbsolutePath());
				}
				else {
					select(file);
				}
			}
		}

		/**
		 * Hook for subclasses; by default the file is ignored and listeners are simply notified.
		 */
		protected void select(File file){
			fireActionListeners();
		}
	
		//the list allows only a single selection
		public File getSelectedFile() {
			int i=list.getSelectedIndex();
			if (i==-1){
				return null;
			}
			Object sel=list.getSelectedValue();
			if (sel  instanceof FileLabel) {
				return ((FileLabel)sel).getFile();
			}
			else
				return null;
		}
		
		/**
		 * Each listener gets its own event with this panel as source, id 0 and command "select";
		 * an exception from one is printed and the rest still run.
		 */
		protected void fireActionListeners(){
			if (actionListeners==null){
				return;
			}
			for (int i=0;i<actionListeners.size();i++){
				ActionListener l=(ActionListener)actionListeners.get(i);
				try {
					l.actionPerformed(new ActionEvent(this,0,"select"));
				} 
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	/**
	 * Guards the model rebuild in populateList against the loader thread reading updateIconVector.
	 */
	private Object synchronizationLock=new Object();
	boolean continueToUpdate=true;
	Thread updateThread;
	Vector updateIconVector =new Vector( );
	/**
	 * Overwritten by setListIconSize, and populateList rescales each new listing to its current
	 * value, 32 at first.
	 */
	int DEFAULT_ICON_SIZE = 32;   
	Vector specialFolders=new Vector();
	String homeDirectory;

		public void setDirectory(File file)
		{
		   // Throws IllegalArgumentException for anything that is not a directory.
		   if ( !file.isDirectory( ) )
			  throw new IllegalArgumentException("The file \"" + file + "\" is not a directory.");
				populateList(file.getAbsolutePath());
		}
		
		Strings strings;
		FilenameFilter filter;
		/**
		 * Always returns null; a path that does not exist or is not a directory leaves the list
		 * cleared and the controls unchanged.
		 */
		private String populateList(String path) {
			synchronized(synchronizationLock){
				// Cleared first so that a running loader stops at its next check.
				continueToUpdate=false;
				list.clearSelection( );   
				model.removeAllElements();
				File[ ] dlist = (File[ ]) null;  // Files in the directory
				Strings directoryStrings=null;
				if (path==null || path==HOME_KEY){
					dlist = (File[]) specialFolders.toArray(new File[specialFolders.size()]);
					currentDirectory=null;
					homeDirectory=null;
					if (dlist.length==1){
						//a single special folder is opened directly
						homeDirectory=dlist[0].getAbsolutePath();
						// Recursing while holding the lock works because Java monitors are
						// reentrant.
						return populateList(homeDirectory);
					}
				}
				else {
					File dir=new File(path);
					if (!dir.exists()) {
						return null;
					}
					if (!dir.isDirectory()) {
						return null;
					}
					// listFiles may return null on an I/O error; that case is checked after
					// updateControls.
					dlist =dir.listFiles ();
					currentDirectory=dir;
					try {
						if (strings==null){
							strings=new Strings();
						}
						//localized names of the entries, if the directory has them
						PropertyResourceBundle rb=new PropertyResourceBundle(new FileInputStream(new StringBuffer().append(currentDirectory).append(File.separator).append("index.properties").toString()));
						strings.setResourceBundle(rb);
						directoryStrings=strings;
					}
					catch (FileNotFoundException e) {
					}
					catch (IOException e){
					}
				}
				updateControls();
				if (dlist==null){
					return null;
				}
				Vector tempFileList = new Vector( );
				updateIconVector.clear();

				for (int i=0; i<dlist.length; i++) {
					File file=dlist[i];
					String name=file.getName();
					// Hidden files and the index icon file are never listed.
					if ((file.isHidden() || name.equals(FileLabel.INDEX_ICON))){
						continue;
					}
					// Directories and accepted images are always listed; other files only when the
					// filter accepts them.
					if (file.isDirectory() || ImageUtilities.accepts(file)) {
						tempFileList.add(file);
						FileLabel label=new FileLabel(file,directoryStrings,true,iconSize);
						model.add(label);
					} else {
						if (filter.accept(file.getParentFile(), file.getName())){
							tempFileList.add(file);
							FileLabel label=new FileLabel(file,directoryStrings,true,iconSize);
							model.add(label);
						}
					}
				}
			// Rescales every label's icon, which assumes each icon is an ImageIcon.
			setListIconSize(DEFAULT_ICON_SIZE);
				// Every label in the model is queued for the background icon loader.
				for (int i=0;i<model.getSize();i++){									   updateIconVector.add(model.getElementAt(i));
				}
				list.updateUI();
				//scroll back to the top once the ui has updated
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						list.scrollRectToVisible(new Rectangle(0,0,0,0));
					}
				});
				continueToUpdate=true;
				// The new thread replaces updateThread, so any older loader exits on its identity
				// check.
				Thread t=new Thread(updateIconRunnable);
				updateThread=t;
				t.start();
				return null;
			}
		}	  
		//loads the icons one after another in the background until stopped
		Runnable updateIconRunnable=new Runnable(){
			// Updates one label per pass and repaints, stopping when the index passes the vector's
			// end, populateList clears continueToUpdate, or a newer loader has been started.
			public void run(){
				int c=0;
				while (true){
					FileLabel f;
					synchronized(synchronizationLock){
						if (!continueToUpdate || Thread.currentThread()!=updateThread || c>=updateIconVector.size()){
							break;
						}
						f=(FileLabel)updateIconVector.get(c);
					}
					// Icons are loaded outside the lock so that a slow load does not block
					// populateList.
					f.updateIcon();
					list.repaint();
					c++;
				}

			}
		};

	 
		Strings labelstrings;
		static Class panelClass;
		/**
		 * A size of zero or less is only stored; otherwise each icon is scaled to a square, e.g.
		 * 64 by 64 becomes 32 by 32.
		 */
		public void setListIconSize(int newSize) {
			DEFAULT_ICON_SIZE=newSize;				 
			if (DEFAULT_ICON_SIZE>0) {
				int size= list.getModel().getSize();
				for (int i=0; i<size; i++) {
					FileLabel item = (FileLabel)list.getModel().getElementAt(i);
					Image image = ((ImageIcon)item.getIcon()).getImage();
					ImageIcon icon = new ImageIcon(image.getScaledInstance(DEFAULT_ICON_SIZE, DEFAULT_ICON_SIZE, Image.SCALE_FAST));
					item.setIcon(icon);
				}
			}
		}

	private void updateControls(){
		// True only inside a directory other than home: with home /docs, listing /docs disables
		// both buttons, while /docs/sub enables them and shows "sub" or its localized name.
		boolean test=(currentDirectory!=null&& !currentDirectory.getAbsolutePath().equals(homeDirectory));
		homeButton.setEnabled(test);
		backButton.setEnabled(test);
		if (test){
			String cdir=currentDirectory.getName();
			try {
				if (labelstrings==null){
					labelstrings=new Strings();
				}
				//the localized directory name comes from the parent's index.properties
				PropertyResourceBundle rb=new PropertyResourceBundle(new FileInputStream(new StringBuffer().append(currentDirectory.getParentFile()).append(File.separator).append("index.properties").toString()));
				labelstrings.setResourceBundle(rb);
				if (labelstrings!=null){
					String localized=labelstrings.get(cdir);
					if (localized!=null){
						cdir=localized;
					}
				}
			}
			catch (FileNotFoundException e) {
			}
			catch (IOException e){
			}
			currentLabel.setText(cdir);
		}
		else {
			// The label is cleared at the top level and in the home directory.
			currentLabel.setText("");
		}
	}
	
	/**
	 * Replaces the special folders and shows the top level again; a single folder becomes home and
	 * is opened directly.
	 */
	public void rebuild(File[] files) {
		homeDirectory=null;
		specialFolders.clear();
		specialFoldersParents.clear();  
		for (int i=0;i<files.length;i++){
			System.out.println(new StringBuffer("Adding ").append(files[i].getAbsolutePath()).toString());
			specialFolders.add(files[i]);
			specialFoldersParents.add(files[i].getParentFile());
		}
		if (files.length==1){
			homeDirectory=files[0].getAbsolutePath();
		}
		populateList(null);
	}
}
