/*
 * Shows each child of a VisualCanvasGroup as a list cell with a scaled thumbnail and the child's
 * name beneath it, following group children through child 0 down to a canvas to find the image.
 * One ThumbnailComponent paints every cell: it queues RenderThumbnailJobs for canvases without
 * thumbnails, raises the jobs of visible cells and lowers the rest, and a job listener repaints
 * the matching cell on the event thread. Renaming, deleting and reordering are performed as
 * actions through the frame's ActionManager. The list also listens to that manager and re-queues
 * thumbnails for the children that visual actions changed.
 */
package com.t4l.visual.swing;

import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.awt.EmptyIcon;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.Editor;
import com.t4l.error.ErrorManager;
import com.t4l.image.DelegateImageFactory;
import com.t4l.image.ImageFactory;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.action.SetNameAction;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ListUI;

/** A list of objects derived from an original VisualCanvasGroup.
 * They are rendered thumnails of each canvas of the original group. */

public class VCGList extends VisualList
{
	/**
	 * Takes its selection model from the frame and registers actionListener with the frame's
	 * action manager, so thumbnails are refreshed after every visual action performed there.
	 */
	public VCGList( ApplicationFrame f, VisualCanvasGroup theGroup )
	{
		super( theGroup, f.getSelectionModelDelegate() );
		frame = f;
		popup.setInvoker( this );
		parentGroup = theGroup;
		// Constructing the renderer also assigns rendererComponent, which getNameFieldBounds and
		// actionListener read, so this must run before either is used.
		setCellRenderer( new VCGList.ThumbnailRender() );
		adjustingGroup = 0;
		constructed = true;
		setDragEnabled( true );
		// This width is the cellWidth later passed to getThumbnailSize for queued jobs; with the
		// default 10 pixel side padding, thumbnails are 80 pixels wide.
		setFixedCellWidth( 100 );
		f.getActionManager().addActionListener( actionListener );
	}
	
	ApplicationFrame frame;
	protected boolean deletable = true;
	protected JPopupMenu popup = new JPopupMenu();
	private ThumbnailComponent rendererComponent;
	ImageFactory myImageFactory = new DelegateImageFactory( true );
	VisualCanvasGroup parentGroup; 
	Insets pad = new Insets( 10, 10, 10, 10 );
	
	/** Counts the nested changes of the group made from within this class. */
	private int adjustingGroup;
	private boolean constructed;
	
	/**
	 * parentGroup and the model are swapped together because getThumbnailSize and actionListener's
	 * ancestor search use parentGroup, while cells come from the model.
	 */
	public void setVisualCanvasGroup( VisualCanvasGroup group )
	{
		adjustingGroup++;
		parentGroup = group;
		setModel( group );
		adjustingGroup--;
	}
	
	/** Offers a thumbnail list cell renderer for this list. */
	
	class ThumbnailRender implements ListCellRenderer
	{
		
		public ThumbnailRender()
		{
			// A single component is shared by all cells
			rendererComponent = new ThumbnailComponent( VCGList.this ); 
		}
    
		Icon emptyIcon = new EmptyIcon( 1, 1 );

		/**
		 * Every element must be a VectorSelectableNode or the cast fails; the 20 by 20 preferred
		 * size replaces the 5 by 5 that setObject just set.
		 */
		public Component getListCellRendererComponent(
			JList list, Object obj, int index, boolean isSelected,
			boolean hasFocus)
		{
			VectorSelectableNode v = (VectorSelectableNode)obj;
			rendererComponent.setObject( v );
			rendererComponent.setSelected( isSelected );
			rendererComponent.setFocused( hasFocus );
			rendererComponent.setPreferredSize( new Dimension( 20, 20 ) );
			return rendererComponent;
		}
	}
	
	/** Sets the padding around each thumbnail. */
	
	public void setThumbnailInsets( Insets i )
	{
		// Values are copied, so later changes to the caller's Insets do not affect padding;
		// getThumbnailInsets likewise returns a copy.
		pad.left = i.left; pad.right = i.right; pad.top = i.top; pad.bottom = i.bottom;
	}
	
	public Insets getThumbnailInsets()
	{
		return new Insets( pad.top, pad.left, pad.bottom, pad.right );
	}
	
	/**
	 * Paints one cell at a time for the list; it is reconfigured by setObject, setSelected and
	 * setFocused before each paint.
	 */
	static class ThumbnailComponent extends JComponent
	{
		VectorSelectableNode node;
		boolean selected, focused;
		/**
		 * Attached to render jobs by reprioritizeRenderJobs and by the list's action listener, so
		 * finished jobs repaint their cell.
		 */
		ChangeListener repaintThumbJobListener;
		Dimension d;
		Color selectedColor;
		SimpleTextBox stb;
    final VCGList vcgList;
		
		public ThumbnailComponent( VCGList list )
		{
      vcgList = list;
			// A negative offset tells getNameFieldBounds that no cell has been painted yet.
			lastTextOffset = -1;
			selected = false;
			focused = false;
			repaintThumbJobListener = new ChangeListener()
			{
				public void stateChanged( ChangeEvent e )
				{
					RenderThumbnailJob job = (RenderThumbnailJob)e.getSource();
					VisualCanvas vc = job.getCanvas();
					// Repaint the cell of this canvas on the event thread
					SwingUtilities.invokeLater( new RepaintCanvas( vc ) );
				}
			};
			d = new Dimension();
			selectedColor = MiscAWT.getColor( SystemColor.textHighlight, Color.white );
			stb = new SimpleTextBox( "Default", 11, "Text", Color.black, true );
			setBackground( UIManager.getColor( "Panel.background" ) );
			setOpaque( true );
		}
		
		/**
		 * Runs for each cell the list renders, so a canvas without a thumbnail gets a
		 * minimum-priority job sized from the fixed cell width; painting raises it later if the
		 * cell is visible.
		 */
		public void setObject( VectorSelectableNode value )
		{
			node = value;
			setPreferredSize( new Dimension( 5, 5 ) );
			VectorSelectableNode leaf = value;
			while ( leaf instanceof VisualCanvasGroup ) leaf = (VectorSelectableNode)leaf.getChildAt( 0 );
			if ( leaf instanceof VisualCanvas )
			{
				// Queue a low-priority thumbnail job if there is no thumbnail yet
				VisualCanvas vc = (VisualCanvas)leaf;
				if ( !vc.hasThumbnail() )
				{
					RenderThumbnailJob.guaranteeJobFor( vcgList.frame, vc, Job.MINIMUM_PRIORITY, 
						vcgList.getThumbnailSize( vc, vcgList.getFixedCellWidth(), null ), null, vcgList.myImageFactory );
				}
			}
		}
		
		public void setSelected( boolean b )
		{
			selected = b;
		}
		
		public void setFocused( boolean b )
		{
			focused = b;
		}
		
		/**
		 * Scans the whole model, resolving each element to its leaf canvas, and repaints the first
		 * cell whose canvas matches; if the canvas is no longer in the model nothing is repainted.
		 */
		class RepaintCanvas implements Runnable
		{
			VisualCanvas vc;
			
			public RepaintCanvas( VisualCanvas vc )
			{
				this.vc = vc;
			}
			
			public void run()
			{
				// Find cell index
				ListModel model = vcgList.getModel();
				for ( int a = 0; a < model.getSize(); a++ )
				{
					VectorSelectableNode obj = (VectorSelectableNode)model.getElementAt( a );
					while ( obj instanceof VisualCanvasGroup ) obj = (VectorSelectableNode)obj.getChildAt( 0 );
					if ( obj == vc )
					{
						Rectangle r = vcgList.getCellBounds( a, a );
						vcgList.repaint( r );
						return;
					}
				}
			}
		}
		
		/**
		 * Raises jobs of visible cells to maximum priority and lowers all others to minimum. For
		 * example, with cells 3 to 5 visible and jobs for the canvases of cells 1, 4 and 9, the
		 * job of cell 4 is raised and gets the repaint listener, and jobs 1 and 9 stay in the
		 * array and are lowered.
		 */
		private void reprioritizeRenderJobs()
		{
			int first = vcgList.getFirstVisibleIndex();
			int last = vcgList.getLastVisibleIndex();
			// Jobs left in this array after the loop belong to cells that are not visible
			RenderThumbnailJob[] jobs = RenderThumbnailJob.getJobs( vcgList.frame );
			for ( int a = first; a <= last; a++ )
			{
				VectorSelectableNode v = (VectorSelectableNode)vcgList.getModel().getElementAt( a );
				while ( v instanceof VisualCanvasGroup ) v = (VectorSelectableNode)v.getChildAt( 0 );
				if ( v instanceof VisualCanvas )
				{
					VisualCanvas vc = (VisualCanvas)v;
					// Ok, this is a visual canvas
					RenderThumbnailJob job = RenderThumbnailJob.getJob( vcgList.frame, vc );
					// A visible canvas with no queued job has nothing to raise, and no array entry
					// matches it.
					if ( job != null ) // Promote the job of a visible cell
					{
						job.addChangeListener( repaintThumbJobListener );
						job.setPriority( Job.MAXIMUM_PRIORITY );
						// Mark the visible jobs with null now
						for ( int b = 0; b < jobs.length; b++ )
						{
							if ( jobs[b] != null && jobs[b].getCanvas() == vc )
							{
								jobs[b] = null;
							}
						}
					}
				}
			}
			// Now, all the array entries that are not null we demote to lower prioroty
			for ( int b = 0; b < jobs.length; b++ )
			{
				if ( jobs[b] != null ) jobs[b].setPriority( Job.MINIMUM_PRIORITY );
			}
		}
		
		/** Offset of the name text from the top of the cell, or -1 before
		the first paint. */
		int lastTextOffset;
		
		/**
		 * The graphics are shifted by the padding so the thumbnail is drawn at the origin, then
		 * shifted back horizontally for the name and vertically afterwards, leaving no net
		 * translation before the decorations, drag fade and debug tint are drawn.
		 */
		protected void paintComponent( Graphics g )
		{
			super.paintComponent( g );
			if ( node == null ) return;
			Graphics2D g2 = (Graphics2D)g;
			g2.translate( vcgList.pad.left, vcgList.pad.top );
			vcgList.getThumbnailSize( node, getWidth(), d );
			BufferedImage bi = null;
			if ( d.width > 0 && d.height > 0 )
			{
				VectorSelectableNode leaf = node;
				while ( leaf instanceof VisualCanvasGroup ) leaf = (VectorSelectableNode)leaf.getChildAt( 0 );
				if ( leaf instanceof VisualCanvas )
				{
					VisualCanvas vc = (VisualCanvas)leaf;
				
					// A ready thumbnail is drawn as is; otherwise the last, possibly outdated,
					// image is shown and priorities are rebalanced unless this canvas's job is
					// already at maximum, so painting a cell pulls its job forward.
					if ( vc.hasThumbnail() )
					{
						// Ask for the thumbnail at the size of this cell
						bi = vc.getThumbnail( null, d, false, vcgList.myImageFactory );
					}
					else 
					{
						bi = vc.getLastThumbnail( null, d, false, vcgList.myImageFactory );
						// Rebuild rendering priority
						RenderThumbnailJob job = RenderThumbnailJob.getJob( vcgList.frame, vc );
						if ( job == null || job.getPriority() != Job.MAXIMUM_PRIORITY )
						{
							reprioritizeRenderJobs();
						}
					}
				}
				else
				{
					// A leaf that is not a canvas is shown as a black placeholder image.
					bi = vcgList.createEmptyGroupThumbnail( new Dimension( d.width, d.height ) );
				}
				if ( !selected )
				{
					g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					// Draw a shadow
					g2.setColor( new Color( 0, 0, 0, 20 ) );
					g2.setStroke( new BasicStroke( 2 ) );
					// Two faint rounded outlines, the outer one 2 pixels wide, give an unselected
					// thumbnail a soft shadow; a selected one gets a focus outline instead.
					g2.draw( new RoundRectangle2D.Float( -2, -1, d.width+3, d.height+2, 3, 3 ) );
					g2.setColor( new Color( 0, 0, 0, 30 ) );
					g2.setStroke( new BasicStroke( 1 ) );
					g2.draw( new RoundRectangle2D.Float( -1, 0, d.width+1, d.height+0, 3, 3 ) );
				}
				else
				{
					MiscAWT.paintFocus( g2, new RoundRectangle2D.Float( -1, 0, d.width+1, d.height+0, 3, 3 ) );
				}
				if ( bi != null ) 
				{
					// The image is stretched to the cell's thumbnail size. For example, an 80 by
					// 61 area and a 160 by 120 image give scales 0.5 and about 0.508, which are
					// undone after drawing.
					float scaleX = d.width / (float)bi.getWidth();
					float scaleY = d.height / (float)bi.getHeight();
					g2.scale( scaleX, scaleY );
					g2.setRenderingHints( VisualCanvas.qualityHints );
					g2.drawImage( bi, 0, 0, null );
					g2.scale( 1.0f / scaleX, 1.0f / scaleY );
		
					// The image goes back to the factory once drawn, and the local reference is
					// cleared so it is not used again.
					vcgList.myImageFactory.checkinImage( bi );
					bi = null;
				}
			
				g2.translate( -vcgList.pad.left, 0 );
				
				// Now, paint the object name below the thumbnail
				String label = node.getName();
				if ( label.length() == 0 ) label = " ";
				stb.setText( label );
				float height = stb.getHeight( g2, getWidth() );
				float width = stb.getWidth( g2 );
				// Shorten the name until it fits the thumbnail width
				while ( width >= d.width && !label.equals( "..." ) )
				{
					if ( label.indexOf( ' ' ) != -1 ) 
					{
						label = label.substring( 0, label.lastIndexOf( ' ' ) ) + "...";
					}
					else if ( label.length() > 5 )
					{
						label = label.substring( 0, label.length() - 4 ) + "...";
					}
					else
					{
						label = "...";
					}
					stb.setText( label );
					width = stb.getWidth( g2 );
				}
				// Offset of the name from the top of the cell: thumbnail height, a 3 pixel gap and
				// the top padding; getNameFieldBounds uses it to place the rename field.
				lastTextOffset = d.height + 3 +vcgList.pad.top;
				// After the horizontal shift back, the box starts 5 pixels left of the thumbnail
				// and is 10 pixels wider, centred under it; its y stays relative to the top
				// padding still in effect.
				stb.bounds = new Rectangle2D.Float( vcgList.pad.left - 5, d.height + 3, d.width + 10, height );
				stb.setHorizontalAlignment( 0.5f );
				stb.setVerticalAlignment( 0 );
				stb.draw( g2, false, false );
				if ( !isOpaque() )
				{
					g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
					Shape textBackground =
						new RoundRectangle2D.Float( (float)stb.bounds.getX() - 3, (float)stb.bounds.getY() - 3, 
							(float)stb.bounds.getWidth() + 6, (float)stb.bounds.getHeight() + 6, 8, 8 );
					// DstOver puts the outline and highlight behind the text already drawn; the
					// composite is then reset to SrcOver.
					g2.setComposite( AlphaComposite.DstOver );
					g2.setColor( new Color( 0, 0, 0, 50 ) );
					g2.draw( textBackground );
					g2.setColor( SystemColor.textHighlight );
					g2.fill( textBackground );
					g2.setComposite( AlphaComposite.SrcOver );
				}
				g2.translate( 0, -vcgList.pad.top );

				// In cell coordinates, since both padding shifts have been undone by now.
				Rectangle thumbnailBounds = new Rectangle( vcgList.pad.left, vcgList.pad.top, d.width, d.height );
				vcgList.paintDecorations( g2, this, node, thumbnailBounds, stb.bounds );
			
				// Fade out the objects being dragged
				if ( isOpaque() && vcgList.isDraggingNow() && vcgList.getIndicatedPosition() != -1 )
				{
					Object[] dragging = vcgList.getDraggingObjects();
					for ( int a = 0; a < dragging.length; a++ )
					{
						if ( node == dragging[a] )
						{
							g2.setColor( new Color( 255, 255, 255, 200 ) );
							g2.fillRect( 0, 0, getWidth(), getHeight() );
						}
					}
				}
			}
			else
			{
				g2.translate( -vcgList.pad.left, -vcgList.pad.top );
			}
			
			// Tint the cell to show repaints while debugging
			if ( Debugger.getMask( Debugger.REPAINT_MASK ) )
			{
				// hue is static and advances by 0.27 on each debug paint, wrapping to 0 once above
				// 1, so consecutive repaints get different tints; for example 0.81 becomes 1.08
				// and then 0.
				hue += 0.27f;
				if ( hue > 1.0f ) hue = 0.0f;
				Color color = Color.getHSBColor( hue, 1.0f, 1.0f );
				color = new Color( color.getRed(), color.getGreen(), color.getBlue(), 60 );
				g.setColor( color );
				g.fillRect( 0, 0, getWidth(), getHeight() );
			}
		}
	}
                       
	static float hue;
  
  /** Performs nothing. */
  
  protected void paintDecorations( Graphics2D g2, JComponent c, Object obj, java.awt.Rectangle thumbnailBounds, Rectangle2D textBounds )
  {
  }
	
	/**
	 * Scales the object's size to the cell width minus side padding. For example, cell width 100
	 * with padding 10 and 10 gives width 80; an 800 by 600 canvas gives proportion 0.1 and height
	 * (int)(60 + 1) = 61. A group uses its first canvas, or parentGroup's size when empty;
	 * anything that is not a canvas is cast to a group. dest is filled and returned, or created
	 * when null.
	 */
	public Dimension getThumbnailSize( Object c, int cellWidth, Dimension dest )
	{
		if ( dest == null ) dest = new Dimension();
		int objWidth, objHeight;
		if ( c instanceof VisualCanvas )
		{
			objWidth = ((VisualCanvas)c).getWidth();
			objHeight = ((VisualCanvas)c).getHeight();
		}
		else
		{
			VisualCanvasGroup group = (VisualCanvasGroup)c;
			if ( group.getCanvasCount() == 0 )
			{
				objWidth = this.parentGroup.getWidth();
				objHeight = this.parentGroup.getHeight();
			}
			else
			{
				objWidth = group.getCanvas( 0 ).getWidth();
				objHeight = group.getCanvas( 0 ).getHeight();
			}
		}
		dest.width = cellWidth - (pad.left + pad.right);
		float widthProportion = dest.width / (float)objWidth;
		dest.height = (int)( widthProportion * objHeight + 1 );
		return dest;
	}
	
	/** This is only an approximation. */
	
	public Rectangle getNameFieldBounds( int index )
	{
		// Before any cell has been painted the superclass estimate is used; afterwards the last
		// painted text offset is added to the cell's top with a fixed 18 pixel height.
		if ( rendererComponent.lastTextOffset < 0 ) return super.getNameFieldBounds( index );
		ListUI ui = getUI();
		Rectangle r = ui.getCellBounds( this, index, index );
		r.y += rendererComponent.lastTextOffset;
		r.height = 18;
		return r;
	}

	/**
	 * Same face and size as the name text painted under each thumbnail.
	 */
	Font nameFieldFont = new Font( "Default", Font.PLAIN, 11 );
  
	public Font getNameFieldFont( int index )
	{
		return nameFieldFont;
	}
	
	/**
	 * The rename runs as a SetNameAction through the action manager; it is skipped when the frame
	 * has no document editor or manager, and a locked document only prints the stack trace.
	 */
	public void setName( String newName, int index )
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if ( docEditor != null && actionManager != null )
		{
			try
			{
				Object obj = getModel().getElementAt( index );
				Action a = new SetNameAction( docEditor, new Object[] {obj}, newName, null );
				actionManager.perform( a );
			}
			catch ( LockedException e )
			{
				e.printStackTrace();
			}
		}
	}
  
  /** Changes whether this JList can delete elements or not. By default,
  this attribute is true. */
  
  public void setDeletable( boolean b )
  {
    deletable = b;
  }
  
  public boolean isDeletable()
  {
    return deletable;
  }
  
  
  /** Carries on the deletion of the given indeces, removing the elements at
  their respective positions on the parent VisualCanvasGroup. */
  
  public void delete( int[] indices )
  {
    // Elements are collected before removal because removing them shifts the indices.
    if ( !isDeletable() ) return;
		Object[] obj = new Object[ indices.length ];
    ListModel v = getModel(); 
		for ( int a = 0; a < indices.length; a++ )
    {
			obj[a] = v.getElementAt( indices[a] );
    }
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if ( docEditor != null && actionManager != null )
		{
			try
			{
				RemoveAction removeAction = new RemoveAction( actionManager.getDocumentEditor(), obj );
				// Choose a new selection above the lead selection that is
				// not in the current selection model
				int r = getLeadSelectionIndex() - 1;
				while ( r >= 0 )
				{
					Object t = getModel().getElementAt( r );
					Object[] array = new Object[] { t };
					if ( !docEditor.getSelectionModel().contains( array ) )
					{
						removeAction.setSelectionAfterAction( array );
						break;
					}
					r--;
				}
				actionManager.perform( removeAction );
			}
			catch ( IllegalArgumentException e )
			{
				ErrorManager.println( e );
			}
			catch ( LockedException e )
			{
				e.printStackTrace();
			}
		}
  }
	
	public void drop( Object[] draggedObjects, int insertionIndex )
	{
		DocumentEditor docEditor = frame.getDocumentEditor();
		ActionManager actionManager = frame.getActionManager();
		if ( docEditor != null && actionManager != null )
		{
			try
			{
				// Moves the dragged objects to the insertion index as one undoable reorder.
				Action r = new ChangeOrderAction( frame, ChangeOrderAction.TYPE_TO_INDEX, draggedObjects, insertionIndex );
				actionManager.perform( r );
			}
			catch ( LockedException e )
			{
				e.printStackTrace();
			}
		}
	}
	
	/** Offers an alternative for showing popups, this time by the JList. */
  
  public boolean showPopup( MouseEvent e, int index )
  {
		// The menu is rebuilt on each call from every editor that accepts the clicked object;
		// false is returned when there is no event, no index or no menu items.
		EditingPanel editingPanel = frame.getEditingPanel();
		if ( e != null && index != -1 )
		{
			popup.removeAll();
			Editor[] editors = editingPanel.getObjectEditors();
			Object obj = getModel().getElementAt( index );
			for ( int a = 0; a < editors.length; a++ )
			{
				if ( editors[a].acceptsObject( obj ) )
				{
					editors[a].updateContextualMenu( popup, obj );
				}
			}
			if ( popup.getComponentCount() == 0 ) return false;
			Point p = e.getPoint();
			popup.show( this, p.x, p.y );
			return true;
		}
		return false;
  }
  
  /** Refreshes the thumbnails of the objects changed by visual actions. */
  
  ActionListener actionListener = new ActionListener()
  {
    // For each changed node of a visual action, climbs to its ancestor that is a direct child of
    // parentGroup, skipping nodes outside that group. A child whose leaf is a canvas gets a
    // medium-priority job that repaints its cell when done; any other child has its cell repainted
    // at once.
    public void actionPerformed( ActionEvent e )
    {
      Object src = e.getSource();
      if ( src instanceof Action )
      {
        Action action = (Action)src;
        if ( action.isVisual() )
        {
					VectorSelectableNode child;
          Object[] obj = action.getChangedObjects();
					for ( int i = 0; i < obj.length; i++ )
					{
						if ( obj[i] instanceof VectorSelectableNode )
						{
							// Find the child of the parent group that contains obj[i]
							for ( child = (VectorSelectableNode)obj[i]; 
								child != null && child.getParent() != parentGroup; 
								child = (VectorSelectableNode)child.getParent() );
							if ( child == null ) continue;
							VectorSelectableNode  leaf = child; 
							while ( leaf instanceof VisualCanvasGroup ) 
							{
								leaf = (VectorSelectableNode)leaf.getChildAt( 0 );
							}
							if ( leaf instanceof VisualCanvas ) 
							{
								VisualCanvas vc = (VisualCanvas)leaf;
								int width = getFixedCellWidth();
								RenderThumbnailJob.guaranteeJobFor( frame, vc, Job.MEDIUM_PRIORITY, getThumbnailSize( vc, width, null ), rendererComponent.repaintThumbJobListener, myImageFactory );
							}
							else
							{
								repaintCell( parentGroup.getIndex( child ) );
							}
						}
					}
        }
      }
    }
  };
	
	/**
	 * Created on first use and reused for every empty-group placeholder.
	 */
	private SimpleTextBox emptyGroupText;
	
	protected BufferedImage createEmptyGroupThumbnail( Dimension d )
	{
		if ( emptyGroupText == null )
		{
			emptyGroupText = new SimpleTextBox( "Default", 12, "Empty group.", Color.white, true );
			emptyGroupText.setHorizontalAlignment( 0.5f );
			emptyGroupText.setVerticalAlignment( 0.5f );
		}
		// Black image of the requested size with the caption centred in a box inset by 3 pixels on
		// each side.
		BufferedImage bi = ImageUtilities.checkoutImage( d.width, d.height, BufferedImage.TYPE_INT_ARGB, true );
		Graphics2D g = bi.createGraphics();
		g.setColor( Color.black );
		g.fillRect( 0, 0, d.width, d.height );
		emptyGroupText.bounds = new Rectangle( 3, 3, d.width - 6, d.height - 6 );
		emptyGroupText.draw( g, false, false );
		g.dispose();
		return bi;
	}
}
