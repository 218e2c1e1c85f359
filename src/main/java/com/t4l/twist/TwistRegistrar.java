package com.t4l.twist;

import com.t4l.Tech4Learning;
import com.t4l.registrar.TrialPeriodRegistrar;

import java.awt.image.BufferedImage;

/**
 * <p>
 * There can be only one! Class that controls the registration screen.
 * </p>
 * 
 * 
 */
public class TwistRegistrar extends TrialPeriodRegistrar {
	/**
	 * The single shared instance; the private constructor stops others from being made.
	 */
	public static final TwistRegistrar global = new TwistRegistrar();

	private TwistRegistrar() {
	}

	public BufferedImage getImage() {
		return Tech4Learning.getImage("twist/resources/twist_reg.png"); //$NON-NLS-1$
	}

	public String getCompletionURL() {
		// The registration code is appended to this URL.
		return "http://register.vendor.example/twist.php?regcode="; //$NON-NLS-1$
	}

	public String getApplicationName() {
		return "Twist"; //$NON-NLS-1$
	}

	public int getApplicationVersion() {
		return 1;
	}

}
