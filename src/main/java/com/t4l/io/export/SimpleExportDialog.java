/*
 * A modal dialog that renders a selected paintable into an ARGB image, encodes it as BMP, GIF,
 * JPEG or PNG in memory, and decodes the result again so the preview shows what the file will
 * really look like. Any control change calls updatePreview, which starts a render thread when the
 * selected paintable has not been drawn yet and an encode thread when the export settings differ
 * from the last ones encoded. Both threads share originalImage, exportedImage, bytes,
 * renderedCanvas and lastExportOptions with the event thread. The export button then runs export
 * on another thread, which waits for both threads and writes the encoded bytes to the chosen file.
 */
package com.t4l.io.export;

import com.t4l.UserCancelledException;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.Paintable;
import com.t4l.awt.SimpleTextBox;
import com.t4l.error.ErrorManager;
import com.t4l.image.BmpImageToolkit;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.image.ImageUtilities;
import com.t4l.image.JimiJpegImageToolkit;
import com.t4l.image.PngImageToolkit;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.JIdler;
import com.t4l.swing.ScrollablePaintable;
import com.t4l.swing.ScrollablePreview;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualShape;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  * SimpleExportDialog provides a basic interface for exporting a
  * Paintable to a BMP, GIF, JPEG or PNG file, with a zoomable preview
  * of the encoded result and an estimate of the file size.
  *
  * The dialog is used as such:
  * <pre>
  * SimpleExportDialog.export(owner, myVisualCanvas);
  * </pre>
  */
public class SimpleExportDialog extends JDialog
{
	public static final long serialVersionUID = 935412L;
	
  //=========================================================================
  // Constants
  //=========================================================================

	private static final Strings strings = new Strings("com/t4l/io/export/resources/SimpleExportDialog");
	/**
	 * User-visible text, looked up once when the class loads, from the resource path given to
	 * strings.
	 */
	private static final String TRANSPARENCY_TEXT = strings.get("TRANSPARENCY_TEXT");
	private static final String QUALITY_TEXT = strings.get("QUALITY_TEXT");
	private static final String PROGRESS_BAR_TEXT = strings.get("PROGRESS_BAR_TEXT");
	private static final String DIALOG_NAME = strings.get("DIALOG_NAME");
	private static final String CALCULATING_TEXT = strings.get("CALCULATING_TEXT");
	private static final String JPEG_DESCRIPTION = strings.get("JPEG_DESCRIPTION");
	private static final String PNG_DESCRIPTION = strings.get("PNG_DESCRIPTION");
	private static final String BMP_DESCRIPTION = strings.get("BMP_DESCRIPTION");
	private static final String GIF_DESCRIPTION = strings.get("GIF_DESCRIPTION");
	private static final String CANCEL_TEXT = strings.get("CANCEL_TEXT");
	private static final String EXPORT_TEXT = strings.get("EXPORT_TEXT");
	private static final String ZOOM_TEXT = strings.get("ZOOM_TEXT");
	private static final String RENDERING_TEXT = strings.get("RENDERING_TEXT");
	private static final String PERCENT_SIGN = strings.get("PERCENT_SIGN");
	private static final String PREVIEW_TIP = strings.get("PREVIEW_TIP");
	private static final String BYTES_TEXT = strings.get("BYTES_TEXT");
	private static final String KB_TEXT = strings.get("KB_TEXT");
	private static final String MB_TEXT = strings.get("MB_TEXT");
	private static final String SAVE_AS_DIALOG_NAME = strings.get("SAVE_AS_DIALOG_NAME");
	private static final String DEFAULT_FILE_NAME = strings.get("DEFAULT_FILE_NAME");
	private static final String QUALITY_SLIDER_TIP = strings.get("QUALITY_SLIDER_TIP");
	private static final String GIF_TRANSPARENCY_TIP = strings.get("GIF_TRANSPARENCY_TIP");
	private static final String PNG_TRANSPARENCY_TIP = strings.get("PNG_TRANSPARENCY_TIP");
	private static final String ZOOM_SLIDER_TIP = strings.get("ZOOM_SLIDER_TIP");
	private static final String FILE_TYPE_TIP = strings.get("FILE_TYPE_TIP");
	
  //=========================================================================
  // Fields
  //=========================================================================

	private int theWidth = 800;
	/**
	 * Preview size reported by the inner paintable; the constructor replaces both defaults with
	 * the first paintable's size.
	 */
	private int theHeight = 600;
	/**
	 * The selected paintable drawn at full size; it comes from ImageUtilities.checkoutImage and is
	 * handed back with checkinImage when replaced.
	 */
	BufferedImage originalImage;
	/**
	 * The encoded bytes decoded again, so compression effects are visible; it is set to null while
	 * a new encode runs.
	 */
	BufferedImage exportedImage;
	JIdler idler = new JIdler();
	

	/**
	 * Reports the source size and draws the decoded export when one exists, otherwise the raw
	 * render under the rendering message; with neither image it draws nothing.
	 */
	Paintable paintable = new Paintable()
	{
		public int getWidth()  { return theWidth; }
		public int getHeight() { return theHeight; }
		public void paint(Graphics g, boolean saveRenderingHints)
		{
			if (exportedImage != null) {
				preview.setGhostMessage(null);
				g.drawImage(exportedImage, 0, 0, null);
				return;
			}

			if (originalImage != null) {
				preview.setGhostMessage(RENDERING_TEXT);
				g.drawImage(originalImage, 0, 0, null);
				return;
			}
		}
	};
	
	JButton cancelButton = new JButton(CANCEL_TEXT);
	JButton exportButton = new JButton(EXPORT_TEXT);
  /**
   * The paintables passed in; currentCanvas picks which one is rendered and exported.
   */
  Paintable[] exportedObjects;
	ScrollablePaintable preview;
	JComboBox fileType = new JComboBox();
	JCheckBox gifCheckbox = new JCheckBox(TRANSPARENCY_TEXT);
	JCheckBox pngCheckbox = new JCheckBox(TRANSPARENCY_TEXT);
	JLabel qualityLabel = new JLabel(QUALITY_TEXT);
	JLabel sizeLabel = new JLabel(CALCULATING_TEXT);
	/**
	 * Starts with the JPEG text to match the default selection at index 2.
	 */
	SimpleTextBox stb = new SimpleTextBox(sizeLabel.getFont(), JPEG_DESCRIPTION, 
      sizeLabel.getForeground(), true);
	SimpleTextBoxComponent descriptionText = new SimpleTextBoxComponent(stb, 100000.0f);
	CardLayout cardLayout = new CardLayout();
	JSlider qualitySlider = new JSlider(0, 100);
	JSlider zoomSlider = new JSlider(0, 100);

	/**
	 * Holds one card per file type, named by the combo item text, plus the "progress" card.
	 */
	JPanel optionsPanel = new JPanel(cardLayout);
	/**
	 * One panel per combo item in the same order; the BMP panel has no controls.
	 */
	JPanel[] options = new JPanel[4];
	/**
	 * renderedCanvas records which index originalImage holds, so comparing the two tells whether a
	 * new render is needed.
	 */
	int currentCanvas = 0;
	
	/**
	 * Used as the owner of the save dialog in export.
	 */
	JFrame parent;
	/**
	 * Indeterminate bar that replaces the options card while a file is written.
	 */
	JProgressBar bar = new JProgressBar(0, 100);
	
	JLabel fixedZoomLabel = new JLabel(ZOOM_TEXT);
	JLabel zoomLabel = new JLabel(" ");

  //=========================================================================
  // Constructors
  //=========================================================================

  /**
    * Constructs a modal export dialog for the given paintables.  The
    * first paintable determines the size of the preview.
    */
	public SimpleExportDialog(JFrame parent, Paintable[] p)
	{
		// The true argument makes the dialog modal, so show blocks the caller until it is hidden.
		super(parent, DIALOG_NAME, true);

		this.parent = parent;
		bar.setIndeterminate(true);
		bar.setString(PROGRESS_BAR_TEXT);
		bar.setStringPainted(true);
		// This order must match the options array, the description switch and the index stored in
		// preferences.
		fileType.addItem("BMP");
		fileType.addItem("GIF");
		fileType.addItem("JPEG");
		fileType.addItem("PNG");
		// Set before any listener is added, so it fires no update.
		fileType.setSelectedIndex(2);

    // The array needs at least one element, since the first one sets the preview size.
    theWidth = p[0].getWidth();
    theHeight = p[0].getHeight();

    exportedObjects = p;

		getContentPane().setLayout(new GridBagLayout());
		// The preview wraps the inner paintable, not the caller's paintables, so it always shows
		// the rendered or encoded image.
		preview = new ScrollablePaintable(paintable);

		// Add the preview panel
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0f; c.weighty = 1.0f;
		c.fill = GridBagConstraints.BOTH;
		getContentPane().add(preview, c);

		// add the lower panel
		c.gridy++;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 0.0f;
		JPanel lower = new JPanel(new GridBagLayout());
		JPanel buttons = new JPanel(new GridBagLayout());
		getContentPane().add(lower, c);
		c.gridy++;
		getContentPane().add(optionsPanel, c);
		c.gridy++;
		getContentPane().add(buttons, c);
		
		// The constraints object is reused for the inner panels, so each field it needs is reset
		// here.
		c.insets = new Insets(5, 5, 5, 5);
		c.gridx = 0; c.gridy = 0;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0.0f;
		c.weighty = 0.0f;
		lower.add(fileType, c);
		
		c.gridx++;
		c.weightx = 1.0f;
		c.anchor = GridBagConstraints.WEST;
		lower.add(sizeLabel, c);
    c.gridx++;
    c.weightx = 0.0f;
    c.anchor = GridBagConstraints.EAST;
    lower.add(fixedZoomLabel, c);
    c.gridx++;
    lower.add(zoomSlider, c);
    // The zoom label goes on the next row, in the same column as the zoom slider.
    c.gridy++;
    c.anchor = GridBagConstraints.WEST;
    c.insets = new Insets(0, 15, 0, 0);
    lower.add(zoomLabel, c);
    c.insets = new Insets(5, 5, 5, 5);
		// The description spans the whole width of the lower panel.
		c.gridy++; c.gridx = 0; c.gridwidth = GridBagConstraints.REMAINDER;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0f;
		lower.add(descriptionText, c);
		zoomSlider.setMinimumSize(zoomSlider.getPreferredSize());
		stb.setAlignment(SwingConstants.CENTER);

		fileType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Indices follow the combo order: 0 BMP, 1 GIF, 2 JPEG, 3 PNG.
				int i = fileType.getSelectedIndex();
				if (i == 0) {
					descriptionText.setText(BMP_DESCRIPTION);
				} else if (i == 1) {
					descriptionText.setText(GIF_DESCRIPTION);
				} else if (i == 2) {
					descriptionText.setText(JPEG_DESCRIPTION);
				} else if (i == 3) {
					descriptionText.setText(PNG_DESCRIPTION);
				}
				// The card name equals the item text, which is the name the option panels are
				// registered under in the loop below.
				cardLayout.show(optionsPanel, fileType.getSelectedItem().toString());
        updatePreview();
			}
		});

		//
		// Button panel
		//
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0f; c.weighty = 1.0f;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.WEST;
		buttons.add(idler, c);
		c.gridx++; c.weightx = 0.0f; buttons.add(cancelButton, c);
		c.gridx++; buttons.add(exportButton, c);
		MiscAWT.equalizeButtons(new JComponent[] { cancelButton, exportButton });

		cancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The wait and write loops in export check this flag and throw
				// UserCancelledException.
				cancelled = true;
				setVisible(false);
			}
		});

		exportButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
        // Runs off the event thread so waiting for the render threads does not freeze the dialog;
        // it hides the dialog only when the file was written.
        Thread thread = new Thread("Exporting")
        {
          public void run()
          {
    				boolean b = export();
    				if (b) setVisible(false);
          }
        };
        thread.start();
			}
		});

		// Add the option panels
		options[0] = new JPanel();
		options[1] = new JPanel(new GridBagLayout());
		options[2] = new JPanel(new GridBagLayout());
		options[3] = new JPanel(new GridBagLayout());
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1.0f; c.weighty = 1.0f;
		c.anchor = GridBagConstraints.WEST;
		// The GIF and PNG checkboxes each sit alone in cell (0,0) of their own panel.
		options[1].add(gifCheckbox, c);
    options[3].add(pngCheckbox, c);
		c.weightx = 0.0f;
		options[2].add(qualityLabel, c);
		c.gridx++; c.weightx = 1.0f;
		options[2].add(qualitySlider, c);
		
		// Registers options[a] under the text of item a, so options needs at least as many panels
		// as there are items.
		for (int a = 0; a < fileType.getItemCount(); a++)
			optionsPanel.add(options[a], fileType.getItemAt(a).toString());
		optionsPanel.add(bar, "progress");
		// JPEG is shown first; loadPrefs below may then select another type.
		cardLayout.show(optionsPanel, "JPEG");
    Font f = zoomLabel.getFont();
    // Makes the zoom percentage two points smaller than the default label font.
    zoomLabel.setFont(f.deriveFont(f.getSize2D() - 2.0f));

		// The file type listener is already registered, so restoring the stored index can update
		// the card, the description and start rendering. The quality and checkbox listeners are
		// added afterwards, so restoring them fires nothing.
		loadPrefs();

		qualitySlider.addChangeListener(new ChangeListener()
		{
      public void stateChanged(ChangeEvent e)
      {
        updatePreview();
      }
    });
    gifCheckbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        updatePreview();
      }
    });
    pngCheckbox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        updatePreview();
      }
    });

		// The overridden pack fixes the size at 600 by 600, so the preview has its final size
		// before the fit magnification is measured.
		pack();

    // The preview allows 1% to 2000%, but the slider only reaches maximumZoom.
    preview.setMagnificationRange(0.01, 20);
    preview.setMagnification("ZOOM TO FIT");
    // The fit-to-window magnification becomes the bottom end of the slider.
    minimumZoom = (float)preview.getMagnification();

    setResizable(false);
    maximumZoom = 10;

    // Maps the slider to a magnification; when the image is zoomed out
    // to fit, the middle of the slider corresponds to 100%.
    zoomSlider.addChangeListener(new ChangeListener()
    {
      public void stateChanged(ChangeEvent e)
      {
        // When fit is below 100%, values within three of the middle snap to 50; setValue calls
        // this listener again with 50.
        int i = zoomSlider.getValue();
        if (minimumZoom < 1 && Math.abs(50 - i) < 4 && i != 50) {
          zoomSlider.setValue(50);
          return;
        }
        // Piecewise mapping: with minimumZoom 0.25, slider 25 gives 0.25*2*0.75+0.25 = 0.625
        // (62.5%), and slider 75 gives 0.5*9+1 = 5.5 (550%).
        float f = (float)(i - zoomSlider.getMinimum()) / (zoomSlider.getMaximum() - zoomSlider.getMinimum());
        if (minimumZoom < 1) {
          if (f < 0.5) {
            f = f * 2 * (1 - minimumZoom) + minimumZoom;
          } else {
            f = (f - 0.5f) * 2;
            f = f * (maximumZoom - 1) + 1;
          }
        } else {
          f = f * (maximumZoom - minimumZoom) + minimumZoom;
        }
        // Skipped while the preview listener moves the slider, so the magnification is not written
        // back to the preview.
        if (adjustingZoom == 0) {
          adjustingZoom++;
          preview.setMagnification(f);
          adjustingZoom--;
        }
        // Below 100% one decimal is kept, otherwise the text is cut at the point: 62.5 stays
        // "62.5" and 550.0 becomes "550".
        String s = f * 100 + "";
        int limit;
        if (f < 1) {
          limit = 1;
        } else {
          limit = 0;
        }
        i = s.indexOf('.');
        if (i != -1) {
          if (limit > 0) i += 1 + limit;
          if (i >= s.length()) i = s.length();
          s = s.substring(0, i);
          zoomLabel.setText(s + PERCENT_SIGN);
        }
      }
    });
    // A new slider starts at 50, so this fires the listener, which zooms to fit and fills in the
    // label.
    zoomSlider.setValue(0);
    preview.setMode(ScrollablePreview.MOVE_MODE);

    // Keeps the slider in sync when the magnification changes in the preview
    preview.addPropertyChangeListener(new PropertyChangeListener()
    {
      public void propertyChange(PropertyChangeEvent e)
      {
        // Ignores changes made by the slider listener above.
        if (adjustingZoom > 0) return;
        String s = e.getPropertyName();
        if (s.equals("magnification")) {
          // Inverse of the slider mapping: with minimumZoom 0.25, magnification 0.625 gives
          // (0.375/0.75)/2 = 0.25, so the slider is set to 25.
          float f = (float)preview.getMagnification();
          if (minimumZoom < 1) {
            if (f < 1) {
              f = (f - minimumZoom) / (1 - minimumZoom) / 2;
            } else {
              f = (f - 1) / (maximumZoom - 1) / 2 + 0.5f;
            }
          } else {
            f = (f - minimumZoom) / (maximumZoom - minimumZoom);
          }
          f = f * (zoomSlider.getMaximum() - zoomSlider.getMinimum()) + zoomSlider.getMinimum();
          if (f < zoomSlider.getMinimum()) f = zoomSlider.getMinimum();
          if (f > zoomSlider.getMaximum()) f = zoomSlider.getMaximum();
          // The counter stops the slider listener from setting the magnification the preview
          // already has.
          adjustingZoom++;
          zoomSlider.setValue((int)(f + 0.5));
          adjustingZoom--;
        }
      }
    });
    // Pressing Enter starts an export.
    getRootPane().setDefaultButton(exportButton);
    // Starts the first render and encode.
    updatePreview();
    
    qualitySlider.setToolTipText(QUALITY_SLIDER_TIP);
    gifCheckbox.setToolTipText(GIF_TRANSPARENCY_TIP);
    pngCheckbox.setToolTipText(PNG_TRANSPARENCY_TIP);
    zoomSlider.setToolTipText(ZOOM_SLIDER_TIP);
    fileType.setToolTipText(FILE_TYPE_TIP);
    preview.getContentPanel().setToolTipText(PREVIEW_TIP);
	}
  /**
   * Slider ends in magnification units; minimumZoom is the fit value and maximumZoom is 10,
   * meaning 1000%.
   */
  float minimumZoom;
  float maximumZoom;
  /**
   * Counts programmatic zoom updates in progress; above zero, both zoom listeners leave the other
   * side alone.
   */
  private int adjustingZoom = 0;

  public void pack()
  {
    // The fixed size replaces the packed size, and the window is then centered.
    super.pack(); setSize(600, 600);
    WindowManager.centerWindow(this);
  }

  /**
   * Defaults are quality 90, no transparency and index 2 (JPEG); the keys match those written by
   * savePrefs.
   */
  public void loadPrefs()
  {
    qualitySlider.setValue(
        PreferenceManager.roaming.getInt("simpleExportDialog.jpeg.quality", 90));
    gifCheckbox.setSelected(
        PreferenceManager.roaming.getBoolean("simpleExportDialog.gif.transparent", false));
    pngCheckbox.setSelected(
        PreferenceManager.roaming.getBoolean("simpleExportDialog.png.transparent", false));
    fileType.setSelectedIndex(
        PreferenceManager.roaming.getInt("simpleExportDialog.fileType.selectedIndex", 2));
  }

  /**
   * Called when the dialog is hidden, so both cancelling and exporting store the current settings.
   */
  public void savePrefs()
  {
    PreferenceManager.roaming.setInt("simpleExportDialog.jpeg.quality", qualitySlider.getValue());
    PreferenceManager.roaming.setBoolean("simpleExportDialog.gif.transparent", gifCheckbox.isSelected());
    PreferenceManager.roaming.setBoolean("simpleExportDialog.png.transparent", pngCheckbox.isSelected());
    PreferenceManager.roaming.setInt("simpleExportDialog.fileType.selectedIndex",
        fileType.getSelectedIndex());
  }

  /**
   * Posted to the event thread by export; it disables the option controls and shows the progress
   * card.
   */
  public Runnable showProgressBar = new Runnable()
  {
    public void run()
    {
      setEnabled(false);
      cardLayout.show(optionsPanel, "progress");
    }
  };

	/**
	 * Returns true only after every encoded byte has been written; it runs on the thread started
	 * by the export button.
	 */
	protected boolean export()
	{
    // Makes sure both threads exist, so the wait loop below has threads to poll.
    if (renderCanvasThread == null || renderExportThread == null) updatePreview();
    // The extension is the lowercased type name, such as "jpeg"; a null result means the user
    // chose no file.
    File file = MiscIO.saveFileDialog(null, parent, SAVE_AS_DIALOG_NAME, DEFAULT_FILE_NAME,
				fileType.getSelectedItem().toString().toLowerCase(), false);
    if (file == null) return false;

    SwingUtilities.invokeLater(showProgressBar);

    // Wait for the rendering threads to finish
    while (renderCanvasThread.isAlive() || renderExportThread.isAlive()) {
      if (cancelled) throw new UserCancelledException();
      try { Thread.sleep(50); } catch (Exception e) { Thread.yield(); }
    }

		// Write the file
		boolean passed = false;
		FileOutputStream out = null;
		try {
      file.createNewFile();
      out = new FileOutputStream(file);

			int size = bytes.length;
			// Writes chunks of at most 4096 bytes, checking for cancel between them: 10000 bytes
			// go out as 4096, 4096 and 1808. An empty array writes an empty file.
			for (int a = 0; a < bytes.length; a += size)
			{
        if (cancelled) throw new UserCancelledException();
				size = bytes.length - a;
				if (size > 4096) size = 4096;
				out.write(bytes, a, size);
        out.flush();
			}
			passed = true;
		} catch (IOException e) {
			ErrorManager.println(e);
		} finally {
			try { if (out != null) out.close(); }
			catch (IOException e) { ErrorManager.println(e); }
			// A cancel thrown while writing also leaves passed false, so the partial file is
			// deleted before the exception continues.
			if (!passed) {
				System.err.println("The export failed.  Destination file: " + file.getAbsolutePath());
				if (file.exists()) {
					try {
						file.delete();
					} catch (Exception e) {
						System.err.println("I tried to delete the file I failed to export, but the following error occurred.");
						ErrorManager.println(e);
					}
				}
			}
		}
		return passed;
	}

  /**
   * -1 means nothing has been rendered yet.
   */
  int renderedCanvas = -1;
  /**
   * Paints the selected paintable into a pooled ARGB image, records its index, and returns the old
   * image to the pool. The closing updatePreview cannot start this thread again while it is still
   * running, but it can start an encode.
   */
  Runnable renderSelectedCanvas = new Runnable()
  {
    public void run()
    {
      idler.start();
      try {
        Paintable p = exportedObjects[currentCanvas];
        BufferedImage bi = ImageUtilities.checkoutImage(p.getWidth(), p.getHeight(),
            BufferedImage.TYPE_INT_ARGB, true);
        Graphics2D g = bi.createGraphics();
        p.paint(g, true);
        g.dispose();
        renderedCanvas = currentCanvas;
        ImageUtilities.checkinImage(originalImage);
        originalImage = bi;
        updatePreview();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        idler.stop();
      }
    }
  };

  /**
   * updatePreview replaces either thread only when the previous one is no longer alive.
   */
  Thread renderCanvasThread = null;
  Thread renderExportThread = null;
  /**
   * The option string of the last encode started; updatePreview compares it with the current
   * settings.
   */
  String lastExportOptions = null;
  ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
  /**
   * The latest encoded file contents, written out by export.
   */
  byte[] bytes;
  /**
   * Encodes originalImage with the current settings. Dropping the old decoded image first makes
   * the preview fall back to the raw render with the rendering message.
   */
  Runnable renderExport = new Runnable()
  {
    public void run()
    {
      idler.start();
      try {
        if (exportedImage != null) {
          ImageUtilities.checkinImage(exportedImage);
          exportedImage = null;
        }

        // Wait until the selected canvas has been rendered
        while (currentCanvas != renderedCanvas || originalImage == null ||
            (renderCanvasThread != null && renderCanvasThread.isAlive()))
        {
          // If no render is running yet, asks updatePreview to start one, then keeps polling every
          // 50 ms.
          if (renderCanvasThread == null || !renderCanvasThread.isAlive()) updatePreview();
          try { Thread.sleep(50); }
          catch (InterruptedException e) { Thread.yield(); }
        }
        String s = getExportOptions();
        // Recorded before encoding, so a call to updatePreview made meanwhile does not start an
        // encode of the same settings.
        lastExportOptions = s;
        // The first word of the options, such as "JPEG" from "JPEG 92.59259", names the format
        // used to decode the result.
        String fileTypeString = s;
        if (fileTypeString.indexOf(' ') != -1)
        {
          fileTypeString = fileTypeString.substring(0, fileTypeString.indexOf(' '));
        }
        byteOutputStream.reset();
        if (s.indexOf("JPEG") != -1) {
          // Drops "JPEG " and leaves the quality number, which is stored as a preference and
          // passed to writeImage.
          s = s.substring(5);
          PreferenceManager.roaming.setString("jpegimagetoolkit.jpegFrameExport.compression", s);
          JimiJpegImageToolkit t = JimiJpegImageToolkit.getToolkit();
          t.writeImage(new BufferedImagePaintable(originalImage), byteOutputStream, "JPEG", s);
        } else if (s.indexOf("GIF") != -1) {
          SuperGifImageToolkit t = SuperGifImageToolkit.getToolkit();
          boolean useTransparency = s.toLowerCase().indexOf("true") != -1;
          // The GIF options are stored under the "simple.gifFrameExport" keys before writeImage is
          // called with the "simple" argument.
          PreferenceManager.roaming.setBoolean("simple.gifFrameExport.transparency", useTransparency);
          PreferenceManager.roaming.setInt("simple.gifFrameExport.colors", 256);
          PreferenceManager.roaming.setBoolean("simple.gifFrameExport.grays", false);
          PreferenceManager.roaming.setBoolean("simple.gifFrameExport.basic", false);
          // With transparency the toolkit gets the caller's paintable; without it, the rendered
          // image.
          if (useTransparency) {
            t.writeImage(exportedObjects[currentCanvas], byteOutputStream, "GIF", "simple");
          } else {
            t.writeImage(new BufferedImagePaintable(originalImage), byteOutputStream, "GIF", "simple");
          }
        } else if (s.indexOf("PNG") != -1) {
          PngImageToolkit t = PngImageToolkit.getToolkit();
          boolean useTransparency = s.toLowerCase().indexOf("true") != -1;
          PreferenceManager.roaming.setBoolean("batikpngimagetoolkit.transparency", useTransparency);
          if (useTransparency) {
            t.writeImage(exportedObjects[currentCanvas], byteOutputStream, "PNG", "simple");
          } else {
            t.writeImage(new BufferedImagePaintable(originalImage), byteOutputStream, "PNG", "simple");
          }
        } else if (s.indexOf("BMP") != -1) {
          BmpImageToolkit t = BmpImageToolkit.getToolkit();
          t.writeImage(new BufferedImagePaintable(originalImage), byteOutputStream, "BMP", "simple");
        } else throw new IllegalArgumentException("Unrecognized export settings: \"" + s + "\"");
        bytes = byteOutputStream.toByteArray();
        if (s.indexOf(' ') != -1) {
          s = s.substring(0, s.indexOf(' '));
        }
        // Decoding the bytes just written makes the preview show the lossy result.
        exportedImage = ImageUtilities.createBufferedImage(
            ImageUtilities.createImage(bytes, fileTypeString));
        sizeLabel.setText(describeSize(bytes.length));
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        idler.stop();
      }
      // Runs on the event thread, waits for this thread to end, then calls updatePreview again, so
      // settings changed during the encode are encoded next.
      SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          while (renderExportThread.isAlive()) {
            try { Thread.sleep(20); } catch (Exception e) { Thread.yield(); }
          }
          updatePreview();
        }
      });
    }
  };

  /**
   * Under 1024 bytes the count is shown in bytes; under 1024 KB in whole KB, truncated; otherwise
   * in MB cut to two decimals. For example, 1536 gives "1 KB", and 5000000 gives k = 4882, m =
   * 4.767578, shown as "4.76".
   */
  private static String describeSize(int bytes)
  {
    String s;
    if (bytes / 1024 == 0) {
      return bytes + " " + BYTES_TEXT;
    } else {
      int k = bytes / 1024;
      if (k < 1024) {
        return k + " " + KB_TEXT;
      } else {
        int i;
        float m = k / 1024f;
        s = m + "";
        i = s.indexOf('.');
        if (i != -1) s = s.substring(0, ((i + 3 > s.length())? (s.length()) : (i + 3)));
        return s + " " + MB_TEXT;
      }
    }
  }

  /**
   * Builds the type name plus its setting, such as "GIF true" or "BMP". JPEG quality maps
   * (q+35)/1.35, so slider 0 gives about 25.9, 90 gives about 92.59 and 100 gives 100.0.
   */
  public String getExportOptions()
  {
    String s = fileType.getSelectedItem().toString();
    if (s.indexOf("JPEG") != -1) {
      float scalecompresssion = (float)((qualitySlider.getValue() + 35) / 1.35);
      s = s + " " + scalecompresssion;
    } else if (s.indexOf("GIF") != -1) {
      s = s + " " + gifCheckbox.isSelected();
    } else if (s.indexOf("PNG") != -1) {
      s = s + " " + pngCheckbox.isSelected();
    }
    return s;
  }

	/**
	 * Called from listeners on the event thread and from both worker threads; it only starts work
	 * that is needed and not already running, then repaints.
	 */
	protected void updatePreview()
	{
    String s = getExportOptions();

    // The selected canvas has not been rendered yet
    if (currentCanvas != renderedCanvas ||
        originalImage == null)
    {
      if (renderCanvasThread == null || !renderCanvasThread.isAlive())
      {
        renderCanvasThread = new Thread(renderSelectedCanvas);
        renderCanvasThread.start();
      }
    }

    if (lastExportOptions == null || !lastExportOptions.equals(s)) {
      if (renderExportThread == null || !renderExportThread.isAlive()) {
        renderExportThread = new Thread(renderExport);
        renderExportThread.start();
      }
    }

    preview.repaint();
	}
  boolean cancelled = false;

	/**
	 * Showing clears any earlier cancel and disables the controls listed in setEnabled. Hiding,
	 * whether by cancel or after an export, saves the settings.
	 */
	public void setVisible(boolean b)
	{
		if (b) {
			cancelled = false;
			setEnabled(false);
		} else {
			savePrefs();
		}
		super.setVisible(b);
	}

	/**
	 * Only toggles the option controls and the export button; cancel and zoom stay usable, so an
	 * export can still be cancelled.
	 */
	public void setEnabled(boolean b)
	{
		fileType.setEnabled(b);
		exportButton.setEnabled(b);
		gifCheckbox.setEnabled(b);
    pngCheckbox.setEnabled(b);
		qualitySlider.setEnabled(b);
	}
  
  /**
   * Wraps a single canvas in an array.
   */
  public static boolean export(JFrame parent, VisualCanvas canvas)
  {
    return export(parent, new VisualCanvas[] { canvas });
  }

  public static boolean export(JFrame parent, VisualCanvas[] canvases)
  {
    SimpleExportDialog s = new SimpleExportDialog(parent, canvases);
    // show blocks until the modal dialog is hidden.
    s.show();
    return true;
  }

  public static void main(String[] args)
  {
    PreferenceManager.initialize("Test.prefs", null);
    // Demo: a 1800 by 1600 gradient canvas with 15 circles of random size, position and colors.
    VisualCanvas p = new VisualCanvas(new GradientPaint(0, 0, Color.red, 800, 600, Color.yellow), 1800, 1600);
    for (int a = 0; a < 15; a++) {
      double diameter = 195 * Math.random() + 5;
      Ellipse2D e = new Ellipse2D.Double(Math.random() * (p.getWidth() - diameter),
          Math.random() * (p.getHeight() - diameter), diameter, diameter);
      VisualShape vo = new VisualShape(e);
      Color randomColor = new Color((int)(255 * Math.random()), (int)(255 * Math.random()), (int)(255 * Math.random()));
      vo.setFill(randomColor);
      randomColor = new Color((int)(255 * Math.random()), (int)(255 * Math.random()), (int)(255 * Math.random()));
      vo.setStrokePaint(randomColor);
      p.add(vo, false);
    }
    // After the modal dialog closes, the demo waits three seconds and exits.
    SimpleExportDialog.export(null, p);
    try { Thread.sleep(3000); } catch (Exception e) { e.printStackTrace(); }
    System.exit(0);
  }
}
