/*
 * Builds, parses and escapes the byte frames of a serial protocol. A frame is a one-byte code
 * followed by nothing (control codes such as ACK), by raw bytes (S, when parsed) or by an encoded
 * body: ASCII sequence digit, four ASCII length digits, payload and a two-byte XOR checksum.
 * create maps a type name to a code through the static tables and fills frameBytes via initFrame
 * or initPayload, and parse reverses this for received bytes. escape and unescape add and remove
 * the 0xC0/0xC1 delimiters and 0x7D escaping, separately from framing. The sequence counter is
 * static, so all encoded frames draw from one counter.
 */
package com.belberen.deviceutils;

import com.belberen.utils.HexDump;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

public class SerialFrame {
	private byte[] data;
	private byte[] frameBytes;
	private byte code;
	private byte checksum;
	private byte[] checksumBytes;
	private int length;
	private int frameType;
	private String name;
	
	/**
	 * Prebuilt frames already wrapped in the 0xC0/0xC1 delimiters, written as -64 and -63 because
	 * Java bytes are signed.
	 */
	public final static byte[] INFO_FRAME = { -64, 0x44, 0x30, 0x30, 0x30, 0x30, 0x33, 0x1d, 0x49, 0x44,
		0x59, 0x49, -63 };
	public final static byte[] ENQ_FRAME = { -64, 5, -63 };
	public final static byte[] EOT_FRAME = { -64, 4, -63 };
	public final static byte[] ETX_FRAME = { -64, 3, -63 };
	    
	/**
	 * Used by codeOf. nameByCode mirrors it, except that U and V have no reverse entry, so nameOf
	 * returns "" for them.
	 */
	static private Hashtable<String,Byte> byteByName = new Hashtable<String,Byte>();
	static {
		byteByName.put( "ACK",new Byte( (byte)0x06) );
		byteByName.put( "NACK",new Byte( (byte)0x15) );
		byteByName.put( "ENQ",new Byte( (byte)0x05) );
		byteByName.put( "D",new Byte( (byte)0x44) );
		byteByName.put( "U",new Byte( (byte)0x55) );
		byteByName.put( "V",new Byte( (byte)0x56) );
		byteByName.put( "H",new Byte( (byte)0x48) );
		byteByName.put( "S",new Byte( (byte)0x53) );      
		byteByName.put( "Q",new Byte( (byte)0x51) );
		byteByName.put( "EOT",new Byte( (byte)0x04) );
		byteByName.put( "ETX",new Byte( (byte)0x03) );
		byteByName.put( "DL",new Byte( (byte)0x4c) );
		byteByName.put( "P",new Byte( (byte)0x4d) );
		byteByName.put( "SR",new Byte( (byte)0x4e) );
		byteByName.put( "GetInfo",new Byte( (byte)0x9d) );
		byteByName.put( "-112",new Byte( (byte)0x90) );
	};
	static private Hashtable<Byte,String> nameByCode = new Hashtable<Byte,String>();
	static {
		nameByCode.put( new Byte( (byte)0x06),"ACK" );
		nameByCode.put( new Byte( (byte)0x15),"NACK" );
		nameByCode.put( new Byte( (byte)0x05),"ENQ" );
		nameByCode.put( new Byte( (byte)0x44),"D" );
		nameByCode.put( new Byte( (byte)0x53),"S" );            
		nameByCode.put( new Byte( (byte)0x48),"H" );
		nameByCode.put( new Byte( (byte)0x51),"Q" );
		nameByCode.put( new Byte( (byte)0x04),"EOT" );
		nameByCode.put( new Byte( (byte)0x03),"ETX" );
		nameByCode.put( new Byte( (byte)0x4c),"DL" );
		nameByCode.put( new Byte( (byte)0x4d),"P" );
		nameByCode.put( new Byte( (byte)0x4e),"SR" );   
		nameByCode.put( new Byte( (byte)0x9d),"GetInfo" );       	  
		nameByCode.put( new Byte( (byte)0x90),"-112" );
	};
	
	public SerialFrame() {
	}

	/**
	 * An unknown name yields 0xFF, which is -1 as a byte.
	 */
	public static byte codeOf( String name ) {
		Object o = byteByName.get( name );
		if( o == null )
			return( (byte)0xff );
		return( ((Byte)o).byteValue() );
	}

	/**
	 * D, U, V, H, P, SR and GetInfo get an encoded body, and ACK, NACK, ENQ, Q, EOT and ETX become
	 * a single code byte. S, any other name and a null type give null.
	 */
	static public SerialFrame create( byte[] sendFace, int frameCnt, String type, int version, String data ) {
		SerialFrame sf = null;
	
		if( type == null )
			return( null );
		
		if( type.equals("D") || type.equals("U") || type.equals("V") || type.equals("H") || type.equals("P") || type.equals("SR") || type.equals("GetInfo") ) {
			sf = buildFrame( sendFace, type, version, data );
		} else {
			if( type.equals("S") ) {
			} else if( type.equals("ACK") || type.equals("NACK") || type.equals("ENQ") || type.equals("Q") || type.equals( "EOT" ) || type.equals( "ETX" ) ) {
				sf = new SerialFrame();
				sf.initPayload( type, new byte[0] );
			}
		}
		return( sf );
	}

	static public SerialFrame createFrame( byte[] sendFace, String type, int version, String data ) {
		return( SerialFrame.create( sendFace, 1, type, version, data ));
	}
	
	/**
	 * Returns an empty string for a code with no name.
	 */
	public static String nameOf( byte code ) {
		Object o = nameByCode.get( new Byte( code ));
		if( o == null )
			return( "" );
		return( ((String)o));      	  
	}
	
	/**
	 * The payload is sendFace followed by the Latin-1 bytes of data, e.g. sendFace {1,2} with "AB"
	 * gives {1,2,0x41,0x42}; null data adds nothing.
	 */
	private static SerialFrame buildFrame( byte[] sendFace, String type, int version, String data ) {
		SerialFrame sf = new SerialFrame();
		byte[] sendData = null;
		
		byte[] bb = toLatin1( data );

		if( sendFace != null ) {
			sendData = new byte[ sendFace.length + bb.length ];
			System.arraycopy( sendFace, 0, sendData, 0, sendFace.length );
			System.arraycopy( bb, 0,sendData, sendFace.length, bb.length );
		} else
			sendData = toLatin1( data );

		if( sendData == null )
			sendData = new byte[0];

		sf = new SerialFrame();
		sf.initFrame( type, sendData, 0, sendData.length );
		return( sf );
	}

	/**
	 * A character outside ISO-8859-1 becomes '?', as String.getBytes does for unmappable
	 * characters. The catch branch returns a zero-filled array of the same length.
	 */
	private static byte[] toLatin1( String s ) {
		byte[] b = null;
		if( s == null )
			return( new byte[0] );
		
		try {
			b = s.getBytes( "ISO-8859-1" );       	
		} catch( Exception e ) {
			b = new byte[ s.length() ];
			e.printStackTrace();
		}
		
		return( b );
	}
	
	// Layout: sequence digit, 4-digit length, payload, 2 checksum bytes
	public static byte[] encodeFrame( byte[] message, int offset, int len ) {
		byte[] buffer = null;
		try {
			// Five header bytes plus two checksum bytes, so a 3-byte message gives a 10-byte
			// buffer.
			buffer = new byte[len + 5 + 2];
			// nextSequence advances before returning, so successive frames carry '1' to '9' and
			// then '0'; adding 48 turns the digit into its ASCII character.
			buffer[0] = (byte) (nextSequence() + 48);		
			// Adding 10000 zero-pads through a leading digit that the copy skips: len 3 gives
			// "10003" and the field "0003". The field holds lengths only up to 9999.
			byte[] lenBytes = String.valueOf( len + 10000 ).getBytes( "ISO-8859-1" );
				
			System.arraycopy( lenBytes, 1, buffer, 1, lenBytes.length - 1 );
			System.arraycopy( message, offset, buffer, 5, len );
				
			byte[] cs = SerialFrame.checksumOf( message, offset, len );
			buffer[buffer.length - 2] = cs[0];
			buffer[buffer.length - 1] = cs[1];
		} catch( UnsupportedEncodingException e ) {
			e.printStackTrace();
			buffer = null;
		}

		return( buffer );
	}
	  
	// XOR of the even-indexed bytes and XOR of the odd-indexed bytes
	public static byte[] checksumOf( byte[] message, int offset, int len ) {	    
		int i = 0;
		boolean lo = true;
		byte checksumHi = 0x0;
		byte checksumLo = 0x0;

	    // Positions count from offset. For {0x01,0x02,0x04}, low is 0x01^0x04 = 0x05 and high is
	    // 0x02, so the result is [0x05, 0x02].
	    for( i = 0; i < len; i++, lo = !lo ) {
	    	if (lo)
	    		checksumLo ^= message[offset + i];
	    	else
	    		checksumHi ^= message[offset + i];
		}
	    
	    byte[] bb = new byte[ 2 ];
	    bb[0] = checksumLo;
	    bb[1] = checksumHi;
	    return( bb );
	}
		
    
	// Wraps the bytes in 0xC0/0xC1 delimiters, escaping reserved bytes with 0x7D
	public static byte[] escape( byte[] bytes, int offset, int len ) {
		byte[] out = null;

		// A null array becomes just the two delimiters, while a negative or out-of-range span
		// returns null.
		if( bytes == null ) {
			out = new byte[] { (byte)0xc0, (byte)0xc1 };
    	} else {
        if( offset < 0 || len < 0 || ( offset >= 0 && len >= 0 && ( offset + len ) > bytes.length )) {
        	return( null );
        }

        int idx = 0;
        int nSigilBytes = SerialFrame.countEscapes( bytes, offset, len );
        // Each reserved byte adds one byte, so countEscapes sizes the array exactly.
        out = new byte[ len + 2 + nSigilBytes ];
        out[idx++] = (byte)0xc0;
        for (int i = offset; i < len + offset; i++) {
        	// A reserved byte is sent as 0x7D followed by the byte XOR 0x20: 0xC0 becomes 7D E0,
        	// and 0x7D becomes 7D 5D.
        	if( bytes[i] == (byte)0xc0 || bytes[i] == (byte)0xc1 || bytes[i] == (byte)0x7d ) {
        		out[idx++] = (byte)0x7d;
        		out[idx++] = (byte)((bytes[i] ^ 0x20) & 0xff );
        	} else
        		out[idx++] = bytes[i];
        }
        
        out[idx++] = (byte)0xc1;
      }

      return( out );
  }
	
	private static int sequence = 0; 
	private static int nextSequence(){
	    sequence++;
	    if( sequence >= 10 )
	    	sequence = 0;
	    return( sequence );
	}
	
	
	  // Decodes in place into the start of escapedBytes and returns a copy of the result
	  public static byte[] unescape(byte[] escapedBytes, int offset, int len)
	  {
	    byte[] out = null;

	    // A null array or an out-of-range span returns null.
	    if( escapedBytes == null || offset < 0 || len < 0 || ( offset >= 0 && len >= 0 && ( offset + len ) > escapedBytes.length ))
	    	return( out );
	    
	    len += offset;
	    int i = offset;
	    int idx = 0;
	    while( i < len ) {
	      // Only a 0x7D with another byte after it in the span is decoded, so 7D E0 becomes C0.
	      // Delimiters are copied through unchanged, and a 0x7D in the last position is kept as
	      // is.
	      if( escapedBytes[i] == (byte)0x7d && i + 1 < len ) {
	        i++;
	        escapedBytes[idx] = (byte)((escapedBytes[i] ^ 0x20) & 0xff );
	      } else
	    	  escapedBytes[idx] = escapedBytes[i];
	      i++;
	      idx++;
	    }

	    out = new byte[ idx ];
	    System.arraycopy( escapedBytes, 0,out,0,out.length );
	    return( out );
	  }
	  
	  /**
	   * Expects code, ASCII sequence digit, four ASCII length digits, payload and two checksum
	   * bytes, so len must be the payload length plus 8 (a 3-byte payload needs 11). The digit,
	   * the length and the recomputed checksum must all match before data and checksumBytes are
	   * set.
	   */
	  private boolean parseFrame( byte[] data, int offset, int len ) {
		boolean b = false;
		  // The checksum field receives the sequence digit here, the same byte initFrame stores
		  // there.
		  checksum = data[offset + 1];
			if ((checksum < 48) || (checksum > 57))
				return( b );
		  
			try {
				length = Integer.parseInt(new String(data,offset + 2,4));
				if (length < 0)
					return(b);
				if ((length + 8) != len)
					return(b);
			} catch (Exception exc) {
				System.err.println("Exception in check");
				return(b);
			} //end try-catch
	
			int newOffset = offset + 1 + 1 + 4;
			byte[] sum = SerialFrame.checksumOf(data,newOffset,length);
			if ((sum[0] != data[offset + len - 2]) ||
					(sum[1] != data[offset + len - 1])) {
				System.err.println("checksum is different");
				return(b);
			} //end if
	
			this.data = new byte[ length ];
			System.arraycopy( data,newOffset,this.data,0,this.data.length );
			this.checksumBytes = new byte[2];
			this.checksumBytes[0] = sum[0];
			this.checksumBytes[1] = sum[1];
			b = true;
			return( b );
	  }
	  
	  /**
	   * Keeps every byte after the code; len must be at least 1.
	   */
	  private boolean parseSimple( byte[] data, int offset, int len ) {
		boolean b = true;
		this.data = new byte[ len - 1 ];
		System.arraycopy( data,offset+ 1,this.data,0,this.data.length );
	  	  return( b );
	  }
	
	  private static int countEscapes(byte[] bytes, int offset, int len) {
	    int n = 0;
	
	    for (int i = offset; i < len + offset; i++)
	    	if( bytes[i] == (byte)0xc0 || bytes[i] == (byte)0xc1 || bytes[i] == (byte)0x7d )
	    		n++;
	    return( n );
	  }
	
	  public String getName() {
			return( this.name != null ? this.name : nameOf( this.code ));
	  }
	  
	  /**
	   * frameBytes becomes the code byte followed by the payload; an unknown name gives code 0xFF.
	   */
	  public boolean initPayload( String name, byte[] payload ) {
		  this.code = codeOf( name );
		  this.name = name;
		  this.frameBytes = new byte[ payload.length + 1 ];
		  this.frameBytes[0] = codeOf( name );
		  System.arraycopy( payload,0,this.frameBytes,1,payload.length );
		  return( true );
	  }
	  
	  /**
	   * data holds the whole encoded body, from the sequence digit through the checksum, whereas
	   * parse leaves only the payload there. Prepending the code gives frameBytes exactly the
	   * layout parseFrame accepts.
	   */
	  public boolean initFrame( String name, byte[] payload, int offset, int len ) {
		this.data = SerialFrame.encodeFrame( payload, offset, len );
		this.checksum = this.data[0];
		this.length = len;
		return( this.initPayload( name, this.data ));
	  }
	  
	  public boolean parse( byte[] data, int offset, int len ) {
		boolean b = false;
		  if( data == null )
			  return( b );

		  // Data-frame codes are checksum-validated and 0x53 is copied raw. A single-byte control
		  // code sets frameBytes to that byte alone, the only branch that sets it, and any other
		  // code returns false.
		  this.code = data[offset];
		  this.name = (String)nameByCode.get( new Byte( this.code ));
		  switch( this.code ) {
		  	case ((byte) 0x90):
		  	case ((byte) 0x9d):
		  	case ((byte) 0x48):
		  	case ((byte) 0x44):
		  	case ((byte) 0x4d):
		  	case ((byte) 0x4e):
		  		b = parseFrame( data,offset,len );
		  		break;
		  	case ((byte) 0x53):
		  		b = parseSimple( data,offset,len );
		  		break;
		  	case ((byte) 0x06):
		  	case ((byte) 0x15):
		  	case ((byte) 0x05):
		  	case ((byte) 0x03):
		  	case ((byte) 0x04):
		  	case ((byte) 0x51):
		  		this.frameBytes = new byte[] { this.code };
		  		b = true;
		  		break;
		  	default:
		  		b = false;
		  }
		  
		  return( b );
	  }
	  
	  public byte getCode() {
	    return( this.code );
	  }

	  public byte[] getData() {
		return( this.data );
	  }

	  /**
	   * Returns a copy, so callers cannot alter the stored frame; the result is empty when
	   * frameBytes was never set.
	   */
	  public byte[] getFrame() {
	      	  byte[] buf = null;
	      	  if( this.frameBytes == null )
	      		  buf = new byte[0];
	      	  else {
	      		  buf = new byte[ this.frameBytes.length ];
	      		  System.arraycopy( this.frameBytes,0,buf,0,this.frameBytes.length );
	      	  }
	      	  return( buf );
	        }

	  /**
	   * Integer.toHexString sign-extends the code byte, so 0x9D prints as ffffff9d.
	   */
	  public String toString() {
		  StringBuffer buf = new StringBuffer();
		  
		  switch (this.frameType) {
		  case 1:
			  buf.append( "FrameType[REQUEST]" );
			  break;
		  case 2:
			  buf.append( "FrameType[RESPONSE]" );
			  break;
		  default:
			  buf.append( "FrameType[Wrong!!! Unsported]" );
		  }
		  
		  buf.append("\t frameType [");
		  buf.append(Integer.toHexString(this.getCode()));
		  buf.append("] " );
		  buf.append("[" ).append(this.getName()).append("]");
		  buf.append("\t FrameLength [");
		  if( frameBytes == null )
			  buf.append( "0" );
		  else
			  buf.append( this.frameBytes.length );
		  buf.append("]");
		  buf.append("\t BufferData[");
		  if( this.frameBytes == null )
			  buf.append( "null" );
		  else
			  buf.append(HexDump.dumpRange("", frameBytes, 0, this.frameBytes.length, false));
		  buf.append("]");
		  
		  return buf.toString();		  
	  }
	  
}
