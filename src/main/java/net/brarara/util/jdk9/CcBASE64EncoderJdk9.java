package net.brarara.util.jdk9;

import java.util.Base64;

/**
 * BASE64 encoding with java.util.Base64, loaded by name by CcBASE64Encoder. Like the old
 * sun.misc encoder it breaks the output into lines of 76 characters, separated by the platform
 * line separator.
 */
public class CcBASE64EncoderJdk9 {
    public static final String encode( byte[] byteArrayToEnc) {
        // 76 is a multiple of 4, as the MIME encoder needs; no separator follows the last line.
        return Base64.getMimeEncoder( 76, System.lineSeparator().getBytes()).encodeToString( byteArrayToEnc);
    }
}
