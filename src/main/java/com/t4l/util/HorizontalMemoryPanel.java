/*
 * Shows memory use as a slim strip: a text label over a progress bar. A timed runnable, scheduled
 * through ActionManager, rebuilds the label from MemoryMonitor and repaints only when the text
 * changes. paintComponent draws the bar twice, empty across the full width and then full inside a
 * clip sized from the available percentage. A right-click popup can hide the window, request
 * garbage collection, switch the label format or change the sampling interval. Both the runnable
 * and the painter lock stb, so a text change cannot interleave with a paint.
 */
package com.t4l.util;

import com.t4l.action.ActionManager;
import com.t4l.awt.SimpleTextBox;
import com.t4l.window.WindowDragger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

class HorizontalMemoryPanel
    extends JPanel
{
    SimpleTextBox stb = new SimpleTextBox( "Sans Serif", 9f, "...", Color.black, true );
    Runnable update = new Runnable()
    {
	// Starts empty, so the first run always sets the text and repaints, because a built label
	// always contains " of ".
	String lastText = "";
	public void run()
	{
	    synchronized ( stb )
	    {
		String newText;
		// The checkbox has no listener of its own; its state is read here on each tick, so a
		// toggle shows up at the next sample.
		if ( percentItem.isSelected() ) newText = MemoryMonitor.getPercentAvailable()+"% of "+MemoryMonitor.getTotalMB();
		else newText = MemoryMonitor.getUsedMB()+" of "+MemoryMonitor.getTotalMB();
		if ( ! newText.equals( lastText ) )
		{
		    lastText = newText;
		    stb.setText( newText );
		    repaint();
		}
	    }
	}
    }; 
    /**
     * Interval in milliseconds used only for the first schedule; the menu reschedules with literal
     * values and never updates this field.
     */
    long wait = 500;
    Color backgroundTextColor = Color.black;
    Color foregroundTextColor = Color.black;
	
    JProgressBar bar = new JProgressBar( 0, 100 );
	
    public HorizontalMemoryPanel( boolean includeCloseItem )
    {
	setPreferredSize( new Dimension( 200, 10 ) );
	
	stb.setCachingEnabled( false );
	
	menu = new JPopupMenu();
	if ( includeCloseItem ) hideItem = new JMenuItem( "Close" );
	percentItem = new JCheckBoxMenuItem( "Show Percent", true );
	gcItem = new JMenuItem( "Run Garbage Collector" );
	
	time1Item = new JMenuItem( "Sample at .5 s" );
	time2Item = new JMenuItem( "Sample at 1.0 s" );
	time3Item = new JMenuItem( "Sample at 5.0 s" );
	time4Item = new JMenuItem( "Sample at 10.0 s" );
	
	if ( hideItem != null )	menu.add( hideItem );
	menu.add( gcItem );
	menu.add( percentItem );
	menu.add( time1Item );
	menu.add( time2Item );
	menu.add( time3Item );
	menu.add( time4Item );
	
	addMouseListener( new MouseAdapter()
	{
	    public void mousePressed( MouseEvent e )
	    {
		if ( e.isPopupTrigger() || ( e.getButton() == MouseEvent.BUTTON3 ) )
		{
		    menu.show( HorizontalMemoryPanel.this, e.getX(), e.getY() );
		}
	    }
	} );
	// actionListener is a field initializer, so it is already set when the constructor body runs,
	// even though it is declared below.
	if ( hideItem != null ) { hideItem.addActionListener( actionListener ); }
	gcItem.addActionListener( actionListener );
	time1Item.addActionListener( actionListener );
	time2Item.addActionListener( actionListener );
	time3Item.addActionListener( actionListener );
	time4Item.addActionListener( actionListener );
	
	new WindowDragger( this );
	
	ActionManager.scheduleTimedRunnable( update, wait );
	
	stb.setVerticalAlignment( .3f );
	
	bar.setStringPainted( false );
	bar.setBorderPainted( false );
    }
	
    protected void paintComponent( Graphics g )
    {
	super.paintComponent( g );
	
	Rectangle r = new Rectangle( 0, 0, getWidth(), getHeight() );
	bar.setSize( r.width, r.height );
	bar.setPreferredSize( new Dimension( r.width, r.height ) );
	synchronized ( stb )
	{
		Graphics2D g2 = (Graphics2D)g;
		// Value 0 paints the empty track over the whole panel before the text is drawn in the
		// background colour.
		bar.setValue( 0 );
		bar.paint( g );
		
		stb.setColor( backgroundTextColor );
		stb.bounds = r;
		stb.draw( g2, false, false );
		
		// The width scales with the available percentage; for example, a 200 px panel at 40 gives
		// an 80 px rectangle.
		Rectangle2D percentUsedRect = new Rectangle2D.Float( 0, 0, ( getWidth() * MemoryMonitor.getPercentAvailable() / 100f ), getHeight() );
		
		Shape oldClipping = g2.getClip();
		// The full bar and the second text pass are drawn only inside this rectangle, so the text
		// appears to change colour where the bar ends.
		g2.clip( percentUsedRect );
		
		bar.setValue( 100 );
		bar.paint( g );
		
		stb.setColor( foregroundTextColor );
		stb.bounds = r;
		stb.draw( g2, false, false );
		
		// Restores the clip so that later painting is not cut to the bar rectangle.
		g2.setClip( oldClipping );
	}
    }
    
    JPopupMenu menu;
    JMenuItem percentItem;
    JMenuItem hideItem;
    JMenuItem gcItem;
    JMenuItem time1Item;
    JMenuItem time2Item;
    JMenuItem time3Item;
    JMenuItem time4Item;
    
    ActionListener actionListener = new ActionListener()
    {
	public void actionPerformed( ActionEvent e )
	{ 
	    Object src = e.getSource();
	    
	    if ( src == hideItem )
	    {
		Window window = SwingUtilities.getWindowAncestor( HorizontalMemoryPanel.this );
		window.hide();
	    }
	    else if ( src == gcItem )
	    {
		Runtime.getRuntime().gc();
	    }
	    else if ( src == time1Item )
	    {
		// Stopping first keeps a single schedule active; otherwise each menu choice would add
		// another repeating update.
		ActionManager.stopRunnable( update );
		ActionManager.scheduleTimedRunnable( update, 500 );
	    }
	    else if ( src == time2Item )
	    {
		ActionManager.stopRunnable( update );
		ActionManager.scheduleTimedRunnable( update, 1000 );
	    }
	    else if ( src == time3Item )
	    {
		ActionManager.stopRunnable( update );
		ActionManager.scheduleTimedRunnable( update, 5000 );
	    }
	    else if ( src == time4Item )
	    {
		ActionManager.stopRunnable( update );
		ActionManager.scheduleTimedRunnable( update, 10000 );
	    }
	}
    };
}
