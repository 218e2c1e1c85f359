package com.t4l.doc;

import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.MessageDialog;
import com.t4l.window.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.swing.UIManager;

/**
* JVMConsolidator is a class that allows data to pass between two invocations of the virtual machine.
* If you launch a second application, the JVMConsolidator class allows that second invocation of your class to pass
* its arguments to the first over a local socket, so the second invocation can stop instead of starting a copy of itself.
* <br><br>
* The class that will be used (for determining if it has been launched before) needs a constructor
* that takes a String array as its only argument.
* <br><br>
* In the top main() function of your application, call: JVMConsolidator.initialize(com.foo.bar.MyClass.class, argsToYourMain);
*/
public class JVMConsolidator implements Runnable {
	/**
	 * True if running on Mac OS
	 */
	public static final boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;


	ServerSocket server;
	String[] args;
	Class execClass;
	String key,user;
	String msg=null;
	String appName=null;
	
	/**
	 * Checks to see if it's OK to exec a copy of the invoking JVM.
	 * If a previous instance has been spotted, this method will
	 * return false.
	 * 
	 * @param execClass the actual application object that would get built by the JVM if you launched a new one.
	 * @param args the list of arguments
	 */
	public static boolean initialize(Class execClass, String[] args) {
		return initialize(execClass, args, -1);
	}
	
	/**
	 * Checks to see if it's OK to exec a copy of the invoking JVM.
	 * If a previous instance has been spotted, this method will
	 * return false.
	 * 
	 * @param appName the name of the app being run
	 * @param execClass the actual application object that would get built by the JVM if you launched a new one.
	 * @param args the list of arguments
	 */
	public static boolean initialize(String appName, Class execClass, String[] args) {
		return initialize(appName, execClass, args, -1);
	}

	/**
	 * Checks to see if it's OK to exec a copy of the invoking JVM.
	 * If a previous instance has been spotted, this method will
	 * return false.
	 * 
	 * @param execClass the actual application object that would get built by the JVM if you launched a new one.
	 * @param args the list of arguments
	 * @param port the port number
	 */
	public static boolean initialize(Class execClass, String[] args, int port) {
		return initialize(null,execClass,args,port);		
	}
	
	/**
	 * Initializes this class
	 * 
	 * @param appName the name of the app
	 * @param execClass the main class to execute
	 * @param args the arguments
	 * @param p the port number to use
	 */
	public static boolean initialize(String appName, Class execClass, String[] args, int p) {
		
		/** first off, if we're using mac OS, do not worry about anything.  Just leave.
		 */
		if (usingMac) {
			// On Mac OS no socket is opened, and every launch is allowed to proceed.
			return true;
		}
		JVMConsolidator jvm=new JVMConsolidator();
		jvm.execClass=execClass;
		jvm.args=args;
		// The key includes the full class name, so each application class keeps its own stored
		// port in the roaming preferences.
		jvm.key=new StringBuffer("com.t4l.doc.JVMConsolidator.").append(execClass.getName()).append(".magicPort").toString();
		jvm.user=System.getProperty("user.name");
		jvm.appName=appName;

		// The default port is 49995 plus the sum of the character codes of the simple class name.
		// For "Ab" that is 49995 + 65 + 98 = 50158. Names made of the same letters in a different
		// order get the same port.
		int defaultPort=getDefaultPort(getSimpleName(execClass));
		
		// options for getting the port number.
		System.out.println(new StringBuffer("Default port for ").append(getSimpleName(execClass)).append(": ").append(defaultPort).toString());
		int portNumber=p;
		// A negative port means the caller left the choice open: use the stored port, or the
		// derived default when none is stored.
		if (portNumber<0) portNumber=PreferenceManager.roaming.getInt(jvm.key, defaultPort);
		try {
			// The socket binds to localhost only, with a backlog of 50. If the port is already
			// taken, another process is assumed to hold it.
			jvm.server=new ServerSocket(portNumber,50,InetAddress.getByName("localhost"));
		} catch (IOException e) {
			System.out.println(new StringBuffer("Already running: ").append(portNumber).toString());
			// When the holder of the port is not a matching instance, relaunch has stored a new
			// port. The retry passes a port of -1, so it reads that new port back from the
			// preferences, and it repeats until a bind succeeds or a real instance answers.
			if (!jvm.relaunch(portNumber)) return initialize(execClass,args);
			else {
				// The look and feel is switched to the system one before the dialog, so the error
				// shows in the native style.
				if (jvm.msg != null) {
					setLookAndFeel();
					System.err.println(jvm.msg);
					MessageDialog.showErrorDialog(null,jvm.msg);
				}
				// False tells the caller that its arguments were handed to the running instance
				// and this launch should stop.
				return false;
			}			
		}
		// The accept loop runs on its own thread so initialize can return to the caller's main.
		new Thread(jvm).start();
		return true;
	}
	
	/**
	 * Sends this launch's arguments to the instance listening on portNumber.  If this method returns true, then it has been successful, and 
	 * initialize should just return.  If this method returns false, the server that was running turned
	 * out to not be a valid instance of the application, and thus initialization must continue.
	 */
    public boolean relaunch(int portNumber) {
        // The line protocol runs as follows: send the class name and expect "ok"; send the user
        // name and expect the primary's user name back; send the argument count and then each
        // argument; expect "ok". An argument must not contain a line break, because the receiver
        // reads arguments one line at a time.
        boolean ret=true;
        try {
            Socket sock=new Socket("localhost",portNumber);
            OutputStream osw=sock.getOutputStream();
            System.out.println(new StringBuffer("Secondary:  Talking out: ").append(sock.getPort()).append(" ").append(sock.getLocalPort()).toString());
            osw.write(new StringBuffer().append(execClass.getName()).append("\n").toString().getBytes());
            BufferedReader br=new BufferedReader(new InputStreamReader(sock.getInputStream()));
            // If the other side closes early, readLine returns null and the call throws a
            // NullPointerException. The general catch below handles that case the same way.
            if (!br.readLine().equals("ok")) throw new ConsolidatorException(new StringBuffer().append("Was not communicating with a \"").append(execClass.getName()).append("\" object...").toString());
            
            osw.write(new StringBuffer().append(user).append("\n").toString().getBytes());
            String o=br.readLine();
            // The primary always echoes its own user name, so a mismatch can be reported with the
            // name of the user who holds the port.
            if (!o.equals(user)) throw new ConsolidatorException(new StringBuffer().append("Was not communicating with the same user: \"").append(o).append("\" has already launched...").toString());
            
            osw.write(new StringBuffer().append(Integer.toString(args.length)).append("\n").toString().getBytes());
            for (int a=0;a<args.length;a++) {
                osw.write(new StringBuffer().append(args[a]).append("\n").toString().getBytes());
            }
            if (!br.readLine().equals("ok")) throw new ConsolidatorException(new StringBuffer().append("Error communicating with a \"").append(execClass.getName()).append("\" object...").toString());
			br.close();
			osw.close();
            sock.close();
        } catch (ConsolidatorException e) {
            ErrorManager.println(e);
            // The new port is the default plus a random offset in [0, 6000). For a default of
            // 50158 it falls in 50158 to 56157. It is saved so that the retry and later launches
            // use it.
            portNumber=(int)(getDefaultPort(getSimpleName(execClass))+Math.random()*6000.);
            System.err.println(new StringBuffer().append("Reassigning the port number to: ").append(portNumber).toString());
            PreferenceManager.roaming.setInt(key,portNumber);
            PreferenceManager.roaming.save();
            ret=false;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("ex: ").append(ex).toString());
            ex.printStackTrace();
            // Any other failure, including a refused connection, also reassigns the port and makes
            // initialize try to bind again.
            portNumber=(int)(getDefaultPort(getSimpleName(execClass))+Math.random()*6000.);
            System.err.println(new StringBuffer().append("Reassigning the port number to: ").append(portNumber).toString());
            PreferenceManager.roaming.setInt(key,portNumber);
            PreferenceManager.roaming.save();
            ret=false;
        }
		return ret;
    }
    
	/**
	 * Gets a simple name for a class (package names stripped off)
	 */ 
    public static String getSimpleName(Class c) {
    	// Only the package is stripped: "com.foo.Bar" gives "Bar", and a nested class keeps its
    	// "Outer$Inner" form.
    	String s=c.getName();
    	if (s.indexOf('.') != -1) s=s.substring(s.lastIndexOf('.')+1);
    	return s;
    }
    
	/**
	 * The loop serves one connection at a time and never ends on its own. A failed connection is
	 * logged and the loop goes on accepting.
	 */
	public void run() {
	     System.out.println("Waiting for connection");
		 System.out.println(new StringBuffer().append("    Port: ").append(server.getLocalPort()).toString());
		 System.out.println(new StringBuffer().append("    User: ").append(user).toString());
	     while (true) {
	         try {
	             Socket sock=server.accept();
	             BufferedReader br=new BufferedReader(new InputStreamReader(sock.getInputStream()));
				 OutputStream osw=sock.getOutputStream();
	             
	             System.out.println(new StringBuffer().append("Primary (").append(user).append("): waiting for a line").toString());
	             String s=br.readLine();
	             System.out.println(new StringBuffer().append("Primary (").append(user).append("): received: ").append(s).toString());
	             // A client for a different application class gets "not ok" and is dropped.
	             if (!s.equals(execClass.getName())) {
	                 osw.write("not ok\n".getBytes());
	                 sock.close();
	                 continue;
	             }
	             osw.write("ok\n".getBytes());
	             String u=br.readLine();
	             System.out.println(new StringBuffer().append("Primary (").append(user).append("): I heard a user: ").append(u).toString());
	             osw.write(new StringBuffer().append(user).append("\n").toString().getBytes());
	             if (!u.equals(user)) {
	                 sock.close();
	                 continue;
	             }
	             
	             
	             // If the stream ends before the announced count is reached, the loop stops early
	             // and the constructor gets only the arguments that arrived.
	             int i=Integer.parseInt(br.readLine());
	             System.out.println(new StringBuffer().append("Primary (").append(user).append("): I heard a number: ").append(i).toString());
	             Vector argList=new Vector();
	             for (int a=0;a<i;a++) {
					 String line=br.readLine();
					 if (line==null) break;
					 argList.add(line);
	                 System.out.println(new StringBuffer().append("Primary (").append(user).append("): args[").append(a).append("]=").append(line).toString());
	             }
	             String[] args=(String[])argList.toArray(new String[argList.size()]);
				 // This "ok" is the one the secondary waits for. After it, a closing window
				 // manager ends the listener, and no instance is built.
				 osw.write("ok\n".getBytes());
				 
	             if (WindowManager.systemClosing) return;
	             osw.write("ok\n".getBytes());
	             
	             osw.close();
	             br.close();
	             
	             String[] t=args;
	             if (t==null) t=new String[0];
	             Class[] c={t.getClass()};
	             // The constructor must be public and take exactly a String[]. If it is missing,
	             // the NoSuchMethodException is logged by the catch below.
	             Constructor mainConstructor=execClass.getConstructor(c);
	             System.out.println(new StringBuffer().append("Primary (").append(user).append("): I tried to close up this socket and invoke a constructor...").toString());
	             System.out.println(new StringBuffer().append("Primary (").append(user).append("): results.length: ").append(args.length).toString());
	             System.out.println(mainConstructor);
	             // The new instance is built on this listener thread, not on the Swing event
	             // thread.
	             mainConstructor.newInstance(new Object[] {args});
	             
	         } catch (Exception ex) {
	             // Errors raised while the application is quitting are not printed.
	             if (!WindowManager.isTryingToQuit()) {
	                 System.out.println(new StringBuffer().append("ex: ").append(ex).toString());
	                 ex.printStackTrace();
	             }
	         }
	     }
	}
	
	/**
	 * given an application name, determines a default port number for use.
	 */
    private static int getDefaultPort(String app) {
       	int def=49995;
       	for (int i=0;i<app.length();i++) {
       		char c=app.charAt(i);
       		def+=c;
    	}
		return def;
    }
    
	/**
	 * Any failure is ignored, and the dialog then uses whatever look and feel is current.
	 */
	private static void setLookAndFeel() {
		try {
			String lf=UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lf);
		} catch (Throwable e)
		{}
	}    
}
