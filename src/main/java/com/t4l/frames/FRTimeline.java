/*
 * Timeline view for a frames window that adds a right-click menu and faded icons for each entry.
 * showContextualMenu checks what lies under the click. The first time a menu is needed, it builds
 * a popup of mirror items from the window's cut, copy, paste, delete and duplicate items, and it
 * refreshes those items before every showing. getIconForEntry picks an icon by node type and, for
 * groups, by their Frames.TRANSITION_PROPERTY value. filter makes a faded copy of that icon, which
 * is kept in a static field on first use so that every timeline shares it.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioEntry;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.MimicMenuItem;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPopupMenu;
import javax.swing.ListModel;
import javax.swing.tree.TreeNode;

public class FRTimeline extends JTimeline
{
	/**
	 * Window passed to the constructor; its menu items are the sources that the popup items
	 * mirror.
	 */
	FRWindow f;
	public FRTimeline(FRWindow w, ListModel tracks, int limitingIndex, int fps, SelectionModel selectionModel, DocumentEditor docEditor)
	{
		super(tracks, limitingIndex,fps, selectionModel, docEditor);
		f=w;
	}
	
	JPopupMenu popup;
	MimicMenuItem cutItem, copyItem, pasteItem, deleteItem, duplicateItem;
	
	/**
	 * Returns false when nothing lies under the click, so no menu appears; otherwise it shows the
	 * popup at the click point and returns true.
	 */
	public boolean showContextualMenu(MouseEvent e)
	{
		Object obj = getObjectAt(e.getX(), e.getY());
		if (obj==null) return false;
		
		// The popup and its five items are built only once per timeline and then reused for later
		// clicks.
		if (popup==null)
		{
			cutItem=new MimicMenuItem(f.cutItem,false);
			copyItem=new MimicMenuItem(f.copyItem,false);
			pasteItem=new MimicMenuItem(f.pasteItem,false);
			deleteItem=new MimicMenuItem(f.deleteItem,false);
			duplicateItem=new MimicMenuItem(f.duplicateItem,false);
			popup=new JPopupMenu();			
			popup.add(cutItem);
			popup.add(copyItem);
			popup.add(pasteItem);
			popup.add(deleteItem);
			popup.add(duplicateItem);
		}
		
		// Refreshed on every showing, not only when built, so each click brings the items up to
		// date rather than keeping their state from the first click.
		cutItem.update();
		copyItem.update();
		pasteItem.update();
		deleteItem.update();
		duplicateItem.update();
		
		popup.show(this,e.getX(),e.getY());
		return true;
	}
	
	private static final Icon BLANK_FRAME_ICON=Tech4Learning.getIcon("frames/resources/iconTimelineBlankFrame.png");
	private static final Icon GROUP_ICON=Tech4Learning.getIcon("frames/resources/iconTimelineGroup.png");
	private static final Icon IMAGE_FRAME_ICON=Tech4Learning.getIcon("frames/resources/iconTimelineImageFrame.png");
	private static final Icon TRANSITION_GROUP_ICON=Tech4Learning.getIcon("frames/resources/iconTimelineTransitionGroup.png");	
	private static final Icon AUDIO_ICON=Tech4Learning.getIcon("frames/resources/iconTimelineAudio.png");
	
	/**
	 * Faded copies of the icons above, made lazily by getIconForEntry and shared by every
	 * instance.
	 */
	private static Icon BLANK_FRAME_ICON_2,GROUP_ICON_2,IMAGE_FRAME_ICON_2,AUDIO_ICON_2,TRANSITION_GROUP_ICON_2;;
	
	private Icon filter(Icon i, Object n)
	{
		getUI().getEntryColors(n);
				
		// scale it back to 70% of its original opacity.  This should 
		// probably be queried from the theme.
		
		BufferedImage bi = new BufferedImage(i.getIconWidth(), i.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = bi.createGraphics();
		// Every pixel of the icon is drawn at 70% alpha into a fully transparent image, so the
		// result keeps the icon's shape and size.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.7f));	
		i.paintIcon(this,g,0,0);
		g.dispose();
		
		return new ImageIcon(bi);
	}
	
	/**
	 * A canvas with no real children gets the blank-frame icon, and any other canvas gets the
	 * image-frame icon. A group whose transition value prints as "true" gets the transition icon,
	 * and other groups get the plain group icon. Anything that is not audio, a canvas or a group
	 * gets null.
	 */
	public Icon getIconForEntry(TreeNode n)
	{	
		if (n instanceof AudioEntry) 
		{
			if (AUDIO_ICON_2==null) AUDIO_ICON_2=filter(AUDIO_ICON,n);
			return AUDIO_ICON_2;
		}
		
		if (n instanceof VisualCanvas)
		{
			VisualCanvas vc = (VisualCanvas)n;
			if (vc.getRealChildCount()==0) 
			{
				if (BLANK_FRAME_ICON_2==null) BLANK_FRAME_ICON_2=filter(BLANK_FRAME_ICON,n);
				return BLANK_FRAME_ICON_2;			 	
			}
			else
			{
				if (IMAGE_FRAME_ICON_2==null) IMAGE_FRAME_ICON_2=filter(IMAGE_FRAME_ICON,n);
				return IMAGE_FRAME_ICON_2;
			}
		}
			
		if (n instanceof VisualCanvasGroup)
		{
			VisualCanvasGroup vcg = (VisualCanvasGroup)n;
			Object obj = vcg.getValue(Frames.TRANSITION_PROPERTY);
			if (obj!=null && obj.toString().equals("true"))
			{
				if (TRANSITION_GROUP_ICON_2==null) TRANSITION_GROUP_ICON_2=filter(TRANSITION_GROUP_ICON,n);
				return TRANSITION_GROUP_ICON_2;
			} else
			{
				if (GROUP_ICON_2==null) GROUP_ICON_2=filter(GROUP_ICON,n);
				return GROUP_ICON_2;
			}
		}
		return null;
	}
}
