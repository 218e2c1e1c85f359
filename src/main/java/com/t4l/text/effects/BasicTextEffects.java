/*
 * Paints text boxes with four effects (fade, typewriter, scroll and zoom), each driven by a time
 * fraction, and splits attributed text into wrapped TextLayout lines. Effect and option names are
 * strings fetched from TextEffectManager.strings, and every dispatch compares by equals against
 * them, so callers must pass back the values getNames and getOptions return. Typewriter paints a
 * clone with part of its text hidden, while the other effects change the composite and transform
 * of the caller's Graphics2D around one paint call and then restore both.
 */
package com.t4l.text.effects;

import com.t4l.visual.VisualTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Vector;

import javax.swing.SwingConstants;

/**
 * Provides basic text effects.
 */
public class BasicTextEffects implements TextEffectRenderer, SwingConstants {

	/**
	 * These lookups run when an instance is built, which happens inside TextEffectManager's static
	 * setup, so they rely on its strings field already being assigned.
	 */
	String FADE = TextEffectManager.strings.get("TextEffects.Fade");
	String TYPEWRITER = TextEffectManager.strings.get("TextEffects.Typewriter");
	String SCROLL = TextEffectManager.strings.get("TextEffects.Scroll");
	String ZOOM = TextEffectManager.strings.get("TextEffects.Zoom");
	
	String[] names = new String[] { FADE, TYPEWRITER, SCROLL, ZOOM };
	
	String UP = TextEffectManager.strings.get("TextEffects.Up");
	String DOWN = TextEffectManager.strings.get("TextEffects.Down");
	String LEFT = TextEffectManager.strings.get("TextEffects.Left");
	String RIGHT = TextEffectManager.strings.get("TextEffects.Right");
	
	String[] directions = new String[] { UP, DOWN, LEFT, RIGHT };
	
	String FADE_IN = TextEffectManager.strings.get("TextEffects.FadeIn");
	String FADE_OUT = TextEffectManager.strings.get("TextEffects.FadeOut");
	String IN = TextEffectManager.strings.get("TextEffects.In");
	String OUT = TextEffectManager.strings.get("TextEffects.Out");
	String IN_AND_OUT = TextEffectManager.strings.get("TextEffects.InAndOut");
	
	String[] zoomOptions = new String[] { FADE_IN, FADE_OUT, IN, OUT };
	String[] fadeOptions = new String[] { IN, OUT, IN_AND_OUT };
	
	public BasicTextEffects() {
	}
	
	public String[] getNames() {
		return names;
	}

	/**
	 * Unknown names, including the typewriter effect, get an empty array rather than null.
	 */
	public String[] getOptions(String name) {
		if (name.equals(SCROLL)) {
			return directions;
		} else if (name.equals(ZOOM)) {
			return zoomOptions;
		} else if (name.equals(FADE)) {
			return fadeOptions;
		} else {
			return new String[0];
		}
	}
	
	private void paintTypeWriter(Graphics2D g, VisualTextBox tb, float time) {
		// The selection, fill and editing changes below are made on the object clone() returns,
		// not on the box the caller passed.
		tb = (VisualTextBox)tb.clone();
		
		// Rounds to the nearest character: 10 characters at time 0.34 gives 3.9, so 3 are shown;
		// the clamp below covers a time above 1.
		int limit = (int)(tb.getTextLength()*time + 0.5f);
		
		if (limit > tb.getTextLength()) {
			limit = tb.getTextLength();
		}
		
		// the not yet typed text is selected and painted with a transparent fill
		tb.setSelection(limit, tb.getTextLength());
			
		tb.setFill(new Color(0,0,0,0));
		
		tb.setEditing(false);
		tb.paint(g, false);
	}	

	/**
	 * Renders a text effect.
	 *
	 * @param g            the Graphics2D context.
	 * @param textBox      the text box to render.
	 * @param name         the name of the text effect to render.
	 * @param options      the options to the text effect to render.
	 * @param time         the fraction of the length of the effect.
	 */
	public void paintTextEffect(Graphics2D g, VisualTextBox textBox, String name, String options, float time) {
		if (name.equals(TYPEWRITER)) {
			paintTypeWriter(g, textBox, time);
			return;
		} else {
			// handle the fade, scroll and zoom effects
			
			Dimension screenSize;
			// Scroll distances use the canvas size when the box has one, otherwise the box's own
			// width and height.
			if (textBox.getCanvas() != null) {
				screenSize = new Dimension(textBox.getCanvas().getWidth(),
										   textBox.getCanvas().getHeight());
			} else {
				screenSize = new Dimension(textBox.getWidth(),
										   textBox.getHeight());
			}
			
			Rectangle screenRect = textBox.getBounds().getBounds();
			
			// Saved because the effects below change g itself, and any later painting on it would
			// otherwise inherit the fade or offset.
			Composite oldComposite = g.getComposite();
			AffineTransform oldTransform = g.getTransform();
			
			if (name == null || name.equals(FADE)) {
				if (options == null) {
					options = OUT;
				}
				
				if (options.equals(OUT)) {
					// Inverting time makes alpha fall from 1 to 0 as the effect runs.
					time = 1-time;
					g.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
															   time));
				} else if (options.equals(IN_AND_OUT)) {
					// sin(time*PI) is 0 at both ends and 1 at time 0.5, so the text fades in and
					// then out again.
					g.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
															   (float)Math.sin(time*Math.PI)));
				} else {
					g.setComposite( AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
															   time));
				}
			} else if (name.equals(ZOOM) &&
					   (options.equals(FADE_IN) || 
						options.equals(FADE_OUT))) {
				// Alpha rises with time for both zoom fade options; only the scale chosen below
				// differs between them.
				g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,
														  time));
			} else if (name.equals(SCROLL)) {
				AffineTransform translation = new AffineTransform();
				
				if (options.equals(RIGHT)) {
					// Each scroll offset is (1-time) times the distance that puts the box just
					// past one screen edge, shrinking to 0 at time 1; for RIGHT with x 100, width
					// 200 and time 0.25 the shift is -225.
					translation.translate(-(1.0f-time)*(screenRect.x +
														screenRect.width), 0);
				} else if (options.equals(LEFT)) {
					translation.translate((1f-time)*(screenSize.width -
													 screenRect.x), 0);
				} else if (options.equals(DOWN)) {
					translation.translate(0,-(1-time)*(screenRect.y +
													   screenRect.height));
				} else {
					// Any option other than the three above, UP included, starts the box below the
					// bottom edge and slides it up.
					translation.translate(0,(1-time)*(screenSize.height -
													  screenRect.y));
				}
				
				AffineTransform newTransform =
					new AffineTransform(oldTransform);
				// preConcatenate applies the translation after the existing transform, so the
				// offset is measured in the space the current transform maps into rather than
				// being scaled by it.
				newTransform.preConcatenate(translation);
				
				g.setTransform(newTransform);
			}
			
			if (name.equals(ZOOM)) {
				AffineTransform zoom = new AffineTransform();
				// Translating to the box centre, scaling, then translating back makes the zoom
				// grow or shrink about the centre instead of the origin.
				zoom.translate(screenRect.x + screenRect.width/2,
							   screenRect.y + screenRect.height/2);
				float scale;
				if (options.equals(FADE_IN) || options.equals(IN)) {
					// Zooming in grows from 0.1 to 1.0 and the other options shrink from 1.5 to
					// 1.0; at time 0.5 these give 0.55 and 1.25.
					scale = (float)(.1 + time*.9);
				} else {
					scale = (float)(1.5 - time*.5);
				}
				
				zoom.scale(scale, scale);
				zoom.translate(-(screenRect.x + screenRect.width/2),
							   -(screenRect.y + screenRect.height/2));
				
				AffineTransform newTransform =
					new AffineTransform(oldTransform);
				newTransform.preConcatenate(zoom);
				
				g.setTransform(newTransform);
			}
			
			textBox.paint(g, false);
			
			g.setComposite(oldComposite);
			g.setTransform(oldTransform);
		}
	}
	
	public TextLayout[] getLayouts(Graphics2D g2d, AttributedString as,
								   float width) {
		FontRenderContext frc = g2d.getFontRenderContext();
		AttributedCharacterIterator aci = as.getIterator();
		// Text with no characters yields an empty array before any measuring.
		if (aci.getEndIndex() == 0) return new TextLayout[0];
		
		StringBuffer sb = new StringBuffer();
		
		Vector paragraphs = new Vector();
		
		int start = 0;
		while(aci.getIndex() < aci.getEndIndex()) {
			char c = aci.current();
			// Each line feed or carriage return ends a paragraph, so "ab\n\ncd" splits into "ab",
			// " " and "cd", and a CR LF pair counts as two breaks.
			if (c == '\n' || c == '\r' ) {
				int index = aci.getIndex();
				if (index == start) {
					// An empty paragraph becomes one space carrying the break's attributes, so a
					// blank line still yields a layout.
					paragraphs.add(new AttributedString(" ",
														aci.getAttributes()));
				} else {
					paragraphs.add(
							  new AttributedString(aci, start, aci.getIndex()));
				}
				// Restores the scan position in case building the substring moved the shared
				// iterator.
				aci.setIndex(index);
				start = aci.getIndex()+1;
			}
			sb.append(c);
			aci.next();
		}
		// Adds the text after the last break; a trailing break leaves start at the end, so nothing
		// more is added.
		if (start != aci.getIndex()) {
			paragraphs.add(
						  new AttributedString(aci, start, aci.getIndex()));
		}
		Vector layouts = new Vector();
		for (int i=0;i<paragraphs.size();i++){
			AttributedString paragraph = (AttributedString)paragraphs.get(i);
			LineBreakMeasurer lbm = new LineBreakMeasurer(paragraph.getIterator(), frc);
			boolean done = false;
			while (!done) {
				// requestedWidth limit; false lets a line start with a part word rather than return
				// null.
				TextLayout tl = lbm.nextLayout(width, Integer.MAX_VALUE, 
											   false); 
				if (tl == null) {
					done = true;
				} else {
					layouts.add(tl);
				}
			}
		}
		return (TextLayout[])layouts.toArray(new TextLayout[layouts.size()]);
	}
	
	public static String toString(AttributedString s) {
		StringBuffer sb = new StringBuffer();
		
		AttributedCharacterIterator aci = s.getIterator();
		
		for (char c = aci.first();c!=AttributedCharacterIterator.DONE;
			 c = aci.next()) {
			sb.append(c);
		}
		
		return "\""+sb.toString()+"\"";
	}
}
