/*
 * A Swing panel for picking a font: a family from a tree, bold and italic from checkboxes, and a
 * point size from a slider, step buttons or a text field, with a sample text area that previews
 * the result. Each choice updates fontName, fontStyle or fontSize and clears the cached myFont, so
 * getCurrentFont rebuilds the font and updateFont pushes it into the preview. oldFont holds the
 * committed font: setFont and save write it, getFont returns it, load restores the controls from
 * it, and isDirty compares it with the preview. Static helpers cache the installed family names,
 * resolve loose font names on Mac, and remember per family whether bold and italic are supported.
 * The editingSlider and editingField flags stop the slider and the text field from feeding changes
 * back into each other.
 */
package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.debug.Debugger;
import com.t4l.error.ErrorManager;
import com.t4l.swing.resources.Messages;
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
import javax.swing.tree.TreeSelectionModel;

public class FontChooser extends SaveablePanel
{
	/**
	 * One instance is shared by every getFont call, so the dialog keeps its last state between
	 * calls; the font passed in only seeds it when it is first created.
	 */
	static private FontChooser fontChooser_static;

	static public Font getFont(JFrame parent, Font f)
	{
		if (fontChooser_static == null)
			fontChooser_static = new FontChooser(f);
		int result = fontChooser_static.showDialog(parent, Messages.getString("FontChooser.FontDialogTitle"), true, true);
		// Only a result of 1 counts as acceptance; any other result returns null.
		if (result == 1)
		{
			return fontChooser_static.getFont();
		}
		return null;
	}

	/**
	 * The root is static, so every FontChooser instance adds its nodes to the same tree root; the
	 * constructor adds one String leaf per cached family name.
	 */
	static DefaultMutableTreeNode root = new DefaultMutableTreeNode("Root", true);

	/**
	 * Lays out the tree at top left, the style and size controls at top right, and the preview
	 * across both columns below. It then wires the listeners and applies f last.
	 */
	public FontChooser(Font f)
	{
		// Builds fontList on first use; the null arguments mean no combo box or menu is filled.
		initFonts(null, null, null);
		for (int i = 0; i < fontList.length; i++)
		{
			DefaultMutableTreeNode n = new DefaultMutableTreeNode(fontList[i]);
			root.add(n);
		}

		tree = new JTree(root);

		setLayout(new GridBagLayout());

		Insets insets = new Insets(4, 4, 4, 4);

		JScrollPane thisList = new JScrollPane(tree, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		GridBagConstraints c = new GridBagConstraints();
		Dimension d = thisList.getPreferredSize();
		// Caps the tree's scroll pane at 200 by 200 pixels so a long family list scrolls instead
		// of enlarging the dialog.
		d.height = Math.min(200, d.height);
		d.width = Math.min(200, d.width);
		thisList.setMinimumSize(d);
		thisList.setPreferredSize(d);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0F;
		c.weighty = 0F;
		c.fill = GridBagConstraints.BOTH;
		c.insets = insets;
		add(thisList, c);
		thisList.setMinimumSize(new Dimension(100, 200));

		c.gridx++;
		JPanel size = new JPanel(new GridBagLayout());
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 0.5F;
		add(size, c);
		c.gridy = 1;
		c.gridx = 0;
		c.fill = GridBagConstraints.BOTH;
		c.weighty = 2.0F;
		c.weightx = 1.0F;
		// The preview occupies the second row and spans both columns.
		c.gridwidth = 2;

		textScrollList = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		d = textScrollList.getPreferredSize();
		d.height = Math.min(300, d.height);
		d.width = Math.min(500, d.width);
		textScrollList.setPreferredSize(d);
		c.weighty = 1.0F;
		add(textScrollList, c);

		textArea.setFont(new Font("Default", Font.PLAIN, 12));
		textArea.setMinimumSize(new Dimension(400, 200));

		// The wider left inset indents each control under its heading label.
		Insets insets2 = new Insets(4, 20, 4, 4);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0F;
		c.weighty = 1.0F;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = insets;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridwidth = GridBagConstraints.REMAINDER;

		JLabel label = new JLabel(Messages.getString("FontChooser.StyleLabel"));
		size.add(label, c);
		c.gridy++;
		c.insets = insets2;
		size.add(boldButton, c);
		c.gridy++;
		size.add(italicButton, c);
		c.gridy += 2;
		label = new JLabel(Messages.getString("FontChooser.SizeLabel"));
		c.insets = insets;
		size.add(label, c);
		c.gridy++;
		c.insets = insets2;
		c.anchor = GridBagConstraints.WEST;
		JPanel temp = new JPanel(new FlowLayout());
		temp.add(smallButton);
		temp.add(slider);
		temp.add(largeButton);
		size.add(temp, c);
		c.gridy++;
		size.add(textField, c);

		// Both buttons share one label text, so the different glyph sizes are what tell "smaller"
		// from "larger".
		smallButton.setFont(smallButton.getFont().deriveFont(11.0F));
		largeButton.setFont(largeButton.getFont().deriveFont(18.0F));

		boldButton.setFont(boldButton.getFont().deriveFont(Font.BOLD));
		italicButton.setFont(italicButton.getFont().deriveFont(Font.ITALIC));

		tree.setCellRenderer(new FontTreeCellRenderer(this));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);

		DefaultTreeSelectionModel sel = new DefaultTreeSelectionModel();
		sel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(sel);

		tree.addTreeSelectionListener(treeSelectionListener);

		// Steps the slider down by 10, clamped to its minimum; the slider's change listener then
		// applies the size. For example, 15 with a minimum of 8 becomes 8.
		smallButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				int value = slider.getValue();
				slider.setValue(Math.max(slider.getMinimum(), value - 10));
			}
		});

		// Steps the slider up by 10, clamped to its maximum. For example, 145 with a maximum of
		// 150 becomes 150.
		largeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent ae)
			{
				int value = slider.getValue();
				slider.setValue(Math.min(slider.getMaximum(), value + 10));
			}
		});

		boldButton.addActionListener(styleListener);
		italicButton.addActionListener(styleListener);
		slider.addChangeListener(changeListener);
		textField.addDocumentListener(documentListener);
		textField.addFocusListener(focusListener);

		// Applied only after every component and listener exists, because updateFont writes to the
		// preview and its scroll pane.
		setFont(f);

		textScrollList.setPreferredSize(new Dimension(200, 100));
	}

	LabelButton smallButton = new LabelButton(Messages.getString("FontChooser.ButtonText"));;
	LabelButton largeButton = new LabelButton(Messages.getString("FontChooser.ButtonText"));;

	JTree tree;

	SimpleTextBoxComponent textArea = new SimpleTextBoxComponent(Messages.getString("FontChooser.SampleLabel"));;

	JLabeledTextField textField = new JLabeledTextField(Messages.getString("FontChooser.PointSizeLabel"), 4);;

	/**
	 * The range 8 to 150 bounds sizes set through the slider and buttons. A size typed into the
	 * text field can lie outside it; the slider then only shows a clamped value.
	 */
	JSlider slider = new BetterSlider(8, 150);

	JCheckBox boldButton = new JCheckBox(Messages.getString("FontChooser.Bold"));

	JCheckBox italicButton = new JCheckBox(Messages.getString("FontChooser.Italic"));

	JScrollPane textScrollList;

	/**
	 * Builds a style bitmask from the checkboxes: bold adds 1 and italic adds 2, matching
	 * Font.BOLD and Font.ITALIC, so both checked gives 3.
	 */
	ActionListener styleListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent ae)
		{
			int style = 0;
			if (boldButton.isSelected())
				style++;
			if (italicButton.isSelected())
				style += 2;
			setFontStyle(style);
		}
	};

	/**
	 * True while the slider is applying its value, so setFontSize does not set the slider back and
	 * the document listener ignores the text change that follows.
	 */
	private boolean editingSlider;
	ChangeListener changeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			// Skips slider changes that setFontSize makes while typed text is being applied.
			if (editingField)
				return;
			synchronized (changeListener)
			{
				editingSlider = true;
				int size = slider.getValue();

				setFontSize(size);
				editingSlider = false;
			}
		}
	};

	String fontName = "Arial";

	/**
	 * An unchanged name does nothing. Otherwise the cached font is dropped so the next
	 * getCurrentFont rebuilds it with the new name.
	 */
	public void setFontName(String s)
	{
		if (fontName.equals(s))
			return;
		fontName = s;
		myFont = null;
		updateFont();
	}

	int fontStyle = Font.PLAIN;

	/**
	 * Also syncs both checkboxes from the bitmask; an unchanged style returns before touching
	 * anything.
	 */
	public void setFontStyle(int style)
	{
		if (style == fontStyle)
			return;
		fontStyle = style;
		myFont = null;
		boldButton.setSelected((style & Font.BOLD) > 0);
		italicButton.setSelected((style & Font.ITALIC) > 0);
		updateFont();
	}

	float fontSize = 24.0F;

	/**
	 * Always rebuilds, even for an unchanged size. The text field is rewritten only when it is
	 * neither focused nor being parsed, so typing is not overwritten mid-edit, and the slider is
	 * set unless it caused the change. For example, 12.5 shows "12.5" in the field and sets the
	 * slider to 12.
	 */
	public void setFontSize(float size)
	{
		myFont = null;
		fontSize = size;
		if (!textField.hasFocus() && !editingField)
			textField.setText("" + size);
		if (!editingSlider)
			slider.setValue((int) size);
		updateFont();
	}

	/**
	 * Shows the current font's name and whole point size in the preview, drawn in that font, and
	 * scrolls the preview back to the top.
	 */
	public void updateFont()
	{
		Font f = getCurrentFont();
		textArea.setText(Messages.getString("FontChooser.SampleText1") + f.getName() + Messages.getString("FontChooser.SampleText2") + " " + f.getSize() + ".");
		textArea.setFont(f);
		textScrollList.getViewport().setViewPosition(new Point(0, 0));
	}

	/**
	 * True while the field's text is being parsed, so setFontSize leaves the field alone and the
	 * slider listener ignores the slider change it causes.
	 */
	private boolean editingField = false;
	DocumentListener documentListener = new DocumentListener()
	{
		public void changedUpdate(DocumentEvent e)
		{
			// Text that setFontSize writes during a slider change is not parsed back.
			if (editingSlider)
			{
				return;
			}
			synchronized (documentListener)
			{
				editingField = true;
				String stext = textField.getText();
				try
				{
					// Any positive number is accepted, decimals included, such as "10.5". Zero,
					// negatives and text that does not parse, including an empty field, are
					// ignored and the size stays as it was.
					double dvalue = Double.parseDouble(stext);
					if (dvalue > 0)
						setFontSize((float) dvalue);
				}
				catch (NumberFormatException nfe)
				{
				}
				editingField = false;
			}
		}

		// Insertions and removals are handled like attribute changes: the whole text is parsed
		// again.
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

		// Reapplies the stored size once the field loses focus; setFontSize then rewrites the
		// field, replacing any rejected entry with the last accepted size.
		public void focusLost(FocusEvent e)
		{
			setFontSize(fontSize);
		}
	};

	/**
	 * Draws tree nodes without icons, labelled by their user object: a Vector by the family of its
	 * first Font, a Font by its name minus the family, a String as it is, and anything else by its
	 * class name.
	 */
	static class FontTreeCellRenderer extends DefaultTreeCellRenderer
	{
		final FontChooser fontChooser;

		public FontTreeCellRenderer(FontChooser ft)
		{
			fontChooser = ft;
			setClosedIcon(null);
			setOpenIcon(null);
			setLeafIcon(null);
		}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			if (value instanceof DefaultMutableTreeNode)
				value = ((DefaultMutableTreeNode) value).getUserObject();

			if (value instanceof java.util.Vector)
			{
				java.util.Vector v = (java.util.Vector) value;
				return super.getTreeCellRendererComponent(tree, ((Font) v.get(0)).getFamily(), sel, expanded, leaf, row, hasFocus);
			}
			else if (value instanceof Font)
			{
				String c = stripFontName((Font) value);
				return super.getTreeCellRendererComponent(tree, c, sel, expanded, leaf, row, hasFocus);
			}
			else if (value instanceof String)
			{
				String s = (String) value;
				return super.getTreeCellRendererComponent(tree, s, sel, expanded, leaf, row, hasFocus);
			}
			else
			{
				return super.getTreeCellRendererComponent(tree, value.getClass().getName(), sel, expanded, leaf, row, hasFocus);
			}
		}
	}

	/**
	 * Removes the first case-insensitive occurrence of the family from the font name and trims the
	 * rest, leaving the face part. For example, family "Arial" with name "Arial Bold Italic" gives
	 * "Bold Italic". A name equal to the family gives an empty string, and a name not containing
	 * the family is returned whole.
	 */
	public static String stripFontName(Font f)
	{
		String family = f.getFamily();
		String name = f.getName();
		String familyU = family.toUpperCase();
		String nameU = name.toUpperCase();
		if (nameU.indexOf(familyU) != -1)
		{
			String first = name.substring(0, nameU.indexOf(familyU));
			String last = name.substring(nameU.indexOf(familyU) + familyU.length());
			return (first.trim() + " " + last.trim()).trim();
		}
		else
		{
			return name;
		}
	}

	/**
	 * Turns the selected node into a font name for setFontName, and enables each style checkbox
	 * only if that font supports the style.
	 */
	TreeSelectionListener treeSelectionListener = new TreeSelectionListener()
	{
		public void valueChanged(TreeSelectionEvent e)
		{
			TreePath path = tree.getSelectionPath();
			if (path != null)
			{
				Object value = path.getLastPathComponent();
				String family = "Default";

				if (value instanceof DefaultMutableTreeNode)
					value = ((DefaultMutableTreeNode) value).getUserObject();
				if (value instanceof java.util.Vector)
				{
					java.util.Vector v = (java.util.Vector) value;
					family = ((Font) v.get(0)).getFamily();
					Font f = new Font(family, Font.PLAIN, 14);

					if (family.toLowerCase().indexOf("helvetica") == -1 && f.getFamily().toLowerCase().indexOf("helvetica") != -1)
					{
						f = findFont(fontName);
						f = myFont.deriveFont(14.0F);
					}
					// If a font built from the family name does not report that family as its
					// name, the Vector's first Font supplies the name instead.
					if (!f.getName().equalsIgnoreCase(family))
						f = (Font) v.get(0);
					setFontName(f.getName());
					boolean supported = isItalicSupported(f);
					italicButton.setEnabled(supported);
					// Clearing an unsupported style changes only the checkbox; fontStyle keeps
					// that bit until the style listener next runs.
					if (!supported)
						italicButton.setSelected(false);
					supported = isBoldSupported(f);
					boldButton.setEnabled(supported);
					if (!supported)
						boldButton.setSelected(false);
				}
				else
				{
					if (value instanceof Font)
					{
						setFontName(((Font) value).getName());
						italicButton.setEnabled(isItalicSupported((Font) value));
						boldButton.setEnabled(isBoldSupported((Font) value));
					}
					else if (value instanceof String)
					{
						setFontName((String) value);
						Font f = new Font((String) value, Font.PLAIN, 14);
						italicButton.setEnabled(isItalicSupported(f));
						boldButton.setEnabled(isBoldSupported(f));
					}
					else
						System.err.println("What was I supposed to do with an object of type " + value.getClass().getName());
				}
			}
		}
	};

	/**
	 * Returns the committed font, not the one being previewed; getCurrentFont gives the live
	 * choice.
	 */
	public Font getFont()
	{
		return oldFont;
	}

	Font myFont = null;

	/**
	 * Starts from the field defaults (Arial, plain, 24) until the constructor's setFont replaces
	 * it.
	 */
	Font oldFont = getCurrentFont();

	/**
	 * Makes f both the previewed and the committed font, so isDirty is false right after. It does
	 * not touch the tree, checkboxes, slider or the name, style and size fields, so the next
	 * setter rebuilds from those fields rather than from f; load syncs the controls.
	 */
	public void setFont(Font f)
	{
		if (textArea == null)
			return;
		if (f == null)
			throw new NullPointerException();

		myFont = f;

		oldFont = f;
		updateFont();
	}

	public Font getCurrentFont()
	{
		if (myFont == null)
		{
			myFont = new Font(fontName, fontStyle, (int) (fontSize + 1));
			// If a name without "helvetica" produces a font whose family contains "helvetica",
			// findFont's looser match is used instead. If that gives null, oldFont is returned and
			// nothing is cached.
			if (fontName.toLowerCase().indexOf("helvetica") == -1 && myFont.getFamily().toLowerCase().indexOf("helvetica") != -1)
			{
				myFont = findFont(fontName);
				if (myFont == null)
					return oldFont;
				myFont = myFont.deriveFont(fontStyle);
			}
			// The constructor takes an int size of fontSize + 1, truncated, and deriveFont then
			// sets the exact float size. For example, 12.5 is built at 13 and then derived to
			// 12.5.
			myFont = myFont.deriveFont(fontSize);
		}
		return myFont;
	}

	/**
	 * Resets the controls to the committed font; oldFont must be non-null.
	 */
	public void load()
	{
		if (oldFont == null)
		{
			throw new NullPointerException(Messages.getString("FontChooser.FontLoadingError"));
		}
		loadFont(oldFont);
	}

	/**
	 * Applies the style first, then the tree selection, whose listener sets the font name, and
	 * finally the size, whose update rebuilds the preview from all three.
	 */
	protected void loadFont(Font f)
	{
		int style = f.getStyle();
		boldButton.setSelected((style & Font.BOLD) > 0);
		italicButton.setSelected((style & Font.ITALIC) > 0);
		setFontStyle(style);
		loadTree(f);
		setFontSize(f.getSize());
	}

	/**
	 * Selects the node whose family matches f. A leaf is selected directly. For a node with
	 * children, the child Font whose name equals f's name is selected, or the node itself when f's
	 * name is the family name. Vector nodes are compared by their first Font, and String nodes by
	 * a plain 14-point font built from the string.
	 */
	protected void loadTree(Font f)
	{
		String family = f.getFamily();
		for (int i = 0; i < root.getChildCount(); i++)
		{
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) root.getChildAt(i);
			Font font = null;
			if (node.getUserObject() instanceof java.util.Vector)
			{
				java.util.Vector v = (java.util.Vector) node.getUserObject();
				font = (Font) v.get(0);
			}
			else if (node.getUserObject() instanceof String)
			{
				font = new Font((String) node.getUserObject(), Font.PLAIN, 14);
			}

			if (font.getFamily().equals(family))
			{
				if (node.isLeaf())
				{
					tree.setSelectionPath(TreePosition.getPath(node));
				}
				else
				{
					String name = f.getName();
					if (!family.equalsIgnoreCase(name))
					{
						for (int j = 0; j < node.getChildCount(); j++)
						{
							DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(j);
							Font childUser = (Font) child.getUserObject();
							if (childUser.getName().equals(name))
							{
								tree.setSelectionPath(TreePosition.getPath(child));
							}
						}
					}
					else
					{
						tree.setSelectionPath(TreePosition.getPath(node));
					}
				}
			}
		}

	}

	/**
	 * Commits the previewed font as oldFont and always reports success.
	 */
	public boolean save()
	{
		oldFont = getCurrentFont();
		return true;
	}

	/**
	 * Dirty when nothing is committed yet, or when the committed font does not equal the previewed
	 * one under Font.equals.
	 */
	public boolean isDirty()
	{
		if (oldFont == null)
		{
			return true;
		}
		if (!getFont().equals(getCurrentFont()))
		{
			return true;
		}
		return false;
	}

	/**
	 * Resolves a loose name to a Font and keeps the result per requested name in foundTable. On
	 * Mac, spaces, hyphens and case are stripped, and the first installed font whose stripped
	 * name, or failing that its stripped face name, contains the request is taken. Elsewhere, or
	 * with no match, a plain 14-point font is built from the name, so a Font is always returned.
	 */
	public static Font findFont(String s)
	{
		if (allFonts == null)
			allFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();

		Font f = (Font) foundTable.get(s);
		if (f != null)
			return f;

		String origS = s;
		if (OSTricks.usingMac)
		{
			s = strip(s);
			for (int i = 0; i < allFonts.length; i++)
			{
				String name = allFonts[i].getName();
				if (strip(name).indexOf(s) != -1)
				{
					foundTable.put(origS, allFonts[i]);
					return allFonts[i];
				}
				else
				{
					name = allFonts[i].getFontName();
					if (strip(name).indexOf(s) != -1)
					{
						foundTable.put(origS, allFonts[i]);
						return allFonts[i];
					}
				}
			}
			System.err.println("No match was found for the font \"" + s + "\"");
		}
		f = new Font(origS, Font.PLAIN, 14);
		foundTable.put(origS, f);
		return f;
	}

	private static Comparator fontComparator = new Comparator()
	{
		public int compare(Object o1, Object o2)
		{
			Font f1 = (Font) o1;
			Font f2 = (Font) o2;
			return f1.getName().compareTo(f2.getName());
		}
	};

	/**
	 * Family names shared by every caller. Null until initFonts or initWebSafeFonts first runs;
	 * after that neither method rebuilds it.
	 */
	static String[] fontList = null;

	/**
	 * Builds fontList once. On every call it adds one checkbox item per name to menu, fills
	 * fontChoice if it is empty, and preselects "Arial" in both when it is listed, reporting
	 * progress on the splash screen.
	 */
	public static void initFonts(JComboBox fontChoice, JMenu menu, ItemListener itemListener)
	{
		SplashScreen.setDisplayText(Messages.getString("FontChooser.AddingFontMessage"));
		long time = System.currentTimeMillis();

		if (fontList == null)
		{
			String[] javaFontNames =
				{ "Serif", "SansSerif", "Monospaced", "Dialog", "DialogInput", "Default" };

			String[] list;
			try
			{
				list = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
			}
			catch (Throwable t)
			{
				ErrorManager.println(t);
				list = new String[]
					{ "Arial", "Comic Sans", "Georgia", "Times New Roman", "Trebuchet", "Verdana" };
			}

			Arrays.sort(list);
			Vector v = new Vector();
			for (int i = 0; i < list.length; i++)
			{
				String s = list[i];
				// Java's logical font names are dropped, compared ignoring case, as are empty
				// names and names that do not start with a letter.
				for (int j = 0; j < javaFontNames.length; j++)
				{
					if (s != null && s.equalsIgnoreCase(javaFontNames[j]))
						s = null;
				}
				if (s != null && s.length() > 0)
				{
					if (Character.isLetter(s.charAt(0)))
					{
						v.add(s);
						SplashScreen.setDisplayText(Messages.getString("FontChooser.AddingFontMessage") + " - " + s);
					}
				}
			}
			SplashScreen.setDisplayText("");
			if (Debugger.isDebugging())
				System.err.println("Cached fonts (" + (System.currentTimeMillis() - time) + " ms)");
			time = System.currentTimeMillis();

			fontList = (String[]) v.toArray(new String[v.size()]);
		}

		String thisName = "Arial";
		// The combo box is filled only when it starts empty, so repeated calls do not duplicate
		// its items; the menu, however, gets new items on every call.
		boolean fillChoice = fontChoice != null && fontChoice.getItemCount() == 0;
		for (int i = 0; i < fontList.length; i++)
		{
			String name = fontList[i];
			if (menu != null)
			{
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);

				menu.add(item);
				if (itemListener != null)
					item.addItemListener(itemListener);
				if (thisName.equals(name))
					item.setState(true);
			}
			if (fontChoice != null)
			{
				if (fillChoice)
					fontChoice.addItem(name);
				// Index i matches the combo box item only when the box holds fontList in order, as
				// it does after being filled here.
				if (thisName.equals(name))
					fontChoice.setSelectedIndex(i);
			}
		}
		SplashScreen.setDisplayText("");
	}

	private static Hashtable foundTable = new Hashtable();

	private static Font allFonts[];

	/**
	 * Lower-cases the string and drops whitespace and hyphens. For example, "Times New-Roman"
	 * gives "timesnewroman".
	 */
	private static String strip(String ii)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < ii.length(); i++)
		{
			char c = ii.charAt(i);
			if (!Character.isWhitespace(c))
				if (c != '-')
					sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/**
	 * Builds fontList, if not yet built, from installed families that start, case-sensitively,
	 * with a web-safe prefix. For each prefix it keeps the alphabetically first match, in prefix
	 * order: if "Arial" and "Arial Black" are installed, only "Arial" is kept. It then fills the
	 * menu and combo box as initFonts does.
	 */
	public static void initWebSafeFonts(JComboBox fontChoice, JMenu menu, ItemListener itemListener)
	{
		SplashScreen.setDisplayText(Messages.getString("FontChooser.AddingWebSafeFonts"));
		long time = System.currentTimeMillis();
		if (fontList == null)
		{
			String[] list = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();

			Arrays.sort(list);
			String[] weblist = new String[]
				{ "Arial", "Comic Sans", "Courier", "Georgia", "Times New Roman", "Trebuchet", "Verdana" };

			Vector[] varray = new Vector[weblist.length];
			for (int i = 0; i < varray.length; i++)
				varray[i] = new Vector();

			for (int i = 0; i < list.length; i++)
			{
				for (int j = 0; j < weblist.length; j++)
				{
					// The break files each family under the first prefix it matches.
					if (list[i].startsWith(weblist[j]))
					{
						varray[j].add(list[i]);
						break;
					}
				}
			}
			Vector v = new Vector();
			for (int i = 0; i < varray.length; i++)
			{
				if (varray[i].size() == 0)
					continue;
				if (varray[i].size() == 1)
					v.add(varray[i].get(0));
				else
				{
					String[] tf = (String[]) varray[i].toArray(new String[varray[i].size()]);
					Arrays.sort(tf);
					v.add(tf[0]);
				}
			}
			System.err.println("Cached fonts (" + (System.currentTimeMillis() - time) + " ms)");
			time = System.currentTimeMillis();

			fontList = (String[]) v.toArray(new String[v.size()]);
		}

		String thisName = "Arial";
		boolean fillChoice = fontChoice != null && fontChoice.getItemCount() == 0;
		for (int i = 0; i < fontList.length; i++)
		{
			String name = fontList[i];
			if (menu != null)
			{
				JCheckBoxMenuItem item = new JCheckBoxMenuItem(name);

				menu.add(item);
				if (itemListener != null)
					item.addItemListener(itemListener);
				if (thisName.equals(name))
					item.setState(true);
			}
			if (fontChoice != null)
			{
				if (fillChoice)
					fontChoice.addItem(name);
				if (thisName.equals(name))
					fontChoice.setSelectedIndex(i);
			}
		}
		SplashScreen.setDisplayText("");
	}

	/**
	 * Returns the shared array itself, building it through initFonts if needed.
	 */
	public static String[] getAllFonts()
	{
		initFonts(null, null, null);
		return fontList;
	}

	public static boolean fontsBuilder = false;

	public static Hashtable FCRFonts = new Hashtable();

	private static Hashtable italicTable, boldTable;

	private static FontRenderContext frc;

	/**
	 * Starts a background thread that creates a plain 14-point Font for each cached family and
	 * stores it in FCRFonts by name, sleeping 100 ms between fonts; once fontsBuilder is set,
	 * later calls return at once.
	 */
	public static void buildFonts()
	{
		if (fontsBuilder)
			return;
		fontsBuilder = true;
		Thread t = new Thread("Font Builder")
		{
			public void run()
			{
				String[] fonts = getAllFonts();
				for (int i = 0; i < fonts.length; i++)
				{
					Font f = new Font(fonts[i], Font.PLAIN, 14);
					FCRFonts.put(fonts[i], f);
					try
					{
						Thread.sleep(100);
					}
					catch (InterruptedException ex)
					{
						Thread.yield();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * On Mac, tests once per family whether italic changes the face name and caches the answer; on
	 * other platforms it always reports support.
	 */
	public static boolean isItalicSupported(Font f)
	{
		if (WindowManager.usingMac)
		{
			if (italicTable == null)
				italicTable = new Hashtable();
			String family = f.getFamily();
			Boolean b = (Boolean) italicTable.get(family);
			if (b != null)
				return b.booleanValue();

			b = new Boolean(hasItalic(f.getName()));

			italicTable.put(family, b);
			return b.booleanValue();
		}
		return true;
	}

	/**
	 * Same caching scheme as isItalicSupported, keyed by family, using hasBold.
	 */
	public static boolean isBoldSupported(Font f)
	{
		if (WindowManager.usingMac)
		{
			if (boldTable == null)
				boldTable = new java.util.Hashtable();
			if (frc == null)
				frc = new FontRenderContext(new AffineTransform(), true, true);
			String family = f.getFamily();
			Boolean b = (Boolean) boldTable.get(family);
			if (b != null)
				return b.booleanValue();

			b = new Boolean(hasBold(f.getName()));

			boldTable.put(family, b);
			return b.booleanValue();
		}
		return true;
	}

	/**
	 * Bold counts as available only when the bold-derived font reports a different face name from
	 * the plain one; equal names give false.
	 */
	private static boolean hasBold(String s)
	{
		Font bas = Font.decode(s).deriveFont(Font.PLAIN);
		String fn0 = bas.getFontName();
		Font bold = bas.deriveFont(Font.BOLD);
		String fn1 = bold.getFontName();
		if (fn0.equals(fn1))
			return false;
		return true;
	}

	/**
	 * The same face-name test as hasBold, applied to Font.ITALIC.
	 */
	private static boolean hasItalic(String s)
	{
		Font bas = Font.decode(s).deriveFont(Font.PLAIN);
		String fn0 = bas.getFontName();
		Font bold = bas.deriveFont(Font.ITALIC);
		String fn1 = bold.getFontName();
		if (fn0.equals(fn1))
			return false;
		return true;
	}

	/**
	 * A font name that starts with an entry of the web-safe list, ignoring case, is kept. Anything
	 * else becomes Arial with the same style and size.
	 */
	public static Font makeWebSafe(Font f)
	{
		// Matching uses the face name, so a face such as "Arial Bold" passes through the "Arial"
		// prefix.
		String[] weblist = new String[]
			{ "Arial", "Comic Sans", "Courier", "Georgia", "Times New Roman", "Trebuchet", "Verdana" };
		String name = f.getFontName();
		for (int i = 0; i < weblist.length; i++)
			if (name.toLowerCase().startsWith(weblist[i].toLowerCase()))
				return f;
		System.err.println("makeWebSafe could not validate " + f.getFontName());
		return new Font("Arial", f.getStyle(), f.getSize());
	}
}
