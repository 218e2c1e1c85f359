/*
 * A modal dialog for choosing how one or more Paintables are printed: orientation, margins, scale
 * or fit mode, and pages per sheet, with a thumbnail preview of the first sheet. Building the
 * controls ends with load(), which reads the roaming preferences into cached fields (margins in
 * points, cacheScale, pagesPerSheet, collapse flag) and copies them into the controls. One shared
 * ActionListener updates that cached state from whichever control fired, recomputes any
 * fit-to-page scale and redraws the preview through Print.print. OK and Print write the cache back
 * with save(), and Print then starts a real print job; the actionHappening flag blocks listener
 * work while load() or a handler is changing controls.
 */
package com.t4l.print;

import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.print.resources.Messages;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.IntegerPanel;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class PrintPageDialog extends JDialog
{

  /**
   * Preference key for the chosen margin unit; the value stored is the localized unit label
   * itself, later compared with inchesUnits and cmUnits.
   */
  String MARGINUNITS = "printpagedialog.marginunits";

  String pageDialog = Messages.getString("PrintPageDialog.DialogTitle"); //$NON-NLS-1$
  String pageOrientationLabel = Messages.getString("PrintPageDialog.Orientation"); //$NON-NLS-1$
  String printSizeLabel = Messages.getString("PrintPageDialog.Size"); //$NON-NLS-1$
  String maginSizeLabel = Messages.getString("PrintPageDialog.Margins"); //$NON-NLS-1$
  String pageOrientaionHorizontal = Messages.getString("PrintPageDialog.Landscape"); //$NON-NLS-1$
  String pageOrientaionVertical = Messages.getString("PrintPageDialog.Portrait"); //$NON-NLS-1$
  String printSizeScale = Messages.getString("PrintPageDialog.Scale"); //$NON-NLS-1$
  String printSizeFitToPage = Messages.getString("PrintPageDialog.FitToPage"); //$NON-NLS-1$
  String printSizeHalfPage = Messages.getString("PrintPageDialog.HalfPage"); //$NON-NLS-1$
  String marginTop = Messages.getString("PrintPageDialog.Top"); //$NON-NLS-1$
  String marginBottom = Messages.getString("PrintPageDialog.Bottom"); //$NON-NLS-1$
  String marginLeft = Messages.getString("PrintPageDialog.Left"); //$NON-NLS-1$
  String marginRight = Messages.getString("PrintPageDialog.Right"); //$NON-NLS-1$
  /**
   * These two labels are both the combo box items and the values compared to decide how margins
   * are displayed.
   */
  String inchesUnits = Messages.getString("PrintPageDialog.InchUnit"); //$NON-NLS-1$
  String cmUnits = Messages.getString("PrintPageDialog.CentimeterUnit"); //$NON-NLS-1$
  String unitsLabel = Messages.getString("PrintPageDialog.Units"); //$NON-NLS-1$
  String printMode = Messages.getString("PrintPageDialog.Mode"); //$NON-NLS-1$
  String fullPage = Messages.getString("PrintPageDialog.FullPageMode"); //$NON-NLS-1$
  String fourUp = Messages.getString("PrintPageDialog.BookletMode"); //$NON-NLS-1$
  String sixUp = Messages.getString("PrintPageDialog.ComicBookMode"); //$NON-NLS-1$
  String twelveUp = Messages.getString("PrintPageDialog.ThumbnailsMode"); //$NON-NLS-1$
  String collapseSpaceLabel = Messages.getString("PrintPageDialog.CollapseSpace"); //$NON-NLS-1$

  JButton okButton = new JButton(Messages.getString("PrintPageDialog.OKButton")); //$NON-NLS-1$
  JButton cancelButton = new JButton(Messages.getString("PrintPageDialog.CancelButton")); //$NON-NLS-1$
  JButton printButton = new JButton(Messages.getString("PrintPageDialog.PrintButton")); //$NON-NLS-1$

  JRadioButton orientationH;
  JRadioButton orientationV;
  JRadioButton sizeScale;
  JRadioButton sizePage;
  JRadioButton sizeHalf;

  JRadioButton pps1;
  JRadioButton pps4;
  JRadioButton pps6;
  JRadioButton pps12;

  JCheckBox collapseSpaceCheckbox;

  PageFormat pageFormat;

  JLabel previewLabel;

  /**
   * Percentage spinner for the manual scale; it is disabled while a fit mode computes the scale.
   */
  IntegerPanel intPanel = new IntegerPanel(10, 500, 100, 1);

  FloatTextField topMarginField;
  FloatTextField bottomMarginField;
  FloatTextField leftMarginField;
  FloatTextField rightMarginField;
  JComboBox unitComboBox;

  /**
   * Inch margins show up to two decimals and centimeter margins one, as switched in setupFields.
   */
  DecimalFormat formatter = new DecimalFormat("#.##");
  DecimalFormat cmformatter = new DecimalFormat("#.#");

  /**
   * Last percentage typed in the scale spinner, restored when the user switches back to manual
   * scale.
   */
  int scaleCache = 100;

  Print print;

  ImageIcon preview;

  /**
   * Pixel size of the preview page; the longer side is always 200.
   */
  int ppWidth;
  int ppHeight;

  String mUnits;
  /**
   * Margins in points (1/72 inch), kept in the portrait Paper's coordinates whatever the
   * orientation, because they are passed straight to Paper.setImageableArea.
   */
  float mleft;
  float mtop;
  float mright;
  float mbottom;
  double ppScale = 1d;

  /**
   * Scale factor handed to Print, where 1.0 means 100 percent.
   */
  float cacheScale;
  int cacheOrientation;
  /**
   * Expected to be 1, 4, 6 or 12, matching the pages-per-sheet radio buttons.
   */
  int pagesPerSheet;

  boolean scalePage;
  boolean collapseSpace;
  boolean scaleHalfPage;

  /**
   * Padding for the option panels; on Mac it becomes 3 pixels on each side.
   */
  Insets insets = new Insets(0, 0, 0, 0);

  ApplicationFrame owner;
  /**
   * Chooses whether the size panel or the pages-per-sheet panel is built, and is passed to Print
   * as its scaling flag.
   */
  boolean showScale = true;

  public PrintPageDialog(ApplicationFrame owner, Paintable paintable[], boolean showScale)
  {
    // The paintables are set after initialize so that the controls already exist when setPaintable
    // calls load and updatePreview.
    super(owner);

    this.owner = owner;
    this.showScale = showScale;

    initialize();
    setPaintable(paintable);
  }

  public PrintPageDialog(ApplicationFrame owner)
  {
    super(owner);

    this.owner = owner;

    initialize();
  }

  private void initialize()
  {
    setTitle(pageDialog);
    setModal(true);
    setResizable(false);

    if (Misc.usingMac)
    {
      insets = new Insets(3, 3, 3, 3);
    }

    // Print starts with no paintable; until setPaintable runs, calculateScale returns 1 if
    // getPaintable gives null.
    print = new Print(null);
    PrinterJob printerJob = PrinterJob.getPrinterJob();
    // The printer's default page supplies the paper size and the fallback margins read in load.
    pageFormat = printerJob.defaultPage();

    // contentPane both builds the controls and calls load, so it must run before pack and before
    // any setPaintable call.
    setContentPane(contentPane());

    pack();
    pack();
    setLocationRelativeTo(null);
  }

  public void setPaintable(Paintable paintable)
  {
    setPaintable(new Paintable[]
    { paintable });
  }

  public void setPaintable(Paintable paintable[])
  {
    // The preview is redrawn after load so it shows the stored settings for the new paintables.
    print.setPaintable(paintable);
    load();
    updatePreview();
  }

  private void load()
  {
    // Set so that any action events raised by the setters below are ignored by the shared
    // listener.
    actionHappening = true;

    int torientation = PreferenceManager.roaming.getInt(Print.ORIENTATION, PageFormat.LANDSCAPE);
    orientationH.setSelected(torientation == PageFormat.LANDSCAPE);
    orientationV.setSelected(torientation == PageFormat.PORTRAIT);

    Paper paper = pageFormat.getPaper();
    // Fallback margins come from the default paper: right is paper width minus imageable width
    // minus imageable X, e.g. 612 - 540 - 36 = 36 points.
    mleft = PreferenceManager.roaming.getFloat(Print.MARGIN_LEFT, (float) paper.getImageableX());
    mtop = PreferenceManager.roaming.getFloat(Print.MARGIN_TOP, (float) paper.getImageableY());
    mright = PreferenceManager.roaming.getFloat(Print.MARGIN_RIGHT, (float) (paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
    mbottom = PreferenceManager.roaming.getFloat(Print.MARGIN_BOTTOM, (float) (paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));

    // The fit scales below are computed from the stored orientation and margins.
    cacheOrientation = torientation;

    scalePage = PreferenceManager.roaming.getBoolean(Print.SCALETOFITPAGE, true);
    scaleHalfPage = PreferenceManager.roaming.getBoolean(Print.SCALETOHALFPAGE, false);
    if (scalePage)
    {
      // In fit modes the spinner shows the computed scale truncated to a whole percent, e.g. 0.735
      // shows as 73.
      cacheScale = calculateScale(1f);
      intPanel.setEnabled(false);
      intPanel.setInt((int) (cacheScale * 100f));
      sizePage.setSelected(true);
    } else if (scaleHalfPage)
    {
      cacheScale = calculateScale(0.5f);
      intPanel.setEnabled(false);
      intPanel.setInt((int) (cacheScale * 100f));
      sizeHalf.setSelected(true);
    } else
    {
      // Manual mode uses the stored scale, or scaleCache as a fraction (100 gives 1.0) when none
      // is stored.
      cacheScale = PreferenceManager.roaming.getFloat(Print.SCALE, scaleCache * 0.01f);
      intPanel.setInt((int) (cacheScale * 100f));
      sizeScale.setSelected(true);
    }

    mUnits = PreferenceManager.roaming.getString(MARGINUNITS, inchesUnits);
    // Any stored unit other than cmUnits is treated as inches by setupFields.
    unitComboBox.setSelectedItem(mUnits);

    // load pages per sheet
    pagesPerSheet = PreferenceManager.roaming.getInt(Print.COLUMNS, 1) * PreferenceManager.roaming.getInt(Print.ROWS, 1);
    collapseSpace = PreferenceManager.roaming.getBoolean(Print.COLLAPSESPACE, true);

    setupFields();
    actionHappening = false;
  }

  private void setupFields()
  {
    // Changing only the display format and step size leaves the margins themselves untouched,
    // since they stay in points.
    if (mUnits.equals(cmUnits))
    {
      topMarginField.setNumberFormat(cmformatter);
      bottomMarginField.setNumberFormat(cmformatter);
      leftMarginField.setNumberFormat(cmformatter);
      rightMarginField.setNumberFormat(cmformatter);

      topMarginField.setStepSize(1f);
      bottomMarginField.setStepSize(1f);
      leftMarginField.setStepSize(1f);
      rightMarginField.setStepSize(1f);
    } else
    {
      topMarginField.setNumberFormat(formatter);
      bottomMarginField.setNumberFormat(formatter);
      leftMarginField.setNumberFormat(formatter);
      rightMarginField.setNumberFormat(formatter);

      topMarginField.setStepSize(0.1f);
      bottomMarginField.setStepSize(0.1f);
      leftMarginField.setStepSize(0.1f);
      rightMarginField.setStepSize(0.1f);
    }

    // Points are divided by 72 for inches and by 28 for centimeters, e.g. 72 points shows as 1.0
    // inch or about 2.6 cm.
    float d = 72.0f;
    if (mUnits.equals(cmUnits))
    {
      d = 28f;
    }

    // In landscape each field shows the paper margin that ends up on that side of the turned page,
    // so the top field shows mleft and the left field shows mbottom.
    if (cacheOrientation == PageFormat.PORTRAIT)
    {
      topMarginField.setFloat(mtop / d);
      bottomMarginField.setFloat(mbottom / d);
      leftMarginField.setFloat(mleft / d);
      rightMarginField.setFloat(mright / d);
    } else
    {
      topMarginField.setFloat(mleft / d);
      bottomMarginField.setFloat(mright / d);
      leftMarginField.setFloat(mbottom / d);
      rightMarginField.setFloat(mtop / d);
    }

    // If the stored grid gives none of 1, 4, 6 or 12, no pages-per-sheet button is selected.
    pps1.setSelected(pagesPerSheet == 1);
    pps4.setSelected(pagesPerSheet == 4);
    pps6.setSelected(pagesPerSheet == 6);
    pps12.setSelected(pagesPerSheet == 12);

    collapseSpaceCheckbox.setSelected(collapseSpace);
  }

  private void save()
  {
    PreferenceManager.roaming.setInt(Print.ORIENTATION, cacheOrientation);

    PreferenceManager.roaming.setFloat(Print.SCALE, cacheScale);
    // The scaling flag written is showScale, whichever panel the user saw.
    PreferenceManager.roaming.setBoolean(Print.SCALING, showScale);
    PreferenceManager.roaming.setBoolean(Print.SCALETOFITPAGE, scalePage);
    PreferenceManager.roaming.setBoolean(Print.SCALETOHALFPAGE, scaleHalfPage);

    PreferenceManager.roaming.setString(MARGINUNITS, mUnits);
    PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, mleft);
    PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, mtop);
    PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, mright);
    PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM, mbottom);

    // The selected button is turned back into a grid, 4 as 2x2, 6 as 2x3 and 12 as 3x4; with none
    // selected the stored grid is left alone.
    if (pps1.isSelected())
    {
      PreferenceManager.roaming.setInt(Print.COLUMNS, 1);
      PreferenceManager.roaming.setInt(Print.ROWS, 1);
    } else if (pps4.isSelected())
    {
      PreferenceManager.roaming.setInt(Print.COLUMNS, 2);
      PreferenceManager.roaming.setInt(Print.ROWS, 2);

    } else if (pps6.isSelected())
    {
      PreferenceManager.roaming.setInt(Print.COLUMNS, 2);
      PreferenceManager.roaming.setInt(Print.ROWS, 3);
    } else if (pps12.isSelected())
    {
      PreferenceManager.roaming.setInt(Print.COLUMNS, 3);
      PreferenceManager.roaming.setInt(Print.ROWS, 4);
    }
    PreferenceManager.roaming.setBoolean(Print.COLLAPSESPACE, collapseSpace);

  }

  private void updatePreview()
  {
    // Preview is null only before contentPane has run, so early calls draw nothing.
    if (preview == null)
    {
      return;
    }

    // The shared PageFormat is brought to the cached orientation first so its width, height and
    // imageable bounds below are seen in that orientation.
    if (pageFormat.getOrientation() != cacheOrientation)
    {
      try
      {
        // PageFormat.setOrientation throws IllegalArgumentException for values other than its
        // orientation constants; here that is only logged.
        pageFormat.setOrientation(cacheOrientation);
      } catch (IllegalArgumentException e)
      {
        System.err.println("Unknown Page Orientation " + cacheOrientation + " passed to Print.");
      }
    }

    Paper paper = pageFormat.getPaper();
    // The paper's imageable area is rebuilt from the cached margins, truncated to whole points,
    // e.g. 612 - 36 - 36 = 540 wide.
    int imageableWidth = (int) (paper.getWidth() - mright - mleft);
    int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
    paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
    pageFormat.setPaper(paper);

    double pWidth = pageFormat.getWidth();
    double pHeight = pageFormat.getHeight();

    double piWidth = pageFormat.getImageableWidth();
    double piHeight = pageFormat.getImageableHeight();

    double px = pageFormat.getImageableX();
    double py = pageFormat.getImageableY();

    // The longer page side is drawn 200 pixels long, e.g. a 612 x 792 page gives ppScale 0.773 and
    // a 154 x 200 preview.
    if (pWidth > pHeight)
    {
      ppScale = pHeight / pWidth;
      ppWidth = 200;
      ppHeight = (int) (ppScale * 200d);

    } else
    {
      ppScale = pWidth / pHeight;
      ppHeight = 200;
      ppWidth = (int) (ppScale * 200d);
    }

    // Five extra pixels leave room for the gray shadow, drawn offset by 5 before the white page is
    // painted over it.
    BufferedImage b = ImageUtilities.checkoutImage(ppWidth + 5, ppHeight + 5, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = b.createGraphics();
    g.setColor(Color.lightGray);
    g.fillRect(5, 5, ppWidth, ppHeight);
    g.setColor(Color.white);
    g.fillRect(0, 0, ppWidth, ppHeight);
    g.setClip(0, 0, ppWidth, ppHeight);

    // Points map to preview pixels separately on each axis, so Print draws the page in its own
    // point coordinates.
    double ratiox = (double) ppWidth / pWidth;
    double ratioy = (double) ppHeight / pHeight;
    AffineTransform t = AffineTransform.getScaleInstance(ratiox, ratioy);
    g.setTransform(t);

    this.print.setScale(cacheScale);
    this.print.setScaling(showScale);
    // pagesPerSheet = columns * rows;
    if (pagesPerSheet == 1)
    {
      this.print.setColumns(1);
      this.print.setRows(1);
    } else if (pagesPerSheet == 4)
    {
      this.print.setColumns(2);
      this.print.setRows(2);
    } else if (pagesPerSheet == 6)
    {
      this.print.setColumns(2);
      this.print.setRows(3);
    } else if (pagesPerSheet == 12)
    {
      this.print.setColumns(3);
      this.print.setRows(4);
    }
    this.print.setCollapseSpace(collapseSpace);

    // Only page index 0 is drawn, so the preview shows the first sheet.
    this.print.print(g, pageFormat, 0);

    g.setColor(Color.cyan);
    // The cyan outline marks the imageable area, i.e. the margins, on top of the drawn content.
    g.drawRect((int) px, (int) py, (int) piWidth, (int) piHeight);
    g.dispose();

    preview.setImage(b);

    previewLabel.setIcon(preview);
    previewLabel.revalidate();
    ImageUtilities.checkinImage(b);

    repaint();
  }

  /**
   * Guard shared by load and the listener; while true, action events are ignored, so setters
   * called during a handler do not run the handler again.
   */
  boolean actionHappening = false;

  ActionListener actionListener = new ActionListener()
  {

    public void actionPerformed(ActionEvent e)
    {
      if (actionHappening)
      {
        return;
      }

      actionHappening = true;

      // Typed margins are converted back to points with the same divisors setupFields uses, e.g.
      // 1.5 inches becomes 108 points.
      float d = 72.0f;
      if (mUnits.equals(cmUnits))
      {
        d = 28f;
      }

      Object obj = e.getSource();
      if (obj == orientationH)
      {
        // The orientation is changed first because calculateScale uses the rotated margins and
        // page size.
        setOrientation(PageFormat.LANDSCAPE);
        calculateScale();
      } else if (obj == orientationV)
      {
        setOrientation(PageFormat.PORTRAIT);
        calculateScale();
      } else if (obj == sizeScale)
      {
        // Manual scale takes back the last typed percentage rather than the stored scale.
        intPanel.setEnabled(true);
        intPanel.setInt(scaleCache);
        cacheScale = scaleCache * 0.01f;
        scalePage = false;
        scaleHalfPage = false;
      } else if (obj == sizePage)
      {
        scalePage = true;
        scaleHalfPage = false;
        calculateScale();
      } else if (obj == sizeHalf)
      {
        scalePage = false;
        scaleHalfPage = true;
        calculateScale();
      } else if (obj == intPanel)
      {
        scaleCache = intPanel.getInt();
        cacheScale = scaleCache * 0.01f;
      } else if (obj == topMarginField)
      {
        // In landscape each field writes the paper margin it displays, the same mapping
        // setupFields uses, e.g. the top field sets mleft.
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mtop = topMarginField.getFloat() * d;
        } else
        {
          mleft = topMarginField.getFloat() * d;
        }
        // A margin change alters the imageable area, so a fit-to-page or half-page scale must be
        // recomputed.
        calculateScale();
      } else if (obj == bottomMarginField)
      {
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mbottom = bottomMarginField.getFloat() * d;
        } else
        {
          mright = bottomMarginField.getFloat() * d;
        }
        calculateScale();
      } else if (obj == leftMarginField)
      {
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mleft = leftMarginField.getFloat() * d;
        } else
        {
          mbottom = leftMarginField.getFloat() * d;
        }
        calculateScale();
      } else if (obj == rightMarginField)
      {
        if (cacheOrientation == PageFormat.PORTRAIT)
        {
          mright = rightMarginField.getFloat() * d;
        } else
        {
          mtop = rightMarginField.getFloat() * d;
        }
        calculateScale();
      } else if (obj == pps1)
      {
        pagesPerSheet = 1;
      } else if (obj == pps4)
      {
        pagesPerSheet = 4;
      } else if (obj == pps6)
      {
        pagesPerSheet = 6;
      } else if (obj == pps12)
      {
        pagesPerSheet = 12;
      } else if (obj == collapseSpaceCheckbox)
      {
        collapseSpace = collapseSpaceCheckbox.isSelected();
      } else if (obj == okButton)
      {
        save();
        setVisible(false);
      } else if (obj == cancelButton)
      {
        setVisible(false);
      } else if (obj == printButton)
      {
        save();
        setVisible(false);

        // On Mac the job starts only after 750 ms, polled in 100 ms sleeps, before printing.
        if (OSTricks.usingMac)
        {
          // on Mac, wait 750 ms before starting the print job
          long t = System.currentTimeMillis();
          while (System.currentTimeMillis() - t < 750)
          {
            try
            {
              Thread.sleep(100);
            } catch (InterruptedException e2)
            {
              e2.printStackTrace();
            }
          }
        }

        try
        {
          // The real job uses the settings just saved to preferences and the same paintables as
          // the preview.
          Print.printPaintable(owner, print.getPaintable(), false);
        } catch (Exception e1)
        {
          e1.printStackTrace();
        }
      }

      // Every handled event, including the close buttons, ends with a preview redraw and clears
      // the guard.
      updatePreview();
      actionHappening = false;
    }
  };

  ItemListener itemListener = new ItemListener()
  {

    public void itemStateChanged(ItemEvent e)
    {
      // Selection changes fire for both the old and new item; the equality check makes the second
      // event do nothing.
      String tunits = (String) unitComboBox.getSelectedItem();
      if (mUnits.equals(tunits))
      {
        return;
      }

      mUnits = tunits;
      // Only the display changes; the margins in points stay as they were, e.g. 72 points shows as
      // 1.0 inch and then about 2.6 cm.
      setupFields();
    }
  };

  private void setOrientation(int orientation)
  {
    // Choosing the orientation already in use must not rotate the margins again.
    if (cacheOrientation == orientation)
    {
      return;
    }

    cacheOrientation = orientation;
    pageFormat.setOrientation(cacheOrientation);

    float t;

    // The margins rotate so each on-screen field keeps its value: going to landscape, mleft takes
    // the old mtop, which the top field then shows.
    if (cacheOrientation == PageFormat.PORTRAIT)
    {
      t = mleft;
      mleft = mbottom;
      mbottom = mright;
      mright = mtop;
      mtop = t;
    } else
    {
      t = mtop;
      mtop = mright;
      mright = mbottom;
      mbottom = mleft;
      mleft = t;
    }
  }

  /**
   * Does nothing in manual scale mode; in a fit mode it stores the computed scale and shows it in
   * the disabled spinner.
   */
  private void calculateScale()
  {
    if (scalePage)
    {
      float s = calculateScale(1f);
      cacheScale = s;
      intPanel.setEnabled(false);
      intPanel.setInt((int) (s * 100f));
    } else if (scaleHalfPage)
    {
      float s = calculateScale(0.5f);
      cacheScale = s;
      intPanel.setEnabled(false);
      intPanel.setInt((int) (s * 100f));
    }
  }

  /**
   * The argument is the share of the imageable area to fill: 1 for fit to page, 0.5 for half page.
   */
  private float calculateScale(float scale)
  {
    if (print == null)
    {
      return 1f;
    }

    Paintable paintable[] = print.getPaintable();

    if (paintable == null)
    {
      return 1f;
    }

    // As in updatePreview, PageFormat and Paper are synced to the cached orientation and margins
    // first, so these fit calculations see the current settings.
    if (pageFormat.getOrientation() != cacheOrientation)
    {
      try
      {
        pageFormat.setOrientation(cacheOrientation);
      } catch (IllegalArgumentException e)
      {
        System.err.println("Unknown Page Orientation " + cacheOrientation + " passed to Print.");
      }
    }

    Paper paper = pageFormat.getPaper();
    int imageableWidth = (int) (paper.getWidth() - mright - mleft);
    int imageableHeight = (int) (paper.getHeight() - mbottom - mtop);
    paper.setImageableArea(mleft, mtop, imageableWidth, imageableHeight);
    pageFormat.setPaper(paper);

    double pwidth = pageFormat.getImageableWidth() * scale;
    double pheight = pageFormat.getImageableHeight() * scale;

    // Only the first paintable is measured; the smaller ratio keeps both sides inside the area,
    // e.g. 540 x 720 points for 1080 x 720 gives min(0.5, 1.0) = 0.5.
    double ratiox = pwidth / (double) paintable[0].getWidth();
    double ratioy = pheight / (double) paintable[0].getHeight();
    double ratio = Math.min(ratiox, ratioy);

    // For a VisualCanvas the ratio is divided by 72 / resolution, e.g. at 144 that is 0.5, so the
    // scale doubles.
    if ((paintable[0] instanceof VisualCanvas))
    {
      // ok, we can try to adjust page setting for resolution.
      VisualCanvas vc = (VisualCanvas) paintable[0];
      double res = vc.getResolution();
      double pointsPerPixel = 72d / res;
      ratio = ratio / pointsPerPixel;
    }

    return (float) ratio;
  }

  private JPanel contentPane()
  {

    // A 100 x 100 placeholder icon lets the preview label be laid out before the first real
    // preview is drawn.
    preview = new ImageIcon();
    BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
    preview.setImage(bi);

    orientationH = new JRadioButton(pageOrientaionHorizontal);
    orientationV = new JRadioButton(pageOrientaionVertical);
    // Each ButtonGroup keeps its radio buttons mutually exclusive; the single listener tells them
    // apart by event source.
    ButtonGroup g = new ButtonGroup();
    g.add(orientationH);
    g.add(orientationV);

    orientationH.addActionListener(actionListener);
    orientationV.addActionListener(actionListener);

    sizeScale = new JRadioButton(printSizeScale);
    sizePage = new JRadioButton(printSizeFitToPage);
    sizeHalf = new JRadioButton(printSizeHalfPage);

    ButtonGroup sg = new ButtonGroup();
    sg.add(sizeScale);
    sg.add(sizePage);
    sg.add(sizeHalf);

    sizeScale.addActionListener(actionListener);
    sizePage.addActionListener(actionListener);
    sizeHalf.addActionListener(actionListener);

    intPanel.addActionListener(actionListener);

    pps1 = new JRadioButton(fullPage);
    pps4 = new JRadioButton(fourUp);
    pps6 = new JRadioButton(sixUp);
    pps12 = new JRadioButton(twelveUp);
    ButtonGroup ppsg = new ButtonGroup();
    ppsg.add(pps1);
    ppsg.add(pps4);
    ppsg.add(pps6);
    ppsg.add(pps12);
    pps1.addActionListener(actionListener);
    pps4.addActionListener(actionListener);
    pps6.addActionListener(actionListener);
    pps12.addActionListener(actionListener);

    collapseSpaceCheckbox = new JCheckBox(collapseSpaceLabel);
    collapseSpaceCheckbox.addActionListener(actionListener);

    unitComboBox = new JComboBox<String>();
    unitComboBox.addItem(inchesUnits);
    unitComboBox.addItem(cmUnits);
    // Units use an ItemListener because a unit change only re-displays the margin fields and does
    // not redraw the preview.
    unitComboBox.addItemListener(itemListener);

    topMarginField = new FloatTextField(4, 0f, 10f);
    bottomMarginField = new FloatTextField(4, 0f, 10f);
    leftMarginField = new FloatTextField(4, 0f, 10f);
    rightMarginField = new FloatTextField(4, 0f, 10f);

    topMarginField.setNumberFormat(formatter);
    bottomMarginField.setNumberFormat(formatter);
    leftMarginField.setNumberFormat(formatter);
    rightMarginField.setNumberFormat(formatter);

    topMarginField.setStepSize(0.1f);
    bottomMarginField.setStepSize(0.1f);
    leftMarginField.setStepSize(0.1f);
    rightMarginField.setStepSize(0.1f);

    topMarginField.addActionListener(actionListener);
    bottomMarginField.addActionListener(actionListener);
    leftMarginField.addActionListener(actionListener);
    rightMarginField.addActionListener(actionListener);

    // Enter in the dialog triggers the Print button.
    getRootPane().setDefaultButton(printButton);

    okButton.addActionListener(actionListener);
    cancelButton.addActionListener(actionListener);
    printButton.addActionListener(actionListener);

    GridBagConstraints gbc = new GridBagConstraints();

    JPanel p = new JPanel(new GridBagLayout());

    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 1;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 1;
    gbc.weighty = 1;
    // The preview fills the top row across both columns; orientation and margins go below it, with
    // the margins panel two rows tall beside orientation and the size or pages-per-sheet panel.
    p.add(previewPanel(), gbc);

    gbc.gridwidth = 1;
    gbc.gridy++;
    gbc.weighty = 0;
    p.add(orientationPanel(), gbc);

    gbc.gridx++;
    gbc.gridheight = 2;
    p.add(marginsPanel(), gbc);

    gbc.gridx = 0;
    gbc.gridheight = 1;
    gbc.weightx = 0;
    gbc.gridy++;
    // The size panel and the pages-per-sheet panel share one cell, so only one of them is ever
    // shown.
    if (showScale)
    {
      p.add(sizePanel(), gbc);
    } else
    {
      p.add(pagesPerSheetPanel(), gbc);
    }

    gbc.weightx = 1;
    gbc.gridwidth = 2;
    gbc.gridx = 0;
    gbc.gridy++;
    p.add(buttonsPanel(), gbc);

    // load runs here because every control it fills has now been created.
    load();
    return p;
  }

  private JPanel buttonsPanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.WEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    p.add(printButton, gbc);
    gbc.gridx++;
    gbc.anchor = GridBagConstraints.CENTER;
    p.add(cancelButton, gbc);
    gbc.gridx++;
    gbc.anchor = GridBagConstraints.EAST;
    p.add(okButton, gbc);

    // The three buttons are given equal sizes.
    MiscAWT.equalizeButtons(new JComponent[]
    { okButton, cancelButton, printButton });

    return p;
  }

  private JPanel previewPanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    // The fixed panel size leaves room for the preview image, whose long side is 200 pixels plus a
    // 5-pixel shadow.
    p.setPreferredSize(new Dimension(350, 250));
    Color bkgnd = MiscAWT.getDarkenedBackgroundColor();
    RoundedBorder roundedBorder = new RoundedBorder(bkgnd);
    p.setBorder(roundedBorder);
    MiscAWT.tintPanel(p, bkgnd);
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    previewLabel = new JLabel(preview);
    p.add(previewLabel);
    return p;
  }

  private JPanel orientationPanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createTitledBorder(pageOrientationLabel));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = insets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;
    p.add(orientationH, gbc);
    gbc.gridx++;
    p.add(orientationV, gbc);
    gbc.gridx++;
    gbc.weightx = 1;
    // The empty weighted panel takes the spare width so the radio buttons stay at the left.
    p.add(new JPanel(), gbc);
    return p;
  }

  private JPanel pagesPerSheetPanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createTitledBorder(printMode));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = insets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridy = 0;
    p.add(pps1, gbc);
    gbc.gridy++;
    p.add(pps4, gbc);
    gbc.gridy++;
    p.add(pps6, gbc);
    gbc.gridy++;
    p.add(pps12, gbc);
    gbc.gridy++;
    p.add(collapseSpaceCheckbox, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    // A trailing empty panel with vertical weight keeps the options packed at the top.
    p.add(new JPanel(), gbc);
    return p;

  }

  private JPanel sizePanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createTitledBorder(printSizeLabel));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = insets;
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 1;
    gbc.weighty = 0;
    gbc.gridy = 0;
    p.add(sizeScale, gbc);
    gbc.gridx++;
    // The spinner sits to the right of the manual scale button; the fit options below span both
    // columns.
    p.add(intPanel, gbc);
    gbc.gridy++;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    p.add(sizePage, gbc);
    gbc.gridy++;
    p.add(sizeHalf, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    p.add(new JPanel(), gbc);
    return p;
  }

  private JPanel marginsPanel()
  {
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(BorderFactory.createTitledBorder(maginSizeLabel));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.EAST;
    gbc.fill = GridBagConstraints.NONE;
    gbc.gridheight = 1;
    gbc.gridwidth = 1;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.insets = new Insets(3, 3, 3, 3);
    gbc.ipadx = 0;
    gbc.ipady = 0;
    gbc.weightx = 0;
    gbc.weighty = 0;

    // Labels run left, top, right, bottom in the first column, with the matching fields in the
    // second.
    p.add(new JLabel(unitsLabel), gbc);
    gbc.gridy++;
    p.add(new JLabel(marginLeft), gbc);
    gbc.gridy++;
    p.add(new JLabel(marginTop), gbc);
    gbc.gridy++;
    p.add(new JLabel(marginRight), gbc);
    gbc.gridy++;
    p.add(new JLabel(marginBottom), gbc);

    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridy = 0;
    gbc.weightx = 1;
    gbc.gridx++;
    p.add(unitComboBox, gbc);
    gbc.gridy++;
    p.add(leftMarginField, gbc);
    gbc.gridy++;
    p.add(topMarginField, gbc);
    gbc.gridy++;
    p.add(rightMarginField, gbc);
    gbc.gridy++;
    p.add(bottomMarginField, gbc);
    gbc.gridy++;
    gbc.weighty = 1;
    p.add(new JPanel(), gbc);
    return p;
  }

  public void setVisible(boolean b)
  {
    // Because the dialog is modal, super.setVisible(true) blocks until the dialog is hidden, so
    // the reload and redraw below run after it closes and replace any unsaved edits with the
    // stored preferences.
    super.setVisible(b);
    if (b)
    {
      load();
      updatePreview();
    }
  }

}
