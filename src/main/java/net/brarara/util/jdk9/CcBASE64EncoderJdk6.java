/*
 * Encodes bytes as BASE64 text with sun.misc.BASE64Encoder, the fallback that CcBASE64Encoder
 * reaches by reflection.
 */
package net.brarara.util.jdk9;

import sun.misc.BASE64Encoder;

/**
 * BASE64 encoding with sun.misc.BASE64Encoder.
 */
public class CcBASE64EncoderJdk6 {
    public static final String encode( byte[] byteArrayToEnc) {
        BASE64Encoder encoder = new BASE64Encoder();
        return encoder.encode( byteArrayToEnc);
    }
}
