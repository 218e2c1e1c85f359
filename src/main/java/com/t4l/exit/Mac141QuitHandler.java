package com.t4l.exit;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;
import com.t4l.window.WindowManager;

//	clients call this as a way to hook into the QUIT menu
public class Mac141QuitHandler
{
	/**
	 * Read on every pass of the watcher loop, so a change takes effect even for a quit already in
	 * progress.
	 */
	public static long DELAY = 5000;	//	minimum time in milliseconds the watcher waits before handling the quit
	public Mac141QuitHandler(final ExitHandler h) throws Error
	{
		Application app = Application.getApplication();
		app.addApplicationListener(new ApplicationAdapter()
		{
			//	Called when this application is asked to quit.
			public void handleQuit(final ApplicationEvent e)
			{
				// exit() runs on its own thread so handleQuit returns at once instead of blocking
				// the event that delivered the quit.
				Thread exitThread = new Thread()
					{
						public void run()
							{ h.exit(); }
					};

				exitThread.start();
				//	this thread is a watcher for the above thread. It waits at least
				//	DELAY milliseconds and until every window has closed before
				//	marking the quit event as handled
				Thread watcher = new Thread("Mac141QuitHandler: Exit Watcher")
					{
						public void run()
						{
							long t = System.currentTimeMillis();
								// The loop keeps going while either condition holds: with DELAY
								// 5000, a quit whose windows close after 2 s is still marked
								// handled only at about 5 s.
								while
									((System.currentTimeMillis() - t < DELAY)
									|| (WindowManager.getOpenWindowCount() > 0))
								try
									{ Thread.sleep(200); }
								catch (InterruptedException e)
									{ Thread.yield(); }
								
			
							//	this will only be reached once 5 seconds
							//	have elapsed and all the windows have closed
							e.setHandled(true);
						}
					};
				watcher.start();
			}
		});
	}
}
