/*
 * Declares the export dialog's actions on ActionList: its resource path, two tool actions built by
 * makeAction from a key and an icon path, and a popup-arrow icon.
 */
package com.t4l.io.export;

import com.t4l.Tech4Learning;
import com.t4l.util.ActionList;

import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

public class ExportDialogActions extends ActionList
{

    @Override
    public String getResourceFilePath()
    {
        return "com/t4l/io/export/resources/actionlist";
    }

    public ExportDialogActions(boolean defaultActionsPracticalToAdd,
                               ActionListener actionListener)
    {
        super(defaultActionsPracticalToAdd, actionListener);
    }

    /**
     * Field initializers like these run only after the ActionList constructor has returned.
     */
    public final AbstractAction magnifyTool = makeAction("arrowTool",
        "io/export/resources/toolMagnify.png");
    public final AbstractAction handTool = makeAction("handTool",
        "io/export/resources/hand.png");

    public ImageIcon getPopupArrowIcon()
    {
        return Tech4Learning.getIcon("io/export/resources/popupArrow.png");
    }
}
