package net.brarara.util.jdk9;

import java.io.IOException;
import java.util.Base64;

/**
 * BASE64 decoding with java.util.Base64, loaded by name by CcBASE64Decoder. Like the old
 * sun.misc decoder it skips line breaks, using the MIME decoder.
 */
public class CcBASE64DecoderJdk9 {
    public static final byte[] decodeBuffer( String inputString) throws IOException {
        try {
            // The MIME decoder ignores every character outside the BASE64 alphabet, line breaks
            // included, instead of failing.
            return Base64.getMimeDecoder().decode( inputString);
        } catch (IllegalArgumentException ex) {
            throw new IOException( "invalid BASE64 data: " + ex.getMessage(), ex);
        }
    }
}
