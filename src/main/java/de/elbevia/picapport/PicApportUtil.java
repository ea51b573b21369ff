package de.elbevia.picapport;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.directoryservices.PhotoInFileSystem;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.groovy.GroovyManager;
import de.elbevia.picapport.groovy.PathFilterProcessor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.swing.ImageIcon;

import net.brarara.util.Base64;
import net.brarara.util.GenImage;
import net.brarara.util.GenLog;
import net.brarara.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.imgscalr.Scalr;
import org.json.JSONException;
import org.json.JSONObject;

public final class PicApportUtil {

	private static Object                dummyThumbSem       = new Object();
	private static volatile byte[]       dummyThumbData      = null;

	private static final transient ResourceBundle res        = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	private static final transient String[]       MONTH_3 = res.getStringArray("Month3");

	private static char[][]               SRC                 = new char[][] { { '\u00c0' }, { '\u00c1' }, { '\u00c2' }, { '\u00c3' }, { '\u00c4' }, { '\u00c5' }, { '\u00c6' }, { '\u00c7' }, { '\u00c8' }, { '\u00c9' }, { '\u00ca' }, { '\u00cb' }, { '\u00cc' }, { '\u00cd' }, { '\u00ce' }, { '\u00cf' }, { '\u00d0' }, { '\u00d1' }, { '\u00d2' }, { '\u00d3' }, { '\u00d4' }, { '\u00d5' }, { '\u00d6' }, { '\u00d8' }, { '\u00d9' }, { '\u00da' }, { '\u00db' }, { '\u00dc' }, { '\u00dd' }, { '\u00df' }, { '\u00e0' }, { '\u00e1' }, { '\u00e2' }, { '\u00e3' }, { '\u00e4' }, { '\u00e5' }, { '\u00e6' }, { '\u00e7' }, { '\u00e8' }, { '\u00e9' }, { '\u00ea' }, { '\u00eb' }, { '\u00ec' }, { '\u00ed' }, { '\u00ee' }, { '\u00ef' }, { '\u00f0' }, { '\u00f1' }, { '\u00f2' }, { '\u00f3' }, { '\u00f4' }, { '\u00f5' }, { '\u00f6' }, { '\u00f8' }, { '\u00f9' }, { '\u00fa' }, { '\u00fb' }, { '\u00fc' }, { '\u00fd' }, { '\u00ff' }, { '\u00b5' } };
	private static char[][]               DST                 = new char[][] { { 'A' }, { 'A' }, { 'A' }, { 'A' }, { 'A', 'E' }, { 'A' }, { 'A' }, { 'C' }, { 'E' }, { 'E' }, { 'E' }, { 'E' }, { 'I' }, { 'I' }, { 'I' }, { 'I' }, { 'D' }, { 'N' }, { 'O' }, { 'O' }, { 'O' }, { 'O' }, { 'O', 'E' }, { 'O' }, { 'U' }, { 'U' }, { 'U' }, { 'U', 'E' }, { 'Y' }, { 's', 's' }, { 'a' }, { 'a' }, { 'a' }, { 'a' }, { 'a', 'e' }, { 'a' }, { 'a' }, { 'c' }, { 'e' },
		{ 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'i' }, { 'o' }, { 'n' }, { 'o' }, { 'o' }, { 'o' }, { 'o' }, { 'o', 'e' }, { 'o' }, { 'u' }, { 'u' }, { 'u' }, { 'u', 'e' }, { 'y' }, { 'y' }, { 'u' } };
	private static char[][]               DSTLOWER            = new char[][] { { 'a' }, { 'a' }, { 'a' }, { 'a' }, { 'a', 'e' }, { 'a' }, { 'a' }, { 'c' }, { 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'i' }, { 'i' }, { 'i' }, { 'i' }, { 'd' }, { 'n' }, { 'o' }, { 'o' }, { 'o' }, { 'o' }, { 'o', 'e' }, { 'o' }, { 'u' }, { 'u' }, { 'u' }, { 'u', 'e' }, { 'y' }, { 's', 's' }, { 'a' }, { 'a' }, { 'a' }, { 'a' }, { 'a', 'e' }, { 'a' }, { 'a' }, { 'c' }, { 'e' },
		{ 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'e' }, { 'i' }, { 'o' }, { 'n' }, { 'o' }, { 'o' }, { 'o' }, { 'o' }, { 'o', 'e' }, { 'o' }, { 'u' }, { 'u' }, { 'u' }, { 'u', 'e' }, { 'y' }, { 'y' }, { 'u' } };

	private static final int    NUM_DIRECT_SHOTS   = 10000;
	private static final Pattern PATTERN = Pattern.compile("[^\\p{L}0-9_]");  //$NON-NLS-1$
	private static final int    MAX_LENGTH         = 127;

	private static char[][]     SRCB64             = new char[][] { { '+' }, { '/' } };

	private static char[][]     DSTB64             = new char[][] { { '-' }, { '_' } };

	final static String[]       FORBIDDEN_FILENAME_CHARS =new String[] { "\\", "/", "\"", "*",
		"<", ">", "?", "|", ":" };  //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$//$NON-NLS-7$//$NON-NLS-8$//$NON-NLS-9$

	public static final String getAbsolutePath( final File dir ) {
		try {
			return dir.getCanonicalPath();
		} catch ( IOException e ) {
			return dir.getAbsolutePath();
		}
	}
	
	/**
	 * Strips the quotes of a quoted string. A leading quotation mark will be
	 * removed; a trailing quotation mark is only removed if the string also
	 * starts with one. The character <code>"</code> is considered as a
	 * quotation mark.
	 * 
	 * @param quotedString
	 *            The string that may contain quotation marks.
	 * @return The new string without leading and trailing quotation marks.
	 */
	public static final String removeQuotes( final String quotedString ) {
		final int len = quotedString.length();

		int newLength = len;

		int offset = 0;

		if ( len > 0 ) {
			// The closing quote is removed only when an opening quote is present. For example,
			// "\"ab\"" gives "ab", "ab\"" is left unchanged, and a lone "\"" gives "".
			if ( quotedString.charAt( 0 ) == '"' ) {
				newLength--;
				offset++;
				if ( newLength > 0 ) {
					if ( quotedString.charAt( newLength ) == '"' ) {
						newLength--;
					}
				}
			}

			if ( newLength > 0 ) {
				return quotedString.substring( offset, offset + newLength );
			}
			return "";
		}
		// An empty input is returned unchanged. A null input throws on the first line.
		return quotedString;
	}
	

	/**
	 * Converts a key into a nls-key. Accented and other special latin
	 * characters will be replaced by their plain ASCII equivalents.
	 * 
	 * @param key
	 *            The standard key that will be translated to a valid nls-key.
	 * @param lower
	 *            True if lower case should be used.
	 * @return The nls-key that can be used to translate a value to another
	 *         language.
	 */
	public static final String translateKeyForNls( final String key, final boolean lower ) {
		return StringUtil.substString( key.toCharArray(), SRC, lower ? DSTLOWER : DST, lower );
	}

	public static String getMonth3( final int monthIdx ) {

		try {
			// An index out of range or a missing month entry gives "" instead of an exception.
			return MONTH_3[ monthIdx ];
		} catch ( final Exception e ) {
			return "";
		}

	}

	/**
	 * Returns a random number between min and max-1.
	 * 
	 * @param min
	 *            The lower bound of the random number (including).
	 * @param max
	 *            The upper bound of the random number (excluding).
	 * @return A random number.
	 */
	public static final int getRandom( final int min, final int max ) {
		// When max equals min the result is always min. When max is less than min the result falls
		// in the range (max, min].
		return ( int ) ( Math.random() * ( max - min ) + min );
	}

	/**
	 * Draws a random index whose bit is set in shadow and clears it there, so repeated calls go
	 * through every bit of st before any bit repeats. The caller owns shadow and has to keep it
	 * between calls.
	 */
	public static final int getRandomFromBitSet( final BitSet st, final BitSet shadow ) {
		// check seed
		if ( st.isEmpty() ) {
			throw new IllegalArgumentException( "At least one bit must be set." );
		}
		// check shadow
		if ( shadow.isEmpty() ) {
			// copy seed to shadow
			shadow.or( st );
		}

		// length() is the highest set bit plus one. Random positions therefore fall on cleared
		// bits as well, and those are simply retried.
		final int imageCount = st.length();

		int randomPos = -1;

		for ( int ii = 0; ii < NUM_DIRECT_SHOTS; ii++ ) {

			randomPos = getRandom( 0, imageCount );
			if ( shadow.get( randomPos ) ) {
				shadow.clear( randomPos );
				return randomPos;
			}
		}

		// After NUM_DIRECT_SHOTS misses, the method stops guessing and scans deterministically. An
		// even last guess searches forward from that position and wraps to 0 if nothing is found.
		// An odd last guess scans from 0.
		boolean alternate = randomPos % 2 == 0;
		int idx;

		if ( alternate ) {
			idx = shadow.nextSetBit( randomPos );
			if ( idx < 0 ) {
				idx = shadow.nextSetBit( 0 );
			}
		} else {
			idx = shadow.nextSetBit( 0 );
		}
		if ( idx >= 0 ) {
			shadow.clear( idx );
			return idx;
		} else {
			// Should never happen;
			throw new IllegalStateException( "Could not find a bit set in shadow" );
		}

	}

	public static final Pattern findStringInPatternList( final List<Pattern> patterns, final String stringToCheck ) {

		for ( Pattern p : patterns ) {
			Matcher m = p.matcher( stringToCheck );
			if ( m.find() ) {
				return p;
			}
		}
		return null;
	}

	public static final boolean shouldFotoFileRemoved( final File photoFile ) {

		if ( PicApportProperties.getInstance().hasPathFilters() ) {

			Pattern pt = null;

			// The check matches against the absolute path, and any partial match (find) rejects
			// the file.
			if ( ( pt = findStringInPatternList( PicApportProperties.getInstance().getPathFiltersPatterns(), photoFile.getAbsolutePath() ) ) != null ) {
				if ( GenLog.isTracelevel( 2 ) ) {
					GenLog.dumpWarningMessage( "PhotoCrawler.addDirectory.rejected: " + photoFile.getAbsolutePath() + " Regexp:<" + pt.pattern() + ">" );
				}
				return true;
			}
		}

		// pre filter by groovy before add to list
		if ( shouldFotoFileRemovedByGroovy( photoFile ) ) {
			return true;
		}

		return false;
	}

	public static final boolean shouldFotoFileRemovedByGroovy( final File photoFile ) {

		if ( GroovyManager.getInstance().hasPathFilters() ) {
			PathFilterProcessor pp = GroovyManager.getInstance().getPathFilterProcesor();

			boolean acceptFoto = false;
			if ( photoFile.isDirectory() ) {
				acceptFoto = pp.shouldAddDirectory( photoFile );
			} else {
				// A file must be accepted by the Groovy filter itself and also through its parent
				// directory. A directory only needs the directory check.
				acceptFoto = pp.shouldAddFile( photoFile );
				if ( acceptFoto ) {
					acceptFoto = pp.shouldAddDirectory( photoFile.getParentFile() );
				}
			}
			
			if ( !acceptFoto ) {
				return true;
			}
		}
		return false;
	}

	public static byte[] getDummyThumb() {

		// Lazy initialization runs under a lock, so the thumbnail is rendered at most once. If
		// encoding fails, the field stays null, null is returned, and the next call retries.
		synchronized ( dummyThumbSem ) {

			if ( null == dummyThumbData ) {
				ImageIcon dummyThumb = GenImage.iconFactory( "dummy.jpg" );
				BufferedImage iconBuff = new BufferedImage( dummyThumb.getIconWidth(), dummyThumb.getIconHeight(), BufferedImage.TYPE_INT_RGB );
				iconBuff.getGraphics().drawImage( dummyThumb.getImage(), 0, 0, null );
				// The placeholder is scaled to the configured thumbnail height, so it matches the
				// size of real thumbnails.
				BufferedImage resizedThumb = Scalr.resize( iconBuff, PicApportProperties.getInstance().getThumbHeight() );

				ByteArrayOutputStream os = null;
				try {
					os = new ByteArrayOutputStream();
					CcJpegUtils.getInstance().writeImage( resizedThumb, os );
					dummyThumbData = os.toByteArray();
				} catch ( Exception e ) {
					if ( GenLog.isTracelevel( 4 ) ) {
						GenLog.dumpException( e );
					} else {
						GenLog.dumpExceptionError( "PicApportUtil.getDummyThumb", e );
					}
				} finally {
					if ( null != os ) {
						try {
							os.close();
						} catch ( IOException e ) {
							GenLog.dumpException( e );
						}
					}
				}
			}
			return dummyThumbData;
		}
	}

	/**
	 * Generates a key that identifies a visitor. The generated key bases on the
	 * IP-Address, User-Agent and forwarded address if available.
	 * 
	 * @param prefix
	 *            will be as prefix of the client fingerprint.
	 * @param request
	 *            The HTTP-Request.
	 * @return The generated user key.
	 */
	public static String getClientFingerprint( final String prefix, final HttpServletRequest request ) {
		// Generate client unique key
		final String addr = request.getRemoteAddr();
		// The standard Forwarded header takes precedence, and X-Forwarded-For is used only when it
		// is absent.
		String forw = request.getHeader( "Forwarded" );
		if ( null == forw ) {
			forw = request.getHeader( "X-Forwarded-For" );
		}
		final String userAgent = request.getHeader( "User-Agent" );
		// Only the remote address stays readable. The user agent and the forwarding header are
		// folded into one hash, and a missing header contributes the text "null".
		return prefix
				+ ":" + addr + ":" + ( userAgent + ":" + forw ).hashCode();
	}

	public static String escapeStringAsFilename( final String name ) {
		if ( null == name ) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = PATTERN.matcher( name );
		while ( m.find() ) {
			m.appendReplacement( sb, "_" );
		}
		m.appendTail( sb );
		// Each character that is not a letter, digit or underscore becomes "_". Runs of
		// underscores collapse into one. For example, "a b--c" becomes "a_b_c".
		String result = sb.toString()
				.replaceAll( "_+", "_" );  //$NON-NLS-1$ //$NON-NLS-2$
		// The result is cut to 127 characters before the edges are trimmed, and at most one
		// underscore is removed from each end. Text made only of symbols gives an empty string.
		result = result.substring( 0, Math.min( result.length(), MAX_LENGTH ) );
		if ( result.endsWith( "_" ) ) {  //$NON-NLS-1$
			result = result.substring( 0, result.length() - 1 );
		}
		if ( result.startsWith( "_" ) ) {  //$NON-NLS-1$
			result = result.substring( 1 );
		}
		return result;
	}

	/**
	 * Creates a unique path to store cached data of the photo eg. metadata
	 * 
	 * @param photo
	 *            The photo whose original path is mapped into the cache folder.
	 * @param jsonCacheFolder
	 *            The base folder of the cache.
	 * @return The cache path of the photo.
	 * @throws IOException
	 */
	public static File getCachePath( PhotoInFileSystem photo, File jsonCacheFolder ) throws IOException {
		// Drive colons are replaced, so the canonical photo path can be nested under the cache
		// folder as a relative part. For example, "C:\p\a.jpg" becomes "C_\p\a.jpg".
		String cacheDirName = photo.getJpgFileInOriginalPath().getCanonicalPath().replace( ":", "_" );
		// A UNC prefix "\\" is turned into "_smb_" plus a separator, so network shares get their
		// own subtree in the cache.
		cacheDirName = cacheDirName.replace( "\\\\", "_smb_" + File.separator );
		String path = jsonCacheFolder.getCanonicalPath() + File.separator + cacheDirName;

		return new File( path );
	}

	// Replaces '+' and '/' with the URL safe characters '-' and '_'.
	public static String encodeBase64ForUrl( final String input ) {
		return StringUtil.substString( input.toCharArray(), SRCB64, DSTB64, false );
	}

	@SuppressWarnings ( "javadoc" )
	public static String createUniqeID() {
		return createUniquePhotoID();
	}

	public static String createUniquePhotoID() {
		UUID uuid = UUID.randomUUID();

		byte[] buffer = new byte[16];

		// Both halves of the UUID are written big-endian into the 16-byte buffer: bits 63..0 of
		// the most significant part go to bytes 0..7, and the least significant part goes to bytes
		// 8..15.
		long temp = uuid.getMostSignificantBits();
		for ( int i = 7; i >= 0; i-- ) {
			buffer[ i ] = ( byte ) temp;
			temp >>>= 8;
		}

		temp = uuid.getLeastSignificantBits();
		for ( int i = 7; i >= 0; i-- ) {
			buffer[ 8 + i ] = ( byte ) temp;
			temp >>>= 8;
		}

		String result = Base64.encodeBytes( buffer );
		// 16 bytes encode to 24 Base64 characters. The last two are "=" padding, and splitting
		// them off leaves a 22-character ID. The ID can still contain '+' and '/'.
		return result.split( "=" )[ 0 ];
	}

	/**
	 * Encodes bytes of binary data into a human-readable hexadecimal
	 * representation of these bytes.
	 * 
	 * @param data
	 *            The array of binary data to convert to hexadecimal
	 *            representation.
	 * @return the string of hexadecimal characters.
	 */
	public static String encodeHex( byte data[] ) {
		char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', };
		int l = data.length;
		// Every byte becomes exactly two characters, so the output is twice the input length. An
		// empty array gives an empty string.
		char[] out = new char[l << 1];
		int i = 0;
		for ( int j = 0; i < l; i++ ) {
			// The mask and the unsigned shift keep the sign of the byte out of the index. For
			// example, (byte) 0xAB gives 'a' then 'b', and the index always stays between 0 and
			// 15.
			out[ j++ ] = DIGITS_LOWER[ ( 0xF0 & data[ i ] ) >>> 4 ];
			out[ j++ ] = DIGITS_LOWER[ 0xF & data[ i ] ];
		}
		return new String( out );
	}

	public static byte[] decodeHex( String s ) {
		char[] DIGITS_LOWER = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', };
		char[] data = s.toCharArray();
		final int len = data.length;

		// An odd length would leave half a byte at the end, so it is rejected before any output is
		// allocated.
		if ( ( len & 0x01 ) != 0 ) {
			throw new IllegalArgumentException( "Odd number of characters." );
		}

		final byte[] out = new byte[ len >> 1 ];

		// two characters form the hex value.
		for ( int i = 0, j = 0; j < len; i++ ) {
			int f = Character.digit( data[ j ], 16 ) << 4;
			j++;
			f = f | Character.digit( data[ j ], 16 );
			j++;
			out[ i ] = ( byte ) ( f & 0xFF );
		}

		return out;
	}

	public static final byte[] copyInputStreamToByteArray( InputStream is ) {
		byte[] result = null;
		byte[] buffer = new byte[ 1 * 1024 ];
		try {
			try ( ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();) {
				int bytesRead = 0;
				while ( ( bytesRead = is.read( buffer ) ) != -1 ) {
					byteArrayOutputStream.write( buffer, 0, bytesRead );
				}
				// The stream passed in is closed only on success. If reading fails, the caller's
				// stream stays open and null is returned.
				is.close();
				byteArrayOutputStream.flush();
				result = byteArrayOutputStream.toByteArray();
			}
		} catch ( Exception e ) {
			GenLog.dumpException( e );
		}
		return result;
	}

	public static JSONObject readJsonFromFile( final File jsonFile ) throws JSONException, IOException {
		// The file is always decoded as UTF-8, which matches the encoding writeJsonToFile uses.
		String jsonString = new String( Files.readAllBytes( jsonFile.toPath() ), StandardCharsets.UTF_8 );
		return new JSONObject( jsonString );
	}

	// Writes to a temporary file first, then replaces the destination file.
	public static void writeJsonToFile( final JSONObject jso, final File destFile ) throws IOException {

		// The JSON is written completely to a sibling ".tmp" file and then moved over the
		// destination. Readers never see a half-written file. A leftover ".tmp" from an earlier
		// failed write is overwritten.
		File tmpFile = new File( destFile.getAbsolutePath() + ".tmp" );
		FileUtils.writeStringToFile( tmpFile, jso.toString(), "UTF-8" );

		Files.move( tmpFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING );

	}

	public static String getLt( final String inString ) {
		StringBuffer sb = new StringBuffer( inString.length() / 2 );

		for ( int ii = 0; ii < inString.length(); ii++ ) {
			// Only the characters at even positions are kept. For example, "abcde" gives "ace".
			if ( ii % 2 == 0 ) {
				sb.append( inString.charAt( ii ) );
			}
		}

		return sb.toString();
	}

	public static String getLt1( String inString ) {
		StringBuffer sb = new StringBuffer( inString.length() );

		for ( int ii = 0; ii < inString.length(); ii++ ) {
			char c = inString.charAt( ii );
			// Each character is shifted by its position modulo 5, so position 0 is unchanged and
			// position 4 is raised by 4.
			sb.append( ( char ) ( c + ( ii % 5 ) ) );
		}

		return sb.toString();
	}

	// Falls back to the last modification date if the creation time cannot be read.
	public static long getFileCreationDate( final File photoFile ) {
		try {
			Path p1 = photoFile.toPath();
			// Some file systems report the modification time here when they do not record a
			// creation time.
			BasicFileAttributes attr = Files.readAttributes( p1, BasicFileAttributes.class );
			FileTime t1 = attr.creationTime();
			return t1.toMillis();
		} catch ( Exception e ) {
			GenLog.dumpException( e );
			return photoFile.lastModified();
		}
	}

	/**
	 * Check, whether the specified path contains an alias of a resource root. If
	 * that is the case, the alias will be replaced by the path of the resource
	 * root.
	 * 
	 * @param path
	 *            Path that might start with the alias.
	 * @return An new path with replaced alias with resource root path.
	 */
	public static String normalizePathWithAlias( final String path ) {
		char sepChar = File.separatorChar;
		String pathNorm = path;
		// Both separator styles are first converted to the platform separator, so aliases given
		// with either '/' or '\' split the same way.
		if ( '/' == sepChar ) {
			pathNorm = StringUtil.substChars( path.toCharArray(), new char[][] { { '\\' } }, new char[][] { { '/' } } );
		} else {
			pathNorm = StringUtil.substChars( path.toCharArray(), new char[][] { { '/' } }, new char[][] { { '\\' } } );
		}
		// A lone "@" is not treated as an alias.
		if ( pathNorm.startsWith( "@" ) && pathNorm.length() > 1 ) {
			// Alias mode
			String newPath = pathNorm;
			String alias = null;
			String restPath = "";
			int slashIndex = pathNorm.indexOf( sepChar );
			// "@name" with no separator maps to the root itself. If the path starts with "@"
			// directly followed by a separator, alias stays null and the lookup receives null.
			if ( slashIndex < 0 ) {
				alias = pathNorm.substring( 1 );
			} else if ( slashIndex > 1 ) {
				alias = pathNorm.substring( 1, slashIndex );
				restPath = pathNorm.substring( slashIndex );
			}
			final String rootPath = PicApportProperties.getInstance().getRootForAlias( alias );
			// If the alias is unknown, the path is returned with its separators normalized but
			// still in its "@" form.
			if ( null != rootPath ) {
				// There is a alias defined
				if ( rootPath.endsWith( File.separator ) && restPath.startsWith( File.separator ) ) {
					// Remove leading separator in restPath to avoid double
					// separator
					if ( restPath.length() == 1 ) {
						restPath = "";
					} else {
						restPath = restPath.substring( 1 );
					}
				}
				newPath = rootPath + restPath;
			}
			pathNorm = newPath;
		}
		if ( GenLog.isTracelevel( 4 ) ) {
			GenLog.dumpDebugMessage( "PicApportUtil.normalizePathWithAlias in: " + path + " out: " + pathNorm );
		}
		return pathNorm;
	}

	/**
	 * Find an alias for a certain path and replace path with alias.
	 * 
	 * @param path
	 *            Complete path.
	 * @return New path with replaced resource root alias. If no alias could be
	 *         found, the input will be returned.
	 */
	public static final String createAliasSearchForPath( final String path ) {
		String newPath = path;
		// Replace root path with alias if possible.
		final Map<String, RootFolder> rootPathToFolderMap = PicApportProperties.getInstance()
				.getRootFoldersPathMap();
		// The first root path that is a prefix of the path wins. Overlapping roots therefore
		// depend on the iteration order of the map.
		for ( String rootPath : rootPathToFolderMap.keySet() ) {
			if ( path.startsWith( rootPath ) ) {
				newPath = createAliasSearchForRoot( rootPathToFolderMap.get( rootPath ), path );
				break;
			}
		}
		return newPath;
	}

	public static final String createAliasSearchForRootId( final String rootId, final String path ) {
		RootFolder rootFolder = ( RootFolder ) PicApportProperties.getInstance().getRootMap().get( rootId );
		return createAliasSearchForRoot( rootFolder, path );
	}

	private static final String createAliasSearchForRoot( final RootFolder rootFolder, final String path ) {
		String newPath = path;
		if ( null != rootFolder && rootFolder.hasAlias() ) {
			final String alias = "@" + rootFolder.getAlias();
			final String rootPath = getAbsolutePath( rootFolder.getFolder() );
			if ( null != alias && null != rootPath && path.startsWith( rootPath ) ) {
				// A path equal to the root maps to the bare alias. Otherwise the remainder after
				// the root is appended, and a separator is re-inserted when the root ends with
				// one.
				if ( path.length() == rootPath.length() ) {
					newPath = alias;
				} else {
					if ( rootPath.endsWith( File.separator ) ) {
						// The separator belongs to the root path, so it has to be added after the alias.
						newPath = alias + File.separator + path.substring( rootPath.length() );
					} else {
						newPath = alias + path.substring( rootPath.length() );
					}
				}
			}
		}
		if ( GenLog.isTracelevel( 4 ) ) {
			GenLog.dumpDebugMessage( "PicApportUtil.createAliasSearchForRoot in: " + path + " out: " + newPath + " rootFolder=" + ( null != rootFolder ? rootFolder.toString() : "null" ) );
		}
		return newPath;
	}

	@SuppressWarnings ( "nls" )
	public static final String hoursMinutesSecondsFromLongitude( final double longitude ) {
		return hoursMinutesSeconds( longitude, "E", "W" );
	}

	@SuppressWarnings ( "nls" )
	public static final String hoursMinutesSecondsFromLatitude( final double latitude ) {
		return hoursMinutesSeconds( latitude, "N", "S" );
	}

	// Formats as "degrees,decimalMinutes" followed by the direction character.
	@SuppressWarnings ( "nls" )
	private static final String hoursMinutesSeconds( double coordinate, final String posChar, final String negChar ) {
		final double absCoordinate = Math.abs( coordinate );
		final int hours = ( int ) absCoordinate;
		// The output uses decimal minutes, not seconds. For example, -12.5 gives "12,30.0W".
		final double minutes = ( absCoordinate - hours ) * 60;

		return "" + hours + "," + minutes + ( ( coordinate < 0 ? negChar : posChar ) );
	}

	public static Double decimalLatitudeFromXmpExifString( final String latitudeXmp ) {
		return decimalLatLngFromXmpExifString( latitudeXmp.trim()
				.toUpperCase(),
				new String[] { "N", "S" }, new double[] { 1.0, -1.0 } );
	}

	public static Double decimalLongitudeFromXmpExifString( final String longitudeXmp ) {
		return decimalLatLngFromXmpExifString( longitudeXmp.trim()
				.toUpperCase(),
				new String[] { "E", "W" }, new double[] { 1.0, -1.0 } );
	}

	@SuppressWarnings ( "nls" )
	private static final Double decimalLatLngFromXmpExifString( final String latitudeXmp, final String[] mapSPostix,
			final double[] mapSign ) {

		if ( null == latitudeXmp ) {
			return null;
		}

		try {
			// The postfix check and the split rely on upper case. A null check here would come too
			// late, because the public callers already dereference the string.
			String s = latitudeXmp.trim()
					.toUpperCase();
			double sign = 0.0;

			if ( s.endsWith( mapSPostix[ 0 ] ) ) {
				sign = mapSign[ 0 ];
			} else if ( s.endsWith( mapSPostix[ 1 ] ) ) {
				sign = mapSign[ 1 ];
			} else {
				throw new IllegalArgumentException( "Invalid postfix: " + s );
			}

			// The direction letter is dropped, and only the first comma splits degrees from
			// minutes. A further comma inside the minutes is then read as the decimal point. For
			// example, "48,30,5N" gives 48 + 30.5/60 = 48.508333.
			String[] degreesMinutes = s.substring( 0, s.length() - 1 )
					.split( "[,]", 2 );

			degreesMinutes[ 1 ] = StringUtil.substString( degreesMinutes[ 1 ], ",", "." );
			double referenceValue = Double.valueOf( degreesMinutes[ 0 ] ) + ( Double.valueOf( degreesMinutes[ 1 ] ) / 60d );

			return referenceValue * sign;
		} catch ( Exception e ) {
			if ( GenLog.isTracelevel( 4 ) ) {
				GenLog.dumpException( e );
			} else {
				GenLog.dumpExceptionError( "PicApportUtil.decimalLatLngFromXmpExifString", e );
			}
		}
		return null;
	}

	@SuppressWarnings ( 
	{ "nls", "javadoc" }	 )
	public static String getPathToJava() {
		return PicApport.getRestartHandler().getPathToJava();
	}

	
	
	/**
	 * Check, if the filename contains valid characters.
	 * If unallowed characters are being found, then an
	 * exception will be thrown. 
	 * @param filename The name to check.
	 * @throws RuntimeException if unallowed characters are in filename.
	 */
	public final static void checkValidFilename(final String filename) {
		// A name is rejected on the first forbidden character found. Control characters and
		// reserved device names are not checked.
		for ( String x : FORBIDDEN_FILENAME_CHARS ) {
		    if ( filename.contains( x ) ) {
		        throw new RuntimeException( "PicApportUtil.checkValidFilename: invalid character " + x + " in filename: " + filename );
		    }
		}
	}
}
