/*
 * Base for editors that work on the AudioEntry objects in a selection. It reads duration and
 * looping from the selected entry. Each edit becomes a ChangeAudioEntryAction or
 * ChangeFileAudioEntryAction, performed through the frame's document editor's action manager.
 * Every instance joins a shared static list, so stopAll can halt playback in all of them. Each
 * instance refreshes its panel when an audio action is reported and stops playing whenever the
 * selection changes.
 */
package com.t4l.editor;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.swing.ApplicationFrame;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class AudioEntryEditor extends Editor {
	protected ApplicationFrame frame;
	
	/**
	 * Every constructed editor is added here and never removed, so stopAll reaches each instance
	 * created so far.
	 */
	private static Vector editors=new Vector();
	
	public static void stopAll(){
		for(int i=0;i<editors.size();i++){
			((AudioEntryEditor)editors.get(i)).stopPlaying();
		}
	}
	
	public AudioEntryEditor(ApplicationFrame frame){
		super(frame.getSelectionModel());
		editors.add(this);
		this.frame=frame;
		// The third case matches any source whose class name contains TranslateEntryAction,
		// checked by name rather than by type.
		frame.getDocumentManager().addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e){
				Object src=e.getSource();
				if(src instanceof ChangeAudioEntryAction){
					updatePanel();
				}else if(src instanceof ChangeFileAudioEntryAction){
					updatePanel();
				}else if(src!=null && src.getClass().getName().indexOf("TranslateEntryAction")!=-1){
					updatePanel();
				}
			}
		});
		// Any selection change stops playback, so sound started for one selection is halted when
		// the selection moves.
		frame.getSelectionModel().addChangeListener(new ChangeListener(){
			public void	stateChanged(ChangeEvent e){
				stopPlaying();
			}
		});
	}
	
	public abstract void	stopPlaying();
	
	public AudioEntry getAudioEntry(){
		// The leading selection wins; otherwise the first AudioEntry in selection order is used,
		// and null when there is none, which makes the duration getters return 0.
		Object lead=selectionModel.getLeadingSelection();
		if(lead instanceof AudioEntry)return (AudioEntry)lead;
		Object[] obj=selectionModel.getSelection();
		for(int i=0;i<obj.length;i++){
			if(obj[i] instanceof AudioEntry)return (AudioEntry)obj[i];
		}
		return null;
	}

	public float getDuration(){
		AudioEntry e=getAudioEntry();
		if(e==null)return 0;
		return (float)e.getDuration();
	}
	
	public float getNaturalDuration(){
		AudioEntry e=getAudioEntry();
		if(e==null)return 0;
		return (float)e.getNaturalDuration();
	}
	
	public AudioEntry[] getAudioEntries(){
		Object[] selection=selectionModel.getSelection();
		// Two passes: the count sizes the array exactly, then the fill keeps selection order; a
		// selection with no AudioEntry yields a zero-length array.
		int count=0;
		for(int i=0;i<selection.length;i++){
			if(selection[i] instanceof AudioEntry)count++;
		}
		AudioEntry result[]=new AudioEntry[count];
		count=0;
		for(int i=0;i<selection.length;i++){
			if(selection[i] instanceof AudioEntry)result[count++]=(AudioEntry)selection[i];
		}
		return result;
	}
	
	public void cut(double startTime,double endTime){
		DocumentEditor docEditor=frame.getDocumentEditor();
		AudioEntry e=getAudioEntry();
		try{
			// With no entry selected, e is null and the resulting exception is only printed, not
			// rethrown.
			ChangeFileAudioEntryAction action=new ChangeFileAudioEntryAction(docEditor,e,ChangeFileAudioEntryAction.TYPE_CUT,startTime+e.getStartTime(),endTime);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}
	
	public void setDuration(float duration){
		DocumentEditor docEditor=frame.getDocumentEditor();
		AudioEntry[] e=getAudioEntries();
		try{
			// Only the first selected entry changes, keeping its start time and track; with none
			// selected, e[0] throws and the exception is printed.
			ChangeAudioEntryAction action=new ChangeAudioEntryAction(docEditor,e[0],e[0].getStartTime(),duration,(AudioTrack)e[0].getParent());
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}
	
	public void setLooping(boolean looping){
		DocumentEditor docEditor=frame.getDocumentEditor();
		AudioEntry[] e=getAudioEntries();
		try{
			ChangeAudioEntryAction action=new ChangeAudioEntryAction(docEditor,e,looping);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}
	
	public boolean isLooping(){
		AudioEntry e=getAudioEntry();
		if(e==null)return true;
		return e.isLooping();
	}
	
	public void crop(double startTime,double endTime){
		DocumentEditor docEditor=frame.getDocumentEditor();
		AudioEntry e=getAudioEntry();
		try{
			ChangeFileAudioEntryAction action=new ChangeFileAudioEntryAction(docEditor,e,ChangeFileAudioEntryAction.TYPE_CROP,startTime,endTime);
			docEditor.getActionManager().perform(action);
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}
	
	public void restore(){
		// Up to three actions run in order: a file revert only when the current file differs by
		// reference from the original, a volume reset, then a duration reset to the natural
		// duration. Each later step waits for the one before by polling getState every 10 ms until
		// it returns 1.
		stopPlaying();
		DocumentEditor docEditor=frame.getDocumentEditor();
		AudioEntry e=getAudioEntry();
		try{
			boolean fileChanged=false;
			ChangeFileAudioEntryAction action;
			if(e.getFile()!=e.getOriginalFile()){
				action=new ChangeFileAudioEntryAction(docEditor,e);
				docEditor.getActionManager().perform(action);
				fileChanged=true;
				//Wait until the file change has been performed
				while(action.getState()!=1){
					try{
						Thread.sleep(10);
					}catch(Exception exc){
						Thread.yield();
					}
				}
			}
			ChangeAudioEntryAction action2=new ChangeAudioEntryAction(docEditor,e,e.getOriginalVolume());
			// After a file revert the volume reset is marked transparent, as the duration reset
			// always is; without a revert it stays non-transparent.
			if(!fileChanged){
				fileChanged=true;
			}else{
				action2.setTransparent(true);
			}
			docEditor.getActionManager().perform(action2);
			ChangeAudioEntryAction action3=new ChangeAudioEntryAction(docEditor,e,e.getStartTime(),e.getNaturalDuration(),(AudioTrack)e.getParent());
			action3.setTransparent(true);
			while(action2.getState()!=1){
				try{
					Thread.sleep(10);
				}catch(Exception exc){
					Thread.yield();
				}
			}
			docEditor.getActionManager().perform(action3);
		}catch(Exception e2){
			e2.printStackTrace();
		}
	}

	public boolean acceptsObject(Object obj){
		return obj instanceof AudioEntry;
	}
	
	/**
	 * An empty selection also returns true, since the loop then finds nothing to reject.
	 */
	public boolean shouldShow(){
		Object[] obj=getSelectionModel().getSelection();
		for(int i=0;i<obj.length;i++){
			if(!(acceptsObject(obj[i]))){
				return false;
			}
		}
		return true;
	}
}
