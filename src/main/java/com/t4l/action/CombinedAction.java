/*
 * Bundles several actions on one DocumentEditor into a single action whose changed objects are the
 * union of theirs. doWork runs each part through doAction in array order. undoWork calls
 * undoAction on the parts in reverse, so each part is undone after every part that ran later.
 */
package com.t4l.action;

import com.t4l.doc.DocumentEditor;

import java.util.Vector;

public class CombinedAction extends Action
{   
    /**
     * Run order of the parts; undoWork walks it backwards.
     */
    Action[] actions;

    //---------------------------------------------------------------------------
    // Different constructors.
    //---------------------------------------------------------------------------
    
    public CombinedAction(Action a, Action b) throws LockedException { this(new Action[] {a, b}); }

    public CombinedAction(Action a, Action b, Action c) throws LockedException { this(new Action[] {a, b, c}); }
    
        // The objects can be any mix of objects, but objects other than Action
        // will simply be ignored.
    public CombinedAction(Object[] actions) throws LockedException
    { this(isolateActions(actions)); }

    public void setSelectionBeforeAction(Object[] newObjects)
    {
        super.setSelectionBeforeAction(newObjects);
    }
    
    public Action[] getActions() { return(actions); }
    
    /**
     * Counts matches first to size the array, then fills it in order, so {a, "x", b} gives {a, b}.
     */
    private static Action[] isolateActions(Object[] objects)
    {
        int ctr = 0;
        for (int i = 0; i < objects.length; i++)
            if (objects[i] instanceof Action) ctr++;
        Action[] result = new Action[ctr];

        ctr = 0;
        for (int i = 0; i < objects.length; i++)
        if (objects[i] instanceof Action) result[ctr++] = (Action) objects[i];

        return(result);
    }
    
        // This method performs a preliminary check to ensure the actions
        // are being mapped to the same DocumentEditor.
    public CombinedAction(Action[] actions) throws LockedException
    {this(combineEditors(actions), combineObjects(actions), actions);}
    
    /**
     * Editors are compared by identity. An empty array fails here with
     * ArrayIndexOutOfBoundsException, since actions[0] is read first.
     */
    private static DocumentEditor combineEditors(Action[] actions)
    {
            // Preliminary check to ensure that the actions can be combined.
        DocumentEditor editor = actions[0].getDocumentEditor();
        for (int i = 1; i < actions.length; i++)
        {
            if (actions[i].getDocumentEditor() != editor)
                throw new IllegalArgumentException("Two actions cannot be combined " + 
                                                   "if they map to different documents.");
        }
        return(editor);
    }
    
    /**
     * Vector.contains compares with equals, so an object changed by several parts appears once, at
     * its first position: changes {x, y} and {y, z} give {x, y, z}.
     */
    private static Object[] combineObjects(Action[] actions)
    {   Vector objects = new Vector();
        for (int i = 0; i < actions.length; i++)
        {   Object[] changed = actions[i].getChangedObjects();
            for (int k = 0; k < changed.length; k++)
                if (!objects.contains(changed[k])) objects.add(changed[k]); }
        return(objects.toArray());
    }
    
    public CombinedAction(DocumentEditor docEditor, Object[] objects,
                          Action[] actions) throws LockedException
    {
        super(docEditor, objects);
        this.actions = actions;
    }   
    
    //---------------------------------------------------------------------------
    // General methods.
    //---------------------------------------------------------------------------
    
    public boolean containsAction(String actionClassName)
    {
        // This is a case-insensitive substring test on the fully qualified class name. "remove"
        // matches RemoveAction, and "action" matches every class in the com.t4l.action package.
        actionClassName = actionClassName.toLowerCase();
        for (int i = 0; i < actions.length; i++)
            if (actions[i].getClass().getName().toLowerCase().
                indexOf(actionClassName) != -1)
                return(true);
        return(false);
    }
    
    //---------------------------------------------------------------------------
    // Overridden Action methods.
    //---------------------------------------------------------------------------

    protected void doWork() throws Exception
    {
        // When a part throws, the finally block prints its index and class and the exception
        // propagates, so later parts are not run.
        for (int i = 0; i < actions.length; i++)
        {
            boolean success = false;
            try
            {
                actions[i].doAction();
                success = true;
            }
                // To chronicle the action that caused the error.
            finally
            {
                if (!success)
                {
                    System.err.println("i = " + i + "\nactions[i].getClass().getName() = " +
                                       actions[i].getClass().getName());
                }
            }
        }
    }
    
    protected void undoWork() throws Exception
    {
        // Reverse order, so a part is undone only after the parts that ran after it.
        for (int i = actions.length - 1; i >= 0; i--) actions[i].undoAction();
    }
    
    protected boolean concatenateAfter(Action earlierAction) { return(false); }
}
