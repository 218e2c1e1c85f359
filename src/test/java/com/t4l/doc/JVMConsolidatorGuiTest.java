package com.t4l.doc;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class JVMConsolidatorGuiTest {

	/** Stands for an application; the running instance builds one for each later launch. */
	public static class App {
		/**
		 * The list is also the monitor: notifyAll wakes the test waiting below.
		 */
		static final Vector launches = new Vector();

		public App(String[] args) {
			synchronized (launches) {
				launches.add(Arrays.asList(args).toString());
				launches.notifyAll();
			}
		}
	}

	/** A second start hands its arguments to the first instance and is told to stop. */
	@Test
	public void secondStartHandsItsFilesToTheFirst() throws Exception {
		// Binding port 0 finds a free port; it is closed so the consolidator can take it.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		assertTrue("the first start runs", JVMConsolidator.initialize(App.class, new String[0], port));
		// The arguments go to the running instance, which builds a new App with them.
		assertFalse("the second start defers", JVMConsolidator.initialize(App.class, new String[] { "a.zip", "b c.zip" }, port));

		synchronized (App.launches) {
			// Waits at most 5 s in 500 ms steps, checking again after each wakeup.
			long end = System.currentTimeMillis() + 5000;
			while (App.launches.isEmpty() && System.currentTimeMillis() < end) App.launches.wait(500);
		}
		// The argument holding a space arrives as one argument.
		assertEquals("[[a.zip, b c.zip]]", App.launches.toString());
	}

	/** Stands for a second application, so its launches are counted apart. */
	public static class OtherApp {
		static final Vector launches = new Vector();

		public OtherApp(String[] args) {
			synchronized (launches) {
				launches.add(Arrays.asList(args).toString());
				launches.notifyAll();
			}
		}
	}

	/** A connection from another program does not stop later starts from being handed over. */
	@Test(timeout = 20000)
	public void aStrangerDoesNotStopTheHandOver() throws Exception {
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		assertTrue(JVMConsolidator.initialize(OtherApp.class, new String[0], port));
		Socket s = new Socket("localhost", port);
		s.getOutputStream().write("some.OtherProgram\n".getBytes());
		// A line naming a class other than the running one is answered "not ok".
		assertEquals("not ok", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
		s.close();
		assertFalse(JVMConsolidator.initialize(OtherApp.class, new String[] { "c.zip" }, port));

		synchronized (OtherApp.launches) {
			while (OtherApp.launches.isEmpty()) OtherApp.launches.wait(500);
		}
		assertEquals("[[c.zip]]", OtherApp.launches.toString());
	}
}
