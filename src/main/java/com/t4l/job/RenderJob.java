/*
 * Marker subtype of Job adding no members, usable as a type filter.
 */
package com.t4l.job;

public interface RenderJob extends Job {
}
