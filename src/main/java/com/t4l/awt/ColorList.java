/*
 * Maps color names to RGB values and back, using a table whose rows hold a display name, a
 * letters-only lookup key and an int[3] of red, green and blue. Each concrete list fills that
 * table from initializeList, which the base constructor calls. BASIC generates shaded hue families
 * from a localized name resource, while SVG spells out fixed named colors. The key column starts
 * out null and is filled lazily by initialize the first time a method needs it, tracked by
 * initialized. Name lookups lowercase and strip the query before comparing it with those keys,
 * whereas color lookups compare RGB components only.
 */
package com.t4l.awt;

import com.t4l.util.Strings;

import java.awt.Color;
import java.util.Vector;

/**
 * A class that has a static list of Colors and their names.
 */
public abstract class ColorList {

	/**
	 * Each row is {display name, letters-only key or null until initialize runs, int[] of red,
	 * green, blue in 0-255}; row order matters because every search keeps the first of equally
	 * good matches.
	 */
	protected Object[][] list; // name,trimmed-name,rgb

	/**
	 * Creates a new ColorList object; these have static lists of common colors
	 */
	public ColorList() { initializeList(); }
	/**
	 * Picks, among rows whose key starts with the lowercased, letters-only prefix, the one with
	 * the shortest key, keeping the earlier row on a tie, and returns its display name or null
	 * when nothing matches. In SVG, "Light G" becomes "lightg", which matches
	 * "lightgoldenrodyellow", "lightgray", "lightgreen" and "lightgrey"; "lightgray" wins at 9
	 * letters because "lightgrey" is not strictly shorter. An empty prefix matches every row, so
	 * SVG answers "red", its first three-letter key.
	 */
	public String getNameForPrefix(String prefix) {
		// Keys must exist before the startsWith test below, which calls toString on column 1.
		if (!initialized)
			initialize();
		// A null prefix throws NullPointerException here; since only the query is lowercased, a
		// row whose key contains capital letters can never match.
		prefix = trimName(prefix.toLowerCase());
		int ix = -1;
		for (int i = 0; i < list.length; i++) {
			if (list[i][1].toString().startsWith(prefix))
				if (ix == -1)
					ix = i;
				else
					if (list[ix][1].toString().length() > list[i][1].toString().length())
						ix = i;
		}
		if (ix != -1)
			return list[ix][0].toString();
		return null;
	}
	/**
	 * Must assign list with one row per color in the layout described at the field. It runs inside
	 * the ColorList constructor, before any field initializers of the subclass, so a subclass has
	 * to set up whatever it needs inside this method, as BASIC does with strings.
	 */
	protected abstract void initializeList();

	/**
	 * Builds its table from the ColorNames resource: ten shades for each hue of several color
	 * families, then white, black and a run of grays, all with null keys.
	 */
	public static ColorList BASIC = new ColorList() {

		private Strings strings;

		// Only read by makeName while initializeList runs; that happens before this initializer,
		// which then sets the field back to false without touching names already stored.
		private boolean adjectiveFirst = false;

		// Joins family and shade word in the order chosen by adjectiveFirst; an empty shade word
		// yields the family name alone.
		private String makeName(String hue, String shade) {
			if (shade.length() == 0)
				return hue;
			if (adjectiveFirst)
				return shade + " " + hue;
			else
				return hue + " " + shade;
		}
		// Appends ten rows per hue, given in degrees and scaled to 0-1 for Color.getHSBColor, so
		// 350 becomes about 0.972. The first five raise saturation from .09 to .89 at full
		// brightness, then saturation stays at 1 while brightness falls from .93 to .40. Each
		// consecutive pair of rows shares one name built from shade1 through shade5, e.g.
		// saturations .09 and .29 both use shade1. Hues of one family, such as red's 350, 331 and
		// 9, all receive the same names, so names repeat across rows.
		private void fill(Vector vector, String hueName, int[] hues) {
			String adjective;
			String name;
			Color color;
			for (int i = 0; i < hues.length; i++) {
				float h = hues[i]/360f; // hue in degrees
				float s, b;
				b = 1f;
				adjective = strings.get("shade1");
				name = makeName(hueName, adjective);
				s = .09f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				s = .29f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				s = .49f;
				adjective = strings.get("shade2");
				name = makeName(hueName, adjective);
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				s = .69f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				s = .89f;
				adjective = strings.get("shade3");
				name = makeName(hueName, adjective);
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				// Saturation is full from here on, so only falling brightness darkens the
				// remaining shades.
				s = 1f;
				b = .93f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				adjective = strings.get("shade4");
				name = makeName(hueName, adjective);
				b = .8f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				b = .66f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				adjective = strings.get("shade5");
				name = makeName(hueName, adjective);
				b = .53f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
				b = .40f;
				color = Color.getHSBColor(h, s, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
			}
		}
		// The resource must be loaded first, since every name below, including the adjectiveFirst
		// flag, comes from it; the 19 hues across seven families produce 190 generated rows before
		// the fixed ones.
		protected void initializeList() {
			strings = new Strings("com/t4l/awt/ColorNames");
			// Only the exact string "true" puts the shade word before the family name; any other
			// value keeps the family name first.
			adjectiveFirst = strings.get("adjectiveFirst").equals("true");
			Vector vector = new Vector();
			fill(vector, strings.get("red"), new int[] {350, 331, 9});
			fill(vector, strings.get("orange"), new int[] {28, 47});
			fill(vector, strings.get("yellow"), new int[] {66, 85});
			fill(vector, strings.get("green"), new int[] {104, 123, 142});
			fill(vector, strings.get("cyan"), new int[] {161, 198, 180});
			fill(vector, strings.get("blue"), new int[] {217, 255, 236});
			fill(vector, strings.get("violet"), new int[] {293, 274, 312});
			String name;
			Color color;
			name = strings.get("white");
			color = Color.white;
			vector.add(new Object[] { name, null, new int[] {
				color.getRed(), color.getGreen(), color.getBlue() } });
			name = strings.get("black");
			color = Color.black;
			vector.add(new Object[] { name, null, new int[] {
				color.getRed(), color.getGreen(), color.getBlue() } });
			name = strings.get("gray");
			// Zero saturation at hue 0 gives neutral grays, stepping brightness by .1 from .05;
			// every one of these rows carries the same gray name.
			for (float b = .05f; b <= .95; b += .1f) {
				color = Color.getHSBColor(0f, 0f, b);
				vector.add(new Object[] { name, null, new int[] {
					color.getRed(), color.getGreen(), color.getBlue() } });
			}
			// Now we copy the elements to our own list
			list = new Object[vector.size()][3];
			// Copies each row's three references into a fresh three-column array; column 1 stays
			// null for initialize to fill.
			for (int i = 0; i < list.length; i++) {
				for (int j = 0; j < 3; j++) {
					list[i][j] = ((Object[])vector.get(i))[j];
				}
			}
			// trimmed names are not generated here
		}
	};

	/**
	 * Fixed table of named colors with lowercase display names and null keys, in an order that
	 * decides which synonym wins: cyan precedes aqua, fuchsia precedes magenta and grey precedes
	 * gray, so exact lookups of those shared RGB values return the earlier name.
	 */
	public static ColorList SVG = new ColorList() {
		public void initializeList() {
			list = new Object[][] {
				new Object[] {"lawn green",null,new int[] {124,252,0}},
				new Object[] {"lemon chiffon",null,new int[] {255,250,205}},
				new Object[] {"light blue",null,new int[] {173,216,230}},
				new Object[] {"light coral",null,new int[] {240,128,128}},
				new Object[] {"light cyan",null,new int[] {224,255,255}},
				new Object[] {"light goldenrod yellow",null,new int[] {250,250,210}},
				new Object[] {"light gray",null,new int[] {211,211,211}},
				new Object[] {"light green",null,new int[] {144,238,144}},
				new Object[] {"light grey",null,new int[] {211,211,211}},
				new Object[] {"thistle",null,new int[] {216,191,216}},
				new Object[] {"tomato",null,new int[] {255,99,71}},
				new Object[] {"turquoise",null,new int[] {64,224,208}},
				new Object[] {"violet",null,new int[] {238,130,238}},
				new Object[] {"wheat",null,new int[] {245,222,179}},
				new Object[] {"white",null,new int[] {255,255,255}},
				new Object[] {"white smoke",null,new int[] {245,245,245}},
				new Object[] {"yellow",null,new int[] {255,255,0}},
				new Object[] {"yellow-green",null,new int[] {154,205,50}},
				new Object[] {"cornflower blue",null,new int[] {100,149,237}},
				new Object[] {"cornsilk",null,new int[] {255,248,220}},
				new Object[] {"crimson",null,new int[] {220,20,60}},
				new Object[] {"cyan",null,new int[] {0,255,255}},
				new Object[] {"dark blue",null,new int[] {0,0,139}},
				new Object[] {"dark cyan",null,new int[] {0,139,139}},
				new Object[] {"dark goldenrod",null,new int[] {184,134,11}},
				new Object[] {"dark gray",null,new int[] {169,169,169}},
				new Object[] {"dark green",null,new int[] {0,100,0}},
				new Object[] {"dark grey",null,new int[] {169,169,169}},
				new Object[] {"dark khaki",null,new int[] {189,183,107}},
				new Object[] {"dark magenta",null,new int[] {139,0,139}},
				new Object[] {"dark olive green",null,new int[] {85,107,47}},
				new Object[] {"dark orange",null,new int[] {255,140,0}},
				new Object[] {"dark orchid",null,new int[] {153,50,204}},
				new Object[] {"dark red",null,new int[] {139,0,0}},
				new Object[] {"dark salmon",null,new int[] {233,150,122}},
				new Object[] {"dark seagreen",null,new int[] {143,188,143}},
				new Object[] {"dark slate blue",null,new int[] {72,61,139}},
				new Object[] {"dark slate gray",null,new int[] {47,79,79}},
				new Object[] {"dark slate grey",null,new int[] {47,79,79}},
				new Object[] {"dark turquoise",null,new int[] {0,206,209}},
				new Object[] {"dark violet",null,new int[] {148,0,211}},
				new Object[] {"deep pink",null,new int[] {255,20,147}},
				new Object[] {"deep skyblue",null,new int[] {0,191,255}},
				new Object[] {"dim gray",null,new int[] {105,105,105}},
				new Object[] {"dim grey",null,new int[] {105,105,105}},
				new Object[] {"dodger blue",null,new int[] {30,144,255}},
				new Object[] {"firebrick",null,new int[] {178,34,34}},
				new Object[] {"floral white",null,new int[] {255,250,240}},
				new Object[] {"forest green",null,new int[] {34,139,34}},
				new Object[] {"fuchsia",null,new int[] {255,0,255}},
				new Object[] {"gainsboro",null,new int[] {220,220,220}},
				new Object[] {"ghost-white",null,new int[] {248,248,255}},
				new Object[] {"gold",null,new int[] {255,215,0}},
				new Object[] {"goldenrod",null,new int[] {218,165,32}},
				new Object[] {"grey",null,new int[] {128,128,128}},
				new Object[] {"gray",null,new int[] {128,128,128}},
				new Object[] {"green",null,new int[] {0,128,0}},
				new Object[] {"green-yellow",null,new int[] {173,255,47}},
				new Object[] {"honeydew",null,new int[] {240,255,240}},
				new Object[] {"hot pink",null,new int[] {255,105,180}},
				new Object[] {"indian red",null,new int[] {205,92,92}},
				new Object[] {"indigo",null,new int[] {75,0,130}},
				new Object[] {"ivory",null,new int[] {255,255,240}},
				new Object[] {"khaki",null,new int[] {240,230,140}},
				new Object[] {"lavender",null,new int[] {230,230,250}},
				new Object[] {"lavender blush",null,new int[] {255,240,245}},
				new Object[] {"medium purple",null,new int[] {147,112,219}},
				new Object[] {"medium seagreen",null,new int[] {60,179,113}},
				new Object[] {"medium slate blue",null,new int[] {123,104,238}},
				new Object[] {"medium spring green",null,new int[] {0,250,154}},
				new Object[] {"medium turquoise",null,new int[] {72,209,204}},
				new Object[] {"medium violet-red",null,new int[] {199,21,133}},
				new Object[] {"midnight blue",null,new int[] {25,25,112}},
				new Object[] {"mint cream",null,new int[] {245,255,250}},
				new Object[] {"misty rose",null,new int[] {255,228,225}},
				new Object[] {"moccasin",null,new int[] {255,228,181}},
				new Object[] {"navajo white",null,new int[] {255,222,173}},
				new Object[] {"navy",null,new int[] {0,0,128}},
				new Object[] {"old lace",null,new int[] {253,245,230}},
				new Object[] {"olive",null,new int[] {128,128,0}},
				new Object[] {"olive drab",null,new int[] {107,142,35}},
				new Object[] {"orange",null,new int[] {255,165,0}},
				new Object[] {"orange-red",null,new int[] {255,69,0}},
				new Object[] {"orchid",null,new int[] {218,112,214}},
				new Object[] {"pale goldenrod",null,new int[] {238,232,170}},
				new Object[] {"pale green",null,new int[] {152,251,152}},
				new Object[] {"pale turquoise",null,new int[] {175,238,238}},
				new Object[] {"pale violet-red",null,new int[] {219,112,147}},
				new Object[] {"papaya whip",null,new int[] {255,239,213}},
				new Object[] {"peach puff",null,new int[] {255,218,185}},
				new Object[] {"peru",null,new int[] {205,133,63}},
				new Object[] {"pink",null,new int[] {255,192,203}},
				new Object[] {"plum",null,new int[] {221,160,221}},
				new Object[] {"powder blue",null,new int[] {176,224,230}},
				new Object[] {"purple",null,new int[] {128,0,128}},
				new Object[] {"red",null,new int[] {255,0,0}},
				new Object[] {"rosy brown",null,new int[] {188,143,143}},
				new Object[] {"royal blue",null,new int[] {65,105,225}},
				new Object[] {"saddle brown",null,new int[] {139,69,19}},
				new Object[] {"salmon",null,new int[] {250,128,114}},
				new Object[] {"sandy brown",null,new int[] {244,164,96}},
				new Object[] {"seagreen",null,new int[] {46,139,87}},
				new Object[] {"seashell",null,new int[] {255,245,238}},
				new Object[] {"sienna",null,new int[] {160,82,45}},
				new Object[] {"silver",null,new int[] {192,192,192}},
				new Object[] {"skyblue",null,new int[] {135,206,235}},
				new Object[] {"slate blue",null,new int[] {106,90,205}},
				new Object[] {"slate gray",null,new int[] {112,128,144}},
				new Object[] {"slate grey",null,new int[] {112,128,144}},
				new Object[] {"snow",null,new int[] {255,250,250}},
				new Object[] {"spring green",null,new int[] {0,255,127}},
				new Object[] {"steel blue",null,new int[] {70,130,180}},
				new Object[] {"tan",null,new int[] {210,180,140}},
				new Object[] {"teal",null,new int[] {0,128,128}},
				new Object[] {"alice blue",null,new int[] {240,248,255}},
				new Object[] {"antique white",null,new int[] {250,235,215}},
				new Object[] {"aqua",null,new int[] {0,255,255}},
				new Object[] {"aquamarine",null,new int[] {127,255,212}},
				new Object[] {"azure",null,new int[] {240,255,255}},
				new Object[] {"beige",null,new int[] {245,245,220}},
				new Object[] {"bisque",null,new int[] {255,228,196}},
				new Object[] {"black",null,new int[] {0,0,0}},
				new Object[] {"blanched almond",null,new int[] {255,235,205}},
				new Object[] {"blue",null,new int[] {0,0,255}},
				new Object[] {"blue-violet",null,new int[] {138,43,226}},
				new Object[] {"brown",null,new int[] {165,42,42}},
				new Object[] {"burly wood",null,new int[] {222,184,135}},
				new Object[] {"cadet blue",null,new int[] {95,158,160}},
				new Object[] {"chartreuse",null,new int[] {127,255,0}},
				new Object[] {"chocolate",null,new int[] {210,105,30}},
				new Object[] {"coral",null,new int[] {255,127,80}},
				new Object[] {"light pink",null,new int[] {255,182,193}},
				new Object[] {"light salmon",null,new int[] {255,160,122}},
				new Object[] {"light seagreen",null,new int[] {32,178,170}},
				new Object[] {"light sky blue",null,new int[] {135,206,250}},
				new Object[] {"light slate gray",null,new int[] {119,136,153}},
				new Object[] {"light slate grey",null,new int[] {119,136,153}},
				new Object[] {"light steel blue",null,new int[] {176,196,222}},
				new Object[] {"light yellow",null,new int[] {255,255,224}},
				new Object[] {"lime",null,new int[] {0,255,0}},
				new Object[] {"lime-green",null,new int[] {50,205,50}},
				new Object[] {"linen",null,new int[] {250,240,230}},
				new Object[] {"magenta",null,new int[] {255,0,255}},
				new Object[] {"maroon",null,new int[] {128,0,0}},
				new Object[] {"medium aquamarine",null,new int[] {102,205,170}},
				new Object[] {"medium blue",null,new int[] {0,0,205}},
				new Object[] {"medium orchid",null,new int[] {186,85,211}}
			};
		}
	};

	/**
	 * Fills only rows whose key is still null, so keys a subclass supplies are kept, then sets
	 * initialized so later calls skip this pass; "yellow-green" gets the key "yellowgreen".
	 */
	private void initialize() {
		for (int i = 0; i < list.length; i++)
			if (list[i][1] == null)
				list[i][1] = trimName(list[i][0].toString());
		initialized = true;
	}
	/**
	 * Returns the number of colors in this ColorList.
	 * @return The number of colors in this ColorList.
	 */
	public int getColorCount() {
		return list.length;
	}
	/**
	 * Builds a new, fully opaque Color from the stored components; an index outside 0 to
	 * getColorCount()-1 throws ArrayIndexOutOfBoundsException.
	 */
	public Color getColor(int index) {
		int[] colors = (int[])list[index][2];
		return new Color(colors[0], colors[1], colors[2]);
	}
	/**
	 * Returns the name of the color at the given index; if trimmed is true
	 * then the name is trimmed.
	 * @param index The index to return the name for.
	 * @param trimmed True if the name is to be trimmed.
	 * @return The name of the color.
	 */
	public String getColorName(int index, boolean trimmed) {
		// Only the key column needs initialize; display names exist from construction.
		if (trimmed) {
			if (!initialized)
				initialize();
			return list[index][1].toString();
		}
		else
			return list[index][0].toString();
	}
	private boolean initialized = false;
	/**
	 * Returns the name of the color that is exactly the same as the given
	 * color. If there is no such color, null is returned.
	 * @param c The color to match with.
	 * @param trimmed True if the name is to be trimmed.
	 * @return The name of the color that is exactly the same as the given
	 * color. If there is no such color, null is returned.
	 */
	public String getExactNameForColor(Color c, boolean trimmed) {
		// Only red, green and blue are compared, so the alpha of c is ignored; a null c throws
		// NullPointerException.
		int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
		// Returns the first row in list order with equal components, so with SVG, (128,128,128)
		// yields "grey" rather than "gray".
		for (int i = 0; i < list.length; i++) {
			int[] rgb = (int[])list[i][2];
			if (rgb[0] == r && rgb[1] == g && rgb[2] == b) {
				if (trimmed) {
					if (!initialized)
						initialize();
					return list[i][1].toString();
				}
				else {
					return list[i][0].toString();
				}
			}
		}
		return null;
	}
	/**
	 * Returns the name of the color that is closest to the given color. If
	 * trimmed is true, this name is trimmed to its letters only.
	 * @param c The color to match with.
	 * @param trimmed True if the name is to be trimmed.
	 * @return The name of the color that is closest.
	 */
	public String getNameForColor(Color c, boolean trimmed) {
		// Starts with row 0 as the best candidate, which requires a non-empty list; distance is
		// the squared Euclidean distance in RGB, at most 3*255*255 = 195075, so int cannot
		// overflow.
		Object bestName = list[0][0];
		int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
		int r2 = ((int[])list[0][2])[0], g2 = ((int[])list[0][2])[1], b2 = ((int[])list[0][2])[2];
		int bestDistance = (r-r2)*(r-r2) + (b-b2)*(b-b2) + (g-g2)*(g-g2);
		int distance;
		for (int i = 1; i < list.length; i++) {
			r2 = ((int[])list[i][2])[0];
			g2 = ((int[])list[i][2])[1];
			b2 = ((int[])list[i][2])[2];
			distance = (r-r2)*(r-r2) + (b-b2)*(b-b2) + (g-g2)*(g-g2);
			// Strict less-than keeps the earliest row among equally close ones; for SVG, (250,0,0)
			// lands on "red" at distance 25.
			if (distance < bestDistance) {
				bestDistance = distance;
				bestName = list[i][0];
			}
		}
		// Trims the chosen name directly instead of reading column 1, so this method works without
		// initialize.
		if (trimmed)
			return trimName(bestName.toString());
		else
			return bestName.toString();
	}
	/**
	 * Returns the first color for which the trimmed name matches with the
	 * given name.<br>
	 * <i>Example:</i> Calling ColorList.SVG.getColorForName("Red") would
	 * correctly render new Color(255,0,0).
	 * @param name The name to match the color with.
	 * @return The Color matching the given name query.
	 */
	public Color getColorForName(String name) {
		if (!initialized)
			initialize();
		// The query is lowercased and stripped to letters, then compared by equals with each key,
		// so "Light-Gray!" becomes "lightgray" and returns (211,211,211) from SVG. Keys themselves
		// are not lowercased, so a row whose name contains capitals cannot be found, and no match
		// returns null.
		name = name.toLowerCase();
		name = trimName(name);
		for (int i = 0; i < list.length; i++) {
			if (name.equals(list[i][1])) {
				int[] rgb = (int[])list[i][2];
				return new Color(rgb[0], rgb[1], rgb[2]);
			}
		}
		return null;
	}
	/**
	 * Keeps only characters that Character.isLetter accepts, dropping spaces, hyphens, digits and
	 * punctuation while preserving case and non-ASCII letters; "Dark Slate-Gray 2" becomes
	 * "DarkSlateGray", and a name without letters yields "".
	 */
	public String trimName(String name) {
		StringBuffer sb = new StringBuffer();
		for (int j = 0; j < name.length(); j++) {
			char c = name.charAt(j);
			if (Character.isLetter(c))
				sb.append(c);
		}
		return sb.toString();
	}
}
