/*
 * Holds the per-document state an editor exposes: a name that starts as "Untitled", the
 * collaborators given to the constructor, and a key/value table created on first set. It never
 * reports itself dirty, and save succeeds without doing any work. release drops most references so
 * the editor can be discarded, but it keeps the selection model and name.
 */
package com.t4l.doc;

import com.t4l.awt.Repaintable;
import com.t4l.prefs.PreferenceManager;

import java.util.Hashtable;

public class SimpleDocumentEditor
  implements DocumentEditor
{
	public String getName(){
		return name;
	}
	/**
	 * Returns true only when the name actually changes; a null or equal name leaves it untouched
	 * and returns false.
	 */
	public boolean setName(String s){
		if(s==null)return false;
		if(this.name.equals(s))return false;
		name=s;
		return true;
	}
	public boolean isRenameable(){
		return true;
	}
	public boolean isDirty(){
		return false;
	}
	public boolean save()
	{
		return true;
	}


	public DocumentManager getDocumentManager()
	{
		return manager;
	}

	/**
	 * Delegates to the owning manager, so it yields null once release has cleared that manager or
	 * when none was given.
	 */
	public javax.swing.JFrame getRootFrame(){
		if(manager==null)return null;
		return manager.getRootFrame();
	}

	public SimpleDocumentEditor(
		  DocumentManager manager,
		  SelectionModel selectionModel,
		  com.t4l.action.ActionManager actionManager,
		  PreferenceManager preferences,
		  Repaintable repaintable
		  )
	{
		this.selectionModel = selectionModel;
		this.manager = manager;
		this.actionManager = actionManager;
		this.preferences = preferences;
		this.repaintable = repaintable;
	}
	public SelectionModel getSelectionModel()
	{
		return selectionModel;
	}
	com.t4l.action.ActionManager actionManager;
	public com.t4l.action.ActionManager getActionManager()
	{
		return actionManager;
	}
	PreferenceManager preferences;
	public PreferenceManager getPreferenceManager(){
		return preferences;
	}
	Repaintable repaintable;
	public Repaintable getRepaintable(){
		return repaintable;
	}
	Hashtable table;
	/**
	 * A missing table, a missing key and an absent value all give defaultValue, e.g. get("zoom",
	 * 1) returns 1 before any set.
	 */
	public Object get(Object key,Object defaultValue){
		if(table==null)return defaultValue;
		Object obj=table.get(key);
		if(obj==null)return defaultValue;
		return obj;
	}
	/**
	 * Reports whether the stored mapping changed, e.g. set("a",1) is true, repeating it is false
	 * since equals matches, set("a",null) is true, repeating that is false.
	 */
	public boolean set(Object key,Object newValue){
		if(table==null){
			table=new Hashtable();
		}
		// Hashtable cannot hold null values, so null is treated as removal of the key.
		if(newValue==null){
			if(table.containsKey(key)){
				table.remove(key);
				return true;
			}
			return false;
		}
		if(table.containsKey(key)){
			Object oldObject=table.get(key);
			table.put(key,newValue);
			return !oldObject.equals(newValue);
		}
		table.put(key,newValue);
		return true;
	}
	public void setRepaintable(Repaintable comp)
	{
		repaintable = comp;
	}

    /**
     * After this, get returns defaults until a later set recreates the table, while
     * getSelectionModel and getName still answer.
     */
    public void release(){
        manager=null;
        actionManager=null;
		preferences=null;
		repaintable=null;
		table=null;
    }
	DocumentManager manager;
	SelectionModel selectionModel;
	String name="Untitled";
}
