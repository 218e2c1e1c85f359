package com.t4l.plaf;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

import com.t4l.audio.tts.TTS;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.prefs.general.TooltipsPreference;

/**
 * A tool tip UI that follows the user's tool tip preferences: tool tips show
 * only while they are turned on, and, with the talking interface on, each tip is
 * also read aloud when it shows.
 */
public class PrefToolTipUI extends BasicToolTipUI {
	/**
	 * All tool tips share this instance and so share lastSpoken. The same text is not read twice
	 * in a row, even when it comes from another component.
	 */
	static PrefToolTipUI sharedInstance = new PrefToolTipUI();

	String lastSpoken;

	/** Makes every tool tip use this UI. */
	public static void initialize() {
		UIManager.put("ToolTipUI", PrefToolTipUI.class.getName());
		// The second entry gives UIManager the class itself under the name above, so no lookup by
		// name is needed.
		UIManager.put(PrefToolTipUI.class.getName(), PrefToolTipUI.class);
	}

	public static ComponentUI createUI(JComponent c) {
		return sharedInstance;
	}

	static boolean isShowingTips() {
		// Until roaming preferences exist, tips show and are never spoken.
		return PreferenceManager.roaming == null
				|| PreferenceManager.roaming.getBoolean(TooltipsPreference.TT_PREFERENCE_KEY, true);
	}

	static boolean isTalking() {
		return PreferenceManager.roaming != null
				&& PreferenceManager.roaming.getBoolean(TooltipsPreference.TI_PREFERENCE_KEY, false);
	}

	public Dimension getPreferredSize(JComponent c) {
		// A zero size keeps a tip from appearing at all while tips are turned off.
		if (!isShowingTips())
			return new Dimension(0, 0);
		return super.getPreferredSize(c);
	}

	public void paint(Graphics g, JComponent c) {
		if (!isShowingTips())
			return;
		super.paint(g, c);
		String text = ((JToolTip) c).getTipText();
		// Speech starts from paint, so repaints of the same tip must not restart it. lastSpoken
		// prevents that.
		if (isTalking() && text != null && !text.equals(lastSpoken)) {
			lastSpoken = text;
			try {
				if (TTS.isAvailable()) {
					TTS.setText(text);
					TTS.start();
				}
			} catch (Exception e) {
				// A speech failure is only logged, and the tip has already been painted.
				ErrorManager.println(e);
			}
		}
	}
}
