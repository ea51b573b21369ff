package net.brarara.util.jdk9;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * BASE64 encoding that prefers the class CcBASE64EncoderJdk9, loaded by reflection,
 * and falls back to CcBASE64EncoderJdk6 (sun.misc.BASE64Encoder) if it cannot be used.
 */
public class CcBASE64Encoder {
    /**
     * This method encodes a byte array as BASE64.
     * @param byteArrayToEnc byte[] to encode BASE64
     * @return String with BASE64 encoded bytes
     */
    public static final String encode( byte[] byteArrayToEnc) {
        // Loading by name keeps this class usable where the preferred encoder is missing; any
        // reflection failure switches to the sun.misc encoder.
        try {
            Class c = Class.forName( "net.brarara.util.jdk9.CcBASE64EncoderJdk9");
            Method meth = c.getMethod( "encode", new Class[]{byte[].class});
            Object ret = meth.invoke( null, new Object[]{byteArrayToEnc});
            return (String) ret;
        } catch (ClassNotFoundException ex) {
            return encodeWithJdk16( ex, byteArrayToEnc);
        } catch (NoSuchMethodException ex2) {
            return encodeWithJdk16( ex2, byteArrayToEnc);
        } catch (IllegalAccessException ex3) {
            return encodeWithJdk16( ex3, byteArrayToEnc);
        } catch (InvocationTargetException ex4) {
            // An exception thrown by the preferred encoder itself also ends here, so that input is
            // encoded again by the fallback.
            return encodeWithJdk16( ex4, byteArrayToEnc);
        }
    }

    /**
     * The exception is dropped without logging, unlike the decoder's fallback.
     */
    private static final String encodeWithJdk16( Exception e, byte[] byteArrayToEnc) {
        // The Jdk6 class (sun.misc) is not built on Java 17, so it is loaded by name as well.
        try {
            Method meth = Class.forName( "net.brarara.util.jdk9.CcBASE64EncoderJdk6").getMethod( "encode", new Class[]{byte[].class});
            return (String) meth.invoke( null, new Object[]{byteArrayToEnc});
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException( "no BASE64 encoder available", e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
