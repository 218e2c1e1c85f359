/*
 * Holds the frames editor's Swing actions as public final fields, each built by the inherited
 * makeAction from a key string and an icon path that is null when the action has no icon. The
 * constructor passes the icon flag and listener up to ActionList, and the field initialisers then
 * run in the order written. getResourceFilePath supplies the resource path for the whole list.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Named actions for the frames editor. Each field is initialised after the ActionList constructor
 * has run, so makeAction sees the useMenuIcons flag and listener.
 */
public class FRActions extends ActionList 
{
	/**
	 * The path has no file extension, and the method reads no instance field, so it returns the
	 * same value even if it is called while ActionList's constructor is still running.
	 */
	public String getResourceFilePath()
		{ return "com/t4l/frames/resources/actionlist"; }

	/**
	 * Only forwards both arguments to ActionList; no action field exists until this super call has
	 * returned.
	 */
	public FRActions(boolean useMenuIcons, ActionListener l)
		{ super(useMenuIcons, l); }

	/**
	 * A null second argument means makeAction gets no icon path, as for both step actions.
	 */
	public final AbstractAction stepNext = makeAction("stepNext", null);
	public final AbstractAction stepPrev = makeAction("stepPrev", null);
	public final AbstractAction newAnimation = makeAction("newAnimation", "frames/resources/new.png");
	public final AbstractAction openAnimation = makeAction("openAnimation", "frames/resources/open.png");
	public final AbstractAction closeAnimation = makeAction("closeAnimation", null);
	public final AbstractAction saveAnimation = makeAction("saveAnimation", "frames/resources/save.png");
	public final AbstractAction saveAnimationAs = makeAction("saveAnimationAs", null);
	public final AbstractAction revertAnimation = makeAction("revertAnimation", null);
	/**
	 * The key passed is "make", not the field name, so this action is registered under "make".
	 */
	public final AbstractAction makeAnimation = makeAction("make", "frames/resources/make.png");
	/**
	 * Like the step actions, exit is given no icon.
	 */
	public final AbstractAction exit = makeAction("exit", null);

	public final AbstractAction group = makeAction("group", null);
	public final AbstractAction ungroup = makeAction("ungroup", null);
	public final AbstractAction undo = makeAction("undo", "frames/resources/undo.png");
	public final AbstractAction redo = makeAction("redo", null);
	public final AbstractAction cut = makeAction("cut", "frames/resources/cut.png");
	public final AbstractAction copy = makeAction("copy", "frames/resources/copy.png");
	public final AbstractAction paste = makeAction("paste", "frames/resources/paste.png");
	/**
	 * pasteMultiple shares the paste group but, unlike cut, copy and paste, has no icon.
	 */
	public final AbstractAction pasteMultiple = makeAction("pasteMultiple", null);
	public final AbstractAction delete = makeAction("delete", null);
	public final AbstractAction duplicate = makeAction("duplicate", null);
	public final AbstractAction selectAll = makeAction("selectAll", null);
	public final AbstractAction selectSimilar = makeAction("selectSimilar", null);
	public final AbstractAction unselect = makeAction("unselect", null);
	public final AbstractAction preferences = makeAction("preferences", null);

	public final AbstractAction collapse = makeAction("collapse", null);
	public final AbstractAction expand = makeAction("expand", null);

	/**
	 * addFrame has its own icon and is followed by more specific frame-adding actions, each with a
	 * separate key and icon; addShape and addAudio follow the same pattern below.
	 */
	public final AbstractAction addFrame = makeAction("addFrame", "frames/resources/frame.png");
	public final AbstractAction addFrameBlank = makeAction("addFrameBlank", "frames/resources/buttonFrameBlank.png");
	public final AbstractAction addFrameFile = makeAction("addFrameFile", "frames/resources/buttonFrameFile.png");
	public final AbstractAction addFrameFolder = makeAction("addFrameFolder", "frames/resources/buttonFrameFolder.png");
	public final AbstractAction addFrameCamera = makeAction("addFrameCamera", "frames/resources/frame_camera.png");
	public final AbstractAction addFrameP4L = makeAction("addFrameP4L", "frames/resources/frame_pics4learning.png");
	/**
	 * addFrameVBD uses frame_folder.png, a different file from the buttonFrameFolder.png used by
	 * addFrameFolder.
	 */
	public final AbstractAction addFrameVBD = makeAction("addFrameVBD", "frames/resources/frame_folder.png");
	
 
 	/**
 	 * Here too the keys differ from the field names: "batch" for openBatchConverter and
 	 * "chromakey" for doChromakeying.
 	 */
 	public final AbstractAction resize = makeAction("resize", "frames/resources/toolbarImageSize.png");
 	public final AbstractAction openBatchConverter = makeAction("batch", null);
	public final AbstractAction doChromakeying = makeAction("chromakey", "frames/resources/toolbarChromaKey.png");

	public final AbstractAction addText = makeAction("addText", "frames/resources/text.png");
	public final AbstractAction addShape = makeAction("addShape", "frames/resources/shape.png");
	public final AbstractAction addShapeRectangle = makeAction("addShapeRectangle", "frames/resources/shape_square.png");
	public final AbstractAction addShapeTriangle = makeAction("addShapeTriangle", "frames/resources/shape_triangle.png");
	public final AbstractAction addShapeCircle = makeAction("addShapeCircle", "frames/resources/shape_circle.png");
	public final AbstractAction addShapeStar = makeAction("addShapeStar", "frames/resources/shape_star.png");
	public final AbstractAction addShapePolygon = makeAction("addShapePolygon", "frames/resources/shape_polygon.png");
	/**
	 * addImage has no icon, unlike the other add actions around it.
	 */
	public final AbstractAction addImage = makeAction("addImage", null);


	/**
	 * None of the ruler and guide actions has an icon.
	 */
	public final AbstractAction showRulers = makeAction("showRulers", null);
	public final AbstractAction showGuides = makeAction("showGuides", null);
	public final AbstractAction cropToGuides = makeAction("cropToGuides", null);
	public final AbstractAction snapGuides = makeAction("snapGuides", null);
	public final AbstractAction lockGuides = makeAction("lockGuides", null);
	public final AbstractAction clearGuides = makeAction("clearGuides", null);

	public final AbstractAction addAudio = makeAction("addAudio", "frames/resources/audio.png");
	public final AbstractAction addAudioFile = makeAction("addAudioFile", "frames/resources/audio_file.png");
	public final AbstractAction addAudioRecord = makeAction("addAudioRecord", "frames/resources/audio_record.png");

	/**
	 * transition and textEffect each have their own icon.
	 */
	public final AbstractAction transition = makeAction("transition", "frames/resources/transition.png");
	public final AbstractAction textEffect = makeAction("textEffect", "frames/resources/text_effects.png");
	
	/**
	 * newGroup and rename are made last and have no icons.
	 */
	public final AbstractAction newGroup = makeAction("newGroup", null);
	public final AbstractAction rename = makeAction("rename", null);

	/**
	 * Unlike the action fields, this icon is not stored; Tech4Learning.getIcon is called on every
	 * request, with the same relative path style as the makeAction paths.
	 */
	public ImageIcon getPopupArrowIcon() { return Tech4Learning.getIcon("frames/resources/popupArrow.png"); }
}
