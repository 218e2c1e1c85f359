/*
 * Wraps a PrintStream so that the four print and println overrides for strings and objects write
 * both to the wrapped stream and to SessionManager.logger.
 */
package com.t4l.io;

import java.io.PrintStream;

class LogFilter
    extends PrintStream {
    PrintStream root;
    public LogFilter(PrintStream s) {
        super(s);
        root = s;
    }
    public void print(Object s) {
        root.print(s);
        SessionManager.logger.print(s);
    }

    public void print(String s) {
        root.print(s);
        SessionManager.logger.print(s);
    }

    public void println(String s) {
        root.println(s);
        SessionManager.logger.println(s);
    }

    public void println(Object s) {
        root.println(s);
        SessionManager.logger.println(s);
    }
}
