/*
 * Keeps an ordered, observable list of document editors, caps its size, tracks which editor is
 * selected and relays events. The list subclass checks the limit on each insertion path and calls
 * documentLimitExceeded, which queues an error dialog on the event dispatch thread. myDataListener
 * reacts to list edits. It hooks every editor's action manager into myActionListener and forwards
 * the event to registered data listeners. It then repairs the selection through forceSelection and
 * fires change listeners when the selected object differs from lastSelection. set pushes a
 * key/value to every editor and remembers it, so editors added later receive the same values.
 */
package com.t4l.doc;

import com.t4l.swing.MessageDialog;
import com.t4l.util.WatchableVector;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class SimpleDocumentManager
  implements MutableDocumentManager
{
	/**
	 * A negative value, -1 by default, means no limit; zero or more caps the list size.
	 */
	public int getDocumentEditorLimit()
	{
	  return documentLimit;
	}

	/**
	 * Raised only while the dialog's run method executes; calls arriving then return without
	 * queuing another dialog.
	 */
	boolean documentLimitMessageShowing = false;

	public void documentLimitExceeded()
	{
	  if (documentLimitMessageShowing) return;  // dialog already showing
	  Runnable showDialog = new Runnable()
	  {
		  public void run()
		  {
			  documentLimitMessageShowing = true;
			  MessageDialog.
					showErrorDialog(getRootFrame(),
								  new StringBuffer("You can have only ")
								  .append(documentLimit)
								  .append(" documents open at once.").
								  toString());
			  documentLimitMessageShowing = false;
		  }
	  };
	  // invoke in EDT
	  javax.swing.SwingUtilities.invokeLater(showDialog);

	}

	/**
	 * Every single-element insertion checks the limit first. When the list already holds limit
	 * entries, the element is dropped and documentLimitExceeded is called; add(Object) then
	 * returns false.
	 */
	public final WatchableVector list = new WatchableVector()
	{
	  public void add(int index, Object element)
	  {
	    int limit = getDocumentEditorLimit();
	    if (limit >= 0
	        && size() >= limit)
	    {
	      documentLimitExceeded();
	      return;
	    }
	    super.add(index, element);
	  }

	  public void insertElementAt(Object element, int index)
	  {
	    int limit = getDocumentEditorLimit();
	    if (limit >= 0
	        && size() >= limit)
	    {
	      documentLimitExceeded();
	      return;
	    }
	    super.insertElementAt(element, index);
	  }

	  public boolean add(Object element)
	  {
		  int limit = getDocumentEditorLimit();
		  if (limit >= 0
		      && size() >= limit)
		  {
			documentLimitExceeded();
			return false;
		   }
		  return super.add(element);
	  }

	  public void addElement(Object element)
	  {
	    int limit = getDocumentEditorLimit();
	    if (limit >= 0
	        && size() >= limit)
	    {
	      documentLimitExceeded();
	      return;
	    }
	    super.add(element);
	  }

	  // Example with limit 5, size 3 and four new editors: filter keeps the first two. With size
	  // already 5, filter gives an empty collection, the message is shown and nothing is added.
	  public boolean addAll(Collection c)
	  {
	    if (c.size() == 0) return false;
	    c = filter(c);
	    if (c.size() == 0) documentLimitExceeded();
	    return super.addAll(c);
	  }

	  // Returns c unchanged when unlimited or when it fits, an empty Vector when the list is full,
	  // and otherwise only the leading elements that fit.
	  private Collection filter(Collection c)
	  {
	    int limit = getDocumentEditorLimit();

	    if (limit < 0) return c;  // no limit
	    if (c.size() + size() <= limit) return c;
	    if (limit - size() <= 0) return new Vector();

	    Vector filtered = new Vector();
	    filtered.addAll(c);
	    return filtered.subList(0, documentLimit - size());
	  }

	  public boolean addAll(int index, Collection c)
	  {
	    if (c.size() == 0) return false;
	    c = filter(c);
	    if (c.size() == 0) documentLimitExceeded();
	    return super.addAll(index, c);
	  }
	};

  public SimpleDocumentManager(JFrame frame)
  {
    this(frame, -1);
  }
   public SimpleDocumentManager(JFrame frame, int documentLimit)
   {
     this.documentLimit = documentLimit;
     this.frame = frame;
     // Registering here lets every list edit drive action hookup, selection upkeep and event
     // forwarding.
     list.addListDataListener(myDataListener);
   }
  public int getDocumentLimit()
  {
    return documentLimit;
  }
  /**
   * Creates a bare JFrame when none was given, so dialogs always have a parent.
   */
  public JFrame getRootFrame(){
    if(frame==null)frame=new JFrame();
    return frame;
  }
  public void setDocumentEditor(DocumentEditor docEditor,int index){
    list.setElementAt(docEditor,index);
  }
  /**
   * When the list is full under a limit of one or more, it shows the limit message and returns
   * false; otherwise the append notifies myDataListener.
   */
  public boolean addDocumentEditor(DocumentEditor docEditor){
    int limit = getDocumentLimit();
    if(limit>=1 && list.size()>= limit)
    {
      documentLimitExceeded();
      return false;
    }
    list.add(docEditor);
    return true;
  }
  public WatchableVector getList(){
    return list;
  }
  /**
   * The editor is released before removal; removal fires intervalRemoved, which may move the
   * selection.
   */
  public void removeDocumentEditor(int index){
    if(list.get(index) instanceof DocumentEditor) ((DocumentEditor)list.get(index)).release();
    list.remove(index);
  }
   /**
    * release is called on e whether or not the list contains it, so e must not be null.
    */
   public void removeDocumentEditor(DocumentEditor e){
    e.release();
    list.remove(e);
  }
  /**
   * Listener vectors are created on first use, and a listener already present is not added twice.
   */
  public void addActionListener(ActionListener l){
    if(actionListeners==null)actionListeners=new Vector();
    if(actionListeners.contains(l))return;
    actionListeners.add(l);
  }
  public void removeActionListener(ActionListener l){
    if(actionListeners==null)return;
    actionListeners.remove(l);
  }
  public void addListDataListener(ListDataListener l){
    if(dataListeners==null)dataListeners=new Vector();
    if(dataListeners.contains(l))return;
    dataListeners.add(l);
  }
  public void removeListDataListener(ListDataListener l){
    if(dataListeners==null)return;
    dataListeners.remove(l);
  }

  public void addChangeListener(ChangeListener l){
    if(listeners==null)listeners=new Vector();
    if(listeners.contains(l))return;
    listeners.add(l);
  }
  public void removeChangeListener(ChangeListener l){
    if(listeners==null)return;
    listeners.remove(l);
  }
  public int getDocumentEditorCount(){
    return list.size();
  }
  /**
   * Compares by identity, not equals.
   */
  public boolean containsDocumentEditor(DocumentEditor docEditor){
    for(int i=0;i<getDocumentEditorCount();i=i+1){
      if(getDocumentEditor(i)==docEditor)return true;
    }
    return false;
  }


  /**
   * Out-of-range indexes give null instead of throwing.
   */
  public DocumentEditor getDocumentEditor(int index){
    if(index>=list.size())return null;
    if(index<0)return null;
    return (DocumentEditor)list.get(index);
  }
  /**
   * An index past the end, e.g. after removals, is clamped to the last one, which fires change
   * listeners; an empty list ends at -1 and returns null.
   */
  public DocumentEditor getSelectedDocumentEditor(){
    if(selectedIndex>=list.size()){
      setSelectedDocumentEditor(list.size()-1);
    }
    if(selectedIndex<0)return null;
    return (DocumentEditor)list.get(selectedIndex);
  }
	public int getSelectedDocumentEditorIndex(){
		return selectedIndex;
	}
   /**
    * The index is stored even when out of range; lastSelection records the object at it for later
    * comparison. Listeners fire and true is returned only when the index differs.
    */
   public boolean setSelectedDocumentEditor(int index){
	 if(selectedIndex!=index){
		 selectedIndex=index;
		 if(index>=0 && index<list.size()){
			 lastSelection=list.get(selectedIndex);
		 }else{
			 lastSelection=null;
		 }
		 fireChangeListeners();
		 return true;
	 }
	 return false;
  }
  /**
   * indexOf uses equals; an editor not in the list selects -1, clearing the selection.
   */
  public boolean setSelectedDocumentEditor(DocumentEditor docEditor){
	  return setSelectedDocumentEditor(list.indexOf(docEditor));
  }
  /**
   * Each listener gets a fresh event, and a listener's exception is printed so the rest still run.
   */
  protected void fireChangeListeners(){
    if(listeners==null)return;
    for(int i=0;i<listeners.size();i=i+1){
      try{
        ((ChangeListener)listeners.get(i)).stateChanged(new ChangeEvent(this));
      }catch(Exception e){
        e.printStackTrace();
      }
    }
  }
  protected JFrame frame;
  protected Vector listeners;
  protected Vector dataListeners;
  protected Vector actionListeners;
  protected int selectedIndex=-1;
  int documentLimit=-1;
  /**
   * One listener shared by every editor's action manager, re-broadcasting their actions to this
   * manager's action listeners.
   */
  protected ActionListener myActionListener=new ActionListener(){public void actionPerformed(ActionEvent e){
    if(actionListeners==null)return;
    for(int i=0;i<actionListeners.size();i++){
      try{
        ((ActionListener)actionListeners.get(i)).actionPerformed(e);
      }catch(Exception ex){
        ex.printStackTrace();
      }
    }
  }};
  /**
   * Selects the first editor when none is selected, clamps to the last when past the end, and
   * falls back to -1 on an empty list. Example: size 3 with index 4 selects index 2.
   */
  private void forceSelection(){
    if(list.size()>0 && selectedIndex==-1){
      setSelectedDocumentEditor((DocumentEditor)list.get(0));
    }
    if(selectedIndex>=list.size() && list.size()>0){
      setSelectedDocumentEditor((DocumentEditor)list.get(list.size()-1));
    }
    if(selectedIndex>=list.size()){
      selectedIndex=-1;
    }
  }
  protected ListDataListener myDataListener=new ListDataListener(){
    // Walks all editors, not only new ones; each element must be a DocumentEditor with a non-null
    // action manager or the cast or call throws.
    private void addActionListener(){
     for(int i=0;i<list.size();i++){
      ((DocumentEditor)list.get(i)).getActionManager().addActionListener(myActionListener);

      }
    }
    // Catches a replacement at the selected index, e.g. via setDocumentEditor, by comparing with
    // lastSelection. With no data listeners it returns early and skips that comparison.
    public void contentsChanged(ListDataEvent e){
      addActionListener();
      if(dataListeners==null){
        forceSelection();
        return;
      }
      for(int i=0;i<dataListeners.size();i++){
        try{
          ((ListDataListener)dataListeners.get(i)).contentsChanged(e);
        }catch(Exception ex){
          ex.printStackTrace();
        }
      }
      forceSelection();

			if(selectedIndex>=0 && selectedIndex<list.size()){
				if(list.get(selectedIndex)!=lastSelection){
					fireChangeListeners();
				}
			}else{
				if(lastSelection!=null){
					fireChangeListeners();
				}
			}
    }
    public void intervalAdded(ListDataEvent e){
      addActionListener();
      if(dataListeners==null){
        forceSelection();
        return;
      }
      for(int i=0;i<dataListeners.size();i=i+1){
        try{
          ((ListDataListener)dataListeners.get(i)).intervalAdded(e);
        }catch(Exception ex){
          ex.printStackTrace();
        }
      }
			forceSelection();
    }
    // No action-listener hookup here, since removal brings no new editors.
    public void intervalRemoved(ListDataEvent e){
      if(dataListeners==null){
        forceSelection();
        return;
      }
      for(int i=0;i<dataListeners.size();i=i+1){
        try{
          ((ListDataListener)dataListeners.get(i)).intervalRemoved(e);
        }catch(Exception ex){
          ex.printStackTrace();
        }
      }
      forceSelection();

			if(selectedIndex>=0 && selectedIndex<list.size()){
				if(list.get(selectedIndex)!=lastSelection){
					fireChangeListeners();
				}
			}else{
				if(lastSelection!=null){
					fireChangeListeners();
				}
			}
    }
  };

	/**
	 * The object chosen by the last setSelectedDocumentEditor, used to notice when the selected
	 * index now points at another editor.
	 */
	private Object lastSelection;

	/**
	 * Values set on all document editors.
	 */
	Hashtable setValues=new Hashtable();
	/**
	 * Editors that have already received every value in setValues; null until the first set.
	 */
	Vector updatedSet;
	/**
	 * Reads from the selected editor only, giving defaultValue when none is selected.
	 */
	public Object get(String key,Object defaultValue){
		DocumentEditor e=getSelectedDocumentEditor();
		if(e==null)return defaultValue;
		return e.get(key,defaultValue);
	}
  /**
   * The first call installs a list listener that replays setValues onto any editor not yet in
   * updatedSet whenever editors are added or contents change. Example: set("grid",true) with two
   * editors sets both, and a third added later receives grid=true.
   */
  public void set(String key, Object newValue){
    if(updatedSet==null){
      updatedSet=new Vector();
      list.addListDataListener(new ListDataListener(){
        public void contentsChanged(ListDataEvent e){
          intervalAdded(e);
        }
        public void intervalRemoved(ListDataEvent e) {
        }
        public void intervalAdded(ListDataEvent e) {
          for(int i=0;i<list.size();i++){
            if(!updatedSet.contains(list.get(i))){
              DocumentEditor editor=(DocumentEditor)list.get(i);
              Enumeration keys=setValues.keys();
              while(keys.hasMoreElements()){
                Object k=keys.nextElement();
                editor.set(k,setValues.get(k));
              }
              updatedSet.add(editor);
            }
          }
        }
      });
    }
		// Rebuilt below from the editors present now.
		updatedSet.clear();
   	// Null removes the key so future editors skip it, while current editors receive null, which
   	// SimpleDocumentEditor.set treats as removal.
   	if(newValue==null){
    	setValues.remove(key);
    }else{
    	setValues.put(key,newValue);
    }
  	for(int i=0;i<getDocumentEditorCount();i=i+1){
    	DocumentEditor e=getDocumentEditor(i);
    	e.set(key,newValue);
    	updatedSet.add(e);
  	}
  }
}
