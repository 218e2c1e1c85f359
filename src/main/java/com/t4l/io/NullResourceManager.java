package com.t4l.io;

/**
 * A ResourceManager that stores nothing: each add method prints its arguments and returns null.
 */
public class NullResourceManager implements ResourceManager
{
	long id;
	/**
	 * Static counter shared by all instances, so ids run 0, 1, 2 in construction order.
	 */
	static long idCtr = 0;

	public NullResourceManager()
	{
		super();
		id = idCtr++;
	}


	/**
	 *  Does nothing but print the call.
	 *
	 *@param  resourceName  name of the resource
	 *@param  writer        writer of the resource
	 *@return               always null
	 */
	public String addResource(String resourceName, ResourceWriter writer) {
		System.out.println("addResource(" + resourceName + ", " + writer + " );");
		return null;
	}


	/**
	 *  Does nothing but print the call.
	 *
	 *@param  resourceName  name of the resource
	 *@param  writer        writer of the resource
	 *@param  priority      priority of the resource
	 *@return               always null
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer, int priority)
	{
		System.out.println("addUniqueResource(" + resourceName + ", " + writer + ", " + priority + " );");
		return null;
	}


	/**
	 *  Does nothing but print the call.
	 *
	 *@param  resourceName  name of the resource
	 *@param  writer        writer of the resource
	 *@return               always null
	 */
	public String addUniqueResource(String resourceName, ResourceWriter writer)
	{
		System.out.println("addUniqueResource(" + resourceName + ", " + writer + " );");
		return null;
	}


	public long getID()
	{
		return id;
	}
}
