/*
 * Defines classes straight from .class files on disk, one file per loader instance.
 * getClassesFromDirectory builds a loader for each directory entry, skips any that fail, and
 * records each defined class in the static table keyed by name, which findClass later consults.
 * loadClass reads the whole file into memory and tries to define it without a name, then under the
 * file's name, then under the name the JVM reports.
 */
package com.t4l.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;

public class ClassFileLoader extends ClassLoader 
{
    // cache of loaded classes, keyed by class name
    static Hashtable table = new Hashtable();
    
     /**
      * To load all class files the current JVM can locate in a given
      * directory. Note that if there are errors, classes will not be
      * loaded properly
      * @param directory The location to search for classes
      * @return An array of Class files that have been created and
      * located.
      */
     public static Class[] getClassesFromDirectory( File directory ) 
     {
          if( !directory.isDirectory() )
          {
               throw new IllegalArgumentException(
                    "The file \"" + directory.getName() + "\" is not a directory."
               );
          }
          
          File[] files = directory.listFiles();
          HashSet set = new HashSet();
          
          // Any Throwable, such as a non-class file rejected by the constructor or bytes that fail
          // to define, skips that entry silently.
          for( int i = 0; i < files.length; i++ ) 
          {
               try
               {
                    ClassFileLoader fcl = new ClassFileLoader( files[ i ] );
                    Class clazz = fcl.loadClass();
                    table.put( clazz.getName(), clazz );
                    if( !set.contains( clazz ) )
                         set.add( clazz );
               }
               catch( Throwable t ) {}
          }
          
          return ( Class[] ) set.toArray( new Class[ set.size() ] );
     }

  protected File file;

  public ClassFileLoader( File file ) 
  {
    if( file == null )
         throw new NullPointerException(
              "A file must be specified for a FileClassLoader to load."
         );
    String suffix = MiscIO.getSuffix( file.getAbsolutePath(), true );
    if( !suffix.equals( "class" ) )
    {
      throw new IllegalArgumentException(
        "The file \"" + file.getName() +
        "\" could not be loaded, because it is not a class file (or does not end in \".class\"."
      );
    }
    this.file = file;
  }

  public Class loadClass() throws IOException
  {
    byte[] data = loadClassData();

    // Defining without a name lets the JVM take the name from the bytes; any failure falls through
    // to the named attempt below.
    try
    {
      return defineClass(data, 0, data.length);
    }
    catch( Throwable t )
    {
    }

    try
    {
      return defineClass(getClassName(), data, 0, data.length);
    }
    catch( NoClassDefFoundError e )
    {
      // the error message names the class's real name
      String realname = e.getMessage();
      String prefix = "(wrong name: ";
      realname = realname.substring( realname.indexOf( prefix ) + prefix.length() );
      realname = realname.substring( 0, realname.indexOf( ')' ) );
      return defineClass(realname, data, 0, data.length);
    }
  }

  public Class findClass( String name ) throws ClassNotFoundException
  {
    try
    {
         // A request for this loader's own class defines it again from the file on each call;
         // other names come from the shared table, then from Class.forName.
         if( name.equals( getClassName() ) )
           return loadClass();
         else if( table.containsKey( name ) )
              return ( Class ) table.get( name );

        try 
        {
             return Class.forName( name );
        } 
        catch( Exception e )
        {
             e.printStackTrace();
        }
        // Reached only when Class.forName fails, after its stack trace has been printed.
        throw new IllegalArgumentException(
          "This ClassFileLoader was defined to load the class \"" +
          getClassName() +
          "\".  Illegal attempt to load the class \"" +
          name +
          "\"."
        );
    }
    catch( IOException e )
    {
      throw new ClassNotFoundException( e.getLocalizedMessage() );
    }
  }

  public String getClassName()
  {
    String name = file.getName();
    String suffix = "." + MiscIO.getSuffix( file.getAbsolutePath(), false );
    // The name is cut at the first occurrence of the dot plus suffix, so "Foo.class" becomes
    // "Foo".
    if( name.indexOf( suffix ) != -1 )
      name = name.substring( 0, name.indexOf( suffix ) );
    return name;
  }

  private byte[] loadClassData() throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    MiscIO.writeFileToOutputStream( file, out );
    return out.toByteArray();
  }
}
