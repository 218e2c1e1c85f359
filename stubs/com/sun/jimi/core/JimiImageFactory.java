/*
 * Stand-in for Jimi's com.sun.jimi.core.JimiImageFactory: where a reader keeps the
 * images it decodes.
 */
package com.sun.jimi.core;

public interface JimiImageFactory {
}
