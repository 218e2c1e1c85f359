package com.t4l.action;

import com.t4l.Tech4Learning;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.SessionManager;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.tree.TreeNode;

/**
	Action is a Swing-like implementation of an undoable action that
	is often called a command. As such it implements the Command
	Design Pattern.
	<p>
	The action is executed when the doAction method is called and
	undone when the undoAction method is called.
	<p>
	You can set how you want the action to work with locked
	objects by overriding the abortIfLocked method below.
	The default is that the action will be abandoned if all
	of the objects it is changing are locked.
**/
public abstract class Action extends AbstractAction implements Serializable
{
	public boolean abortIfLocked()
	{
		return true;
	}

	public boolean isVCPCacheDirty()
	{
		return false;
	}
	/**
		Whether this action must be run inside the AWT thread.
		Subclasses can override this to return false in cases
		where it is OK to change the containing data structures
		from outside the AWT thread.
	**/
	public boolean shouldRunInsideAWT()
	{
		return true;
	}
	private boolean transparent = false;
	/**
		Returns whether this action is transparent.
	**/
	public boolean isTransparent()
	{
		return transparent;
	}
	/**
		Sets whether this action is transparent.
	**/
	public void setTransparent(boolean b)
	{
		transparent = b;
	}

	/** The time this action was created. **/
	public final long when = System.currentTimeMillis();

	/**
		The document editor this Action was created with, or null.
	**/
	protected DocumentEditor docEditor = null;

	// This is a list of Runnable's and ActionHook's...
	protected Vector hooks = null;

	Repaintable repaintable;
	VectorSelectableNode documentRoot;
	long[] objectIDs;
	long[] selectionBeforeActionIDs;
	long[] selectionAfterActionIDs;
	SelectionModel selectionModel;

	/** This creates and returns a new array (by "cloning" the input array) of objects. **/
	public static Object[] cloneArray( Object[] obj )
	{
		Object[] t = new Object[ obj.length ];
		System.arraycopy( obj, 0, t, 0, obj.length );
		return t;
	}
	/**
		This forces a concatenation: if the last action in the ActionManager
		has the same class and concatenateAfter accepts it, that action is
		popped and this returns true.
	**/
	protected boolean forceConcatenation()
	{
		ActionManager manager = docEditor.getActionManager();
		Action previous = manager.peek();
		// Only an action of exactly the same class is merged; subclasses do not count. The earlier
		// action is removed so this one can replace it on the stack.
		if ( previous != null && previous.getClass().equals( getClass() ) )
		{
			if ( concatenateAfter( previous ) )
			{
				manager.pop();

				return true;
			}
		}

		return false;
	}
	/**
		This always returns the DocumentEditor that this Action was created
		using, or null if it is not known.
	**/
	public DocumentEditor getDocumentEditor()
	{
		return docEditor;
	}
	/**
		This always returns the document root that this Action operates on.
	**/
	public VectorSelectableNode getDocumentRoot()
	{
		return documentRoot;
	}
	/**
		This allows you to change the document root that this Action operates on.
		If you do this, you must know what you're doing, or you'll definitely
		screw things up. Use it to "move" an Action from one document to another.
	**/
	public void setDocumentRoot( VectorSelectableNode node )
	{
		documentRoot = node;
	}
	public Action( DocumentEditor docEditor, Object[] objects ) throws LockedException
	{
		this( docEditor.getRepaintable(), objects, docEditor.getSelectionModel() );

		this.docEditor = docEditor;
	}
	public Action( DocumentEditor docEditor, Object[] objects, Object[] selectionBeforeAction, Object[] selectionAfterAction ) throws LockedException
	{
		this( docEditor.getRepaintable(),
			objects,
			docEditor.getSelectionModel(),
			selectionBeforeAction,
			selectionAfterAction );

		this.docEditor = docEditor;
	}
	/** This create an action with a repaintable (which can be null), a list of objects that this action will work on, a selection model for when this action is run, the selection before this action, and the selection after this action. **/
	public Action( Repaintable repaintable, Object[] objects, SelectionModel selectionModel, Object[] selectionBeforeAction, Object[] selectionAfterAction ) throws LockedException
	{
		this( repaintable, objects, selectionModel );

		// This checks whether the selections consist only of locked objects.
		Object[] t1 = isolateUnlockedObjects( selectionBeforeAction );
		Object[] t2 = isolateUnlockedObjects( selectionAfterAction );
		if ( abortIfLocked() )
		{
			// The check is the same as for objects: refuse only when a non-empty selection is
			// entirely locked. Note that the selections stored below are the original arrays, not
			// t1/t2, so locked members are kept.
			if ( selectionBeforeAction != null && t1.length == 0 && selectionBeforeAction.length > 0 )
			{
				throw new LockedException();
			}
			else if ( selectionAfterAction != null && t2.length == 0 && selectionAfterAction.length > 0 )
			{
				throw new LockedException();
			}
		}
		// These calls replace the ID arrays filled by the three-argument constructor. A null
		// argument stores an empty array, which suppresses the fallback to getChangedObjects.
		setSelectionAfterAction( selectionAfterAction );
		setSelectionBeforeAction( selectionBeforeAction );
	}
	/**
	 * Returns null for null input. Entries that are not VisualComponents count as unlocked and are
	 * kept, in their original order. Example: [locked, plain, unlocked] gives [plain, unlocked].
	 */
	public static Object[] isolateUnlockedObjects( Object[] obj )
	{
		if ( obj == null )
		{
			return null;
		}
		int ctr = 0;
		// The first pass only counts, so the result array can be allocated at its exact size.
		for ( int i = 0; i < obj.length; i++ )
		{
			if ( obj[i] instanceof VisualComponent == false || ( (VisualComponent)obj[i] ).isLocked() == false )
			{
				ctr++;
			}
		}
		Object[] copy = new Object[ctr];
		ctr = 0;
		for ( int i = 0; i < obj.length; i++ )
		{
			if ( obj[i] instanceof VisualComponent == false || ( (VisualComponent)obj[i] ).isLocked() == false )
			{
				copy[ ctr++ ] = obj[i];
			}
		}

		return copy;
	}
	/** This creates an action with a repaintable (which can be null), a list of objects that this action will work on, and a selection model for when this action is run. **/
	public Action( Repaintable repaintable, Object[] objects, SelectionModel selectionModel ) throws LockedException
	{
		// The lock test runs before any field is set. abortIfLocked is called during construction,
		// so an override sees a subclass that is not yet initialised.
		if ( abortIfLocked() )
		{
			Object[] unlockedObjects = isolateUnlockedObjects( objects );
			// A request on a mix of locked and unlocked objects goes ahead on the unlocked ones
			// only. A request on nothing but locked objects is refused. An empty request is
			// allowed.
			if ( unlockedObjects.length == 0 && objects.length > 0 )
			{
				// This is the way we flag a locked object.
				throw new LockedException();
			}
			objects = unlockedObjects;
		}
		this.repaintable = repaintable;
		this.selectionModel = selectionModel;
		Object[] selectionBeforeAction;
		Object[] selectionAfterAction;
		if ( selectionModel != null )
		{
			// With a selection model, the current selection is the "before" state and the changed
			// objects become the "after" selection.
			selectionBeforeAction = selectionModel.getSelection();
			selectionAfterAction = objects;
		}
		else
		{
			selectionBeforeAction = new Object[0];
			selectionAfterAction = new Object[0];
		}

		boolean canUseRootDocument;
		// Everything from here on runs only when at least one array is non-empty; with no objects
		// and no selection, no IDs are stored and the getters fall back to an empty array.
		if ( ( objects.length + ( selectionBeforeAction.length + selectionAfterAction.length ) ) > 0 )
		{
			canUseRootDocument = true;

			canUseRootDocument = canUseRootDocument && considerRoot( selectionBeforeAction );
			// considerRoot is called first here so it runs even when the before-selection was
			// already rejected. It also fills documentRoot from the changed objects, which the
			// later checks compare against.
			canUseRootDocument = considerRoot( objects ) && canUseRootDocument;
			canUseRootDocument = canUseRootDocument && considerRoot( selectionAfterAction );
		}
		else
		{
			return;
		}
		if ( canUseRootDocument )
		{
			objectIDs = new long[objects.length];
			for ( int i = 0; i < objectIDs.length; i++ )
			{
				objectIDs[i] = ((VectorSelectableNode)objects[i]).getID();
			}
			selectionBeforeActionIDs = new long[selectionBeforeAction.length];
			for ( int i = 0; i < selectionBeforeActionIDs.length; i++ )
			{
				selectionBeforeActionIDs[i] = ((VectorSelectableNode)selectionBeforeAction[i]).getID();
			}
			selectionAfterActionIDs = new long[selectionAfterAction.length];
			for ( int i = 0; i < selectionAfterActionIDs.length; i++ )
			{
				selectionAfterActionIDs[i] = ((VectorSelectableNode)selectionAfterAction[i]).getID();
			}
			// Only the IDs are kept. Objects are found again through documentRoot when needed, so
			// an action still resolves after its nodes have been removed and re-added with the
			// same IDs.
			objects = (Object[]) null;
			selectionBeforeAction = (Object[]) null;
			selectionAfterAction = (Object[]) null;
		}
	}

	/** This returns false if the roots are inconsistent, true if they are consistent. **/
	private boolean considerRoot( Object[] obj )
	{
		boolean canUseRootDocument = true;
		for ( int i = 0; i < obj.length; i++ )
		{
			if ( obj[i] instanceof VectorSelectableNode == false )
			{
				canUseRootDocument = false;
			}
			else
			{
				VectorSelectableNode v = (VectorSelectableNode) obj[i];
				TreeNode root = v.getRoot();
				if ( documentRoot == null )
				{
					if ( root instanceof VectorSelectableNode )
					{
						documentRoot = (VectorSelectableNode) root;
					}
					else
					{
						canUseRootDocument = false;
					}
				}
				else if ( documentRoot != root )
				{
					canUseRootDocument = false;
				}
			}
		}

		return canUseRootDocument;
	}
	/**
		Returns the changed objects, looked up by ID in the document root.
	**/
	public Object[] getChangedObjects()
	{
		// Null when construction stopped early or roots did not agree. An empty array is returned
		// instead of null.
		if ( objectIDs == null )
		{
			return new Object[0];
		}
		Object[] obj = new Object[ objectIDs.length ];
		for ( int i = 0; i < obj.length; i++ )
		{
			// Entries may be null if an ID is no longer found under documentRoot.
			obj[i] = documentRoot.getObjectID( objectIDs[i] );
		}

		return obj;
	}
	/** Returns the selection before this action, or the changed objects if it is not known. **/
	public Object[] getSelectionBeforeAction()
	{
		try
		{
			if ( selectionBeforeActionIDs != null )
			{
				Object[] obj = new Object[ selectionBeforeActionIDs.length ];
				for ( int i = 0; i < obj.length; i++ )
				{
					obj[i] = documentRoot.getObjectID( selectionBeforeActionIDs[i] );
				}

				return obj;
			}
		}
		catch ( RuntimeException e )
		{
			System.err.println( "This occurred while processing a " + this.getClass().getName() );

			throw e;
		}

		return getChangedObjects();
	}
	/** Returns the selection after this action, or the changed objects if it is not known. **/
	public Object[] getSelectionAfterAction()
	{
		if ( selectionAfterActionIDs != null )
		{
			Object[] obj = new Object[ selectionAfterActionIDs.length ];
			for ( int i = 0; i < obj.length; i++ )
			{
				obj[i] = documentRoot.getObjectID( selectionAfterActionIDs[i] );
			}

			return obj;
		}

		return getChangedObjects();
	}
	/** When this method exits, the state of the objects is what it was before this method was called, plus whatever needs to be done. **/
	protected abstract void doWork() throws Exception;
	/** When this method exits, the state of the objects is what it was before this method was called, minus whatever was done. **/
	protected abstract void undoWork() throws Exception;
	/**
		Last time this action was successfully and completely performed (technically
		when its doWork method ended or its undoWork method ended).
	**/
	long lastCompleted = 0;
	/**
		Last time this action was started (technically when its doAction
		or undoAction method began).
	**/
	long lastStarted = 0;
	public long getLastCompleted()
	{
		return lastCompleted;
	}
	public long getLastStarted()
	{
		return lastStarted;
	}

	private int state = STATE_WAITING;
	public static final int STATE_WAITING = 0;
	public static final int STATE_FINISHED = 1;
	public static final int STATE_WORKING = 2;
	public static final int STATE_UNDONE = 3;

	/**
		The ActionListeners notified each time this action is done or undone.

		Null if there are no listeners.
	**/
	protected Vector listeners;

	/**
		Temporary files created by writeObject, deleted when this
		object is finalized.

		null if this hasn't created any files yet.
	**/
	Vector filesICreated;
	/**
		If two actions have the same objects, their actions
		can be concatenated.

		If they have a different number of objects, they are not.

		If the same length, every object of one must be found in the other.

		If they match, this method is called to determine if the
		two actions can still be combined.
	**/
	protected abstract boolean concatenateAfter( Action earlierAction );

	/** STATE_WAITING, STATE_WORKING, STATE_FINISHED or STATE_UNDONE **/
	public int getState()
	{
		return state;
	}
	protected void setLastCompleted( long newValue )
	{
		lastCompleted = newValue;
	}
	public boolean isVisual()
	{
		return true;
	}
	public void setSelectionAfterAction(Object[] newObjects)
	{
		if (newObjects == null)
		{
			selectionAfterActionIDs = new long[0];

			return;
		}

		selectionAfterActionIDs = new long[newObjects.length];
		for (int i = 0; i < newObjects.length; i++)
		{
			if (newObjects[i] == null)
			{
				throw new NullPointerException("newObjects[" + i + "] was null");
			}
			selectionAfterActionIDs[i] = ((VectorSelectableNode)newObjects[i]).getID();
		}
	}
	/**
		We don't allow you to set the selection before action from
		outside. You pass this information to the Action's constructor.
	**/
	protected void setSelectionBeforeAction(Object[] newObjects)
	{
		if ( newObjects == null )
		{
			selectionBeforeActionIDs = new long[0];

			return;
		}

		selectionBeforeActionIDs = new long[newObjects.length];
		for ( int i = 0; i < newObjects.length; i++ )
		{
			selectionBeforeActionIDs[i] = ((VectorSelectableNode)newObjects[i]).getID();
		}
	}
	/**
		This does nothing. Action subclasses override the
		doWork/undoWork methods instead, and the action is run
		through doAction and undoAction.
	**/
	public void actionPerformed( ActionEvent e )
	{
	}
	/**
		doAction always performs a repaint (unless state==STATE_FINISHED).

		If the repaintable object was set to null, no rectangle is
		calculated.

		If the Action fails, this method will propagate the Exception.
		If an exception is thrown in this method, the repaint may be bungled...
		it will be the union of the objects before and after the Action was executed.
	**/
	public final void doAction() throws Exception
	{
		// A repeat call after success does nothing. After undo, the state is STATE_UNDONE, so the
		// action can be redone.
		if ( state == STATE_FINISHED )
		{
			// If it is already done, why repeat ourself?
			return;
		}
		lastStarted = System.currentTimeMillis();

		try
		{
			// If doWork throws, the state stays STATE_WORKING. That means a later doAction or
			// undoAction will still run.
			this.state = STATE_WORKING;
			Rectangle r = null;
			Object[] pre = getSelectionBeforeAction();
			if ( repaintable != null )
			{
				// The bounds are taken before doWork, while the old objects still describe the
				// area that must be cleared.
				r = repaintable.getBounds( pre );
			}
			else if ( Tech4Learning.isDebugging() )
			{
				SessionManager.printOnce( "Warning: the repaintable for a \"" + this.getClass().getName() + "\" was null..." );
			}

			// We only switch the state to STATE_FINISHED if doWork succeeded.
			// This is why this method is final and the user can't override it.

			doWork();
			this.state = STATE_FINISHED;
			Object[] post = getSelectionAfterAction();
			if ( repaintable != null )
			{
				if ( r != null )
				{
					// The old area is repainted only if there was a before-selection. The new
					// objects are always repainted.
					if ( pre != null && pre.length > 0 )
					{
						repaintable.repaint( r );
					}
				}
				repaintable.repaint( post );
			}
			lastCompleted = System.currentTimeMillis();

			if ( isVCPCacheDirty() )
			{
				clearVCPCache();
			}

			if ( selectionModel != null )
			{
				// You should never have an invalid child in the selection,
				// so only children still in the document are selected.
				Object[] newSelection = VisualScrollPane.adjustSelection( VectorSelectableNode.isolateChildrenInDocument( post ) );
				selectionModel.setSelection( newSelection );

				// We like to have something leading the selection.
				if ( post.length > 0 && selectionModel.getLeadingSelection() == null )
				{
					selectionModel.setLeadingSelection( post[0] );
				}
			}

			// Notify all of our Action listeners that we were performed.
			fireActionListeners();

			// Run any hooks we have registered with this Action.
			runHooks();
		}
		catch ( RuntimeException e )
		{
			System.err.println( "An exception occurred while performing a " + this.getClass().getName() );

			throw e;
		}
	}
	/**
		Adds a hook that is run each time this action is done or undone.
	**/
	public void addActionHook( Runnable runnable )
	{
		if ( hooks == null )
		{
			hooks = new Vector();
		}
		hooks.add( runnable );
	}
    public void addActionHook( ActionHook runnable )
	{
		if ( hooks == null )
		{
			hooks = new Vector<Object>();
		}
		hooks.add( runnable );
	}
	/** This doesn't delete the hooks after they have been run. Errors in a hook are reported and don't stop the others. **/
	private void runHooks()
	{
		if ( hooks == null )
		{
			return;
		}
		// Hooks run in the order they were added. Any Throwable, including Errors, is logged and
		// skipped so the remaining hooks still run.
		for ( int i = 0; i < hooks.size(); i++ )
		{
			Object obj = hooks.get(i);
            try
            {
                if ( obj instanceof ActionHook )
                {
                    ( (ActionHook) obj ).run( this );
                }
                else if ( obj instanceof Runnable )
                {
                    ( (Runnable) obj ).run();
                }
            }
			catch ( Throwable t )
            {
				ErrorManager.println( t );
            }
		}
	}
	/**
		undoAction always performs a repaint (unless state == STATE_UNDONE).

		If the repaintable object was set to null, no rectangle is
		calculated.

		If the Action fails, this method will propagate the Exception.
		If an exception is thrown in this method, the repaint may be bungled...
		it will be the union of the objects before and after the Action was undone.
	**/
	public final void undoAction() throws Exception
	{
		if ( state == STATE_UNDONE )
		{
			// If it is already undone, there is nothing to undo.
			return;
		}
		lastStarted = System.currentTimeMillis();

		state = STATE_WORKING;
		Rectangle r = null;
		// The area repainted on undo comes from the live selection, not the stored
		// after-selection.
		Object[] selection = new Object[0];
		if ( selectionModel != null )
		{
			selection = selectionModel.getSelection();
		}
		if ( repaintable != null )
		{
			r = repaintable.getBounds( selection );
		}

		// We only switch the state to STATE_UNDONE if undoWork succeeded.
		// This is why this method is final and the user can't override it.
		undoWork();
		Object[] pre = getSelectionBeforeAction();

		if ( repaintable != null )
		{
			if ( r != null )
			{
				repaintable.repaint( r );
			}
			repaintable.repaint( pre );
		}
		state = STATE_UNDONE;
		lastCompleted = System.currentTimeMillis();

		if ( isVCPCacheDirty() )
		{
			clearVCPCache();
		}

		// Notify all of our Action listeners that we were undone.
		fireActionListeners();

		if ( selectionModel != null )
		{
			Object[] newArray = VectorSelectableNode.isolateChildrenInDocument( pre );

			selectionModel.setSelection( newArray );

			// We like this to be not-null.
			if ( newArray.length > 0 && selectionModel.getLeadingSelection() == null )
			{
				selectionModel.setLeadingSelection( newArray[0] );
			}
		}

		// Run any hooks we have registered with this Action.
		runHooks();
	}
	/**
	 * Notifies all the listeners to this action, in the calling thread,
	 * that this action has been done or undone.
	 */
	protected void fireActionListeners()
	{
		if ( listeners == null )
		{
			return;
		}
		// A new event is made for each listener, with id 0 and this action's NAME as the command.
		for ( int i = 0; i < listeners.size(); i++ )
		{
			( (ActionListener) listeners.get(i) ).actionPerformed( new ActionEvent( this, 0, (String)getValue( NAME ) ) );
		}
	}
	/**
		Adds an ActionListener that is notified each time this
		action is done or undone.
	**/
	public void addActionListener( ActionListener listener )
	{
		if ( listeners == null )
		{
			listeners = new Vector();
		}
		listeners.add( listener );
	}
	public void removeActionListener( ActionListener listener )
	{
		if ( listeners == null )
		{
			return;
		}
		listeners.remove( listener );
	}
	/**
		This will always return the repaintable associated with this Action. It may return null.
	**/
	public Repaintable getRepaintable()
	{
		return repaintable;
	}
	// This really should be done some other way...
	protected void clearVCPCache()
	{
		// docEditor is null for actions built from a Repaintable. Returning true from
		// isVCPCacheDirty on such an action would then fail here.
		Frame f = docEditor.getRootFrame();
		if ( f instanceof ApplicationFrame )
		{
			ApplicationFrame af = (ApplicationFrame)f;
			VisualCanvasPanel vcp = af.getVisualCanvasPanel();
			if ( vcp != null )
			{
				vcp.clearCache();
			}
		}
	}
	public void setBasics( String name, String shortDesc, String longDesc )
	{
		this.putValue( NAME, name );
		this.putValue( SHORT_DESCRIPTION, shortDesc );
		this.putValue( LONG_DESCRIPTION, longDesc );
	}
	public void setBasics( String name, String iconName, String shortDesc, String longDesc )
	{
		this.putValue( NAME, name );
		if ( iconName != null )
		{
			this.putValue( SMALL_ICON, ImageUtilities.getIcon( iconName ) );
		}
		this.putValue( SHORT_DESCRIPTION, shortDesc );
		this.putValue( LONG_DESCRIPTION, longDesc );
	}
	public void setBasics( String name, java.awt.Image i, String shortDesc, String longDesc )
	{
		this.putValue( NAME, name );
		if ( i != null )
		{
			this.putValue( SMALL_ICON, ImageUtilities.getIcon( i ) );
		}
		this.putValue( SHORT_DESCRIPTION, shortDesc );
		this.putValue( LONG_DESCRIPTION, longDesc );
	}
    /**
		This tests whether it is possible for two actions to be concatenated.
     */
    public final boolean concatenate(Action earlierAction)
    {
        if ( earlierAction == null )
        {
            return false;
        }
        if ( earlierAction.getClass().equals( this.getClass() ) == false )
        {
            return false;
        }
        Object[] objects1 = this.getChangedObjects();
        Object[] objects2 = earlierAction.getChangedObjects();
        // Two actions with no changed objects skip the set comparison and go straight to
        // concatenateAfter.
        if ( ( objects1 != null && objects1.length != 0 ) || ( objects2 != null && objects2.length != 0 ) )
        {
            if ( objects1 != null && objects2 != null )
            {
                if ( objects1.length != objects2.length )
                {
                    return false;
                }
                // Both arrays have the same length and each element is matched with equals.
                // Duplicates are not counted, so [a,a] matches [a,b] in this direction.
                for ( int i = 0; i < objects1.length; i++ )
                {
                    boolean hit = false;
                    for ( int j = 0; j < objects2.length; j++ )
                    {
                        if ( objects1[i] == null && objects2[j] == null )
                        {
                            hit = true;
                            // Setting j to the length ends the inner loop after the first match.
                            j = objects2.length;
                        }
                        else if ( objects1[i] != null && objects2[j] != null )
                        {
                            if ( objects1[i].equals( objects2[j] ) )
                            {
                                hit = true;
                                j = objects2.length;
                            }
                        }
                    }
                    if ( hit == false )
                    {
                        return false;
                    }
                }
            }
            return concatenateAfter( earlierAction );
        }

        return concatenateAfter( earlierAction );
    }
    public static Object readObject(File file)
    {
        if (file == null)
        {
            throw new NullPointerException("No file was provided to read.");
        }
        Object obj;
        try
        {
            // If readObject fails, the streams are not closed; any failure becomes a
            // RuntimeException after being logged.
            FileInputStream fileIn = new FileInputStream(file);
            ObjectInputStream objectIn = new ObjectInputStream(fileIn);
            obj = objectIn.readObject();
            objectIn.close();
            fileIn.close();
        }
        catch (Exception e)
        {
			ErrorManager.println( e );
            throw new RuntimeException("An error occurred while uncaching the removed objects.");
        }

        return obj;
    }
    /**
		We want to clean up anything we created
		when this object is garbage collected.
	**/
	protected void finalize()
	{
		// Files are deleted only when this object is collected and finalized. Each file returned
		// by writeObject must stay readable until then.
		if (filesICreated != null)
		{
			for (int i = 0; i < filesICreated.size(); i++)
			{
				File file = (File)filesICreated.get(i);
                file.delete();
			}
		}
	}
    public File writeObject(Object object)
    {
        File file = null;

        try
        {
            file = com.t4l.io.FileManager.createTempFile();
            FileOutputStream fileOut = new FileOutputStream(file);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject(object);
            objectOut.close();
            fileOut.close();

            if (filesICreated == null)
            {
                filesICreated = new Vector<File>();
            }
            // The file is recorded only after a successful write, so a failed write is never
            // queued for deletion.
            filesICreated.add(file);
        }
        catch (Exception e)
        {
			ErrorManager.println( e );
            throw new RuntimeException("An error occurred while caching the removed objects.");
        }

        return file;
    }
}
