/*
 * Stand-in for Jimi's com.sun.jimi.core.MemoryJimiImageFactory: decoded images
 * are kept in memory.
 */
package com.sun.jimi.core;

public class MemoryJimiImageFactory implements JimiImageFactory {
}
