package com.t4l.action;

/**
	A hook that is run after an Action is done or undone,
	and receives that Action.
**/
public interface ActionHook {
    /**
     * Called once for each doAction and undoAction. The argument is the action that just finished.
     */
    public void run(Action a);
}
