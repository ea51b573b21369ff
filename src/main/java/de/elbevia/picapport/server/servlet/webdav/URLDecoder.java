/*
 * Decodes percent-escapes in a string using a charset, falling back to UTF-8 when none is given.
 * Plain characters are encoded into a byte buffer through a writer, while escapes go into the same
 * buffer as raw bytes. The buffer is decoded once at the end, so multi-byte sequences split across
 * escapes join up.
 */
package de.elbevia.picapport.server.servlet.webdav;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class URLDecoder {

  public static final String URLDecode( String s, Charset charset ) {
    if (s == null)
      return (null);
    // With no '%' there is nothing to decode, so the input is returned unchanged.
    if (s.indexOf('%') == -1)
    	return s;

    if(charset == null)
    	charset = StandardCharsets.UTF_8;
  	
    ByteArrayOutputStream baos = new ByteArrayOutputStream( s.length() * 2 );
    OutputStreamWriter		osw = new OutputStreamWriter( baos, charset);
    char[] 	charArray = s.toCharArray();
    int     len       = charArray.length;
    int     ix        = 0;

    try {
		    while ( ix < len ) {
		      char c = charArray[ ix++ ];
		      if (c == '%') {
		        // The writer buffers characters, so it is flushed before a raw byte is written;
		        // otherwise the bytes would land out of order.
		        osw.flush();
		        // A '%' needs two hex digits after it: "%4" at the end or "%g1" both throw
		        // IllegalArgumentException.
		        if (ix + 2 > len)
		          throw new IllegalArgumentException("URLDecoder.urlDecode.missingDigit: "+s);
		        char cHigh = charArray[ ix++ ];
		        char cLow = charArray[ ix++ ];
		        if(!isHexDigit(cHigh) || !isHexDigit(cLow) )
		        	throw new IllegalArgumentException("URLDecoder.urlDecode.missingDigit: "+s);
		        baos.write(x2c( cHigh, cLow  ));
		      } else {
		       	osw.append( c );
		      }
		    }
	    osw.flush();
	    return(baos.toString(charset.name()));
    } catch( IOException ioe ) {
        throw new IllegalArgumentException("URLDecoder.urlDecode.conversionError: "+s+
        																		" charset:"+charset.name());
    }
  }

  private static final boolean isHexDigit(int ch ){
  	return		 (ch >='0' && ch<= '9')
  					|| (ch >='a' && ch<= 'f')
  					|| (ch >='A' && ch<= 'F');
  }

  
	  private static final int x2c( byte hb, byte lb ) {
	    int digit;
	    digit = (hb>='A')
	            ? ((hb&0xdf)-'A')+10
	            : hb-'0';
	    digit *= 16;
	    digit += (lb>='A')
	             ? ((lb&0xdf)-'A')+10
	             : lb-'0';
	    return(digit);
	  }
	
	
	  /**
	   * Clearing bit 0x20 turns a lowercase hex letter into uppercase, so "%3f" gives 3*16 +
	   * ('F'-'A'+10) = 63.
	   */
	  private static final int x2c( char hb, char lb ) {
	      int digit;
	      digit = (hb>='A')
	              ? ((hb&0xdf)-'A')+10
	              : hb-'0';
	      digit *= 16;
	      digit += (lb>='A')
	               ? ((lb&0xdf)-'A')+10
	               : lb-'0';
	      return(digit);
	  }

  
}
