package com.t4l.xml;

import com.t4l.debug.Debugger;

import java.io.IOException;
import java.io.OutputStream;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** This stream replaces a leading 'P' byte with 'O', so that the
	written zip data doesn't begin with the usual "PK" signature,
	unless the debugger's zip mask is set.
*/
public class XMLZipOutputStream extends OutputStream{
	int written = 0;
	OutputStream out;
	public XMLZipOutputStream(OutputStream out){
		this.out = out;
	}//constructor
	
	public void close() throws IOException{
		out.close();
	}//close
	
	public void flush() throws IOException{
		out.flush();
	}
	/**
	 * Read once at class load and updated by the listener below whenever the debugger state
	 * changes.
	 */
	private static boolean changeOutput = Debugger.getMask(Debugger.ZIP_MASK);
	static{
		Debugger.addChangeListener(new ChangeListener(){
			public void stateChanged(ChangeEvent e){
				changeOutput = Debugger.getMask(Debugger.ZIP_MASK);
			}//stateChanged
		});
	}
	public void write(byte[] buffer, int offset, int length)
		throws IOException{
				
		// Only the first byte written may change; the caller's buffer is modified in place.
		if(!changeOutput && written == 0){
			if(buffer[offset] == 'P')
				buffer[offset] = 'O';
		}//if
		out.write(buffer,offset,length);
		written += length;
	}//write
	
	public void write(byte[] buffer)throws IOException{
		if(!changeOutput && written == 0 && buffer.length >= 1){
			if(buffer[0] == 'P')
				buffer[0] = 'O';
		}//if
		out.write(buffer);
		written += buffer.length;
	}//write
	
	public void write(int b)throws IOException{
		// Written counts bytes passed on, so later bytes are never swapped.
		if(!changeOutput && written == 0 && b == 'P'){
			out.write('O');
			written++;
		}//if
		else{
			out.write(b);
			written++;
		}//else
	}//write
}//XMLZipOutputStream
