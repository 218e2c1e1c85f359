/*
 * Wraps an input stream and passes its bytes through unchanged, except where a word starting with
 * the tag <integer> holds digits that Integer.parseInt rejects; those digits are rewritten as
 * 999999. Input is cut into words of at most 100 bytes, each new word starting at a '<', and
 * read() hands out one buffered word before loading the next.
 */
package com.t4l.io;

import java.io.IOException;
import java.io.InputStream;

class Bug4416InputStream extends InputStream
{
	InputStream in;
	
	public Bug4416InputStream( InputStream in )
	{
		this.in = in;
	}
	
	/**
	 * Holds the current word as byte values; bufferCtr is the next index to return and
	 * bufferLength how many were filled.
	 */
	int[] buffer = new int[100];
	int bufferLength = 0;
	int bufferCtr = 0;
	boolean finished = false;
	
	public int read() throws IOException
	{			
		if( bufferCtr < bufferLength )
			return buffer[ bufferCtr++ ];
		else
		{		
			bufferLength = readNextWord( buffer, 0 );
			// A zero-length word comes back when the next byte is a '<' or the stream has ended,
			// so the loop reads again or returns -1 once finished.
			while( bufferLength == 0 )
			{
				if( finished )
					return -1;
				else
					bufferLength = readNextWord( buffer, 0 );					
			}
			bufferCtr = 0;
						
			if( bufferLength > 9 )
				if( buffer[ 0 ] == '<' && 
					buffer[ 1 ] == 'i' &&
					buffer[ 2 ] == 'n' &&
					buffer[ 3 ] == 't' &&
					buffer[ 4 ] == 'e' &&
					buffer[ 5 ] == 'g' &&
					buffer[ 6 ] == 'e' &&
					buffer[ 7 ] == 'r' &&
					buffer[ 8 ] == '>' )
				{
					StringBuffer sb = new StringBuffer();
					for( int i = 9; i < bufferLength; i++ )
					{
						char ch = ( char )buffer[ i ];
						if( Character.isDigit( ch ) )
							sb.append( ch );
						else
							if( !Character.isWhitespace( ch ) )
								return read();
					}
					try
					{
						Integer.parseInt( sb.toString() );
					}
					catch( NumberFormatException e )
					{
						// E.g. "<integer>99999999999" overflows int, so the buffer becomes
						// "<integer>999999".
						buffer[ 9 ] = '9';
						buffer[ 10 ] = '9';
						buffer[ 11 ] = '9';
						buffer[ 12 ] = '9';
						buffer[ 13 ] = '9';
						buffer[ 14 ] = '9';
						bufferLength = 15;
					}
				}
				else;
			else;
			
		return read();
		}
	}
	
	int nextByte = -2;
	
	private int readNextWord( int[] dest, int offset ) throws IOException
	{
		if( finished )
			return offset;
		
		if( offset == dest.length )
			return dest.length;
		
		if( nextByte >= 0 )
		{
			dest[ offset ] = nextByte;
			nextByte = -2;
			offset++;
		}
		
		for( ; offset < dest.length; )
		{
			int value = in.read();
			if( value == -1 )
			{
				finished = true;
				return offset;
			}
			else
				if( value == '<' )
				{
					nextByte = value;
					return offset;
				}
				else
				{
					dest[ offset ] = value;
					offset++;
				}
		}
		
		return dest.length;
	}
}
