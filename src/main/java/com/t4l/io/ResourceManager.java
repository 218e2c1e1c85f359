package com.t4l.io;

/**
 * Collects the resources (images, sounds...) that a document refers to, and gives each one
 * the name it is stored under.
 */
public interface ResourceManager {

	/**
	 * Adds a resource under <code>resourceName</code>, unless one of that name is already there.
	 * @return the name the resource can be found under
	 */
	public String addResource(String resourceName, ResourceWriter writer);

	/**
	 * Adds a resource under a name no other resource has: <code>resourceName</code>, or a
	 * variant of it.
	 * @return the name the resource was stored under
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer);

	/**
	 * As <code>addUniqueResource(resourceName, writer)</code>; resources with a higher
	 * <code>priority</code> may be written first.
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority);

	/**
	 * An id that tells this manager apart from the others made in this session.
	 */
	public long getID();
}
