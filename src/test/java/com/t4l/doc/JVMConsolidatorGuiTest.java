package com.t4l.doc;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class JVMConsolidatorGuiTest {

	/** Stands for an application; the running instance builds one for each later launch. */
	public static class App {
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
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();

		assertTrue("the first start runs", JVMConsolidator.initialize(App.class, new String[0], port));
		assertFalse("the second start defers", JVMConsolidator.initialize(App.class, new String[] { "a.zip", "b c.zip" }, port));

		synchronized (App.launches) {
			long end = System.currentTimeMillis() + 5000;
			while (App.launches.isEmpty() && System.currentTimeMillis() < end) App.launches.wait(500);
		}
		assertEquals("[[a.zip, b c.zip]]", App.launches.toString());
	}
}
