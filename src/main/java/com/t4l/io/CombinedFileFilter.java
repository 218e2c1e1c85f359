/*
 * Accepts a file when any one of its wrapped FileFilters accepts it, checking them in order and
 * stopping at the first match; with no filters nothing is accepted.
 */
package com.t4l.io;

import java.io.File;
import java.io.FileFilter;

public class CombinedFileFilter implements FileFilter 
{
     FileFilter[] array;
     
     public CombinedFileFilter( FileFilter[] array )
     {
          // The caller's array is copied, so later edits to it leave this filter unchanged.
          this.array = new FileFilter[ array.length ];
          System.arraycopy( array, 0, this.array, 0, array.length );
     }
     
     public CombinedFileFilter( FileFilter filter1, FileFilter filter2 )
     {
          array = new FileFilter[] { filter1, filter2 };
     }
     
     public boolean accept( File file ) 
     {
          for( int i = 0; i < array.length; i++ )
               if( array[ i ].accept( file ) )
                    return true;
          return false;
     }
}
