package com.t4l.swing;

import com.t4l.error.ErrorManager;
import com.t4l.tree.TreePosition;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

public class FontChooser_org extends SaveablePanel
{
	static private FontChooser_org globalFontChooser;
	
	public static Font getFont(JFrame frame, Font oldFont)
	{
		if (globalFontChooser == null)
		{
			globalFontChooser = new FontChooser_org(oldFont);
		}
		
		int option = globalFontChooser.showDialog(frame, "Font", true, true);
		
		// A result of 1 is treated as acceptance, and any other result returns null. The chooser
		// is created once and reused, so oldFont is used only on the first call.
		if (option == 1)
		{
			return globalFontChooser.getFont();	
		}
		
		return null;		
	}
	
	/**
	 * Root of the tree of fonts. Each child holds a Vector with the fonts
	 * of one family.
	*/
	static DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root", true);
	
	
	/**
	 * This panel can be used to determine font name, style and size. The
	 * panel does not have accept or cancel buttons because it is assumed that the
	 * panel is used within a modal dialog box with its own buttons. For this reason,
	 * it creates a "listen and get" type of scenario, where the panel is monitoring
	 * selections and can then make the current font choice available on demand.
	*/
	public FontChooser_org(Font font)
	{
		initFonts(null, null, null);
		tree = new JTree(root);
		setLayout(new GridBagLayout());
		
		Insets insets = new Insets(4,4,4,4);

		//Scroll Pane	
		JScrollPane scrollList = new JScrollPane(tree, 
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		GridBagConstraints constraint = new GridBagConstraints();
		
		//Set the sizes of the font tree.
		Dimension d = scrollList.getPreferredSize();
		// Caps the tree's preferred size at 200 by 200 but never enlarges it.
		d.height = Math.min(200, d.height);
		d.width = Math.min(200, d.width);
		scrollList.setMinimumSize(d);
		scrollList.setPreferredSize(d);
		
		
		constraint.gridx = 0;
		constraint.gridy = 0;
		constraint.weightx = 1;
		constraint.weighty = 0;
		constraint.fill = GridBagConstraints.BOTH;
		constraint.insets = insets;
		add(scrollList, constraint);
		scrollList.setMinimumSize(new Dimension(100, 200));
		constraint.gridx++;
		
		JPanel boxes = new JPanel(new GridBagLayout());
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.weightx = .5;
		
		add(boxes, constraint);
		
		constraint.gridy = 1;
		constraint.gridx = 0;
		constraint.fill = GridBagConstraints.BOTH;
		constraint.weighty = 2;
		constraint.weightx = 1;
		constraint.gridwidth = 2;
		textScrollList = new JScrollPane(textArea, 
			JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
			JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
		d = textScrollList.getPreferredSize();
		d.height = Math.min(300, d.height);
		d.width = Math.min(500, d.width);
		
		textScrollList.setPreferredSize(d);
			
		constraint.weighty = 1;
		add(textScrollList, constraint);
		
		textArea.setFont(new java.awt.Font("Default", 0, 12));
		textArea.setMinimumSize(new Dimension(400,200));
		
		Insets tabInset = new Insets(4,20,4,4);
		
		constraint.gridx = 0;
		constraint.gridy = 0;
		constraint.weightx = 1;
		constraint.weighty = 1;
		constraint.fill = GridBagConstraints.HORIZONTAL;
		constraint.insets = insets;
		constraint.anchor = GridBagConstraints.NORTHWEST;
		constraint.gridwidth = 0;
		
		JLabel label = new JLabel("Style:");
		boxes.add(label, constraint);
		constraint.gridy++;
		constraint.insets = tabInset;
		boxes.add(boldButton, constraint);
		constraint.gridy++;
		boxes.add(italicButton, constraint);
		constraint.gridy += 2;
				
		label = new JLabel("Size:");
		constraint.insets = insets;
		boxes.add(label, constraint);
		constraint.gridy++;
		constraint.insets = tabInset;

		constraint.anchor = GridBagConstraints.WEST;
		
		JPanel sliderPanel = new JPanel(new FlowLayout());
		sliderPanel.add(smallButton);
		sliderPanel.add(slider);
		sliderPanel.add(largeButton);
		
		boxes.add(sliderPanel, constraint);
		constraint.gridy++;		
		boxes.add(textField, constraint);
		
		smallButton.setFont(smallButton.getFont().deriveFont(11F));
		largeButton.setFont(largeButton.getFont().deriveFont(18F));
		boldButton.setFont(boldButton.getFont().deriveFont(Font.BOLD));
		italicButton.setFont(italicButton.getFont().deriveFont(Font.ITALIC));
		
		tree.setCellRenderer(new FontTreeCellRenderer(this));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		DefaultTreeSelectionModel treeModel = new DefaultTreeSelectionModel();
		treeModel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(treeModel);
		
		tree.addTreeSelectionListener(treeSelectionListener);
		
		smallButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				int i = slider.getValue();
				// Steps the size by 10 and keeps it within the slider's range.
				slider.setValue(Math.max(slider.getMinimum(), i-10));
			}
		});
		largeButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				int i = slider.getValue();
				slider.setValue(Math.min(slider.getMaximum(), i+10));
			}
		});
		
		boldButton.addActionListener(styleListener);
		italicButton.addActionListener(styleListener);
		slider.addChangeListener(changeListener);
		
		
		textField.addDocumentListener(documentListener);
		textField.addFocusListener(focusListener);
		
		setFont(font);
		textScrollList.setPreferredSize(new Dimension(200, 100));
	}
	
	LabelButton smallButton = new LabelButton("A");
	
	LabelButton largeButton = new LabelButton("A");
	
	JTree tree;

	SimpleTextBoxComponent textArea = new SimpleTextBoxComponent("Sample");
	
	JLabeledTextField textField = new JLabeledTextField("Point Size: ", 4);

	JSlider slider = new BetterSlider(8, 150);
	
	JCheckBox boldButton = new JCheckBox("Bold");
	
	JCheckBox italicButton = new JCheckBox("Italic");

	JScrollPane textScrollList;
	
	ActionListener styleListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			int style = Font.PLAIN;
			
			if (boldButton.isSelected())
			{
				// Font.BOLD is 1 and Font.ITALIC is 2, so bold plus italic gives a style of 3.
				style++;
			}
			if (italicButton.isSelected())
			{
				style += 2;
			}
			
			setFontStyle(style);
		}
	};
	
	/**
	 * editingSlider and editingField break the loop between the slider and the text field. A
	 * slider change sets the field text, which fires the document listener. A typed size sets the
	 * slider value, which fires the change listener. Each listener returns early while the other
	 * flag is set.
	 */
	private boolean editingSlider;
	
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			if (editingField)
			{
				return;
			}
			synchronized (changeListener)
			{
				editingSlider = true;
				int size = slider.getValue();
				setFontSize(size);
				editingSlider = false;
			}
		}
	};
	
	
	
	String fontName = "Arial"; //The name of the current font
	
	public void setFontName(String fontName)
	{
		// The same name is ignored, so reselecting the current node does not rebuild the font or
		// scroll the sample back to the top.
		if (this.fontName.equals(fontName))
		{
			return;
		}
		this.fontName = fontName;
		myFont = null;
		updateFont();
	}
	
	int fontStyle = Font.PLAIN;
	
	public void setFontStyle(int i)
	{
		if (i == fontStyle)
		{
			return;
		}
		fontStyle = i;
		myFont = null;
		
		// Keeps the check boxes in step when the style is set from code, for example by loadFont.
		boldButton.setSelected((i & Font.BOLD) > 0);
		italicButton.setSelected((i & Font.ITALIC) > 0);
		
		updateFont();
	}
	
	
	
	float fontSize = 24F;
	
	public void setFontSize(float i)
	{
		// Unlike the name and style setters, this has no equality check. focusLost relies on that
		// to rewrite the field with the current size.
		myFont = null;
		
		fontSize = i;
		
		// The field is not rewritten while it has focus or while it is the source of the change.
		// Otherwise the text the user is typing, for example "1" on the way to "12", would be
		// replaced mid-edit. focusLost writes the value back once editing ends.
		if (!textField.hasFocus() && !editingField)
		{
			textField.setText(""+i);
		}
	
		if (!editingSlider)
		{
			// The slider holds only whole numbers, so fractional sizes are truncated here. Values
			// outside 8 to 150 are assumed to be clamped by the slider itself, while fontSize
			// keeps the typed value.
			slider.setValue((int) i);
		}
		
		
		updateFont();
	}
	
	
	public void updateFont()
	{
		Font font = this.getCurrentFont();
		String text = "This is a sample of the font \"" + font.getName() +
			"\" at size " + font.getSize() + ".";
		textArea.setText(text);
		textArea.setFont(font);
		
		//Scroll the sample back to the top.
		textScrollList.getViewport().setViewPosition(new Point(0,0));
	}
	
	private boolean editingField = false;
	
	DocumentListener documentListener = new DocumentListener()
	{
		public void changedUpdate(DocumentEvent e)
		{
			if (editingSlider)
			{
				return;
			}
			synchronized (documentListener)
			{
				//See if the text they typed is a number in a document listener.
				//If so, reset the font size. The document listener is used
				//so pasting and such are also captured. I don't expect anyone
				//is going to type exponential or hex values in here.
				editingField = true;
				String text = textField.getText();
				try
				{
					double d = Double.parseDouble(text);
					// Zero, negative and unparsable input, including an empty field, leave the
					// current size unchanged.
					if (d > 0)
					{
						setFontSize( (float) d);
					}
				}
				catch (NumberFormatException ex)
				{
				}
				editingField = false;
			}
		}
		public void insertUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}
		public void removeUpdate(DocumentEvent e)
		{
			changedUpdate(e);
		}
	};
	
	FocusListener focusListener = new FocusListener()
	{
		public void focusGained(FocusEvent e)
		{
		}
		public void focusLost(FocusEvent e)
		{
			setFontSize(fontSize); //Resets the text of the size field
		}
	};


	/**
	 * Shows a family node by its family name and a single font by its name
	 * without the family part.
	*/
	
	static class FontTreeCellRenderer extends DefaultTreeCellRenderer
	{	
		final FontChooser_org owner;
		
		public FontTreeCellRenderer(FontChooser_org owner)
		{
			super();
			this.owner = owner;
			setClosedIcon(null);
			setOpenIcon(null);
			setLeafIcon(null);
		}
		
		public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
		{
			if (value instanceof DefaultMutableTreeNode)
			{
				value = ((DefaultMutableTreeNode) value).getUserObject();
			}
			
			if (value instanceof Vector)
			{
				Vector v = (Vector) value;

				// A family node's user object is a vector that always has at least one font,
				// because initFonts only adds nodes for non-empty vectors.
				return super.getTreeCellRendererComponent(tree, 
					((Font) (v.get(0))).getFamily(), selected, expanded,
					leaf, row, hasFocus);
						
			}	
			else if (value instanceof Font)
			{
				String s = stripFontName((Font) value);
				return super.getTreeCellRendererComponent(tree, 
					s, selected, expanded, leaf, row, hasFocus);
			}			
			// An unexpected user object is shown by its class name instead of throwing.
			return super.getTreeCellRendererComponent(tree, 
				value.getClass().getName(), selected, expanded, leaf, row,
				hasFocus);
		}
	}
	
	
	/**
	 * Removes the family name from the name of the font. If the name does not
	 * contain the family, the name is returned unchanged.
	*/
	public static String stripFontName(Font myFont)
	{
		String family = myFont.getFamily();
		String name = myFont.getName();
		

		String f = family.toUpperCase();
		String n = name.toUpperCase();

		// The family is matched without regard to case, and only its first occurrence is removed.
		// For the name "Arial Bold Italic" in family "Arial", the result is "Bold Italic". If the
		// name equals the family, the result is an empty string.
		if (n.indexOf(f) != -1)
		{			
			String before = name.substring(0,n.indexOf(f));
			String after = name.substring(n.indexOf(f)+f.length());
				
			// The outer trim drops the joining space when either side is empty.
			return (before.trim() + " " + after.trim()).trim();
		}
			
		return name;
	}	
	

	TreeSelectionListener treeSelectionListener = new TreeSelectionListener(){
		public void valueChanged(TreeSelectionEvent e)
		{
			//When the tree selection changes, I need to see which kind of object
			//is being selected and then change the other listeners or any data.
			
			TreePath path = tree.getSelectionPath();
			
			if (path != null)
			{
				Object obj = path.getLastPathComponent();
				String str = "Default";
				
				if (obj instanceof DefaultMutableTreeNode)
				{
					obj = ((DefaultMutableTreeNode) obj).getUserObject();
				}
				if (obj instanceof Vector)
				{
					Vector v = (Vector) obj;

					str = ((Font) (v.get(0))).getFamily();
					Font font = new Font(str, Font.PLAIN, 14);
					
																
					//See if the font that was just selected actually 
					//corresponds to the displayed font. If it does not, then the
					//selection must have acutally been done with a component
					//named something having nothing to do with the font in use
					//(say Arial)
					
					if (str.toLowerCase().indexOf("helvetica") == -1 &&
						font.getFamily().toLowerCase().indexOf("helvetica") != -1)
					{
						font = FontChooser_org.findFont(fontName);
						// This result depends on myFont, not on the font just found.
						font = myFont.deriveFont(14F); 
					}
					
					
					
					// If a font built from the family name does not report that family as its
					// name, the first font in the family's vector is used. Its real name is what
					// gets stored in fontName.
					if (!font.getName().equalsIgnoreCase(str))
					{
						font = (Font) (v.get(0));
					}
					
					
					
					setFontName(font.getName());
					
					boolean b = isItalicSupported(font);
					
					italicButton.setEnabled(b);
					if (!b)
					{
						italicButton.setSelected(false);
					}	
					b = isBoldSupported(font);
					boldButton.setEnabled(b);
					if (!b)
					{
						boldButton.setSelected(false);
					}
				}
				else if (obj instanceof Font)
				{
					setFontName(((Font) obj).getName());
					italicButton.setEnabled(isItalicSupported(((Font) obj)));
					boldButton.setEnabled(isBoldSupported(((Font) obj)));
				
				} 
				else
				{
					System.err.println("What was I supposed to do with an object of type " +
						obj.getClass().getName());
				}
			}
		}
	};
	
	public Font getFont()
	{
		// Returns the last saved or set font, not the live selection. getCurrentFont gives the
		// font that is currently being previewed.
		return oldFont;
	}
	
	
	Font myFont = null;
	
	/**
	 * Field initializers run before the constructor body, so this calls getCurrentFont while
	 * fontName, fontStyle and fontSize still hold their defaults. setFont in the constructor then
	 * replaces this value with the passed font.
	 */
	Font oldFont = getCurrentFont();
	
	public void setFont(Font font)
	{
		// Guards against calls made during construction, before the field initializers have
		// created textArea. Swing components can call setFont from their own superclass
		// constructors at that point.
		if (textArea == null)
		{
			return;
		}
		if (font == null)
		{
			throw new NullPointerException();
		}
		myFont = font;
		oldFont = font;
		updateFont();
	}
	
	public Font getCurrentFont()
	{
		
		if (myFont == null)
		{
			// The point size passed here is fontSize+1 truncated to int, but the deriveFont call
			// below always resets it to the exact float. A size of 24.0 builds at 25 and ends at
			// 24.0.
			myFont = new Font(fontName, fontStyle, (int) (fontSize+1));
			//See if the font actually has the right font name.
			//If not, go to the backup and try all fonts.
			
			if (fontName.toLowerCase().indexOf("helvetica") == -1 &&
				myFont.getFamily().toLowerCase().indexOf("helvetica") != -1)
			{
				// findFont returns null when nothing matches, so the deriveFont that follows
				// throws in that case.
				myFont = findFont(fontName);
				myFont = myFont.deriveFont(fontStyle);
			}
			
			// Applies the exact fractional size last, so the cached font always carries fontSize
			// as given.
			myFont = myFont.deriveFont(fontSize);
		}
		return myFont;
	}
	
	public void load()
	{
		if (oldFont == null)
			throw new NullPointerException("Attempt to load a null font.");

		loadFont(oldFont);
	}
	
	protected void loadFont(Font font)
	{
 		// The style is applied before the tree selection. Selecting a tree node can disable and
 		// clear a check box that the family does not support.
 		int style = font.getStyle();
 		boldButton.setSelected((style & Font.BOLD) > 0);
		italicButton.setSelected((style & Font.ITALIC) > 0);
		setFontStyle(style);
		loadTree(font);
		// The size is applied last, so the sample and the field reflect the loaded size after the
		// tree selection has changed the name.
		setFontSize(font.getSize());
	}
	
	protected void loadTree(Font font)
	{
		String myFamily = font.getFamily();
		
		//iterate through the root nodes
		for (int index1 = 0; index1 < root.getChildCount(); index1++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) 
				root.getChildAt(index1);
			Vector v = (Vector) node.getUserObject();
			Font f = (Font) v.get(0);
		
			
			// Matching is done by family first. A node with no children selects the family itself.
			// Otherwise the child whose name equals the font's name exactly is selected. If no
			// child matches, the selection stays as it was.
			if (f.getFamily().equals(myFamily))
			{
				if (node.isLeaf())
				{
					//If it is a leaf, then it is the correct family.
					tree.setSelectionPath(TreePosition.getPath(node));
				}
				else
				{
					//Is it a particular font?
					String myName = font.getName();
				
					if (!myFamily.equalsIgnoreCase(myName))
					{
						//Go through all the sub-nodes and find the right name.
						for(int index2 = 0; index2 < node.getChildCount(); index2++)
						{
							DefaultMutableTreeNode child = (DefaultMutableTreeNode)
								node.getChildAt(index2);
							Font f2 = (Font) child.getUserObject();
							if (f2.getName().equals(myName))
							{
								tree.setSelectionPath(TreePosition.getPath(child));
							}	
						}
					}
					else
					{
						//The font is the family itself, so select the family node.
						tree.setSelectionPath(TreePosition.getPath(node));
					}
				}
			}
		}
	}
	
	public boolean save()
	{
		oldFont = getCurrentFont();
		return true;
	}

	public boolean isDirty()
	{
		if (oldFont == null)
			return true;
		
		// The panel counts as dirty whenever the previewed font differs from the saved one in
		// name, style or size.
		if (!getFont().equals(getCurrentFont()))
			return true;
			
		return false;
			
	}

	
	public static String testString = 
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123457890";
	
	
	public static Hashtable fontTable = new Hashtable();
	
	static Font[] fonts;
	
	/* Use this to sort two fonts by name */
	private static Comparator fontComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			Font f1 = (Font) o1;
			Font f2 = (Font) o2;
			
			return f1.getName().compareTo(f2.getName());
		}
	};
	

	private static Font[] allFonts;
	
	private static Hashtable italicTable;
	
	private static Hashtable boldTable;
	
	private static FontRenderContext frc;
	
	/**
	 * This method and its friends initialize the fonts. The font list and
	 * tree are built only once; the combo box and menu, if given, are then
	 * filled with the font names.
	*/
	public static void initFonts(JComboBox box, JMenu menu, ItemListener listener)
	{
		SplashScreen.setDisplayText("Adding Fonts");
		
		/* Indicate a standard font */
		String default_font = "Arial";
		
		
		/*
		 * First, create an array from java's defaults using UC and LC
		 * I'm going to get rid of all references to these fonts.
		*/

		String[] java_defaults = {"Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput", "Default"};
		

		long timeTaken = System.currentTimeMillis();
		
		//In order to cut down on time, if fonts is not null, I'm going to skip the 
		//creation of the arrays of fonts. This should still populate the menu and
		//whatnot.

		if (fonts == null)
		{
			String[] list = null;
			try
			{
				list = GraphicsEnvironment.getLocalGraphicsEnvironment().
					getAvailableFontFamilyNames();
			}
			catch (Throwable t)
			{
				ErrorManager.println(t);
				list = new String[]
					{"Arial","Comic Sans", "Georgia", "Times New Roman", "Trebuchet", "Verdana"};
			}

			Arrays.sort(list);
			
			Vector microlist = new Vector(list.length);
			
			
			String onlyMacFont = "Helvetica";

			for (int i = 0; i < list.length; i++)
			{
				String s = list[i];
				
				for (int j = 0; j < java_defaults.length; j++)
				{
					// The Java logical family names are dropped, compared without regard to case.
					if (s != null && s.equalsIgnoreCase(java_defaults[j]))
					{
						s = null;
					}
				}
				
				// Skips names removed above, empty names and names that do not start with a
				// letter.
				if (s != null && list[i] != null && s.length() > 0 && 
					Character.isLetter(s.charAt(0)))
				{
					Font font = new Font(list[i], Font.PLAIN, 14);
					
					String sName = font.getFamily();
				
					try
					{

						// On Mac, a family that resolves to Helvetica without Helvetica in its
						// name was not really found. A loose name search through findFont is tried
						// instead. If nothing matches, the font is null and is skipped.
						if (WindowManager.usingMac && sName.equals(onlyMacFont) &&
							list[i].toLowerCase().indexOf("helvetica") == -1)
						{
							//We have something that is "Helvetica", but it is not Helvetica
							font = findFont(s);
						}
					}
					catch (Exception e)
					{
					}
					
					if (font != null)
					{
						microlist.add(font);
						SplashScreen.setDisplayText("Adding Fonts - " + font.getName());
					}
				}
			}
			SplashScreen.setDisplayText("");
			Thread.dumpStack();
			
			System.err.println("Cached fonts (" + (System.currentTimeMillis() - timeTaken) +" ms)");
			timeTaken = System.currentTimeMillis();
			
			fonts = (Font[]) microlist.toArray(new Font[microlist.size()]);
			
			
			//Build a hashtable of fonts organized by family.
			Vector v = null;
			Vector fontFamilies = new Vector();
			
			for (int i = 0; i < fonts.length; i++)
			{
				String family = fonts[i].getFamily();
				
				if (family != null)
				{
					v = (Vector) fontTable.get(family);
					boolean found = false;
					
					if (v == null)
					{
						fontFamilies.add(family);
						v = new Vector(1);
						fontTable.put(family, v);
					}
					else
					{
						found = true;
					}
					
					v.add(fonts[i]);
					
					// Once a family holds more than one font, any font whose name equals the
					// family name is removed. That leaves only the specific faces. If every face
					// has that name, the vector can become empty, and the tree loop skips empty
					// vectors.
					if (found && v.size() > 1)
					{
						//The family has several fonts, so drop the font that
						//only carries the family name.
						int index2 = 0;
						
						while (index2 < v.size())
						{
							Font f = (Font) v.get(index2);
							if (f.getName().equalsIgnoreCase(f.getFamily()))
							{
								//Duplicate -- eliminate
								v.remove(index2);
							}
							else
							{
								index2++;
							}
							SplashScreen.setDisplayText("Adding Fonts - " + f.getFontName());
						}
					}
					
				}
				
			} //Loop to build hashtable
			SplashScreen.setDisplayText("");
			System.err.println("Indexed fonts (" + (System.currentTimeMillis() - timeTaken) +" ms)");
			timeTaken = System.currentTimeMillis();
			
			//now that they are all in a hashtable, we can sort by each family
			//and then go ahead and stick the list into the tree
			String[] familyNames = 
				(String[]) fontFamilies.toArray(new String[fontFamilies.size()]);
			
			Arrays.sort(familyNames);
			
			for (int i = 0; i < familyNames.length; i++)
			{
				v = (Vector) fontTable.get(familyNames[i]);
				// Families reduced to an empty vector get no node, so every node's vector has at
				// least one font.
				if (v.size() > 0)
				{
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(v);
					//If there are more than one in the family, each gets its own child node.
					if (v.size() > 1)
					{
						for (int k = 0; k < v.size(); k++)
						{
							DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(v.get(k));
							node.add(n2);
						}
					}
					root.add(node);
				}
			}
			
			
			System.err.println("Built font tree (" + (System.currentTimeMillis() - timeTaken) +" ms)");
		}
		
		// The box is only filled when empty, but the selected index is still taken from the
		// position in fonts. This assumes an already filled box uses the same order.
		boolean addToBox = (box != null && box.getItemCount() == 0);

		for (int i = 0; i < fonts.length; i++)
		{
			String s = fonts[i].getName();

			if (menu != null)
			{
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(s);
				menu.add(item);
				if (listener != null)
				{
					item.addItemListener(listener);
				}
				if (default_font.equals(s))
				{
					item.setState(true);
				}
			}
			if (box != null)
			{
				if (addToBox)
				{
					//If it don't have any items, add to it, otherwise, assume
					//some code has already populated it and I should not do so.
					box.addItem(s);
				}
				if (default_font.equals(s))
				{
					box.setSelectedIndex(i);
				}
			}
		}
		
		SplashScreen.setDisplayText("");
	}
	
	private static Font findFont(String fontName)
	{
		if (allFonts == null)
		{
			allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().
				getAllFonts();
		}
		
		// An empty name after stripping matches the first font listed.
		fontName = strip(fontName);

		String output = "";
		for (int i = 0; i < allFonts.length; i++)
		{
			String s = allFonts[i].getName();

			//It is possible that allFonts[i] has "Serif" as
			//Its name.
			if (strip(s).indexOf(fontName) != -1)
			{
				return allFonts[i];
			}

			s = allFonts[i].getFontName();
			if (strip(s).indexOf(fontName) != -1)
			{
				return allFonts[i];
			}
		}
		System.err.println("No match was found for the font \"" + fontName + "\"" + output);
		return null;
	}
	
	private static String strip(String s)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (!Character.isWhitespace(c) && c != '-')
			{
				buf.append(Character.toLowerCase(c));
			}
		}
		return buf.toString();
	}
	
	/**
	 * This method and its friends initialize the list of web-safe fonts
	 * 
	*/
	public static void initWebSafeFonts(JComboBox box, JMenu menu, ItemListener listener)
	{
		SplashScreen.setDisplayText("Adding Web Safe Fonts");
		
		/* Indicate a standard font */
		String default_font = "Arial";

		long timeTaken = System.currentTimeMillis();
		
		//In order to cut down on time, if fonts is not null, I'm going to skip the 
		//creation of the arrays of fonts. This should still populate the menu and
		//whatnot.

		if (fonts == null)
		{
			String[] list = GraphicsEnvironment.getLocalGraphicsEnvironment().
					getAvailableFontFamilyNames();

			Arrays.sort(list);
			
			String[] family = {"Arial","Comic Sans", "Courier", "Georgia", "Times New Roman", "Trebuchet", "Verdana"};
			Vector[] webSafeFonts = new Vector[family.length];
			for (int i = 0; i < webSafeFonts.length; i++)
			{
				webSafeFonts[i] = new Vector();
			}
			
			for (int i = 0; i < list.length; i++)
			{
				for (int j = 0; j < family.length; j++)
				{
					// Matching is a case-sensitive prefix test, and each family name goes into the
					// first bucket that matches. "Arial Black" lands in the Arial bucket.
					if (list[i].startsWith(family[j]))
					{
						//This font is associated with this family.
						//Put in the appropriate "bucket".
						webSafeFonts[j].add(list[i]);
						break;
					}
				}
			}
			
			Vector microlist = new Vector();
			
			for (int i = 0; i < webSafeFonts.length; i++)
			{
				Vector myFamily = webSafeFonts[i];
				if (myFamily.size() != 0)
				{
					if (myFamily.size() == 1)
					{
						//Only one member of the family.
						Font font = new Font((String) myFamily.get(0), Font.PLAIN, 14);
						microlist.add(font);
					}
					else
					{
						//Pick the first one in sorted order.
						Object[] array = myFamily.toArray(new String[myFamily.size()]);
						Arrays.sort(array);
						Font font = new Font((String) array[0], Font.PLAIN, 14);
						microlist.add(font);
					}
				}
			}
			
			System.err.println("Cached fonts (" + (System.currentTimeMillis() - timeTaken) +" ms)");
			timeTaken = System.currentTimeMillis();
			
			fonts = (Font[]) microlist.toArray(new Font[microlist.size()]);
			
			
			//Build a hashtable of fonts organized by family.
			Vector v = null;
			Vector fontFamilies = new Vector();
			
			for (int i = 0; i < fonts.length; i++)
			{
				v = (Vector) fontTable.get(fonts[i].getFamily());
				boolean found = false;
				
				if (v == null)
				{
					fontFamilies.add(fonts[i].getFamily());
					v = new Vector(1);
					fontTable.put(fonts[i].getFamily(), v);
				}
				else
				{
					found = true;
				}
				
				v.add(fonts[i]);
				
				if (found && v.size() > 1)
				{
					//The family has several fonts, so drop the font that
					//only carries the family name.
					int index2 = 0;
					
					while (index2 < v.size())
					{
						Font f = (Font) v.get(index2);
						if (f.getName().equalsIgnoreCase(f.getFamily()))
						{
							//Duplicate -- eliminate
							v.remove(index2);
						}
						else
						{
							index2++;
						}
					}
				}
					
				
			} //Loop to build hashtable
			System.err.println("Indexed fonts (" + (System.currentTimeMillis() - timeTaken) +" ms)");
			timeTaken = System.currentTimeMillis();
			
			//now that they are all in a hashtable, we can sort by each family
			//and then go ahead and stick the list into the tree
			String[] familyNames = (String[]) fontFamilies.toArray(
				new String[fontFamilies.size()]);
			
			Arrays.sort(familyNames);
			
			for (int i = 0; i < familyNames.length; i++)
			{
				v = (Vector) fontTable.get(familyNames[i]);
				if (v.size() > 0)
				{
					DefaultMutableTreeNode node = new DefaultMutableTreeNode(v);
					//If there are more than one in the family, each gets its own child node.
					if (v.size() > 1)
					{
						for (int k = 0; k < v.size(); k++)
						{
							DefaultMutableTreeNode n2 = new DefaultMutableTreeNode(
								v.get(k));
							node.add(n2);
						}
					}
					root.add(node);
				}
			}
			
			
			System.err.println("Built font tree (" + (System.currentTimeMillis() - timeTaken) +" ms)");
		}
		
		boolean addToBox = (box != null && box.getItemCount() == 0);

		for (int i = 0; i < fonts.length; i++)
		{
			String s = fonts[i].getName();

			if (menu != null)
			{
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(s);
				menu.add(item);
				if (listener != null)
				{
					item.addItemListener(listener);
				}
				if (default_font.equals(s))
				{
					item.setState(true);
				}
			}
			if (box != null)
			{
				if (addToBox)
				{
					//If it don't have any items, add to it, otherwise, assume
					//some code has already populated it and I should not do so.
					box.addItem(s);
				}
				if (default_font.equals(s))
				{
					box.setSelectedIndex(i);
				}
			}
		}
		SplashScreen.setDisplayText("");
	}
	
	public static Font[] getAllFonts()
	{
		initFonts(null, null, null);
		return fonts;
		
	}

	
	public static boolean isItalicSupported(Font f)
	{
		// Off Mac, both styles are always reported as supported. On Mac, the answer is cached per
		// family, using the first font of that family that was checked.
		if (WindowManager.usingMac)
		{
			if (italicTable == null)
			{
				italicTable = new Hashtable();
			}
			String s = f.getFamily();
			Boolean b = (Boolean) italicTable.get(s);
			if (b != null)
			{
					return b.booleanValue();
			}
			b = new Boolean(hasItalic(f.getName()));
			italicTable.put(s, b);
			return b.booleanValue();
		}
		return true;
	}
	
	public static boolean isBoldSupported(Font f)
	{
		if (WindowManager.usingMac)	
		{
			if (boldTable == null)
			{
				boldTable = new Hashtable();
			}
			if (frc == null)
			{
				frc = new FontRenderContext(new AffineTransform(), true, true);
			}
			String s = f.getFamily();
			Boolean b = (Boolean) boldTable.get(s);
			if (b != null)
			{
					return b.booleanValue();
			}
			b = new Boolean(hasBold(f.getName()));
			boldTable.put(s, b);
			return b.booleanValue();
		}
		return true;		
	}
			
	private static boolean hasBold(String fontName)
	{
		Font f = Font.decode(fontName).deriveFont(Font.PLAIN);
		String sOriginal = f.getFontName();
		//If they are the same, then the object has no bold face.
		if (sOriginal.equals(f.deriveFont(Font.BOLD).getFontName()))
		{
			return false;
		}
		return true;
	}	

	private static boolean hasItalic(String fontName)
	{
		Font f = Font.decode(fontName).deriveFont(Font.PLAIN);
		String sOriginal = f.getFontName();
		//If they are the same, then the object has no italic face.
		if (sOriginal.equals(f.deriveFont(Font.ITALIC).getFontName()))
		{
			return false;
		}
		return true;
	}	
	
		
	public static Font makeWebSafe(Font f)
	{
		//Need to create the web-safe list, and then see if f is equal to 
		//any of the items in that list
		String[] list = {"Arial","Comic Sans", "Courier", "Georgia", "Times New Roman", "Trebuchet", "Verdana"};
		
		String ff = f.getFontName();
		
		for (int i = 0; i < list.length; i++)
		{
			// Names that start with an entry from this list pass, compared without regard to case.
			// Any other face is replaced by Arial with the same style and size.
			if (ff.toLowerCase().startsWith(list[i].toLowerCase()))
			{
				return f;
			}
		}
		
		//Not a web-safe font, so fall back to Arial.
		System.err.println("makeWebSafe could not validate " + f.getFontName());
		return new Font("Arial", f.getStyle(), f.getSize());
	}
		
}
