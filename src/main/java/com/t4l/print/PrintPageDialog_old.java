/*
 * A modal page-setup dialog reads print options from roaming preferences, lets the user edit them,
 * and previews the result as a thumbnail of the first sheet. Margins are held as points in mleft,
 * mtop, mright and mbottom, and the scale is held in cacheScale. load() copies preferences into
 * these fields and widgets, the shared actionListener updates them from each control, and
 * updatePreview() pushes them into the PageFormat and the Print object. Every handled event
 * redraws the preview. OK and Print write the state back through save(), while Cancel only hides
 * the dialog, and setVisible(true) reloads from preferences.
 */
package com.t4l.print;

import com.t4l.Misc;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.border.RoundedBorder;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.IntegerPanel;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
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

public class PrintPageDialog_old extends JDialog {

	/**
	 * Preference keys owned by this dialog; the other options use the key constants on Print.
	 */
	String SCALETOFITPAGE = "printpagedialog.scaletofitpage";
	String SCALETOHALFPAGE = "printpagedialog.scaletohalfpage";
	String MARGINUNITS = "printpagedialog.marginunits";

	String pageDialog = "Page Options";
	String pageOrientationLabel = "Page Orientation";	
	String printSizeLabel = "Print Size";
	String maginSizeLabel = "Page Margins";
	
	String pageOrientaionHorizontal = "Landscape";
	String pageOrientaionVertical = "Portrait";

	String printSizeScale = "Scale %:";
	String printSizeFitToPage = "Fit To Page";
	String printSizeHalfPage = "Half Page";

	String marginTop = "Top:",marginBottom = "Bottom:",marginLeft = "Left:",marginRight = "Right:";
	String inchesUnits = "inch", cmUnits = "cm", unitsLabel = "Units:";
	
	String printMode = "Print Mode";
	String fullPage = "Full Page";
	String fourUp = "Booklet (4 per page)";
	String sixUp = "Comic Book (6 per page)";
	String twelveUp = "Thumbnails (12 per page)";	

	String collapseSpaceLabel = "Collapse Space";
	
	JButton okButton = new JButton("OK");
	JButton cancelButton= new JButton("Cancel");
	JButton printButton = new JButton("Print");

	JRadioButton orientationH,orientationV;
	JRadioButton sizeScale,sizePage,sizeHalf;
	
	JRadioButton pps1,pps4,pps6,pps12;
	JCheckBox collapseSpaceCheckbox;

	PageFormat pageFormat;
	JLabel previewLabel;
	/**
	 * Drives the manual scale percentage; it is disabled and filled with the computed value while
	 * a fit mode is chosen.
	 */
	IntegerPanel intPanel = new IntegerPanel(10,500,100,1);	

	FloatTextField topMarginField, bottomMarginField, leftMarginField, rightMarginField;

	JComboBox<String> unitComboBox;
	
	/**
	 * Inch margins are shown with two decimals and centimetre margins with one, matching the step
	 * sizes set in setupFields.
	 */
	DecimalFormat formatter = new DecimalFormat("#.##");
	DecimalFormat cmformatter = new DecimalFormat("#.#");
	/**
	 * The last manual percentage, kept so that choosing the Scale option again after a fit mode
	 * restores it.
	 */
	int scaleCache = 100;

	Print print;
	ImageIcon preview;
	/**
	 * Pixel size of the white page drawn in the preview, with the longer side fixed at 200.
	 */
	int ppWidth, ppHeight;
	
	String mUnits;
	/**
	 * Margins in points measured on the sheet in its current orientation; setOrientation rotates
	 * them whenever the orientation flips.
	 */
	float mleft,mtop,mright,mbottom;
	double ppScale = 1.0;
	
	/**
	 * Scale handed to Print, as a factor where 1.0 means 100%.
	 */
	float cacheScale; 
	int cacheOrientation;

	int pagesPerSheet;
	
	boolean scalePage;
	boolean collapseSpace;
	boolean scaleHalfPage; 

	Insets insets = new Insets(0,0,0,0);
	boolean showScale = true;

	/**
	 * showScale must be set before initialize(), because contentPane() reads it to choose between
	 * the size panel and the pages-per-sheet panel.
	 */
	public PrintPageDialog_old(Frame owner, Paintable[] paintable, boolean showScale) {
		super(owner);
		this.showScale = showScale;
		initialize();
		setPaintable(paintable);
	}

	/**
	 * This constructor leaves showScale true and sets no paintable, so the fit scales stay at 1.0
	 * until setPaintable is called.
	 */
	public PrintPageDialog_old(Frame owner) {
		super(owner);
		initialize();
	}
	
	private void initialize() {

		setTitle(pageDialog);
		setModal(true);
		setResizable(false);		

		if (Misc.usingMac)
			insets = new Insets(3,3,3,3);
		
		// The Print object is made here and only gets content in setPaintable; calculateScale
		// returns 1.0 while it has none.
		print = new Print(null);

		PrinterJob printerJob = PrinterJob.getPrinterJob();

		// Starts from the printer's default page, whose paper also supplies the default margins in
		// load().
		pageFormat = printerJob.defaultPage();
		
		// contentPane() builds every widget and then calls load(), so all widgets must exist
		// before any preference is applied.
		setContentPane(contentPane());
		
		this.pack();
		this.pack();
		setLocationRelativeTo(null);
	}
	
	public void setPaintable(Paintable paintable) {
		setPaintable(new Paintable[] { paintable });
	}
	
	/**
	 * Loading again after the paintable is set lets the fit scales be computed against the real
	 * content size instead of the 1.0 fallback.
	 */
	public void setPaintable(Paintable[] paintable) {
		print.setPaintable(paintable);
		load();
		updatePreview();
	}
	
	/**
	 * Copies stored preferences into the fields and widgets; the listener sees actionHappening as
	 * true, so it ignores any events these programmatic changes fire.
	 */
	private void load() {
	
		actionHappening = true;

		int torientation = PreferenceManager.roaming.getInt(Print.ORIENTATION, PageFormat.LANDSCAPE);
		orientationH.setSelected(torientation == PageFormat.LANDSCAPE);
		orientationV.setSelected(torientation == PageFormat.PORTRAIT);

		Paper paper = pageFormat.getPaper();
		// Each default margin is the space the default paper leaves around its imageable area,
		// e.g. for an imageable area starting at x = 72 on a 612 point wide sheet that is 468
		// wide, both the left and right margins default to 72.
		mleft = PreferenceManager.roaming.getFloat(Print.MARGIN_LEFT, (float)paper.getImageableX());
		mtop = PreferenceManager.roaming.getFloat(Print.MARGIN_TOP, (float)paper.getImageableY());
		mright = PreferenceManager.roaming.getFloat(Print.MARGIN_RIGHT, (float)(paper.getWidth() - paper.getImageableWidth() - paper.getImageableX()));
		mbottom = PreferenceManager.roaming.getFloat(Print.MARGIN_BOTTOM, (float)(paper.getHeight() - paper.getImageableHeight() - paper.getImageableY()));
		
		// The fit scales below are computed from the stored orientation and margins.
		cacheOrientation = torientation;
		
		// Fit to page wins over half page when both flags are stored as true.
		scalePage = PreferenceManager.roaming.getBoolean(SCALETOFITPAGE, true);
		scaleHalfPage = PreferenceManager.roaming.getBoolean(SCALETOHALFPAGE, false);
		
		if (scalePage) {
			
			cacheScale = calculateScale(1);
			intPanel.setEnabled(false);
			intPanel.setInt((int)(cacheScale*100));
			sizePage.setSelected(true);
			
		}  else if (scaleHalfPage) {
			
			cacheScale = calculateScale(0.5f);
			intPanel.setEnabled(false);
			intPanel.setInt((int)(cacheScale*100));
			sizeHalf.setSelected(true);
			
		} else {
			// The stored scale is a factor and the panel shows a percentage, e.g. 0.75 becomes 75.
			cacheScale = PreferenceManager.roaming.getFloat(Print.SCALE, scaleCache*0.01f);
			intPanel.setInt((int)(cacheScale*100));
			sizeScale.setSelected(true);
		}
		
		mUnits = PreferenceManager.roaming.getString(MARGINUNITS, inchesUnits);
		unitComboBox.setSelectedItem(mUnits);
		
		// Stored as columns and rows; the product selects one of the four layout buttons, and any
		// other product leaves all four unselected.
		pagesPerSheet = PreferenceManager.roaming.getInt(Print.COLUMNS,1) * PreferenceManager.roaming.getInt(Print.ROWS,1);

		collapseSpace = PreferenceManager.roaming.getBoolean(Print.COLLAPSESPACE,true);
		
		setupFields();
		
		actionHappening = false;
	}

	/**
	 * Reformats the four margin fields for the current unit and converts the point margins for
	 * display.
	 */
	private void setupFields() {
		
		if (cmUnits.equals(mUnits)) {
			topMarginField.setNumberFormat(cmformatter);
			bottomMarginField.setNumberFormat(cmformatter);
			leftMarginField.setNumberFormat(cmformatter);
			rightMarginField.setNumberFormat(cmformatter);
			topMarginField.setStepSize(1);
			bottomMarginField.setStepSize(1);
			leftMarginField.setStepSize(1);
			rightMarginField.setStepSize(1);
		} else {
			topMarginField.setNumberFormat(formatter);
			bottomMarginField.setNumberFormat(formatter);
			leftMarginField.setNumberFormat(formatter);
			rightMarginField.setNumberFormat(formatter);
			topMarginField.setStepSize(0.1f);
			bottomMarginField.setStepSize(0.1f);
			leftMarginField.setStepSize(0.1f);
			rightMarginField.setStepSize(0.1f);
		}
		
		// Points per unit: 72 per inch, and 28 per centimetre as the whole-number value of
		// 72/2.54, so a 72 point margin shows as 1 inch or 2.6 cm.
		float d = 72;
		if (cmUnits.equals(mUnits))
			d = 28;		
	
		// In landscape the fields read from the rotated stored margins, e.g. the top field shows
		// mleft.
		if (cacheOrientation == PageFormat.PORTRAIT) {
			topMarginField.setFloat(mtop/d);
			bottomMarginField.setFloat(mbottom/d);
			leftMarginField.setFloat(mleft/d);
			rightMarginField.setFloat(mright/d);
		} else {
			topMarginField.setFloat(mleft/d);
			bottomMarginField.setFloat(mright/d);
			leftMarginField.setFloat(mbottom/d);
			rightMarginField.setFloat(mtop/d);
		}

		pps1.setSelected(pagesPerSheet == 1);
		pps4.setSelected(pagesPerSheet == 4);
		pps6.setSelected(pagesPerSheet == 6);
		pps12.setSelected(pagesPerSheet == 12);
		
		collapseSpaceCheckbox.setSelected(collapseSpace);
		
	}
	
	/**
	 * Writes the dialog state to roaming preferences; only OK and Print call it.
	 */
	private void save() {
		PreferenceManager.roaming.setInt(Print.ORIENTATION, cacheOrientation);
		PreferenceManager.roaming.setFloat(Print.SCALE, cacheScale);
		PreferenceManager.roaming.setBoolean(SCALETOFITPAGE,scalePage);
		PreferenceManager.roaming.setBoolean(SCALETOHALFPAGE,scaleHalfPage);
		PreferenceManager.roaming.setString(MARGINUNITS,mUnits);
		
		PreferenceManager.roaming.setFloat(Print.MARGIN_LEFT, mleft);
		PreferenceManager.roaming.setFloat(Print.MARGIN_TOP, mtop);
		PreferenceManager.roaming.setFloat(Print.MARGIN_RIGHT, mright);
		PreferenceManager.roaming.setFloat(Print.MARGIN_BOTTOM, mbottom);
		
		// Maps each layout button to a grid: 1 is 1x1, 4 is 2x2, 6 is 2x3 and 12 is 3x4; with no
		// button selected the stored grid is left as it was.
		if (pps1.isSelected()) {
			PreferenceManager.roaming.setInt(Print.COLUMNS,1);
			PreferenceManager.roaming.setInt(Print.ROWS,1);
		} else if (pps4.isSelected()) {
			PreferenceManager.roaming.setInt(Print.COLUMNS,2);
			PreferenceManager.roaming.setInt(Print.ROWS,2);			
		} else if (pps6.isSelected()) {
			PreferenceManager.roaming.setInt(Print.COLUMNS,2);
			PreferenceManager.roaming.setInt(Print.ROWS,3);			
		} else if (pps12.isSelected()) {
			PreferenceManager.roaming.setInt(Print.COLUMNS,3);
			PreferenceManager.roaming.setInt(Print.ROWS,4);			
		} 
		
		PreferenceManager.roaming.setBoolean(Print.COLLAPSESPACE,collapseSpace);		
	}
	
	/**
	 * Renders page 0 of the Print object onto a scaled-down sheet image and puts it into the
	 * preview label.
	 */
	private void updatePreview() {

		// preview is created in contentPane(), so this guards calls made before the widgets exist.
		if (preview == null)
			return;
		
		if (pageFormat.getOrientation() != cacheOrientation) {		
			try {
				pageFormat.setOrientation(cacheOrientation);
			} catch(IllegalArgumentException e) {
				System.err.println("Unknown Page Orientation " + cacheOrientation + " passed to Print.");
			}
		}

		Paper paper = pageFormat.getPaper();
		// The imageable size is truncated to whole points before being set on the paper.
		int imageableWidth = (int)(paper.getWidth()-mright-mleft);
		int imageableHeight = (int)(paper.getHeight()-mbottom-mtop);
		paper.setImageableArea(mleft,mtop,imageableWidth,imageableHeight);		
		pageFormat.setPaper(paper);
		
		double pWidth = pageFormat.getWidth();
		double pHeight = pageFormat.getHeight();
		double piWidth = pageFormat.getImageableWidth();
		double piHeight = pageFormat.getImageableHeight();
		double px = pageFormat.getImageableX();
		double py = pageFormat.getImageableY();
		
		// The longer side becomes 200 pixels and the other keeps the page's aspect, e.g. a 612x792
		// portrait page gives a ratio of about 0.773 and a 154x200 preview.
		if (pWidth > pHeight) {
			ppScale = pHeight / pWidth;
			ppWidth = 200;
			ppHeight = (int)(ppScale * 200);
		} else {
			ppScale = pWidth / pHeight;
			ppHeight = 200;
			ppWidth = (int)(ppScale * 200);			
		}

		// The image is 5 pixels larger in each direction so that the light gray rectangle offset
		// by 5 shows as a shadow behind the white page.
		BufferedImage b = ImageUtilities.checkoutImage(ppWidth+5,ppHeight+5,BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = b.createGraphics();
		g.setColor(Color.lightGray);
		g.fillRect(5,5,ppWidth,ppHeight);		
		
		g.setColor(Color.white);
		g.fillRect(0,0,ppWidth,ppHeight);
		// Clipping to the page keeps content drawn by Print out of the shadow strip.
		g.setClip(0,0,ppWidth,ppHeight);

		// Maps page points to preview pixels, so Print can draw in the same units it uses on
		// paper.
		double ratiox = ppWidth / pWidth;
		double ratioy = ppHeight / pHeight;
		
		AffineTransform t = AffineTransform.getScaleInstance(ratiox,ratioy);
		g.setTransform(t);
		
		this.print.setScale(cacheScale);
		
		// The same mapping from pages per sheet to columns and rows as in save(); any other value
		// leaves Print's grid unchanged.
		if (pagesPerSheet == 1) {
			this.print.setColumns(1);
			this.print.setRows(1);
		} else if (pagesPerSheet == 4) {
			this.print.setColumns(2);
			this.print.setRows(2);
		} else if (pagesPerSheet == 6) {			
			this.print.setColumns(2);
			this.print.setRows(3);
		} else if (pagesPerSheet == 12) {
			this.print.setColumns(3);
			this.print.setRows(4);
		} 
		
		this.print.setCollapseSpace(collapseSpace);
		
		this.print.print(g,pageFormat,0);

		// Outlines the imageable area on top of the content so the margins stay visible.
		g.setColor(Color.cyan);
		g.drawRect((int)px,(int)py,(int)piWidth, (int)piHeight);
		
		g.dispose();
		
		preview.setImage(b);
		previewLabel.setIcon(preview);
		previewLabel.revalidate();
		
		ImageUtilities.checkinImage(b);
		
		repaint();
	}
	
	/**
	 * Re-entrancy flag shared by load() and the action listener.
	 */
	boolean actionHappening = false;
	/**
	 * One listener serves every control and tells them apart by the event source; after any event
	 * except a re-entrant one, the preview is redrawn.
	 */
	ActionListener actionListener = new ActionListener() {

		public void actionPerformed(ActionEvent e) {

			if (actionHappening)
				return;

			actionHappening = true;
			
			// Conversion factor from the displayed unit to points, the inverse of the one in
			// setupFields.
			float d = 72;
			if (cmUnits.equals(mUnits))
				d = 28;
			
			Object obj = e.getSource();
			if (obj == orientationH) {

				setOrientation(PageFormat.LANDSCAPE);
				// A fit scale depends on the imageable area, so orientation and margin changes
				// recompute it; in manual mode the scale stays as it is.
				calculateScale();
				
			} else if (obj == orientationV) {
				
				setOrientation(PageFormat.PORTRAIT);
				calculateScale();
				
				
			} else if (obj == sizeScale) {
			
				intPanel.setEnabled(true);
				intPanel.setInt(scaleCache);
				cacheScale = scaleCache*0.01f;
				scalePage = false;
				scaleHalfPage = false;

			}  else if (obj == sizePage) {
				
				scalePage = true;
				scaleHalfPage = false;
				calculateScale();

			} else if (obj == sizeHalf) {
				
				scalePage = false;
				scaleHalfPage = true;
				calculateScale();
				
			} else if (obj == intPanel) {
				
				scaleCache = intPanel.getInt();
				cacheScale = scaleCache*0.01f;
				
			} else if (obj == topMarginField){
				
				// In landscape the fields write into the rotated margins, mirroring the mapping
				// used in setupFields.
				if (cacheOrientation == PageFormat.PORTRAIT)
					mtop = topMarginField.getFloat()*d;
				else
					mleft = topMarginField.getFloat()*d;
				
				calculateScale();
				
			} else if (obj == bottomMarginField){
				
				if (cacheOrientation == PageFormat.PORTRAIT)
					mbottom = bottomMarginField.getFloat()*d;
				else 
					mright = bottomMarginField.getFloat()*d;
				
				calculateScale();
				
			} else if (obj == leftMarginField){

				if (cacheOrientation == PageFormat.PORTRAIT)
					mleft = leftMarginField.getFloat()*d;
				else
					mbottom = leftMarginField.getFloat()*d;
				
				calculateScale();

			} else if (obj == rightMarginField){

				if (cacheOrientation == PageFormat.PORTRAIT)
					mright = rightMarginField.getFloat() *d ;
				else
					mtop = rightMarginField.getFloat()*d;
				
				calculateScale();
				
			} else if (obj == pps1) {
				
				pagesPerSheet = 1;
				
			} else if (obj == pps4) {
				
				pagesPerSheet = 4;
				
			} else if (obj == pps6) {
				
				pagesPerSheet = 6;
				
			} else if (obj == pps12) {
				
				pagesPerSheet = 12;
				
			} else if (obj == collapseSpaceCheckbox) {
				
				// Reading the box state, not toggling the field, keeps the flag equal to what is
				// shown.
				collapseSpace = collapseSpaceCheckbox.isSelected();				
				
			} else if (obj == okButton) {
				
				// The settings are saved before hiding, so the reload in setVisible on the next
				// show finds them.
				save();
				setVisible(false);
				
			} else if (obj == cancelButton) {
				
				setVisible(false);
				
			} else if (obj == printButton) {
				
				save();
				setVisible(false);
				
				try {
					// Printing runs after the dialog is hidden, using the paintables that were
					// passed in and false as the second argument; any failure is only printed to
					// standard error.
					Print.printPaintable(print.getPaintable(),false);					
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
			}
			
			updatePreview();

			actionHappening = false;
		}
		
	};
	
	ItemListener itemListener = new ItemListener() {

		// The item listener may fire for both the deselected and the selected item, and this check
		// makes the repeat a no-op. Margins stay stored in points, so only the display is redone.
		public void itemStateChanged(ItemEvent e) {

			String tunits = (String)unitComboBox.getSelectedItem();
			
			if (mUnits.equals(tunits))
				return;
			mUnits = tunits;
			setupFields();

		}
		
	};

	/**
	 * A request for the current orientation does nothing, so the margins are rotated only when the
	 * orientation really flips.
	 */
	private void setOrientation(int orientation) {
		
		if (cacheOrientation == orientation)
			return;
		
		cacheOrientation = orientation;
		
		pageFormat.setOrientation(cacheOrientation);
		
		// rotate the stored margins along with the page
		if (cacheOrientation == PageFormat.PORTRAIT) {
			float t = mleft;
			mleft = mbottom;
			mbottom = mright;
			mright = mtop;			
			mtop = t;						
		} else {
			float t = mtop;
			mtop = mright;
			mright = mbottom;
			mbottom = mleft;
			mleft = t;
		}
		
	}
	
	/**
	 * Refreshes cacheScale and the disabled percentage panel for the active fit mode.
	 */
	private void calculateScale() {
		
		if (scalePage) {
			
			float s = calculateScale(1);
			cacheScale = s;
			intPanel.setEnabled(false);
			intPanel.setInt((int)(s*100));
			
		}  else if (scaleHalfPage) {
			
			float s = calculateScale(0.5f);
			cacheScale = s;
			intPanel.setEnabled(false);
			intPanel.setInt((int)(s*100));

		}
		
	}
	
	/**
	 * Returns the largest factor at which the first paintable fits into the given fraction of the
	 * imageable area, e.g. 540x720 points of imageable area and an 800x600 paintable give
	 * min(0.675, 1.2) = 0.675 at fraction 1 and 0.3375 at fraction 0.5.
	 */
	private float calculateScale(float scale) {
		
		if (this.print == null) {
			return 1.0f;
		}
		
		Paintable[] paintable = print.getPaintable();
		if (paintable == null)
			return 1.0f;
		
		// The orientation and margins are applied first, so that the imageable size reflects the
		// dialog state and not a stale PageFormat.
		if (pageFormat.getOrientation() != cacheOrientation) {		
			try {
				pageFormat.setOrientation(cacheOrientation);
			} catch(IllegalArgumentException e) {
				System.err.println("Unknown Page Orientation " + cacheOrientation + " passed to Print.");
			}
		}
		
		Paper paper = pageFormat.getPaper();
		int imageableWidth = (int)(paper.getWidth()-mright-mleft);
		int imageableHeight = (int)(paper.getHeight()-mbottom-mtop);
		paper.setImageableArea(mleft,mtop,imageableWidth,imageableHeight);		
		pageFormat.setPaper(paper);
		
		double pwidth = pageFormat.getImageableWidth() * scale;
		double pheight = pageFormat.getImageableHeight() * scale;
		
		// Only the first paintable is measured, and taking the smaller ratio keeps its aspect.
		double ratiox = pwidth / paintable[0].getWidth();
		double ratioy = pheight/ paintable[0].getHeight();

		double ratio = Math.min(ratiox,ratioy);
		
		return (float)ratio;
	}
	
	/**
	 * Creates all widgets, wires them to the shared listeners, lays them out, and ends by loading
	 * preferences into them.
	 */
	private JPanel contentPane() {

		// A 100x100 placeholder image gives the label a size until updatePreview draws the real
		// page.
		preview = new ImageIcon();
		BufferedImage bi = new BufferedImage(100,100,BufferedImage.TYPE_INT_RGB);		
		preview.setImage(bi);
		
		orientationH = new JRadioButton(pageOrientaionHorizontal);		
		orientationV = new JRadioButton(pageOrientaionVertical);		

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
		unitComboBox.addItemListener(itemListener);
		topMarginField = new FloatTextField(4,0,10);
		bottomMarginField = new FloatTextField(4,0,10);
		leftMarginField = new FloatTextField(4,0,10);
		rightMarginField = new FloatTextField(4,0,10);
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
				
		// Pressing Enter in the dialog activates Print.
		this.getRootPane().setDefaultButton(printButton);		
		okButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);	
		printButton.addActionListener(actionListener);
		
		// Row 0 holds the preview across two columns; row 1 holds orientation, with margins to the
		// right spanning rows 1 and 2; row 2 holds either the size panel or the layout panel; row
		// 3 holds the buttons.
		GridBagConstraints gbc = new GridBagConstraints();
		JPanel p = new JPanel(new GridBagLayout());
		
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridheight = 1;
		gbc.gridwidth = 2;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(5,5,5,5);
		gbc.ipadx = 0;
		gbc.ipady = 0;
		gbc.weightx = 1;
		gbc.weighty = 1;
			p.add(previewPanel(),gbc);
		
			gbc.gridwidth = 1;
			gbc.gridy++;
			gbc.weighty = 0;
			p.add(orientationPanel(),gbc);						
			gbc.gridx ++;
			gbc.gridheight = 2;
			p.add(marginsPanel(),gbc);

			gbc.gridx = 0;
			gbc.gridheight = 1;
			gbc.weightx = 0;
			gbc.gridy ++;
			
			if (showScale)
				p.add(sizePanel(),gbc);
			else
				p.add(pagesPerSheetPanel(),gbc);

			gbc.weightx = 1;
			gbc.gridwidth = 2;
			gbc.gridx = 0;
			gbc.gridy++;
			p.add(buttonsPanel(),gbc);
		
		// Every control referenced by load() and setupFields() has been created by this point.
		load();
		
		return p;
	}
	
	private JPanel buttonsPanel() {
		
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
		p.add(printButton,gbc);
		
		gbc.gridx ++;
		gbc.anchor = GridBagConstraints.CENTER;
		p.add(cancelButton,gbc);
		
		gbc.gridx ++;
		gbc.anchor = GridBagConstraints.EAST;
		p.add(okButton,gbc);

		// Gives the three buttons a common size.
		MiscAWT.equalizeButtons(new JComponent[] {okButton,cancelButton,printButton});
		
		return p;
	}

	private JPanel previewPanel() {
		JPanel p = new JPanel(new GridBagLayout());
		
		// A fixed preferred size keeps the dialog from resizing as the preview switches between
		// portrait and landscape shapes.
		p.setPreferredSize(new Dimension(350,250));

		Color bkgnd = MiscAWT.getDarkenedBackgroundColor();			
		RoundedBorder roundedBorder = new RoundedBorder(bkgnd);
		p.setBorder(roundedBorder);		
		MiscAWT.tintPanel(p,bkgnd);
		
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
		// The label is added without the constraints built above.
		p.add(previewLabel);

		return p;
	}
	
	private JPanel orientationPanel() {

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
			p.add(orientationH,gbc);
			gbc.gridx++;
			p.add(orientationV,gbc);	
			gbc.gridx++;
			gbc.weightx = 1;
			// An empty panel with weight takes up the extra width so the radio buttons stay at the
			// left.
			p.add(new JPanel(),gbc);
			
		return p;
	}

	private JPanel pagesPerSheetPanel() {
		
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
			p.add(pps1,gbc);
			gbc.gridy ++;
			p.add(pps4,gbc);
			gbc.gridy ++;
			p.add(pps6,gbc);
			gbc.gridy ++;
			p.add(pps12,gbc);
			gbc.gridy ++;
			// The collapse-space box is placed in this panel, so it appears only when showScale is
			// false.
			p.add(collapseSpaceCheckbox,gbc);
			
			gbc.gridy ++;
			gbc.weighty = 1;
			p.add(new JPanel(),gbc);
			
		return p;
	}

	private JPanel sizePanel() {
		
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
			p.add(sizeScale,gbc);
			gbc.gridx ++;
			p.add(intPanel,gbc);
			gbc.gridy ++;
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			p.add(sizePage,gbc);
			gbc.gridy ++;
			p.add(sizeHalf,gbc);
			gbc.gridy ++;
			gbc.weighty = 1;
			p.add(new JPanel(),gbc);
			
		return p;
	}

	private JPanel marginsPanel() {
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
			// Labels and fields share rows in the order units, left, top, right, bottom.
			p.add(new JLabel(unitsLabel),gbc);
			gbc.gridy++;
			p.add(new JLabel(marginLeft),gbc);
			gbc.gridy++;
			p.add(new JLabel(marginTop),gbc);
			gbc.gridy++;
			p.add(new JLabel(marginRight),gbc);
			gbc.gridy++;
			p.add(new JLabel(marginBottom),gbc);
			gbc.anchor = GridBagConstraints.WEST;
			gbc.gridy = 0;
			gbc.weightx = 1;
			gbc.gridx ++;
			p.add(unitComboBox,gbc);
			gbc.gridy ++;
			p.add(leftMarginField,gbc);
			gbc.gridy ++;
			p.add(topMarginField,gbc);
			gbc.gridy++;
			p.add(rightMarginField,gbc);
			gbc.gridy++;
			p.add(bottomMarginField,gbc);
			gbc.gridy++;
			gbc.weighty = 1;
			p.add(new JPanel(),gbc);
			
		return p;
	}

	/**
	 * Each time the dialog is shown, the state is reloaded from preferences, so edits dropped by
	 * Cancel do not persist. Because the dialog is modal, super.setVisible(true) returns only once
	 * the dialog has been hidden.
	 */
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			load();			
			updatePreview();						
		}
	}	
	
}
