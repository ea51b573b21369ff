package net.brarara.util.jdk9;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.brarara.util.GenLog;

/**
 * JPEG output based on javax.imageio.
 */
public class CcJpegUtils {
    /**
     * This method writes an image as JPG to the stream, using the given compression quality.
     * @param pImage image to be written as JPG-Stream
     * @param pOs output stream
     * @param pQuality jpg compression quality
     * @return the given output stream
     * @throws java.io.IOException
     */
    public static OutputStream writeImage( BufferedImage pImage, OutputStream pOs, float pQuality) throws IOException{
        // next() throws NoSuchElementException when no JPEG writer is registered, so the null
        // check below never sees that case.
        ImageWriter writer = (ImageWriter) ImageIO.getImageWritersByFormatName( "jpeg" ).next();
        if (writer != null){
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Explicit mode is required before setCompressionQuality, which otherwise throws
            // IllegalStateException; quality must be between 0.0 and 1.0.
            param.setCompressionMode( ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality( pQuality);
            if( GenLog.isTracelevel( 4))
                GenLog.dumpDebugMessage( "CcJpegUtils.writeImage: Setting jpg compression quality to: "+pQuality);
            // The memory cache buffers the output, so it must be flushed before closing or the
            // JPEG can be incomplete.
            ImageOutputStream ios = new MemoryCacheImageOutputStream( pOs);
            writer.setOutput(ios);
            IIOImage image = new IIOImage( pImage, null, null);
            writer.write( null, image, param);
            ios.flush();
            writer.dispose();
            // Closing the image stream does not close pOs, which is returned open for the caller
            // to close.
            ios.close();
        }
        return pOs;
    }

    /**
     * This method writes an image as JPG to the stream.
     * @param pImage image to be written as JPG-Stream
     * @param pOs output stream
     * @return the given output stream
     * @throws java.io.IOException
     */
    public static OutputStream createJpeg( BufferedImage pImage, OutputStream pOs) throws IOException{
        // Uses the writer's default quality; an IOException is raised when no writer was
        // found for the image.
        if( !ImageIO.write( pImage, "jpeg", pOs))
            throw new IOException( "CcJpegUtils.createJpeg: no JPEG writer found for this image");
        return pOs;
    }
}
