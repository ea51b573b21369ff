/*
 * Decodes BASE64 text with sun.misc.BASE64Decoder, serving as the fallback that CcBASE64Decoder
 * loads by reflection.
 */
package net.brarara.util.jdk9;

import java.io.IOException;

import sun.misc.BASE64Decoder;

/**
 * BASE64 decoding with sun.misc.BASE64Decoder.
 */
public class CcBASE64DecoderJdk6 {
    public static final byte[] decodeBuffer( String inputString) throws IOException {
        BASE64Decoder decoder = new BASE64Decoder();
        // A decoding failure leaves here as the declared IOException.
        byte[] bytes = decoder.decodeBuffer( inputString);
        return bytes;
    }
}
