package net.brarara.util.jdk9;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.brarara.util.GenLog;

/**
 * BASE64 decoding that prefers the class CcBASE64DecoderJdk9, loaded by reflection,
 * and falls back to CcBASE64DecoderJdk6 (sun.misc.BASE64Decoder) if it cannot be used.
 */
public class CcBASE64Decoder {
    /**
     * This method decodes Strings, encoded by sun.misc.BASE64Encoder() classes.
     * @param inputString String which contains the BASE64-encoded input
     * @return BASE64 decoded bytes
     * @throws java.io.IOException
     */
    public static final byte[] decodeBuffer( String inputString) throws IOException {
        // The class is named only as a string so this file compiles and loads where that class is
        // absent; any of the four reflection failures below falls back to the sun.misc decoder.
        try {
            Class c = Class.forName( "net.brarara.util.jdk9.CcBASE64DecoderJdk9");
            Method meth = c.getMethod( "decodeBuffer", new Class[]{String.class});
            Object ret = meth.invoke( null, new Object[]{inputString});
            return (byte[]) ret;
        } catch (ClassNotFoundException ex) {
            return decodeWithJdk16( ex, inputString);
        } catch (NoSuchMethodException ex2) {
            return decodeWithJdk16( ex2, inputString);
        } catch (IllegalAccessException ex3) {
            return decodeWithJdk16( ex3, inputString);
        } catch (InvocationTargetException ex4) {
            // This also catches an exception thrown inside the preferred decoder, so input it
            // rejects is decoded a second time by the fallback.
            return decodeWithJdk16( ex4, inputString);
        }
    }

    /**
     * The exception is only logged, at trace level 4 and above; an IOException from the fallback
     * reaches the caller.
     */
    private static final byte[] decodeWithJdk16( Exception e, String inputString) throws IOException {
        if (GenLog.isTracelevel( 4)){
            GenLog.dumpExceptionError( "CcBASE64Decoder.decodeBuffer", e);
        }
        // The Jdk6 class (sun.misc) is not built on Java 17, so it is loaded by name as well.
        try {
            Method meth = Class.forName( "net.brarara.util.jdk9.CcBASE64DecoderJdk6").getMethod( "decodeBuffer", new Class[]{String.class});
            return (byte[]) meth.invoke( null, new Object[]{inputString});
        } catch (InvocationTargetException ex) {
            throw new IOException( ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IOException( e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
