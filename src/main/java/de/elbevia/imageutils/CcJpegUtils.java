/*
 * Decodes, orients, scales, crops and re-encodes photos as JPEG streams or byte arrays, and
 * rewrites XMP and EXIF metadata in JPEG files. File-based decoding goes through readImage, which
 * uses the reflective CcJpeg decoder when it loads and otherwise commons-imaging with ImageIO as
 * fallback; rotateIfRequired then applies the EXIF orientation read by getJpgOrientation. Scaling
 * is done by imgscalr, and every encoded result leaves through writeImage. A single instance
 * created by the constructor is shared through getInstance, and its fair semaphore caps how many
 * file decodes run at once. The static metadata setters update the optional plugin original first,
 * then the JPEG's XMP, then its EXIF through a temporary file.
 */
package de.elbevia.imageutils;

import de.elbevia.picapport.TagList;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.groovy.GroovyManager;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Set;
import java.util.concurrent.Semaphore;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import net.brarara.util.GenLog;

import org.apache.commons.imaging.ImageReadException;
import org.apache.commons.imaging.ImageWriteException;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.imgscalr.Scalr;

/**
 * Combines image I/O with a process-wide concurrency limit; the instance state is the semaphore
 * plus the lazily probed CcJpeg decoder, while the metadata helpers are static and touch no
 * instance state.
 */
public class CcJpegUtils {

    /**
     * ImageIO compression quality in the 0..1 range that ImageWriteParam accepts, used by every
     * overload that takes no quality argument.
     */
    public static final float IMAGEIO_DEFAULT_QUALITY = 0.7f;

    /**
     * Default imgscalr method name, resolved by getMethodFromString to Scalr.Method.AUTOMATIC.
     */
    public static final String SCALR_DEFAULT = "AUTOMATIC";
    /**
     * Set once by the constructor; getInstance returns null until then.
     */
    private static CcJpegUtils instance;

    /**
     * Bounds concurrent full-image decodes; only file-reading paths acquire it, so scaling an
     * already decoded BufferedImage or an embedded thumbnail runs without a permit.
     */
    private Semaphore sem;
    /**
     * Tri-state: null means the CcJpeg decoder has not been probed yet, true means it loaded,
     * false means readImage uses commons-imaging/ImageIO.
     */
    private Boolean hasCcJpeg = null;
    private Method ccJpegMethod;
    private Object ccJpegObject;

    /**
     * Returns the single instance registered by the constructor, or null if none has been built
     * yet.
     */
    public static CcJpegUtils getInstance() {
        return instance;
    }

    private static void setGlobalInstance(final CcJpegUtils selfReference) {
        CcJpegUtils.instance = selfReference;
    }

    /**
     * A second construction throws, so the global instance and its permit count are fixed by the
     * first caller; simultaneousImages is the number of decodes allowed in parallel.
     */
    public CcJpegUtils(final int simultaneousImages) {
        if (CcJpegUtils.getInstance() != null) {
            throw new RuntimeException("Only one instance of CcJpegUtils allowed.");
        }
        // Fair mode hands permits out in arrival order, so a long queue of thumbnail requests
        // cannot starve a waiting full-size request.
        this.sem = new Semaphore(simultaneousImages, true);
        CcJpegUtils.setGlobalInstance(this);
        GenLog.dumpInfoMessage("CcJpegUtils.CcJpegUtils: Init with " + simultaneousImages + " permits.");
    }

    /**
     * Reports free permits at the moment of the call, e.g. 3 with a limit of 4 while one image is
     * being decoded.
     */
    public int getAvailablePermits() {
        return this.sem.availablePermits();
    }

    public void writeUnscaledImage(
            final OutputStream out,
            final File img) throws IOException, Exception {
        this.writeUnscaledImage(out, img, IMAGEIO_DEFAULT_QUALITY);
    }

    /**
     * Decodes the file, rotates it upright by its EXIF orientation and re-encodes it at full
     * resolution; may throw InterruptedException from acquire, hence the broad throws clause.
     */
    public void writeUnscaledImage(
            final OutputStream out,
            final File img,
            final float jpgQuality) throws IOException, Exception {
        // Acquired before the try block so the finally releases only a permit that was actually
        // obtained.
        this.sem.acquire();
        try {
            this.writeImage(
                    CcJpegUtils.rotateIfRequired(
                            this.readImage(img),
                            CcJpegUtils.getJpgOrientation(img)),
                    out,
                    jpgQuality);
        } catch (OutOfMemoryError ex) {
            // At trace level 4 the full stack is dumped, otherwise only an error line; in both
            // cases the OutOfMemoryError becomes an IOException so callers handle it like any I/O
            // failure.
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("CcJpegUtils.writeUnscaledImage.OutOfMemoryError", ex);
            }
            throw new IOException("CcJpegUtils.writeUnscaledImage.OutOfMemoryError");
        } finally {
            // Released on success, IOException or any other exception, keeping the permit count
            // balanced.
            this.sem.release();
        }
    }

    public void writeSquareImage(final OutputStream out,
            final byte[] imgData, final int size) throws IOException, Exception {
        this.writeSquareImage(out, imgData, size, IMAGEIO_DEFAULT_QUALITY);
    }

    /**
     * Decodes an in-memory image, center-crops it to a square and writes it at size x size; no
     * EXIF rotation is applied on this path.
     */
    public void writeSquareImage(final OutputStream out,
            final byte[] imgData, final int size, final float jpgQuality) throws IOException, Exception {
        this.sem.acquire();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(imgData);
            // The bytes are decoded through readImageInternal directly, skipping the CcJpeg
            // decoder, which only accepts a File.
            this.writeImage(this.createSquareThumb(this.readImageInternal(imgData), size), out, jpgQuality);
        } catch (OutOfMemoryError ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("CcJpegUtils.writeSquareImage1.OutOfMemoryError", ex);
            }
            throw new IOException("CcJpegUtils.writeSquareImage1.OutOfMemoryError");
        } finally {
            this.sem.release();
        }
    }

    public void writeSquareImage(final OutputStream out,
            final File img, final int size) throws IOException, Exception {
        this.writeSquareImage(out, img, size, IMAGEIO_DEFAULT_QUALITY);
    }

    /**
     * File variant of the square output: decodes with readImage, crops the center square and
     * scales it to size x size, again without orientation correction.
     */
    public void writeSquareImage(final OutputStream out,
            final File img, final int size, final float jpgQuality) throws IOException, Exception {
        this.sem.acquire();
        try {
            this.writeImage(
                    this.createSquareThumb(
                            this.readImage(img),
                            size),
                    out,
                    jpgQuality);
        } catch (OutOfMemoryError ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("CcJpegUtils.writeSquareImage2.OutOfMemoryError", ex);
            }
            throw new IOException("CcJpegUtils.writeSquareImage2.OutOfMemoryError");
        } finally {
            this.sem.release();
        }
    }

    /**
     * Cuts the largest centered square from src and draws it scaled into a new size x size RGB
     * image, so any alpha channel is dropped.
     */
    private BufferedImage createSquareThumb(final BufferedImage src, final int size) {
        BufferedImage dest = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int cy = src.getHeight();
        int cx = src.getWidth();
        int sy1, sx1, sy2, sx2;
        // Square sources are used whole; otherwise the shorter side decides the square edge and
        // the longer side is trimmed equally on both ends.
        if (cy == cx) {
            sx1 = 0;
            sy1 = 0;
            sx2 = cx;
            sy2 = cy;
        } else if (cy > cx) {
            sx1 = 0;
            // Portrait case, e.g. 200x300: sy1 = (300-200)/2 = 50, so rows 50..250 are kept;
            // integer division puts an odd leftover pixel at the bottom.
            sy1 = ((cy - cx) / 2);
            sx2 = sx1 + cx;
            sy2 = sy1 + cx;
        } else {
            // Landscape case, e.g. 300x200: sx1 = 50, so columns 50..250 of all 200 rows form the
            // square.
            sx1 = ((cx - cy) / 2);
            sy1 = 0;
            sx2 = sx1 + cy;
            sy2 = sy1 + cy;
        }
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        // The source rectangle (sx1,sy1)-(sx2,sy2) is mapped onto the whole destination with
        // bilinear interpolation, enlarging when the square is smaller than size.
        g.drawImage(src, 0, 0, size, size, sx1, sy1, sx2, sy2, null);
        g.dispose();
        return dest;
    }

    /**
     * The public scaled-image overloads fill in the default quality, the AUTOMATIC method and
     * keepAspect=true before delegating to the private worker.
     */
    public void writeScaledImage(
            final OutputStream out,
            final File img,
            final int cx,
            final int cy) throws IOException, Exception {
        this.writeScaledImage(out, img, cx, cy, IMAGEIO_DEFAULT_QUALITY, SCALR_DEFAULT, true);
    }

    public void writeScaledImage(
            final OutputStream out,
            final File img,
            final int cx,
            final int cy,
            final float jpgQuality) throws IOException, Exception {
        this.writeScaledImage(out, img, cx, cy, jpgQuality, SCALR_DEFAULT, true);
    }

    public void writeScaledImage(
            final OutputStream out,
            final File img,
            final int cx,
            final int cy,
            final float jpgQuality,
            final boolean keepAspect) throws IOException, Exception {
        this.writeScaledImage(out, img, cx, cy, jpgQuality, SCALR_DEFAULT, keepAspect);
    }

    public void writeScaledImage(
            final OutputStream out,
            final File img,
            final int cx,
            final int cy,
            final String scaleMethod) throws IOException, Exception {
        this.writeScaledImage(out, img, cx, cy, IMAGEIO_DEFAULT_QUALITY, scaleMethod, true);
    }

    public void writeScaledImage(
            final OutputStream out,
            final File img,
            final int cx,
            final int cy,
            final float jpgQuality,
            final String scaleMethod) throws IOException, Exception {
        this.writeScaledImage(out, img, cx, cy, jpgQuality, scaleMethod, true);
    }

    /**
     * Worker for file scaling: waits for a permit, decodes and rotates the file, scales it either
     * within a box that may be turned to the image's orientation (keepAspect) or with
     * getScaledImageForRect, and encodes it to out.
     */
    private void writeScaledImage(
            final OutputStream out,
            final File img,
            final int cx,
            final int cy,
            final float jpgQuality,
            final String scaleMethod,
            final boolean keepAspect) throws IOException, Exception {
        long startTm = 0;
        long semTm = 0;
        long readTm = 0;
        long scaleTm = 0;

        if (GenLog.isTracelevel(4)) {
            startTm = System.currentTimeMillis();
        }

        // The timestamps around this call are taken only at trace level 4, so the timing code
        // costs nothing otherwise.
        this.sem.acquire();
        if (GenLog.isTracelevel(4)) {
            // semTm is the time spent waiting for a permit; readTm and scaleTm are then measured
            // from the same start, e.g. permit after 5 ms, decode done at 45 ms, finished at 100
            // ms gives sem=5, read=40, write=100-40-0-5=55.
            semTm = System.currentTimeMillis() - startTm;
        }
        try {
            BufferedImage displayImage = CcJpegUtils.rotateIfRequired(
                    this.readImage(img),
                    CcJpegUtils.getJpgOrientation(img));
            if (GenLog.isTracelevel(4)) {
                readTm = System.currentTimeMillis() - startTm - semTm;
            }
            // keepAspect=true lets getScaledImage swap cx and cy to match the image's orientation;
            // false keeps the box as given and lets cx<1 or cy<1 pick a single-side fit.
            if (keepAspect) {
                this.writeImage(CcJpegUtils.getScaledImage(displayImage, cx, cy, scaleMethod), out, jpgQuality);
            } else {
                this.writeImage(CcJpegUtils.getScaledImageForRect(displayImage, cx, cy, scaleMethod), out, jpgQuality);
            }
            if (GenLog.isTracelevel(4)) {
                scaleTm = System.currentTimeMillis() - readTm - startTm - semTm;
                GenLog.dumpDebugMessage("CcJpegUtils.writeScaledImage:" + img.getAbsolutePath() + " sem=" + semTm + "ms read=" + readTm + "ms write=" + scaleTm + "ms");
            }
        } catch (OutOfMemoryError ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("CcJpegUtils.writeScaledImage.OutOfMemoryError", ex);
            }
            throw new IOException("CcJpegUtils.writeScaledImage.OutOfMemoryError");
        } finally {
            this.sem.release();
        }
    }

    public void writeScaledImage(
            final OutputStream out,
            final BufferedImage img,
            final int cx,
            final int cy) throws IOException, Exception {
        writeScaledImage(out, img, cx, cy, IMAGEIO_DEFAULT_QUALITY, SCALR_DEFAULT);
    }

    public void writeScaledImage(
            final OutputStream out,
            final BufferedImage img,
            final int cx,
            final int cy,
            final float jpgQuality) throws IOException, Exception {
        writeScaledImage(out, img, cx, cy, jpgQuality, SCALR_DEFAULT);
    }

    public void writeScaledImage(
            final OutputStream out,
            final BufferedImage img,
            final int cx,
            final int cy,
            final String scaleMethod) throws IOException, Exception {
        writeScaledImage(out, img, cx, cy, IMAGEIO_DEFAULT_QUALITY, scaleMethod);
    }

    /**
     * Scales an already decoded image without taking a permit and without rotation, then encodes
     * it; the box may still be swapped to the image's orientation by getScaledImage.
     */
    public void writeScaledImage(
            final OutputStream out,
            final BufferedImage img,
            final int cx,
            final int cy,
            final float jpgQuality,
            final String scaleMethod) throws IOException, Exception {
        this.writeImage(CcJpegUtils.getScaledImage(img, cx, cy, scaleMethod), out, jpgQuality);
    }

    /**
     * Returns the decoded image as stored, without applying the EXIF orientation.
     */
    public BufferedImage readOriginalImage(final File img) throws IOException {
        return this.readImage(img);
    }

    /**
     * Decodes without a permit and without rotation, then fits the image into cx x cy; a value
     * below 1 for one side leaves that side free.
     */
    public BufferedImage readAndScaleImage(
            final File img,
            final int cx,
            final int cy) throws IOException {
        return CcJpegUtils.getScaledImageForRect(this.readImage(img), cx, cy, SCALR_DEFAULT);
    }

    public byte[] createThumbImage(
            final File img,
            final int thumbSize) {
        return this.createThumbImage(img, thumbSize, IMAGEIO_DEFAULT_QUALITY, SCALR_DEFAULT);
    }

    public byte[] createThumbImage(
            final File img,
            final int thumbSize,
            final float jpgQuality) {
        return this.createThumbImage(img, thumbSize, jpgQuality, SCALR_DEFAULT);
    }

    public byte[] createThumbImage(
            final File img,
            final int thumbSize,
            final String scaleMethod) {
        return this.createThumbImage(img, thumbSize, IMAGEIO_DEFAULT_QUALITY, scaleMethod);
    }

    /**
     * Always reads the full file, since no embedded thumbnail is passed; returns null on any
     * failure because the worker reports errors as false.
     */
    public byte[] createThumbImage(
            final File img,
            final int thumbSize,
            final float jpgQuality,
            final String scaleMethod) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Arguments are readImageFile=true and thumbnailFromMetaData=null, which selects the
        // decode-from-file branch, with squareThumb=false.
        if (this.writeThumbImageToStream(bos, img, thumbSize, true, null, jpgQuality, scaleMethod, false)) {
            return bos.toByteArray();
        } else {
            return null;
        }
    }

    public byte[] getThumbImage(
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode) throws Exception {
        return this.getThumbImage(metaData, thumbSize, thumbMode, IMAGEIO_DEFAULT_QUALITY, SCALR_DEFAULT, false, false);
    }

    public byte[] getThumbImage(
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode,
            final float jpgQuality)
            throws Exception {
        return this.getThumbImage(metaData, thumbSize, thumbMode, jpgQuality, SCALR_DEFAULT, false, false);
    }

    public byte[] getThumbImage(
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode,
            final String scaleMethod) throws Exception {
        return this.getThumbImage(metaData, thumbSize, thumbMode, IMAGEIO_DEFAULT_QUALITY, scaleMethod, false, false);
    }

    /**
     * Builds thumbnail bytes, preferring the embedded EXIF thumbnail; returns null when no
     * thumbnail could be produced, e.g. when the embedded one is rejected and readImageFile is
     * false.
     */
    public byte[] getThumbImage(
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode,
            final float jpgQuality,
            final String scaleMethod,
            final boolean squareThumb,
            final boolean readImageFile) throws Exception {
        long tm = System.currentTimeMillis();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            if (this.writeThumbImageToStream(bos, metaData, thumbSize, thumbMode, jpgQuality, scaleMethod, squareThumb, readImageFile)) {
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("CcJpegUtils.getThumbImage created: " + metaData.getFileName() + " in " + (System.currentTimeMillis() - tm) + " millis");
                }
                return bos.toByteArray();
            } else {
                return null;
            }
        } finally {
            // Closing a ByteArrayOutputStream has no effect on the bytes already returned by
            // toByteArray.
            bos.close();
        }
    }

    private boolean writeThumbImageToStream(
            final OutputStream out,
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode) throws Exception {
        return this.writeThumbImageToStream(out, metaData, thumbSize, thumbMode, IMAGEIO_DEFAULT_QUALITY, SCALR_DEFAULT, false, false);
    }

    private boolean writeThumbImageToStream(
            final OutputStream out,
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode,
            final float jpgQuality) throws Exception {
        return this.writeThumbImageToStream(out, metaData, thumbSize, thumbMode, jpgQuality, SCALR_DEFAULT, false, false);
    }

    private boolean writeThumbImageToStream(
            final OutputStream out,
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode,
            final String scaleMethod) throws Exception {
        return this.writeThumbImageToStream(out, metaData, thumbSize, thumbMode, IMAGEIO_DEFAULT_QUALITY, scaleMethod, false, false);
    }

    /**
     * Tries to use the thumbnail embedded in the metadata, rotated like the main file, and hands
     * it or null to the File-based worker, which decides whether to fall back to decoding the
     * whole file.
     */
    private boolean writeThumbImageToStream(
            final OutputStream out,
            final IccImageMetaData metaData,
            final int thumbSize,
            final int thumbMode,
            final float jpgQuality,
            final String scaleMethod,
            final boolean squareThumb,
            final boolean readImageFile) throws Exception {
        BufferedImage thumbnailFromMetaData = null;
        // Null metaData is rejected up front, since the final delegation calls metaData.getFile()
        // regardless.
        if (metaData == null) {
            throw new NullPointerException("metaData");
        }
        if (metaData != null) {
            try {
                byte[] embeddedThumbData = metaData.getThumbnaildata();
                if (embeddedThumbData != null) {
                    try {
                        try {
                            thumbnailFromMetaData = this.readImageInternal(embeddedThumbData);
                            // The embedded thumbnail is rotated with the orientation read from the
                            // main file, so it comes out upright the same way as the full image.
                            thumbnailFromMetaData = CcJpegUtils.rotateIfRequired(thumbnailFromMetaData, CcJpegUtils.getJpgOrientation(metaData.getFile()));
                            // Mode 0 keeps a small embedded thumbnail, mode 2 always discards it
                            if (thumbnailFromMetaData.getHeight() < thumbSize && thumbMode != 0
                                    || thumbMode == 2) {
                                if (GenLog.isTracelevel(4)) {
                                    GenLog.dumpDebugMessage("CcJpegUtils.writeThumbImageToStream: Create HQ Thumb from: " + metaData.getFile().getAbsolutePath()
                                            + thumbnailFromMetaData.getHeight() + "," + thumbSize);
                                }
                                // Discarding the embedded image makes the File-based worker decode
                                // the original, e.g. thumbMode 1 with a 120-pixel-high embedded
                                // thumb and thumbSize 160; a 200-pixel one would be kept.
                                thumbnailFromMetaData = null;
                            }
                        } catch (OutOfMemoryError ex) {
                            if (GenLog.isTracelevel(4)) {
                                GenLog.dumpException(ex);
                            } else {
                                GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStream.OutOfMemoryError", ex);
                            }
                            throw new IOException("CcJpegUtils.writeThumbImageToStream.OutOfMemoryError");
                        }
                    } catch (Exception ex) {
                        // Any failure while decoding the embedded thumbnail, including the
                        // IOException built from OutOfMemoryError just above, is only logged here
                        // and not rethrown, so thumbnail creation continues with the file-based
                        // path.
                        if (GenLog.isTracelevel(3)) {
                            GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStreamImage1 " + metaData.getFileName(), ex);
                        }
                        if (GenLog.isTracelevel(4)) {
                            GenLog.dumpException(ex);
                        }
                    }
                }
            } catch (Exception ex) {
                if (GenLog.isTracelevel(3)) {
                    GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStreamImage2 " + metaData.getFileName(), ex);
                }
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                }
            }
        }
        // Passes along whichever thumbnail survived, possibly null; the worker returns false when
        // it is null and readImageFile is false.
        return this.writeThumbImageToStream(out, metaData.getFile(), thumbSize, readImageFile, thumbnailFromMetaData, jpgQuality, scaleMethod, squareThumb);
    }

    public boolean writeThumbImageToStream(
            final OutputStream out,
            final File img,
            final int thumbSize,
            final boolean readImageFile,
            final BufferedImage thumbnailFromMetaData) {
        return this.writeThumbImageToStream(out, img, thumbSize, readImageFile, thumbnailFromMetaData, IMAGEIO_DEFAULT_QUALITY, SCALR_DEFAULT, false);
    }

    public boolean writeThumbImageToStream(
            final OutputStream out,
            final File img,
            final int thumbSize,
            final boolean readImageFile,
            final BufferedImage thumbnailFromMetaData,
            final float jpgQuality) {
        return this.writeThumbImageToStream(out, img, thumbSize, readImageFile, thumbnailFromMetaData, jpgQuality, SCALR_DEFAULT, false);
    }

    public boolean writeThumbImageToStream(
            final OutputStream out,
            final File img,
            final int thumbSize,
            final boolean readImageFile,
            final BufferedImage thumbnailFromMetaData,
            final String scaleMethod) {
        return this.writeThumbImageToStream(out, img, thumbSize, readImageFile, thumbnailFromMetaData, IMAGEIO_DEFAULT_QUALITY, scaleMethod, false);
    }

    /**
     * Never throws: every failure, including an interrupted permit wait, is logged and reported as
     * false, and true means JPEG bytes were written to out.
     */
    private boolean writeThumbImageToStream(
            final OutputStream out,
            final File img,
            final int thumbSize,
            final boolean readImageFile,
            final BufferedImage thumbnailFromMetaData,
            final float jpgQuality,
            final String scaleMethod,
            final boolean squareThumb) {
        try {
            // The full file is decoded only when asked to and no usable embedded thumbnail exists;
            // otherwise the embedded image is scaled without taking a permit.
            if (readImageFile && thumbnailFromMetaData == null) {
                // Taken before the inner try, so the finally below releases only after a
                // successful acquire.
                this.sem.acquire();
                try {
                    // Decodes, rotates upright, then scales to exactly thumbSize pixels high with
                    // the width following the aspect ratio, e.g. 4000x3000 at thumbSize 200
                    // becomes about 267x200.
                    BufferedImage thumb = Scalr.resize(CcJpegUtils.rotateIfRequired(this.readImage(img), CcJpegUtils.getJpgOrientation(img)), CcJpegUtils.getMethodFromString(scaleMethod), Scalr.Mode.FIT_TO_HEIGHT, thumbSize, new BufferedImageOp[0]);
                    BufferedImage thumbFromMetaData = null;
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpDebugMessage("CcJpegUtils.writeThumbImageToStreamImage1: cx=" + thumb.getWidth() + " cy=" + thumb.getHeight());
                    }
                    // The square crop takes the centered thumbSize x thumbSize part of the
                    // height-fitted thumbnail, e.g. the middle 200 columns of a 267x200 image.
                    if (squareThumb) {
                        thumb = this.createSquareThumb(thumb, thumbSize);
                    }
                    this.writeImage(thumb, out, jpgQuality);
                    return true;
                } catch (OutOfMemoryError ex) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(ex);
                    } else {
                        GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStream1.OutOfMemoryError", ex);
                    }
                    throw new IOException("CcJpegUtils.writeThumbImageToStream1.OutOfMemoryError");
                } finally {
                    this.sem.release();
                }
            } else {
                // No embedded thumbnail and no permission to read the file: nothing is written and
                // false is returned.
                if (thumbnailFromMetaData == null) {
                    return false;
                }
                // The embedded thumbnail is scaled to thumbSize high as well, which enlarges it
                // when it is smaller than thumbSize, e.g. in thumbMode 0.
                BufferedImage thumb = Scalr.resize(thumbnailFromMetaData, CcJpegUtils.getMethodFromString(scaleMethod), Scalr.Mode.FIT_TO_HEIGHT, thumbSize, new BufferedImageOp[0]);
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpDebugMessage("CcJpegUtils.writeThumbImageToStreamImage2: cx=" + thumb.getWidth() + " cy=" + thumb.getHeight());
                }
                if (squareThumb) {
                    thumb = this.createSquareThumb(thumb, thumbSize);
                }
                this.writeImage(thumb, out, jpgQuality);
                return true;
            }
        } catch (Exception ex) {
            if (GenLog.isTracelevel(3)) {
                GenLog.dumpExceptionError("CcJpegUtils.writeThumbImageToStreamImage3 " + img.getAbsolutePath(), ex);
            }
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            }
            // Any exception in either branch ends here, after optional logging, so callers only
            // see the boolean result.
            return false;
        }
    }

    private static BufferedImage getScaledImage(
            final BufferedImage img,
            final int cx,
            final int cy) {
        return CcJpegUtils.getScaledImage(img, cx, cy, SCALR_DEFAULT);
    }

    /**
     * Scales to fit inside a cx x cy box while keeping proportions; the box is first turned so its
     * long side matches the image's long side.
     */
    private static BufferedImage getScaledImage(
            final BufferedImage img,
            final int cx,
            final int cy,
            final String scaleMethod) {
        int rcx = cx;
        int rcy = cy;
        // E.g. a 3000x4000 portrait image with a 1920x1080 box uses 1080x1920 instead; a square
        // image counts as not landscape, so against a landscape box the box is swapped too.
        if ((CcJpegUtils.isLandscape(img.getWidth(), img.getHeight()) != CcJpegUtils.isLandscape(cx, cy))) {
            rcx = cy;
            rcy = cx;
        }
        // The overload without a Scalr.Mode uses imgscalr's automatic fit, which keeps the aspect
        // ratio within rcx x rcy.
        BufferedImage scaledImg = Scalr.resize(img, CcJpegUtils.getMethodFromString(scaleMethod), rcx, rcy, new BufferedImageOp[0]);
        
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("CcJpegUtils.getScaledImage: cx=" + scaledImg.getWidth() + " cy=" + scaledImg.getHeight());
        }
        return scaledImg;
    }

    /**
     * Fits into cx x cy with no box swapping; a side below 1 means that side is unconstrained.
     */
    private static BufferedImage getScaledImageForRect(
            final BufferedImage img,
            final int cx,
            final int cy,
            final String scaleMethod) {
        Scalr.Mode mode = Scalr.Mode.AUTOMATIC;
        // cx < 1 switches to fitting by height alone; the cy check comes after it, so when both
        // are below 1 FIT_TO_WIDTH wins.
        if (cx < 1) {
            mode = Scalr.Mode.FIT_TO_HEIGHT;
        }
        if (cy < 1) {
            mode = Scalr.Mode.FIT_TO_WIDTH;
        }
        BufferedImage scaledImg = Scalr.resize(img, CcJpegUtils.getMethodFromString(scaleMethod), mode, cx, cy, new BufferedImageOp[0]);
        if (GenLog.isTracelevel(4)) {
            GenLog.dumpDebugMessage("CcJpegUtils.getScaledImageForRect: cx=" + scaledImg.getWidth() + " cy=" + scaledImg.getHeight());
        }
        return scaledImg;
    }

    /**
     * Stretches img to exactly cx x cy with bilinear interpolation and no aspect preservation,
     * producing an opaque RGB image.
     */
    private static BufferedImage createScaledImage(
            final BufferedImage img,
            final int cx,
            final int cy) {
        BufferedImage dest = new BufferedImage(cx, cy, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dest.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, cx, cy, null);
        g.dispose();
        return dest;
    }

    /**
     * Strictly wider than tall; equal sides count as not landscape.
     */
    private static boolean isLandscape(
            final int cx,
            final int cy) {
        if (cx > cy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Encodes image as JPEG with explicit compression at jpgQuality, writing through a
     * memory-cached ImageOutputStream that wraps out.
     */
    public final void writeImage(
            final BufferedImage image,
            final OutputStream out,
            final float jpgQuality) throws Exception {
        // Uses the first JPEG writer ImageIO has registered.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        if (writer != null) {
            ImageWriteParam writeParam = writer.getDefaultWriteParam();
            // MODE_EXPLICIT is required before setCompressionQuality takes effect.
            writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            writeParam.setCompressionQuality(jpgQuality);
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpDebugMessage("CcJpegUtils.writeImage: Setting jpg compression quality to: " + jpgQuality);
            }
            // MemoryCacheImageOutputStream buffers in memory instead of a temp file, then passes
            // the data through to out.
            ImageOutputStream outputStream = new MemoryCacheImageOutputStream(out);
            writer.setOutput(outputStream);
            writer.write(null, new IIOImage(image, null, null), writeParam);
            // Flushing before close makes sure all buffered JPEG data reaches out; closing this
            // wrapper does not close out itself, so the caller still owns out.
            outputStream.flush();
            writer.dispose();
            outputStream.close();
        }
    }

    public final void writeImage(
            final BufferedImage image,
            final OutputStream out) throws Exception {
        this.writeImage(image, out, IMAGEIO_DEFAULT_QUALITY);
    }

    /**
     * Maps a case-insensitive name to an imgscalr method; "ULTRA" selects ULTRA_QUALITY.
     */
    public static Scalr.Method getMethodFromString(final String methodName) {
        final Scalr.Method scaleMethod;
        if ("AUTOMATIC".equalsIgnoreCase(methodName)) {
            scaleMethod = Scalr.Method.AUTOMATIC;
        } else if ("BALANCED".equalsIgnoreCase(methodName)) {
            scaleMethod = Scalr.Method.BALANCED;
        } else if ("QUALITY".equalsIgnoreCase(methodName)) {
            scaleMethod = Scalr.Method.QUALITY;
        } else if ("SPEED".equalsIgnoreCase(methodName)) {
            scaleMethod = Scalr.Method.SPEED;
        } else if ("ULTRA".equalsIgnoreCase(methodName)) {
            scaleMethod = Scalr.Method.ULTRA_QUALITY;
        } else {
            // Unknown names and null both fall back to AUTOMATIC, since equalsIgnoreCase(null) is
            // false.
            scaleMethod = Scalr.Method.AUTOMATIC;
        }
        return scaleMethod;
    }

    /**
     * Reads the EXIF orientation with the metadata-extractor library; returns 1 (no transform)
     * when the file cannot be read, has no IFD0 directory or has no orientation tag, since every
     * such exception is swallowed.
     */
    public final static int getJpgOrientation(final java.io.File src) {
        int dstOrientation = 1;
        try {
            final com.drew.metadata.Metadata metadata
                    = com.drew.imaging.ImageMetadataReader.readMetadata(src);
            com.drew.metadata.exif.ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(com.drew.metadata.exif.ExifIFD0Directory.class);
            dstOrientation = directory.getInt(com.drew.metadata.exif.ExifDirectoryBase.TAG_ORIENTATION);
        } catch (Exception e) {
        }
        return dstOrientation;
    }

    /**
     * Returns an image turned and mirrored according to an EXIF orientation value; values outside
     * 2..8, such as 1 or 0, return src itself.
     */
    public final static BufferedImage rotateIfRequired(final BufferedImage src, final int orientation) {
        if (orientation < 2 || orientation > 8) {
            return src;
        }

        try {
            final int srcWidth = src.getWidth();
            final int srcHeight = src.getHeight();

            // width and height are swapped in the mirror and 180-degree cases and kept in the
            // 90-degree cases, so the destination built below as (height, width) keeps the source
            // size for 2-4 and is transposed for 5-8, e.g. 4000x3000 becomes 3000x4000 for
            // orientation 6.
            int width = srcWidth;
            int height = srcHeight;

            AffineTransform tx = new AffineTransform();
            switch (orientation) {
                // Later AffineTransform calls act on the point first; composed, with w,h the
                // source size, orientation 2 maps (x,y) to (w-x,y), 3 to (w-x,h-y) and 4 to
                // (x,h-y).
                case 2:
                    tx.scale(-1, 1);
                    tx.translate(-width, 0);
                    width = srcHeight;
                    height = srcWidth;
                    break;
                case 3:
                    tx.translate(srcWidth, srcHeight);
                    tx.rotate(Math.PI);
                    width = srcHeight;
                    height = srcWidth;
                    break;
                case 4:
                    tx.scale(1, -1);
                    tx.translate(0, -height);
                    width = srcHeight;
                    height = srcWidth;
                    break;
                // For the 90-degree group the composed mappings are 5: (y,x), 6: (h-y,x), 7:
                // (h-y,w-x) and 8: (y,w-x), each landing inside an h x w destination.
                case 5:
                    tx.rotate(-Math.PI / 2);
                    tx.scale(-1, 1);
                    break;
                case 6:
                    tx.translate(srcHeight, 0);
                    tx.rotate(Math.PI / 2);
                    break;
                case 7:
                    tx.scale(-1, 1);
                    tx.translate(-srcHeight, 0);
                    tx.translate(0, srcWidth);
                    tx.rotate(3 * Math.PI / 2);
                    break;
                case 8:
                    tx.translate(0, srcWidth);
                    tx.rotate(3 * Math.PI / 2);
                    break;
            }
            AffineTransformOp op = new AffineTransformOp(tx, AffineTransformOp.TYPE_BILINEAR);
            
            // The destination uses the source image type, so pixels are filtered into the same
            // layout they came from.
            return op.filter(src, new BufferedImage(height, width, src.getType()));

        } catch (Exception e) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(e);
            }
            // Any failure while transforming leaves the image unrotated instead of failing the
            // caller.
            return src;
        }

    }

    /**
     * Loads the optional de.elbevia.jpeg.CcJpeg decoder by reflection once, on first use. Its
     * presence is cached in hasCcJpeg, so later calls skip the lookup. This lazy init has no
     * synchronization, so concurrent first calls may each try the lookup.
     */
    private BufferedImage readImage(final File file) throws IOException {
        // The probe runs at most once per instance once a result is stored; every failure kind
        // sets hasCcJpeg to false and logs which one occurred.
        if (this.hasCcJpeg == null) {
            try {
                Class ccJpegClass = Class.forName("de.elbevia.jpeg.CcJpeg");
                Constructor ccJpegConstructor
                        = ccJpegClass.getConstructor(new Class[]{
                            Boolean.TYPE
                        });
                this.ccJpegObject = ccJpegConstructor.newInstance(Boolean.FALSE);
                this.ccJpegMethod = this.ccJpegObject.getClass().getMethod("getUnscaledImage", new Class[]{
                    File.class
                });
                // Only reached when the class, its boolean constructor and getUnscaledImage(File)
                // all resolved.
                this.hasCcJpeg = true;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage: Using CcJpeg");
            } catch (ClassNotFoundException ex1) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage1: Using ImageIO");
            } catch (NoSuchMethodException ex2) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage2: Using ImageIO");
            } catch (SecurityException ex3) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage3: Using ImageIO");
            } catch (InstantiationException ex4) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage4: Using ImageIO");
            } catch (IllegalAccessException ex5) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage5: Using ImageIO");
            } catch (IllegalArgumentException ex6) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage6: Using ImageIO");
            } catch (InvocationTargetException ex7) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage7: Using ImageIO");
            } catch (Throwable ex8) {
                this.hasCcJpeg = false;
                GenLog.dumpInfoMessage("CcJpegUtils.readImage8: Using ImageIO");
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex8);
                }
            }
        }
        // A failed CcJpeg call falls back to commons-imaging/ImageIO for this file only; hasCcJpeg
        // stays true, so the next call tries CcJpeg again.
        if (this.hasCcJpeg) {
            try {
                return (BufferedImage) this.ccJpegMethod.invoke(this.ccJpegObject, new Object[]{
                    file
                });
            } catch (Throwable ex) {
                GenLog.dumpInfoMessage("CcJpegUtils.readImage10: Problem. Use Fallback ImageIO");
                if (GenLog.isTracelevel(4)) {
                    GenLog.dumpException(ex);
                }
                return this.readImageInternal(file);
            }
        }
        return this.readImageInternal(file);
    }

    /**
     * Decodes with commons-imaging first; on any exception it retries with ImageIO, which returns
     * null when no reader recognizes the file, so callers may receive null.
     */
    private final BufferedImage readImageInternal(final File f) throws IOException {
        try {
            return Imaging.getBufferedImage(f);
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpWarningMessage("CcJpegUtils.readImageInternalFile: " + ex.getLocalizedMessage());
            }
            return ImageIO.read(f);
        }
    }

    /**
     * Byte-array counterpart of the file decoder, with the same commons-imaging-then-ImageIO order
     * and the same possible null result.
     */
    private final BufferedImage readImageInternal(final byte[] bytes) throws IOException {
        try {
            return Imaging.getBufferedImage(new ByteArrayInputStream(bytes));
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpWarningMessage("CcJpegUtils.readImageInternalByte: " + ex.getLocalizedMessage());
            }
            return ImageIO.read(new ByteArrayInputStream(bytes));
        }
    }

    /**
     * Returns the file's existing EXIF fields as an editable TiffOutputSet, or an empty set when
     * the file has no metadata or no EXIF block, so callers can always add fields.
     */
    public final static org.apache.commons.imaging.formats.tiff.write.TiffOutputSet getTiffOutputSet(final File jpegImageFile) throws ImageWriteException, ImageReadException, IOException {
        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = null;
        final org.apache.commons.imaging.formats.jpeg.JpegImageMetadata jpegMetadata = (org.apache.commons.imaging.formats.jpeg.JpegImageMetadata) Imaging.getMetadata(jpegImageFile);
        if (null != jpegMetadata) {
            final org.apache.commons.imaging.formats.tiff.TiffImageMetadata tiffMetadata = jpegMetadata.getExif();
            if (null != tiffMetadata) {
                outputSet = tiffMetadata.getOutputSet();
            }
        }
        if (null == outputSet) {
            outputSet = new TiffOutputSet();
        }
        return outputSet;
    }

    /**
     * Writes the output set into the JPEG by building a sibling "<name>.tmp" file and moving it
     * over the original, so the original changes only when a rewrite completed.
     */
    public final static void writeTiffOutputSet(final File jpgFile,
            final org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet) throws FileNotFoundException, IOException, org.apache.commons.imaging.ImageReadException, ImageWriteException {
        final File jpgOut = new File(jpgFile.getAbsolutePath() + ".tmp");
        boolean tryLossLess = true;
        boolean dataWritten = false;
        try {
            try (FileOutputStream fos = new FileOutputStream(jpgOut);
                    OutputStream os = new BufferedOutputStream(fos);) {
                try {
                    // The lossless rewrite keeps the existing EXIF layout; if the new data no
                    // longer fits, ExifOverflowException leaves tryLossLess true and the lossy
                    // rewrite below is attempted.
                    new org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter().updateExifMetadataLossless(jpgFile, os, outputSet);
                    tryLossLess = false;
                    dataWritten = true;
                } catch (ExifRewriter.ExifOverflowException ex) {
                    GenLog.dumpWarningMessage("CcJpegUtils.writeTiffOutputSet use updateExifMetadataLossy for " + jpgFile.getAbsolutePath());
                }
            }
            // The partial output of the failed lossless attempt is deleted before the lossy
            // rewrite starts a new temp file.
            if (tryLossLess) {
                if (jpgOut.exists()) {
                    jpgOut.delete();
                }

                try {
                    try (FileOutputStream fos = new FileOutputStream(jpgOut);
                            OutputStream os = new BufferedOutputStream(fos);) {
                        // The lossy rewrite lays the EXIF block out anew; if it overflows as well,
                        // the error is logged and dataWritten stays false, leaving the original
                        // untouched.
                        new org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter().updateExifMetadataLossy(jpgFile, os, outputSet);
                        dataWritten = true;
                    }
                } catch (ExifRewriter.ExifOverflowException ex) {
                    if (GenLog.isTracelevel(4)) {
                        GenLog.dumpException(ex);
                    } else {
                        GenLog.dumpExceptionError("CcJpegUtils.writeTiffOutputSet Lossy", ex);
                    }
                }
            }

            // ATOMIC_MOVE replaces the original in one step on file systems that support it;
            // otherwise Files.move throws and the finally removes the temp file.
            if (dataWritten) {
                Files.move(jpgOut.toPath(), jpgFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Covers every exit, including exceptions other than ExifOverflowException, so no .tmp
            // file is left beside the photo.
            if (jpgOut.exists()) {
                jpgOut.delete();
            }
        }
    }

    /**
     * Stores the coordinates in XMP (plugin original, then JPEG) and then in the EXIF GPS fields
     * of the JPEG.
     */
    public final static void setGpsInDegrees(final PhotoInFileSystem p, final double geoLon, final double geoLat) throws java.io.IOException, org.apache.commons.imaging.ImageReadException, org.apache.commons.imaging.ImageWriteException, com.adobe.internal.xmp.XMPException {
        CcXMPUtils.CcXmpUpdater updater = new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.setExifLongitude(geoLon);
                xmpMetaData.setExifLatitude(geoLat);
            }
        };
        CcJpegUtils.checkForOptionalXmpUpdate(p, updater);

        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), updater);
        // The EXIF set is read after the XMP write, so the EXIF rewrite starts from the file as it
        // is after that update.
        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet(p.getFileWithJpgImage());
        outputSet.setGPSInDegrees(geoLon, geoLat);
        CcJpegUtils.writeTiffOutputSet(p.getFileWithJpgImage(), outputSet);
    }

    /**
     * Applies a caller-supplied XMP change to the optional plugin original and then to the JPEG,
     * without touching EXIF.
     */
    public static void updateCcXmpMetaWithOriginalXmpUpdate(final PhotoInFileSystem p, final CcXMPUtils.CcXmpUpdater cc) throws java.io.IOException, com.adobe.internal.xmp.XMPException {
        CcJpegUtils.checkForOptionalXmpUpdate(p, cc);

        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), cc);
    }

    /**
     * Mirrors an XMP change onto the original file only for photos created by a plugin whose
     * original supports XMP; failures are logged and swallowed so the JPEG update still runs.
     */
    private static final void checkForOptionalXmpUpdate(final PhotoInFileSystem p, 
            final CcXMPUtils.CcXmpUpdater cc) {
        try {
            if(p.isCreatedByPlugin() 
                    && CcXMPUtils.doesFileSupportXMP(p.getOriginalFile().toPath(), 
                            false)){
                CcXMPUtils.updateCcXmpMeta(p.getOriginalFile(), cc);
            }
        } catch (Exception ex) {
            if (GenLog.isTracelevel(4)) {
                GenLog.dumpException(ex);
            } else {
                GenLog.dumpExceptionError("CcJpegUtils.checkForOptionalXmpUpdate", ex);
            }
        }
    }        

    /**
     * Rating is written to XMP only; no EXIF field is changed.
     */
    public static void setRating(final PhotoInFileSystem p, final int r) throws java.io.IOException, com.adobe.internal.xmp.XMPException {
        CcXMPUtils.CcXmpUpdater cc = new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.setRating(r);                                          
            }
        };
        CcJpegUtils.checkForOptionalXmpUpdate(p, cc);
        
        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), cc);                
    }

    /**
     * Sets the XMP title and the EXIF XPTitle field in IFD0 to the same text.
     */
    public static void setTitle(final PhotoInFileSystem p, String script) throws java.io.IOException, com.adobe.internal.xmp.XMPException, org.apache.commons.imaging.ImageWriteException, org.apache.commons.imaging.ImageReadException {
        // Null is stored as an empty title, so both XMP and EXIF get a value.
        if(null == script)script = "";
        final String uniScript = script;
        
        CcXMPUtils.CcXmpUpdater cc = new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(final CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.setTitle(uniScript);
            }
        };
        
        CcJpegUtils.checkForOptionalXmpUpdate(p, cc);        
        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), cc);

        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet(p.getFileWithJpgImage());
        org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory rootDir = outputSet.getOrCreateRootDirectory();
        // Removing the field before adding it leaves only the new title in the root directory.
        rootDir.removeField(org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants.EXIF_TAG_XPTITLE);
        rootDir.add(org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants.EXIF_TAG_XPTITLE, uniScript);
        CcJpegUtils.writeTiffOutputSet(p.getFileWithJpgImage(), outputSet);

    }

    /**
     * Description goes to XMP only, on the optional original and the JPEG.
     */
    public static void setDescription(final PhotoInFileSystem p, final String script) throws java.io.IOException, com.adobe.internal.xmp.XMPException {
        CcXMPUtils.CcXmpUpdater cc = new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.setDescription(script);
            }
        };
        CcJpegUtils.checkForOptionalXmpUpdate(p, cc);    
        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), cc);
    }

    /**
     * Writes the creation date to XMP as a calendar and to three EXIF date fields as text.
     */
    public static void setCreationDate(final PhotoInFileSystem p, final Date d) throws org.apache.commons.imaging.ImageWriteException, org.apache.commons.imaging.ImageReadException, java.io.IOException, com.adobe.internal.xmp.XMPException  {

        final String uniscript;
        // The shared formatter is locked while it formats, so concurrent callers never use it at
        // the same time.
        synchronized (CcImageMetaDataExtractor.EXIF_DATE_FORMAT) {
            uniscript = CcImageMetaDataExtractor.EXIF_DATE_FORMAT.format(d);
        }
        final GregorianCalendar uniGregorianCalendar = new GregorianCalendar();
        uniGregorianCalendar.setTime(d);
               
        CcXMPUtils.CcXmpUpdater cc = new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(final CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.setCreationDate(uniGregorianCalendar);
            }
        };
        
        CcJpegUtils.checkForOptionalXmpUpdate(p, cc);        
        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), cc);

        // The same text is written to DateTime, DateTimeOriginal and DateTimeDigitized in both
        // IFD0 and the EXIF sub-directory; each is removed first so exactly one value per
        // directory remains.
        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet(p.getFileWithJpgImage());
        org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory rootDir = outputSet.getOrCreateRootDirectory();
        org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory exifDir = outputSet.getOrCreateExifDirectory();
        
        
        rootDir.removeField(org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants.TIFF_TAG_DATE_TIME);
        rootDir.removeField(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
        rootDir.removeField(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);
                
        rootDir.add(org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants.TIFF_TAG_DATE_TIME, uniscript);
        rootDir.add(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, uniscript);
        rootDir.add(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, uniscript);
        
        exifDir.removeField(org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants.TIFF_TAG_DATE_TIME);
        exifDir.removeField(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL);
        exifDir.removeField(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED);          
        
        exifDir.add(org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants.TIFF_TAG_DATE_TIME, uniscript);
        exifDir.add(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_ORIGINAL, uniscript);
        exifDir.add(org.apache.commons.imaging.formats.tiff.constants.ExifTagConstants.EXIF_TAG_DATE_TIME_DIGITIZED, uniscript);
        
        CcJpegUtils.writeTiffOutputSet(p.getFileWithJpgImage(), outputSet);                

    }

    /**
     * Edits the JPEG's keyword set and writes it to XMP subjects and to the EXIF XPKeywords field;
     * add chooses between adding and removing the given tags, clear empties the current set first.
     */
    public static void setKeywords(final PhotoInFileSystem p, 
            final TagList values, 
            final boolean add, 
            final boolean clear) throws java.io.IOException, com.adobe.internal.xmp.XMPException, org.apache.commons.imaging.ImageWriteException, org.apache.commons.imaging.ImageReadException, com.drew.imaging.ImageProcessingException {        
        // The starting set is the keywords currently read from the JPEG, e.g. {a,b}; with values
        // {b,c}, add=true gives {a,b,c}, add=false gives {a}, and clear=true with add=true gives
        // {b,c}.
        final Set<String> keywords = new CcImageMetaDataExtractor(p.getFileWithJpgImage()).getKeyWords();
        final StringBuffer kwList = new StringBuffer();
        if (clear) {
            keywords.clear();
        }
        if (add) {
            keywords.addAll(values.toStringSet());
        } else {
            keywords.removeAll(values.toStringSet());
        }
        
        // The optional original gets the same final set, replacing all of its subjects.
        CcJpegUtils.checkForOptionalXmpUpdate(p, 
                new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(final CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.clearSubjects();
                xmpMetaData.addSubjects(keywords);
                xmpMetaData.setRemoveEmptySubjects(true);
                xmpMetaData.getSubjectsAsDelimitedString();
            }
            });
        
        // Inside this callback kwList is filled with the delimited subject list, which is read for
        // XPKeywords only after updateCcXmpMeta returns.
        CcJpegFile.updateCcXmpMeta(
                p.getFileWithJpgImage(), 
                new CcXMPUtils.CcXmpUpdater() {
                public void updateXmp(final CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                    xmpMetaData.clearSubjects();
                    xmpMetaData.addSubjects(keywords);
                    xmpMetaData.setRemoveEmptySubjects(true);
                    kwList.append(xmpMetaData.getSubjectsAsDelimitedString());
                    final GroovyManager gm = GroovyManager.getInstance();
                    if(null != gm){
                        // When keywords are removed and a GroovyManager exists that allows it, the
                        // removed values are also handed to its database photo field manager.
                        if(!add){                                                
                            if(gm.maySupportKeywordRemoval()){                                
                                gm.getDatabasePhotoFieldManager().removeKeywords(xmpMetaData, values);
                            } 
                        }
                    }
                }
            });
        
        org.apache.commons.imaging.formats.tiff.write.TiffOutputSet outputSet = CcJpegUtils.getTiffOutputSet(p.getFileWithJpgImage());
        org.apache.commons.imaging.formats.tiff.write.TiffOutputDirectory rootDir = outputSet.getOrCreateRootDirectory();
        // XPKeywords gets the same delimited list that the JPEG's XMP produced, so both copies
        // agree.
        rootDir.removeField(org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS);
        rootDir.add(org.apache.commons.imaging.formats.tiff.constants.MicrosoftTagConstants.EXIF_TAG_XPKEYWORDS, kwList.toString());
        CcJpegUtils.writeTiffOutputSet(p.getFileWithJpgImage(), outputSet);

    }

    /**
     * Edits the persons set like setKeywords edits keywords, but writes it only to XMP, on the
     * optional original and the JPEG.
     */
    public static void setPersons(final PhotoInFileSystem p, 
            final TagList person, 
            final boolean add, 
            final boolean clear) throws java.io.IOException, com.adobe.internal.xmp.XMPException, org.apache.commons.imaging.ImageWriteException, org.apache.commons.imaging.ImageReadException, com.drew.imaging.ImageProcessingException {
        // E.g. persons {x,y} with clear=true and add=false ends as an empty set, since nothing is
        // left to remove from.
        final Set<String> persons = new CcImageMetaDataExtractor(p.getFileWithJpgImage()).getPersons();
        if (clear) {
            persons.clear();
        }
        if (add) {
            persons.addAll(person.toStringSet());
        } else {
            persons.removeAll(person.toStringSet());
        }
        // The callback replaces all persons with the computed set, so running it on both files
        // leaves them with the same list.
        CcXMPUtils.CcXmpUpdater cc = new CcXMPUtils.CcXmpUpdater() {
            public void updateXmp(CcXMPMetaData xmpMetaData) throws com.adobe.internal.xmp.XMPException {
                xmpMetaData.clearPersons();
                xmpMetaData.addPersons(persons);
                xmpMetaData.setRemoveEmptyPersons(true);
                xmpMetaData.getSubjectsAsDelimitedString();
            }
        };

        CcJpegUtils.checkForOptionalXmpUpdate(p, cc);        
        CcJpegFile.updateCcXmpMeta(p.getFileWithJpgImage(), cc);
    }

}
