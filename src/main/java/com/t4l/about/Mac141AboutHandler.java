package com.t4l.about;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

/**
* An About Handler that uses the com.apple.eawt Application API.
*/
public class Mac141AboutHandler
{
	/**
	 * Any Error from a missing Apple API reaches the caller, which uses it to fall back to another
	 * handler.
	 */
	public Mac141AboutHandler(final AboutDialogHandler handler) throws Error
	{
		/*
		An Error is thrown when the Apple classes are not available.
		*/

		Application.getApplication().addAboutMenuItem();
		Application.getApplication().setEnabledAboutMenu(true);
		Application.getApplication().addApplicationListener(new ApplicationAdapter()
				  															  {
												  					 			// Marking the event handled stops the default About
												  					 			// box from appearing as well.
												  					 			public void handleAbout(ApplicationEvent e)
							  						 							{
										  			 							//Only the foremost frame's handler responds.
									  			 								if ((handler instanceof FrameAboutHandler) && !((FrameAboutHandler)handler).isForemost())
									  			 								return;
									
												  					 			handler.aboutDialogRequested();
										
												  								e.setHandled(true);
								  										}
																	   });
	}
}
