/*
 * A Window-menu check box item that holds either a Frame or a DocumentEditor. Each setter clears
 * the other field. The text comes from the frame title, from the editor's tab name or its own
 * name, or, when nothing is held, from a WindowMenu placeholder chosen by whether any visible,
 * non-blank-named frame exists. On non-Mac systems an italic font marks a missing or iconified
 * frame. getFrame looks up the editor's root frame each time it is called.
 */
package com.t4l.window;

import com.t4l.doc.DocumentEditor;
import com.t4l.swing.tabs.JTab;

import java.awt.Font;
import java.awt.Frame;

import javax.swing.JCheckBoxMenuItem;

/**
 * A menu item that stands for either a frame or a documentEditor.
 */
class SummonJMenuItem extends JCheckBoxMenuItem{
	Frame frame;
	DocumentEditor documentEditor;

	public DocumentEditor getDocumentEditor(){
		return( documentEditor );
	}

	public SummonJMenuItem(){
		super();
		this.setSelected( false );
	}

	public SummonJMenuItem( Frame f ){
		super();
		this.setSelected(false);
		this.setFrame(f);
	}

	public void setFrame( Frame f ){
		documentEditor = null;
		frame = f;
		if( f == null ){
			Frame list[] = Frame.getFrames();
			//see if any visible frame with a non-blank name is open
			boolean frameOpen = false;
			for( int i=0; i<list.length; i++ ){
				if( list[ i ].isVisible() ){
					// Names are trimmed, so a whitespace-only name counts as blank.
					if( list[i].getName().trim().length() > 0){
						frameOpen = true;
					}
				}
			}
			if( frameOpen ){
				setText( WindowMenu.noDocumentsString );
			}else{
				setText( WindowMenu.noWindowsString );
			}
		}else{
			setText( f.getTitle() );
		}
		// A placeholder item with no frame is disabled.
		setEnabled( f != null );
		if( !WindowMenu.usingMac ){
			if( (f == null) || (f.getState() == Frame.ICONIFIED && !getFont().isItalic()) ){
				setFont( getFont().deriveFont( Font.ITALIC ) );
			}else{
				if( getFont().isItalic() ){
					setFont( getFont().deriveFont( Font.PLAIN ) );
				}
			}
		}
	}

	/**
	 * A null editor falls back to setFrame(null), giving the placeholder text and a disabled item.
	 */
	public void setDocumentEditor( DocumentEditor e ){
		if( e == null ){
			setFrame( null );
		}else{
			documentEditor = e;
			frame = null;
			String itemName = e.getName();
			// A JTab stored under this key overrides the editor's own name as the item text.
			if( e.get("tabbedPanel.tabKey", null) != null){
				itemName = ((JTab)e.get("tabbedPanel.tabKey", null)).getName();
			}
			setText(itemName);
			setEnabled( true );
			if( !WindowMenu.usingMac ){
				Frame f = e.getRootFrame();
				if( (f == null) || (f.getState() == Frame.ICONIFIED && !getFont().isItalic()) ){
					setFont( getFont().deriveFont( Font.ITALIC ) );
				}else{
					if( getFont().isItalic() ){
						setFont( getFont().deriveFont( Font.PLAIN ) );
					}
				}
			}
		}
	}

	/**
	 * @return	the root frame of the documentEditor if one is set,
	 * 		otherwise the frame.
	 */
	public Frame getFrame(){
		if( documentEditor != null ){
			return( documentEditor.getRootFrame() );
		}else{
			return( frame );
		}
	}
}
