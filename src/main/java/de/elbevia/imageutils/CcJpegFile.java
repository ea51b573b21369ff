/*
 * Reads a JPEG file into an ordered list of segments, lets the caller replace or add the XMP
 * metadata packet, and rewrites the file from that list. readSegments opens the file read-write
 * under an exclusive lock and walks it marker by marker through Segment.createSegment, recording
 * only each segment's type, offset and lengths. The shared ByteBuffer and position let read, seek
 * and skipBytes serve both parsing and later copying. setCcXmpMeta either attaches a proxy to the
 * existing XMP APP segment or picks a segment after which a new one is inserted. writeSegments
 * must follow readSegments: it copies each segment's bytes from the still-open original, or lets a
 * proxy write them, into a temporary file that then replaces the original.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

public class CcJpegFile implements IccXMPDataFileHandler {

	/**
	 * Largest value the two-byte big-endian length field of a segment can hold; writeAPPSegment
	 * rejects any segment length at or above it.
	 */
	public final static int MAX_SEGMENT_SIZE = 0xFFFF;
	private static final boolean DEBUG_MODE = false;
	private static final int INPUT_BUFFER_SIZE = 8000;
	private static final int OUTPUT_BUFFER_SIZE = 8000;
	private Path originalFile;
	private String contentType;
	/**
	 * Sum of getBlockLenInFile over every segment added by addSegment, so it covers markers,
	 * length fields, scan data and any tail bytes; reset by clearSegments.
	 */
	private long binaryFileLenght = 0;
	/**
	 * Segments in file order. A non-empty list is what isLoaded treats as loaded, so close and
	 * clearSegments both put the object back into the unloaded state.
	 */
	private List<Segment> segmentList = new LinkedList<>();
	/**
	 * Kept open from readSegments until close because Segment.write copies segment bytes back out
	 * of the original file while writing.
	 */
	private RandomAccessFile randomOrig;
	private FileLock lock;
	/**
	 * Read-ahead window shared by seek and read; its position together with the channel position
	 * defines the next byte parsed or copied.
	 */
	private ByteBuffer buffer;
	private long currentPosition;
	/**
	 * Metadata given to setCcXmpMeta; written as a new APP segment after ccXmpMetaInsertAfter only
	 * when no XMP segment already exists.
	 */
	private CcXMPMetaData ccXmpMeta = null;
	private Segment ccXmpMetaInsertAfter = null;
	/**
	 * Set by scanSosSegment when the scan data runs to end of file without an FF D9 pair;
	 * readSegments then skips looking for tail bytes.
	 */
	private boolean hasMissingEOI = false;

	@SuppressWarnings("unused")
	private CcJpegFile() {
		// Not Instantiable
	}

	public CcJpegFile(Path path) throws IOException {
		super();
		if (path == null) {
			throw new NullPointerException("path");
		}
		if (Files.notExists(path)) {
			throw new IllegalArgumentException(
					"File does not exist: " + path.toAbsolutePath());
		}

		// probeContentType may return null when the platform cannot detect a type, so the
		// extension decides in that case; a mismatch is rejected before any parsing.
		String contentType = Files.probeContentType(path);
		if (contentType == null) {
			String f = path.toString().toLowerCase().trim();
			if (f.endsWith(".jpg") || f.endsWith(".jpeg")) {
				contentType = "image/jpeg";
			}
		}

		if (!"image/jpeg".equals(contentType)) {
			throw new IllegalArgumentException(
					"Wrong mime type: " + path.toRealPath() + ":"
							+ Files.probeContentType(path));
		}
		this.originalFile = path;
		this.contentType = contentType;
	}

	public CcJpegFile(File binaryFile) throws IOException {
		this(Paths.get(binaryFile.getAbsolutePath()));
	}

	@Override
	public String getContentType() {
		return this.contentType;
	}

	public long getBinaryFileLenght() {
		if (!isLoaded()) {
			throw new IllegalStateException("CcJpegFile must be loaded first");
		}
		return this.binaryFileLenght;
	}

	public boolean isLoaded() {
		return !this.segmentList.isEmpty();
	}

	@Override
	public void readSegmentMap() throws FileNotFoundException, IOException {
		this.readSegments();
	}

	/**
	 * Parses the whole file once; a second call without close fails. Segment.createSegment reads
	 * from the current position, so offset is tracked only to record where each segment starts,
	 * computed from the previous segment's start plus its length in the file. The first segment
	 * must be SOI, and after EOI any remaining bytes become one tail segment. A parse error clears
	 * the list and is rethrown as IOException; the file and lock remain open, and close still
	 * releases them because randomOrig is non-null.
	 */
	public final void readSegments() throws FileNotFoundException, IOException {
		if (isLoaded()) {
			throw new IOException("Is already loaded");
		}
		boolean eoi_found = false;
		long offset = 0;
		try {
			// Opened read-write so the channel can take an exclusive lock; tryLock returns null
			// when another process holds a lock, and a failure in this block releases what was
			// acquired before being wrapped.
			randomOrig = new RandomAccessFile(this.originalFile.toFile(), "rw");
			lock = randomOrig.getChannel().tryLock();

			if (lock == null) {
				throw new IOException("Cannot get exclusive access to file");
			}
			buffer = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
			seek(offset);
		} catch (Exception e) {
			if (lock != null && lock.isValid()) {
				lock.release();
			}
			if (randomOrig != null) {
				randomOrig.close();
			}
			throw new IOException(e);
		}
		try {
			// Each pass handles one marker; the loop ends once any returned segment is EOI, either
			// a bare marker or the one scanSosSegment appends after the scan data.
			while (!eoi_found) {
				Segment[] segments = Segment.createSegment(this, offset);
				if (offset == 0)
					segments[0].ensureMarker(Segment.M_SOI);
				for (Segment segment : segments) {
					this.addSegment(segment);
					// The next offset is where this segment ends: an SOI at 0 has block length 2,
					// so the following marker starts at 2.
					offset = segment.startOffset + segment.getBlockLenInFile();
					if (segment.type == Segment.M_EOI) {
						eoi_found = true;
					}
				}
				// When EOI was synthesised by scanSosSegment the file has already been read to its
				// end, so there is no tail to look for.
				if (eoi_found && !hasMissingEOI) {
					// Check for optional file tail data
					Segment tailSegment = Segment.createOptionalTailSegment(
							this, offset);
					if (tailSegment != null) {
						this.addSegment(tailSegment);
						offset += tailSegment.getBlockLenInFile();
					}
				}
			}
		} catch (Exception e) {
			this.clearSegments();
			throw new IOException(e);
		}

	}

	@Override
	public void close() throws IOException {
		// Closing the RandomAccessFile also releases the channel's lock; the segment list is
		// cleared even if close throws, which makes isLoaded false.
		if (this.isLoaded() || randomOrig != null) {
			try {
				if (randomOrig != null) {
					randomOrig.close();
				}
			} finally {
				randomOrig = null;
				lock = null;
				this.segmentList.clear();
			}
		}
	}

	/**
	 * The new XMP segment, if any, is written right after the chosen insertion segment. The
	 * original must stay open until the last segment is copied, so this.close runs only after the
	 * temporary stream is complete, and the move happens only once the lock is gone. On a failure
	 * while writing, the finally block closes the stream, deletes the temporary file and closes
	 * the original, leaving it as it was.
	 */
	@Override
	public void writeSegments() throws IOException, XMPException {
		if (!isLoaded()) {
			throw new IOException("Segments must be read first");
		}
		File fileToWrite = new File(
				this.originalFile.toFile().getAbsolutePath() + ".tmp");

		BufferedOutputStream bos = null;
		try {
			bos = new BufferedOutputStream(new FileOutputStream(fileToWrite),
					OUTPUT_BUFFER_SIZE);
			for (Segment segment : this.segmentList) {
				segment.write(bos);
				if (segment == this.ccXmpMetaInsertAfter
						&& this.ccXmpMeta != null) {
					this.ccXmpMeta.writeJpegSegment(bos);
				}

			}
			bos.close();
			bos = null;
			this.close();
			// ATOMIC_MOVE replaces the original in one step; on a file system that cannot do that,
			// Files.move throws and the original is not replaced.
			Files.move(Paths.get(fileToWrite.getAbsolutePath()),
					this.originalFile, StandardCopyOption.ATOMIC_MOVE,
					StandardCopyOption.REPLACE_EXISTING);
		} finally {
			try {
				if (bos != null) {
					bos.close();
					// Clean up temporally file
					if (fileToWrite.exists()) {
						fileToWrite.delete();
					}
				}
			} finally {
				// close random access file in any case
				this.close();
			}
		}
	}

	/**
	 * Finds the XMP packet by its APP segment name, accepting the namespace with or without the
	 * trailing slash, and parses the bytes after the name; returns null when there is no such
	 * segment.
	 */
	private XMPMeta getXMPMeta() throws IOException, XMPException {
		XMPMeta retVal = null;
		if (!this.isLoaded()) {
			throw new IOException("Segments must be read first");
		}

		AppSegment as = getAppSegmentByName(
				"http://ns.adobe.com/xap/1.0/",
				"http://ns.adobe.com/xap/1.0");
		if (as != null) {
			retVal = XMPMetaFactory.parseFromBuffer(as.getAppSegBytes());
		}

		return retVal;
	}

	/**
	 * Reads the XMP segment through the shared file position, so it works only between
	 * readSegments and writeSegments while the original is open.
	 */
	@Override
	public CcXMPMetaData getCcXmpMeta() throws XMPException, IOException {
		return new CcXMPMetaData(this.getXMPMeta());
	}

	/**
	 * An existing XMP segment gets the metadata as its proxy, so writeSegments emits it in place
	 * of the old bytes; passing null there clears the proxy and the old bytes are copied
	 * unchanged.
	 */
	@Override
	public void setCcXmpMeta(CcXMPMetaData xmpMeta) throws IOException {
		if (!this.isLoaded()) {
			throw new IOException("Segments must be read first");
		}
		this.ccXmpMeta = xmpMeta;
		this.ccXmpMetaInsertAfter = null;
		AppSegment as = getAppSegmentByName(
				"http://ns.adobe.com/xap/1.0/",
				"http://ns.adobe.com/xap/1.0");
		if (as != null) {
			as.setProxy(ccXmpMeta);
		} else {
			if (ccXmpMeta != null) {
				// The break only leaves the switch, so the loop runs to the end and the last SOI,
				// APP0 or APP1 wins: for SOI, APP0, APP1, DQT the new segment goes after APP1.
				// With no XMP segment and null metadata nothing is inserted.
				for (Segment s : this.segmentList) {
					switch (s.type) {
					case Segment.M_SOI:
					case Segment.M_APP_0:
					case Segment.M_APP_1:
						this.ccXmpMetaInsertAfter = s;
						break;
					}
				}
			}
		}

	}

	/**
	 * Runs the full cycle in the order the class needs: read, extract, let the updater change the
	 * metadata, hand it back, write. try-with-resources closes the file also when any step throws.
	 */
	public static void updateCcXmpMeta(File jpegFile,
			CcXMPUtils.CcXmpUpdater updater)
			throws IOException, XMPException {
		try (CcJpegFile jf = new CcJpegFile(jpegFile)) {
			jf.readSegments();

			CcXMPMetaData ccXmpMetaData = jf.getCcXmpMeta();
			updater.updateXmp(ccXmpMetaData);
			jf.setCcXmpMeta(ccXmpMetaData);

			jf.writeSegments();
		}
	}

	private void addSegment(Segment s) {
		this.segmentList.add(s);
		this.binaryFileLenght += s.getBlockLenInFile();
	}

	private void clearSegments() {
		this.segmentList.clear();
		this.binaryFileLenght = 0;
	}

	/**
	 * Skips by reading byte by byte so the shared buffer and position stay consistent; stops early
	 * at end of file and returns how many bytes were actually skipped.
	 */
	private int skipBytes(int n) throws IOException {
		int i;
		for (i = 0; i < n; i++) {
			int b = read();
			if (b == -1) {
				break;
			}
		}
		return i;
	}

	/**
	 * Positions the file and refills the buffer from there; used for the initial read and before
	 * copying or extracting each stored segment.
	 */
	private void seek(long offset) throws IOException {
		this.currentPosition = offset;
		this.randomOrig.seek(currentPosition);
		buffer.clear();
		this.randomOrig.getChannel().read(buffer);
		buffer.flip();
	}

	/**
	 * Returns the next byte as 0 to 255, or -1 at end of file. When the buffer is drained it is
	 * refilled from the channel, whose position sits right after the last fill, so repeated calls
	 * walk the file sequentially.
	 */
	private int read() throws IOException {
		int retVal = -1;
		for (;;) {
			if (buffer.hasRemaining()) {
				retVal = buffer.get() & 0xFF;
				currentPosition++;
				break;
			} else {
				buffer.clear();
				if (this.randomOrig.getChannel().read(buffer) == -1) {
					break;
				} else {
					buffer.flip();
				}
			}
		}
		return retVal;
	}

	/**
	 * Returns the first AppSegment in file order whose name equals any of the given names, or
	 * null.
	 */
	private AppSegment getAppSegmentByName(String... segmentNames) {
		for (Segment s : segmentList) {
			if (s instanceof AppSegment) {
				AppSegment as = (AppSegment) s;
				for (String segmentName : segmentNames) {
					if (segmentName.equals(as.getSegmentName())) {
						return as;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Writes FF, the marker byte, a big-endian length, the name, a zero byte and the data. The
	 * length counts itself (2), the name, its terminator (1) and the data: a 28-byte name with 100
	 * data bytes gives 131, written as 0 and 131.
	 */
	protected static void writeAPPSegment(BufferedOutputStream bos, int segNo,
			String segDescr, byte[] data)
					throws IOException, XMPException {
		byte[] descrBytes = segDescr.getBytes("UTF-8");
		int segLength = data.length + descrBytes.length + 2 + 1;
		if (segLength >= CcJpegFile.MAX_SEGMENT_SIZE) {
			throw new IOException("APP " + segDescr + " segment size greater than "
					+ CcJpegFile.MAX_SEGMENT_SIZE);
		}
		bos.write(Segment.M_FF);
		bos.write(segNo);
		bos.write(segLength / 256);
		bos.write(segLength % 256);
		bos.write(descrBytes);
		bos.write(0);
		bos.write(data);
	}

	/**
	 * Lets a segment's output be produced by other code instead of copying its bytes from the
	 * original file.
	 */
	protected interface SegmentProxy {
		void writeJpegSegment(BufferedOutputStream bos)
				throws IOException, XMPException;
	}

	/**
	 * Describes one stretch of the file by marker type, start offset and lengths; no segment bytes
	 * are held in memory. len is the value of the length field, which includes its own two bytes,
	 * extLen counts bytes after that such as scan data, and getBlockLenInFile adds the two marker
	 * bytes.
	 */
	protected static class Segment {
		// CcJpegFile file tail
		private static final int IM_FILE_TAIL = 0x10000;
		// 0xFF is used as a marker to make sure the start of segment
		protected static final int M_FF = 0xFF;
		// These following segment types use 0xFF prefix
		protected static final int M_SOF0 = 0xC0;
		protected static final int M_SOF1 = 0xC1;
		protected static final int M_SOF2 = 0xC2;
		protected static final int M_SOF3 = 0xC3;
		protected static final int M_SOF5 = 0xC5;
		protected static final int M_SOF6 = 0xC6;
		protected static final int M_SOF7 = 0xC7;
		protected static final int M_JPG = 0xC8;
		protected static final int M_SOF9 = 0xC9;
		protected static final int M_SOF10 = 0xCA;
		protected static final int M_SOF11 = 0xCB;
		protected static final int M_SOF13 = 0xCD;
		protected static final int M_SOF14 = 0xCE;
		protected static final int M_SOF15 = 0xCF;
		protected static final int M_DHT = 0xC4;
		protected static final int M_DAC = 0xCC;
		protected static final int M_RSTm0 = 0xD0;
		protected static final int M_RSTm1 = 0xD1;
		protected static final int M_RSTm2 = 0xD2;
		protected static final int M_RSTm3 = 0xD3;
		protected static final int M_RSTm4 = 0xD4;
		protected static final int M_RSTm5 = 0xD5;
		protected static final int M_RSTm6 = 0xD6;
		protected static final int M_RSTm7 = 0xD7;
		// Start of Image (image is JPEG or JFIF if APP0 segment is present)
		protected static final int M_SOI = 0xD8;
		// End of Image
		protected static final int M_EOI = 0xD9;
		protected static final int M_SOS = 0xDA;
		protected static final int M_DQT = 0xDB;
		protected static final int M_DNL = 0xDC;
		protected static final int M_DRI = 0xDD;
		protected static final int M_DHP = 0xDE;
		protected static final int M_EXP = 0xDF;
		// Reserved for application segments
		protected static final int M_APP_0 = 0xE0;
		protected static final int M_APP_1 = 0xE1;
		protected static final int M_APP_2 = 0xE2;
		protected static final int M_APP_3 = 0xE3;
		protected static final int M_APP_4 = 0xE4;
		protected static final int M_APP_5 = 0xE5;
		protected static final int M_APP_6 = 0xE6;
		protected static final int M_APP_7 = 0xE7;
		protected static final int M_APP_8 = 0xE8;
		protected static final int M_APP_9 = 0xE9;
		protected static final int M_APP_A = 0xEA;
		protected static final int M_APP_B = 0xEB;
		protected static final int M_APP_C = 0xEC;
		protected static final int M_APP_D = 0xED;
		protected static final int M_APP_E = 0xEE;
		protected static final int M_APP_F = 0xEF;
		// Reserved for JPEG extension segments
		protected static final int M_JPG_0 = 0xF0;
		protected static final int M_JPG_1 = 0xF1;
		protected static final int M_JPG_2 = 0xF2;
		protected static final int M_JPG_3 = 0xF3;
		protected static final int M_JPG_4 = 0xF4;
		protected static final int M_JPG_5 = 0xF5;
		protected static final int M_JPG_6 = 0xF6;
		protected static final int M_JPG_7 = 0xF7;
		protected static final int M_JPG_8 = 0xF8;
		protected static final int M_JPG_9 = 0xF9;
		protected static final int M_JPG_A = 0xFA;
		protected static final int M_JPG_B = 0xFB;
		protected static final int M_JPG_C = 0xFC;
		protected static final int M_JPG_D = 0xFD;
		// CcJpegFile comment segment
		protected static final int M_COM = 0xFE;
		// following markers are not in use:
		private static final int M_TEM = 0x01;
		/**
		 * Bytes in this range are reported as Reserved by getMarkerText instead of being rejected.
		 */
		private static final int M_RES_START = 0x02;
		private static final int M_RES_END = 0xBF;

		protected CcJpegFile ccJpg;
		protected int type;
		/**
		 * startOffset is where write starts copying the segment from the original file.
		 */
		protected long len, startOffset, extLen;
		protected String segmentName;
		/**
		 * When set, write delegates to it; used for the replaced XMP packet and for a missing EOI.
		 */
		protected SegmentProxy proxy = null;

		private Segment(CcJpegFile ccJpg, int type, long len, long startOffset)
				throws IOException {
			this(ccJpg, type, len, startOffset, 0, null);
		}

		private Segment(CcJpegFile ccJpg, int type, long len, long startOffset,
				String segmentName) throws IOException {
			this(ccJpg, type, len, startOffset, 0, segmentName);
		}

		private Segment(CcJpegFile ccJpg, int type, long len, long startOffset,
				long extLen) throws IOException {
			this(ccJpg, type, len, startOffset, extLen, null);
		}

		private Segment(CcJpegFile ccJpg, int type, long len, long startOffset,
				long extLen, String segmentName)
						throws IOException {
			super();

			this.ccJpg = ccJpg;
			this.type = type;
			this.len = len;
			this.extLen = extLen;
			this.startOffset = startOffset;
			this.segmentName = segmentName;
		}

		protected String getSegmentName() {
			return hasSegmentName() ? this.segmentName : "";
		}

		protected boolean hasSegmentName() {
			return this.segmentName != null;
		}

		/**
		 * Copies getBlockLenInFile bytes starting at startOffset; seeking first is needed because
		 * the shared position is wherever the last read left it.
		 */
		private void write(BufferedOutputStream bos)
				throws IOException, XMPException {
			if (this.proxy != null) {
				this.proxy.writeJpegSegment(bos);
			} else {
				this.ccJpg.seek(this.startOffset);
				for (long i = 0; i < this.getBlockLenInFile(); i++) {
					int b = this.ccJpg.read();
					bos.write(b);
				}
			}

		}

		protected void setProxy(SegmentProxy proxy) {
			this.proxy = proxy;
		}

		/**
		 * Reads one marker at the current position and returns the segments it produces: one for
		 * most markers, two for SOS.
		 */
		private static Segment[] createSegment(CcJpegFile ccJpg, long offset)
				throws IOException {
			Segment[] retVal;
			long len;
			int b = ccJpg.read();

			if (b != M_FF) {
				throw new IOException(
						"FF expected. Found " + Integer.toHexString(b)
								+ " instead on filePos="
								+ Long.toHexString(offset));
			} else {
				b = ccJpg.read();
			}
			// ----------------------------------
			// Skip prefix 0xFF's.
			// ----------------------------------
			while (b == M_FF) {
				b = ccJpg.read();
				offset++;
			}

			// getMarkerText also validates: any byte it does not know, such as 0x00, makes it
			// throw.
			String typeText = Segment.getMarkerText(b);
			if (DEBUG_MODE) {
				System.out.println(
						"markerText=" + typeText + " <b=" + b + "> " + typeText);
			}
			// RST, SOI and EOI are bare two-byte markers without a length field, so they become
			// zero-length segments and nothing more is read.
			if ((b >= Segment.M_RSTm0 && b <= Segment.M_RSTm7)
					|| b == Segment.M_SOI || b == Segment.M_EOI) {
				// ----------------------------------
				// No more data
				// Assume that it is an handled and valid jpeg file
				// ----------------------------------
				retVal = new Segment[] {
						new Segment(ccJpg, b, 0, offset) };
			} else if (b == Segment.M_SOS) {
				// ----------------------------------
				// SOS_SEG -> SOS_HEADER, SOS_DATA
				// ----------------------------------
				retVal = scanSosSegment(ccJpg, offset);
			} else {
				// ----------------------------------
				// Get data length (including itself)
				// ----------------------------------
				len = getSegmentLen(ccJpg);

				// ----------------------------------
				// APP0_SEG -> APP0_HEADER, APPn_DATA
				// ----------------------------------
				if (b >= Segment.M_APP_0 && b < Segment.M_APP_F) {
					// Only APP0 to APP14 are scanned for a name; other markers, APP15 included,
					// are skipped as opaque data.
					retVal = new Segment[] {
							scanAppSegment(b, (int)len, offset, ccJpg) };
				} else {
					// The length field has already been consumed, so len - 2 bytes remain: a DQT
					// with length 67 skips 65 bytes.
					skip(ccJpg, (int)(len - 2));
					retVal = new Segment[] {
							new Segment(ccJpg, b, len, offset) };
				}
			}
			return retVal;
		}

		/**
		 * Reads up to the first zero byte as the segment name, then skips the rest of the data.
		 * lenOfName counts the name and its terminator: Exif followed by zero gives 5. If no zero
		 * byte appears, or the name is empty, the name is null and lenOfName stays 0.
		 */
		private static AppSegment scanAppSegment(int type, int len, long offset, CcJpegFile ccJpg) throws IOException {
			int dataLen = len - 2;
			int extLen = dataLen;
			int lenOfName = 0;
			String segName = null;
			try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
				while (dataLen > 0) {
					int b = ccJpg.read();
					--dataLen;
					--extLen;
					if (b == 0) {
						if (bos.size() > 0) {
							try {
								segName = bos.toString(StandardCharsets.UTF_8.name());
							} catch (UnsupportedEncodingException ignored) {
								try {
									segName = bos.toString(StandardCharsets.US_ASCII.name());
								} catch (UnsupportedEncodingException ignored2) {
									// Nothing to do
								}
							}
						}
						if (segName != null) {
							lenOfName = bos.size() + 1;
						}
						break;
					} else {
						bos.write(b);
					}
				}
			}
			// extLen has been decremented for every byte read, so this skips exactly the remainder
			// of the segment.
			skip(ccJpg, extLen);
			return new AppSegment(ccJpg, type, len, offset, segName, lenOfName);
		}

		/**
		 * Big-endian: bytes 0x01 and 0x2C give 300.
		 */
		private static int getSegmentLen(CcJpegFile ccJpg) throws IOException {
			return ccJpg.read()
					* 256
					+ ccJpg.read();
		}

		private static void skip(CcJpegFile ccJpg, int extLen) throws IOException {
			ccJpg.skipBytes(extLen);
		}

		/**
		 * Counts every byte left after EOI; they become one IM_FILE_TAIL segment whose block
		 * length is just len, since it has no marker.
		 */
		private static Segment createOptionalTailSegment(CcJpegFile ccJpg, long offset)
				throws IOException {
			Segment retVal = null;
			int len = 0;
			while (ccJpg.read() != -1) {
				len++;
			}
			if (len > 0) {
				retVal = new Segment(ccJpg, IM_FILE_TAIL, len, offset);
			}

			return retVal;
		}

		/**
		 * Skips the scan header by its length field, then reads entropy-coded data until an FF
		 * followed by D9. foundFF stays set across repeated FF bytes and is cleared by any other
		 * byte, so stuffed FF 00 pairs do not end the scan. blockLength counts every byte read
		 * after the header, including the FF D9 when found.
		 */
		private static Segment[] scanSosSegment(CcJpegFile ccJpg,
				long offset) throws IOException {
			Segment[] retVal;
			long blockLength = 0;
			int b;
			boolean isEoi = false;
			boolean foundFF = false;
			long dataLen = getSegmentLen(ccJpg);
			skip(ccJpg, (int)(dataLen - 2));
			while ((b = ccJpg.read()) >= 0) {
				blockLength++;
				if (b == M_FF) {
					foundFF = b == M_FF;
					continue;
				} else if (b == M_EOI && foundFF) {
					isEoi = (b == M_EOI);
					break;
				}
				foundFF = false;
			}
			// With EOI found, the scan's extLen excludes the final FF D9, which become a separate
			// EOI segment: the SOS block spans 2 + dataLen + blockLength - 2 bytes from offset, so
			// EOI starts at offset + dataLen + blockLength.
			if (isEoi) {
				ccJpg.hasMissingEOI = false;
				retVal = new Segment[] {
						new Segment(ccJpg, M_SOS, dataLen, offset,
								(blockLength - 2)),
						new Segment(ccJpg, M_EOI, 0, offset
								+ dataLen + blockLength)
				};
			} else {
				// Without EOI the scan keeps every byte read and the EOI segment gets a proxy that
				// emits FF D9, so the rewritten file gains the marker.
				ccJpg.hasMissingEOI = true;
				Segment segment = new Segment(ccJpg, M_EOI, 0, offset
						+ dataLen + blockLength);
				// The EOI marker is missing in the file, so write it explicitly
				segment.setProxy(new SegmentProxy() {
					public void writeJpegSegment(BufferedOutputStream bos)
							throws IOException, XMPException {
						bos.write(Segment.M_FF);
						bos.write(Segment.M_EOI);
					}

				});
				retVal = new Segment[] {
						new Segment(ccJpg, M_SOS, dataLen, offset,
								blockLength),
						segment
				};
			}

			return retVal;

		}

		/**
		 * Used for the first marker, which must be SOI; otherwise the file is rejected.
		 */
		private void ensureMarker(int markerExpected)
				throws IOException {
			if (type != markerExpected) {
				String msg = String.format(
						"Marker loaded was 0x%x expected was 0x%x", type,
						markerExpected);
				throw new IOException(msg);
			}
		}

		/**
		 * Marker bytes plus length-field value plus extra data: SOI gives 2, a DQT with length 67
		 * gives 69. The file tail has no marker, so nothing is added for it.
		 */
		private long getBlockLenInFile() {
			return (IM_FILE_TAIL == type) ? (this.len + this.extLen)
					: 2 + this.len + this.extLen;
		}

		/**
		 * Names a marker for debug output and throws for bytes that are neither reserved nor
		 * known, which stops readSegments on such data.
		 */
		private static String getMarkerText(int marker) throws IOException {
			if (marker >= M_RES_START && marker <= M_RES_END) {
				return "Reserved";
			} else if (marker >= M_APP_0 && marker <= M_APP_F) {
				return "APP" + (marker - M_APP_0);
			} else if (marker >= M_JPG_0 && marker <= M_JPG_D) {
				return "JPG" + (marker - M_JPG_0);
			}
			switch (marker) {
			case M_SOI:
				return "SOI";
			case M_DQT:
				return "DQT";
			case M_SOF0:
				return "SOF0";
			case M_SOF1:
				return "SOF1";
			case M_SOF2:
				return "SOF2";
			case M_SOF3:
				return "SOF3";
			case M_SOF5:
				return "SOF5";
			case M_SOF6:
				return "SOF6";
			case M_SOF7:
				return "SOF7";
			case M_JPG:
				return "JPG";
			case M_SOF9:
				return "SOF9";
			case M_SOF10:
				return "SOF10";
			case M_SOF11:
				return "SOF11";
			case M_SOF13:
				return "SOF13";
			case M_SOF14:
				return "SOF14";
			case M_SOF15:
				return "SOF15";
			case M_DHT:
				return "DHT";
			case M_DAC:
				return "DAC";
			case M_EOI:
				return "EOI";
			case M_DNL:
				return "DNL";
			case M_DRI:
				return "DRI";
			case M_DHP:
				return "DHP";
			case M_EXP:
				return "EXP";
			case M_SOS:
				return "SOS";
			case M_RSTm0:
				return "RSTm0";
			case M_RSTm1:
				return "RSTm1";
			case M_RSTm2:
				return "RSTm2";
			case M_RSTm3:
				return "RSTm3";
			case M_RSTm4:
				return "RSTm4";
			case M_RSTm5:
				return "RSTm5";
			case M_RSTm6:
				return "RSTm6";
			case M_RSTm7:
				return "RSTm7";
			case M_COM:
				return "COM";
			case M_TEM:
				return "TEM";
			case IM_FILE_TAIL:
				return "NON-STANDARD file-tail";
			default:
				throw new IOException(
						"Invalid marker: " + Integer.toHexString(marker));
			}

		}
	}

	/**
	 * An APP segment that also remembers how many bytes its zero-terminated name took, so the
	 * payload can be located.
	 */
	protected static class AppSegment extends Segment {
		private int lenNameBytes;

		private AppSegment(CcJpegFile ccJpg, int type, long len, long startOffset,
				String segmentName, int lenNameBytes) throws IOException {
			super(ccJpg, type, len, startOffset, segmentName);
			this.lenNameBytes = lenNameBytes;
		}

		private int getLenNameBytes() {
			return this.lenNameBytes;
		}

		/**
		 * For the XMP name of 28 characters, lenNameBytes is 29, so the payload starts 33 bytes
		 * after startOffset and is len - 29 - 2 bytes long.
		 */
		private byte[] getAppSegBytes() throws IOException {
			byte[] retVal;
			// Skip marker, length field and the zero terminated segment name
			ccJpg.seek(this.startOffset + this.lenNameBytes
					+ 4);

			retVal = new byte[(int)(len - lenNameBytes - 2)];

			for (int i = 0; i < retVal.length; i++) {
				retVal[i] = (byte)(ccJpg.read() & 0xFF);
			}

			return retVal;
		}
	}
}
