package net.brarara.util;

import de.elbevia.base.CcImageIcon;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import javax.swing.ImageIcon;
 
/**
 * Factory and cache for image icons and raw image data.
 * Also provides screen capture helpers returning JPEG data.
 * 
 * Calling GenImage.iconFactory( <name of image> ) will get your ImageIcon.
 */
public class GenImage {
	
	private static GenImage genImage = new GenImage();
	private static IconLoader externalLoader = null;
	
	public interface IconLoader {
		public ImageIcon loadIcon(String icon);
	}


	// privat constructor
	private GenImage() {
		super();
	}
	
	// names can have pathes. if not, look in dir 'images'
	private static String normalizeIconName(String iconFileName) {
		// first remove all parent directory references
		iconFileName = iconFileName.replaceAll("[.][.]", "");
		// Relative names resolve against the package of this class under "images", absolute ones
		// against the classpath root.
		if ( ! iconFileName.startsWith("/") ) iconFileName = "images/"+iconFileName;
		return iconFileName;
	}
	
	/**
	 * The maps are unsynchronized statics; concurrent callers may load the same image twice.
	 */
	private static HashMap rawImageDataMap = new HashMap();
	
	public static void putRawImageData( String rawImageName, byte[] rawImageData  ) {
		if ( rawImageName != null ) {
			if ( GenLog.isTracelevel( 4 ) )
				GenLog.dumpDebugMessage("GenImage.putRawImageData:"+rawImageName);
			rawImageDataMap.put(rawImageName, rawImageData);
		}
	}
	
	/**
	 * Loads bytes of given image name.
	 * Cached data is returned if available, otherwise the image is loaded
	 * as class resource (relative names are searched in 'images') and cached.
	 * 
	 * To preload a bytes at program initialization: Use putRawImageData( name, content )
	 * 
	 * @param rawImageName Name of image
	 * @return raw image data
	 * @throws Exception
	 */
	public static byte[] getRawImageData(  String rawImageName  ) throws Exception {
		byte[] result = null;
		
		if ( rawImageName != null ) {
			// A null name skips the cache and fails in normalizeIconName during the resource
			// lookup.
			result = (byte[])rawImageDataMap.get( rawImageName ); 
			if (result != null ) {
				if ( GenLog.isTracelevel( 4 ) )
					GenLog.dumpDebugMessage("GenImage.getRawImageData.cacheHit:"+rawImageName);
				return result;
			}
		}
		
		result = FileUtil.loadBytesFromUrl( genImage.getClass().getResource(normalizeIconName(rawImageName)) );
		
		// Only successful loads are cached, so a missing image is looked up again on every call.
		if ( result != null )
			putRawImageData( rawImageName, result  );
		
		return result;
	}
	
	private static HashMap iconHashMap = new HashMap();

	
	public static void putIcon(String iconName, ImageIcon icon ) {
		// The icon is wrapped before caching, and lookups return the wrapped icon.
		iconHashMap.put(iconName, new CcImageIcon(icon));
	}
	
	public static void setExternalIconLoader(IconLoader externalLoader) {
		GenImage.externalLoader = externalLoader;
	}

	private static CcImageIcon loadIcon(String icon) {
		if ( externalLoader != null ) {
			ImageIcon loadIcon = externalLoader.loadIcon(icon);
			// Whatever the external loader returns is wrapped unchecked, including null.
			return new CcImageIcon( loadIcon );
		} else {
			return new CcImageIcon(	new ImageIcon(genImage.getClass().getResource(normalizeIconName(icon))));
		}
	}
	
	private static int numCalls = 0;
	private static int numHits = 0;
	
	/**
	 * Unlike iconFactory, exceptions from loading propagate, and no fallback image is cached.
	 */
	public static ImageIcon iconFactoryWithException( String name ) {

		boolean cacheHit = false;
		
		CcImageIcon icon = null;

		// The counters are unsynchronized and only feed the trace output.
		numCalls++;

		icon = (CcImageIcon)iconHashMap.get(name);
		if (icon == null) {
			icon = loadIcon(name);
			iconHashMap.put(name, icon);
		} else {
			numHits++;
			cacheHit = true;
		}

		if ( GenLog.isTracelevel( 4 ) )
			GenLog.dumpDebugMessage("GenImage.iconFactoryWithException: "+name+" Cachehit="+cacheHit+" Numcalls="+numCalls+" Hits="+numHits); 
		
		return icon != null ? icon.getImageIcon() : null;
	}

	/**
	 * Loads icon from URL-context. If not loadable, generates 
	 * default error image.
	 * Images are cached in a map.
	 * @param name
	 * @return
	 */
	public static ImageIcon iconFactory( String name ) {

		boolean cacheHit = false;
		
		CcImageIcon icon = null;

		numCalls++;

		// When images are disabled nothing is loaded or cached and null is returned.
		if ( GuiUtil.genImageIsEnabled()) {
			try {
			
				icon = (CcImageIcon)iconHashMap.get(name);
				
				if (icon == null) {
					icon = loadIcon(name);
					iconHashMap.put(name, icon);
				} else {
					numHits++;
					cacheHit = true;
				}
			} catch (Exception e) {
				try {
					
					if ( GenLog.isTracelevel(3) )
						GenLog.dumpException(e, "Filename:"+name, false, false);
		
					// fall back to default image
					icon = new CcImageIcon( new ImageIcon(
									genImage.getClass().getResource("images/16-Question.gif"))); 
		
					// The fallback is cached under the requested name, so a failed icon is never
					// retried.
					iconHashMap.put(name, icon);
				} catch (Exception e1) {
					if ( GenLog.isTracelevel(3) )
						GenLog.dumpDebugMessage("System is not able to load Default Image images/16-Question.gif. Maybe AWT is not available");
					icon = null;
				}
			}
		} else {
			if ( GenLog.isTracelevel( 4 ) )
				GenLog.dumpDebugMessage("GenImage.GEN_IMAGE_IS_DISABLED=true");
		}

		if ( GenLog.isTracelevel( 4 ) )
			GenLog.dumpDebugMessage("GenImage.iconFactory: "+name+" Cachehit="+cacheHit+" Numcalls="+numCalls+" Hits="+numHits);
		
		return icon != null ? icon.getImageIcon() : null;

	}

	/*
	 * SCREEN CAPTURE
	 */

	/**
	 * Capture screen using java.awt.Robot without resize.
	 * Quality-factor=0.75
	 * @return JPEG-encoded capture image
	 * @throws Exception
	 */
	public static final byte[] getScreenCaptureAsJpg() throws Exception {
		return getScreenCaptureAsJpg( 0.75f );
	}

	/**
	 * Capture screen using java.awt.Robot without resize.
	 * @param quality Quality of JPEG-Image (currently not used, fixed at 0.75)
	 * @return JPEG-encoded capture image
	 * @throws Exception
	 */
	public static final byte[] getScreenCaptureAsJpg(float quality) throws Exception {
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		return getScreenCaptureAsJpg( d.width, d.height, quality );
	}

	
	/**
	 * Capture screen using java.awt.Robot and resize to given maxWidth
	 * x maxHeight.
	 * @param maxWidth
	 * @param maxHeight
	 * @param quality Quality of JPEG-Image (currently not used, fixed at 0.75)
	 * @return JPEG-encoded capture image
	 * @throws Exception
	 */
	public static final byte[] getScreenCaptureAsJpg(int maxWidth, int maxHeight, float quality) throws Exception {

		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

		Rectangle screenRect = new Rectangle(dim);

	    Robot robot = new Robot();
	    BufferedImage image = robot.createScreenCapture(screenRect); 
	    
	    // The smaller ratio keeps the aspect ratio; for example a 1920x1080 screen into 800x600
	    // gives scale 0.4167 and 800x450.
	    float scale = Math.min ( ((float)maxWidth) / dim.width, ((float)maxHeight) / dim.height);
	    int scaledHeight = (int)(dim.height * scale);
	    int scaledWidth = (int)(dim.width * scale);
	    
	    // Only when scaling changes the size is the image drawn centered on a white maxWidth x
	    // maxHeight canvas, so the output size can differ from the screen size otherwise.
	    if ( scaledHeight != dim.height || scaledWidth != dim.width ) {
	    
	    	Image smallImage = image.getScaledInstance( scaledWidth, scaledHeight, Image.SCALE_SMOOTH );

	    	BufferedImage buffersmallImage = new BufferedImage( maxWidth, maxHeight, BufferedImage.TYPE_INT_RGB );
	    	Graphics2D g2D = (Graphics2D)buffersmallImage.getGraphics();
	    	
	    	g2D.setColor(Color.white);
	    	g2D.fillRect( 0, 0, maxWidth, maxHeight );
	    	g2D.drawImage( smallImage, (maxWidth - scaledWidth) / 2, (maxHeight - scaledHeight) / 2, null );

	    	image = buffersmallImage;
	    }
	    
	    // The quality argument is ignored and 0.75 is always used.
	    return GenImage.encode2JPEG( image, 0.75f );

	}


	/**
	 * Capture panel area using java.awt.Robot and resize to width x height.
	 * @param x Start-X-Coord
	 * @param y Start-Y-Coord
	 * @param w Width
	 * @param h Height
	 * @param outWidth Resize to width
	 * @param outHeight Resize to height
	 * @param quality currently not used, fixed at 0.75
	 * @return
	 * @throws Exception
	 */
	public static final byte[] getPanelCaptureAsJpg(int x, int y, int w, int h, int outWidth, int outHeight, float quality) throws Exception {
		
		byte[] jpeg = null;
		
		if (x >= 0 && y >= 0 && w >= 0 && h >= 0 && outWidth >= 0 && outHeight >= 0) {

			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			
			// The region is clipped to the screen; an x beyond the screen width makes w negative
			// and the capture fails.
			if ((x + w) > dim.getWidth())
				w = ((int) dim.getWidth()) - x;

			if ((y + h) > dim.getHeight())
				h = ((int) dim.getHeight()) - y;
			
			
			// prepare robot
			Rectangle rect = new Rectangle(x, y, w, h);
			Robot robot = new Robot();
			BufferedImage image = robot.createScreenCapture(rect);

			
			// scale image
		    float scale = Math.min ( ((float)outWidth) / w, ((float)outHeight) / h);
		    int scaledHeight = (int)(h * scale);
		    int scaledWidth = (int)(w * scale);
			
		    if ( scaledHeight != h || scaledWidth != w ) {
		    
		    	Image smallImage = image.getScaledInstance( scaledWidth, scaledHeight, Image.SCALE_SMOOTH );

		    	BufferedImage buffersmallImage = new BufferedImage( outWidth, outHeight, BufferedImage.TYPE_INT_RGB );
		    	Graphics2D g2D = (Graphics2D)buffersmallImage.getGraphics();
		    	
		    	g2D.setColor(Color.white);
		    	g2D.fillRect( 0, 0, outWidth, outHeight );
		    	g2D.drawImage( smallImage, (outWidth - scaledWidth) / 2, (outHeight - scaledHeight) / 2, null );

		    	image = buffersmallImage;
		    }

		    // encode as JPEG
		    jpeg = GenImage.encode2JPEG(image, 0.75f);
		}
		
		return jpeg;
	}
	
	/**
	 * JPEG-compressed with quality parameter [0..1].
	 * 
	 * @param image
	 * @param quality
	 * @return JPEG data or null if image is null
	 */
    public final static byte[] encode2JPEG(BufferedImage image, float quality) {

    	ByteArrayOutputStream output = null;
    	
    	if ( image == null )
    		return null;

    	try {
    		
		// create a ImageWriter for a jpeg file
		ImageWriter imageWriter = (ImageWriter) ImageIO.getImageWritersByFormatName("jpeg").next();
		if (imageWriter != null) {
			try {			
				// set the compression quality using the param of the method
				ImageWriteParam iwp = imageWriter.getDefaultWriteParam();
				
				iwp.setCompressionMode ( ImageWriteParam.MODE_EXPLICIT );
				iwp.setCompressionQuality(quality);

				// create output
				output = new ByteArrayOutputStream();

		        MemoryCacheImageOutputStream imageOutput = new MemoryCacheImageOutputStream(output);
		        imageWriter.setOutput(imageOutput) ;  

		        // finally, write the data
				imageWriter.write(null, new IIOImage(image, null, null), iwp);
				imageOutput.close();
				
			} finally {
				imageWriter.dispose();
			}
		}
    	}catch(IOException e) {
    		GenLog.dumpException(e);
    	}
		// If writing throws an IOException after the stream was made, the bytes written so far are
		// returned; if it fails before that, output is still null and this throws.
		return output.toByteArray();
		
	}

    
}
