/*
 * Reads the top-level boxes of an MP4 file into an in-memory list of segments (offset, lengths,
 * type), recognises the XMP box as a "uuid" box whose data starts with UUID_XMP, and lets callers
 * read or replace that XMP packet. The constructor checks the path and content type;
 * readSegmentMap opens and locks the file and loadSegments walks box headers until a negative
 * length comes back. getCcXmpMeta and setCcXmpMeta work on the loaded list; writeSegments streams
 * every segment into a ".tmp" file, closes the original and moves the copy over it. When a
 * replaced XMP box changes size and lies before "mdat", the "moov" box is copied with its
 * stco/co64 chunk offsets shifted by that size difference. All reads go through one shared buffer
 * and currentPosition, so a seek must come before each group of reads.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;

import net.brarara.util.GenLog;

import org.bouncycastle.util.Arrays;

public class CcVideoFileMp4 implements IccXMPDataFileHandler   {
	public static final int MAX_SEGMENT_SIZE = 65535;
	protected static final boolean DEBUG_MODE = false;
	private static final int INPUT_BUFFER_SIZE = 10000;
	private static final int OUTPUT_BUFFER_SIZE = 10000;

	private String contentType;
	/**
	 * Top-level boxes in file order; a non-empty list is what counts as loaded.
	 */
	protected SegmentList      segmentList    = new SegmentList();
	/**
	 * Set by segmentAdded to the most recently added XMP segment; getXmpBytes reads through it.
	 */
	private Segment            xmpSegment     = null;
	private Path originalFile;
	private RandomAccessFile   randomOrig;
	private FileLock lock;
	private ByteBuffer buffer;

	/**
	 * Absolute file offset of the next byte read() returns; set by seek and advanced once per
	 * byte.
	 */
	protected long             currentPosition = 0;

	/**
	 * Compared with the first 16 data bytes of each "uuid" box to spot XMP, and written ahead of
	 * new XMP bytes.
	 */
	protected final static byte[] UUID_XMP = new byte[]{
		(byte) 0xbe, 
		(byte) 0x7a, 
		(byte) 0xcf, 
		(byte) 0xcb, 
		(byte) 0x97, 
		(byte) 0xa9, 
		(byte) 0x42, 
		(byte) 0xe8, 
		(byte) 0x9c, 
		(byte) 0x71, 
		(byte) 0x99, 
		(byte) 0x94, 
		(byte) 0x91, 
		(byte) 0xe3, 
		(byte) 0xaf, 
		(byte) 0xac};


	
	/**
	 * Leaves originalFile unset, so a subclass must call setOriginalFile before readSegmentMap,
	 * which dereferences it.
	 */
	protected CcVideoFileMp4(){	}
	
	public CcVideoFileMp4(Path path) throws IOException {
		if (path == null)
			throw new NullPointerException("path");
		else if (Files.notExists(path))
			throw new IllegalArgumentException("File does not exist: " + path.toRealPath());
		else {
			// probeContentType can return null for extensions the platform does not know, hence
			// the extension fallback below.
			String contentType = Files.probeContentType(path);
			// File Endungen wie .4m4 werden von Java nicht erkannt => handmade evaluation
			if (contentType == null) {
				String path0 = path.toString().toLowerCase().trim();
				if (path0.endsWith(".mp4") || path0.endsWith(".m4v"))
					contentType = "video/mp4";
			}
			// Anything other than video/mp4, including a still-null type, is rejected here.
			if (!"video/mp4".equals(contentType))
				throw new IllegalArgumentException("Wrong mime type: " + path.toRealPath() + ":" + Files.probeContentType(path));
			else {
				this.setOriginalFile(path, contentType);
			}
		}
	}

	
	protected void setOriginalFile(Path originalFile, String contentType) {
		this.originalFile = originalFile;
		this.contentType = contentType;
	}

	@Override
	public String getContentType(){
		return this.contentType;
	}
	
	
	/**
	 * Sum of getTotalLen over all segments, plus any size change from a replaced XMP box.
	 */
	public long getCalculatedFileLenght(){
		if (!isLoaded()) throw new IllegalStateException("CcVideoFile must be loaded first");
		return segmentList.getCalculatedFileLenght();
	}

	public boolean isLoaded(){
		return this.segmentList.isLoaded();
	}

	@Override
	public void readSegmentMap() throws FileNotFoundException, IOException {
		// A second load without close would append boxes to the existing list.
		if (isLoaded()) throw new IOException("SegmentMap is already loaded");
		try {
			this.randomOrig = new RandomAccessFile(this.originalFile.toFile(), "rw");
			// tryLock returns null when another program holds an overlapping lock, which is turned
			// into an IOException.
			this.lock = this.randomOrig.getChannel().tryLock();
			if (this.lock==null) 
				throw new IOException("Cannot get exclusive access to file");
			else{
				this.buffer = ByteBuffer.allocate(INPUT_BUFFER_SIZE);
				// Primes the buffer at offset 0 so loadSegments starts reading the first box
				// header.
				this.seek(0);
			}
		} catch (Exception e) {
			// Undoes the partial open so a failed lock or read does not leave the file handle
			// behind.
			if ( this.lock != null && this.lock.isValid()  ){		
				this.lock.release();
			}
			if ( this.randomOrig != null ){	
				this.randomOrig.close();
			}
			throw new IOException(e);
		}

		try {
			this.segmentList.loadSegments();
			// Boxes must tile the file exactly; three stray trailing bytes make
			// readInt4ByteBigEndian return -1, the loop ends, and the computed length is three
			// short of the file length.
			if (segmentList.getCalculatedFileLenght() != randomOrig.length())
				throw new IOException("Calculated length " + segmentList.getCalculatedFileLenght() + " != file length " + this.randomOrig.length());
		} catch (Exception e) {
		  // Empties the list so isLoaded stays false; the file remains open and locked until
		  // close, which still runs because randomOrig is non-null.
		  this.segmentList.clearSegments();
			throw new IOException(e);
		}

	}

	@Override
	public void close() throws IOException {
		// Runs when boxes are loaded or a file is open; the finally resets all state even if
		// closing throws, so repeated calls are harmless.
		if (isLoaded() || null != this.randomOrig)
		try {
			if (null != this.randomOrig)
				this.randomOrig.close();
		}finally{
			this.randomOrig = null;
			this.lock=null;
			this.segmentList.clear();
			this.xmpSegment=null;
		}
	}

	@Override
	public void writeSegments() throws IOException, XMPException {
		if (!this.isLoaded()) throw new IOException("Segments must be read first");
		else{
			// Temporary copy sits next to the original with ".tmp" appended to its full path.
			File target = new File(this.originalFile.toFile().getAbsolutePath() + ".tmp");
			BufferedOutputStream bos = null;
			try {
				bos = new BufferedOutputStream(new FileOutputStream(target), OUTPUT_BUFFER_SIZE);
				// Unchanged segments are copied from the still-open original, so it must not be
				// closed before this returns.
				this.segmentList.write(bos);
				bos.close(); bos = null;
				// Closes the original, which releases its lock, before the move replaces it.
				this.close();
				
				Files.move(Paths.get(target.getAbsolutePath()), this.originalFile,  
						StandardCopyOption.ATOMIC_MOVE,  StandardCopyOption.REPLACE_EXISTING);
				
			}	finally	{
				try {
					// bos is still non-null only when writing failed, in which case the partial
					// temporary file is deleted.
					if (null != bos){
						bos.close();
						if (target.exists())
							target.delete();
					}
				}	finally	{  this.close();  }
			}
		}	
	}

	protected void writeSegment(Segment segment, BufferedOutputStream bos) throws IOException {
		// Only "moov" holds the chunk offset tables, so only it needs rewriting when media data
		// moves.
		if ( "moov".equals(segment.getSegmentType()) && this.isChunkOffsetShiftRequired())
			copyMoovWithShift(bos, segment);
		else
			segment.write(bos);
	}


	@Override
	public CcXMPMetaData getCcXmpMeta() throws XMPException, IOException {
		CcXMPMetaData result = null;
		// Pending replacement bytes take priority over the file, so this reflects an unsaved
		// setCcXmpMeta; without XMP a wrapper around null is returned.
		if (null != this.getXmpBytes()){
			XMPMeta meta = XMPMetaFactory.parseFromBuffer(this.getXmpBytes());
			result = new CcXMPMetaData(meta);
		}
		else
			result =  new CcXMPMetaData(null);

		return result;
	}
	/**
	 * A 32-bit box length of 1 means a 64-bit length follows the type; protected so subclasses can
	 * change the rule.
	 */
	protected boolean testLenForLargeLen(long len){
		return len == 1l;
	}
	
	@Override
	public void setCcXmpMeta(final CcXMPMetaData ccXmpMeta) throws IOException, XMPException {
		if (ccXmpMeta == null)
			throw new NullPointerException("ccXmpMeta");
		if (!this.isLoaded())
			throw new IOException("Segments must be read first");
		else{
			// Serialises now; updateXmpSegment either overwrites the existing XMP segment in
			// place, which xmpSegment still points to, or appends this one, which segmentAdded
			// then records.
			Segment xmpSegment = new Segment(ccXmpMeta);
		  this.segmentList.updateXmpSegment(xmpSegment);
		}
	}

	protected void segmentAdded(Segment segment) throws IOException{
		if ( segment.isXmp()   )
			this.xmpSegment = segment;	
	}


	protected boolean hasXmpData()  throws IOException {
	  return null != this.xmpSegment;
	}

	protected byte[] getXmpBytes()  throws IOException {
		byte[] result = null;
		if ( this.hasXmpData() ) {
			if (null != this.xmpSegment.ccXmpMetaBytesForUpdate)
				return this.xmpSegment.ccXmpMetaBytesForUpdate;
			// Packet length excludes the 16-byte UUID: a dataLen of 1016 reads 1000 bytes from
			// startOffsetData + 16.
			long xmpLen = this.xmpSegment.dataLen - UUID_XMP.length;
			if (xmpLen < 0 || xmpLen > Integer.MAX_VALUE)
				throw new IOException("Invalid XMP segment length: " + this.xmpSegment.dataLen);
			this.seek(this.xmpSegment.startOffsetData + UUID_XMP.length);
			result = this.readBytes((int) xmpLen);
		}
		return result;
	}

	/**
	 * Moves the file pointer and refills the buffer with up to INPUT_BUFFER_SIZE bytes from there,
	 * discarding anything buffered.
	 */
	protected void seek(long position) throws IOException {
	    this.currentPosition = position;
		  this.randomOrig.seek(this.currentPosition);
		  this.buffer.clear();
		  this.randomOrig.getChannel().read(buffer);
		  this.buffer.flip();
	}


	/**
	 * Returns the next byte as 0..255, refilling the buffer from the channel when empty, and -1 at
	 * end of file.
	 */
	protected int  read()	throws IOException{
		while (true) {
				if (buffer.hasRemaining()) {
					currentPosition++;
					return buffer.get() & 0xFF;
				}
				buffer.clear();
				int read = randomOrig.getChannel().read(buffer);
				if (read==-1)
					return -1;
				buffer.flip();
		} 
	}	
	
	/**
	 * ISO-8859-1 maps each byte to exactly one char, so the type is always four characters; a read
	 * past end of file yields 0xFF bytes.
	 */
	protected String readSegmentType()  throws IOException {
		byte result[] = new byte[4];
		for (int i=0; i<result.length; i++)
			result[i] = (byte) ( (this.read())  & (0xff) ) ;
		return new String(result, "ISO-8859-1");
	}

	/**
	 * Returns -1 if the file ends inside the value, and any exception is logged and also yields
	 * -1; lengths of 2^31 or more come back negative too, which callers treat as the end.
	 */
	protected final int readInt4ByteBigEndian() throws IOException  {
	int result = -1;
	try {
      byte  n[] = new byte[4];
      for (int i=0; i<n.length; i++){
	  		int read = this.read();
	  		if (read== -1) return -1;
	  		else
	  			n[i] = (byte) (read  & (0xff)) ;
      }
      // Bytes 00 00 01 2C give 300; the masks strip the sign extension of the lower three bytes.
      result =   ( n[0]<<24) | ( n[1]<<16) & (0xff0000) |
               ( n[2]<< 8) & (0xff00) | (n[3]) & (0xff) ;
    } catch (Exception e) {
      GenLog.dumpException(e);
    }
    return result;
	}

	protected final long readLong8ByteBigEndian()    throws IOException {
		long result = -1;
		try {
	      byte  n[] = new byte[8];
	      for (int i=0; i<n.length; i++){
		  		int read = this.read();
		  		if (read== -1) return -1;
		  		else
		  			n[i] = (byte) (read  & (0xff)) ;
	      }
	      // Each byte is widened and masked before shifting so a byte like 0x80 does not smear
	      // ones into the upper bits.
	      result =   (((long) n[0] & 0xFF) << 56) | (((long) n[1] & 0xFF) << 48) |
	    		  (((long) n[2] & 0xFF) << 40) | (((long) n[3] & 0xFF) << 32) |
	    		  (((long) n[4] & 0xFF) << 24)  | (((long) n[5] & 0xFF) << 16) |
	    		  (((long) n[6] & 0xFF) << 8)   | ((long) n[7] & 0xFF);
	    } catch (Exception e) {
	      GenLog.dumpException(e);
	    }
	    return result;
	}	
	
	/**
	 * Unlike the number readers, end of file here is an error rather than -1.
	 */
	protected final byte[]  readBytes(int len) throws IOException {
		byte result[] = new byte[len];
		for (int i=0; i<result.length; i++) {
			int read = this.read();
			if (read == -1)
				throw new IOException("Try to read after EOF");
			result[i] = (byte) (read  & (0xff)) ;
		}
		return result;
	}

	/**
	 * Writes the low 32 bits of number, most significant first: 300 becomes 00 00 01 2C.
	 */
	protected final byte[]  intToBigEndian(long number) {
		byte[] byteSegLen = new byte[4];
		byteSegLen[0] = (byte) (( number >> 24 ) & 0xFF);
		byteSegLen[1] = (byte) (( number >> 16 ) & 0xFF);
		byteSegLen[2] = (byte) (( number >>  8 ) & 0xFF);
		byteSegLen[3] = (byte) ( number & 0xFF);
		return byteSegLen;
	}

	protected final byte[]  longToBigEndian(long number) {
		byte[] byteSegLen = new byte[8];
		byteSegLen[0] = (byte) (( number >> 56 ) & 0xFF);
		byteSegLen[1] = (byte) (( number >> 48 ) & 0xFF);
		byteSegLen[2] = (byte) (( number >> 40 ) & 0xFF);
		byteSegLen[3] = (byte) (( number >> 32 ) & 0xFF);
		byteSegLen[4] = (byte) (( number >> 24 ) & 0xFF);
		byteSegLen[5] = (byte) (( number >> 16 ) & 0xFF);
		byteSegLen[6] = (byte) (( number >>  8 ) & 0xFF);
		byteSegLen[7] = (byte) ( number & 0xFF);
		return byteSegLen;
	}


	protected long getShiftValueForChunkOffsets(){
		return this.segmentList.shiftValueForChunkOffsets;
	}

	protected boolean isChunkOffsetShiftRequired(){
		
		// Offsets need shifting only when the XMP size changed and that box sits before mdat; only
		// then does the media data move in the new file.
		return ( this.getShiftValueForChunkOffsets() != 0   &&   this.xmpIsBeforeMdat()  );
					 
	}

	private boolean xmpIsBeforeMdat(){
		return this.segmentList.mdatIsBehindXmp;
	}

/*
    moov Track Container

       Track

      		Media

        		Media Information
        			Sample Table
               		Chunk Offset


 */
		private void copyMoovWithShift(BufferedOutputStream bos, Segment segment) throws IOException {
						// Re-reads the moov header from the original because the copy must start
						// at its size field.
						this.seek(segment.startOffset);
						long segLen  =    readInt4ByteBigEndian() ;
						String segName =  readSegmentType() ;
						// A length of 1 (64-bit size) or 0 (extends to end of file) cannot be
						// walked with the 32-bit end calculation below.
						if ( segLen <= 1 )
							throw new IOException("moov segment with 64 bits len not supported.");
						else
							this.doDeepTrackCopyWithShift(segName, segName, segLen, bos, this.getShiftValueForChunkOffsets());
		}

		protected void doDeepTrackCopyWithShift(String fullSegmentName, String segmentName, long initialSegLen, BufferedOutputStream bos, long shiftValue) throws IOException {
			bos.write( this.intToBigEndian(initialSegLen));
			bos.write(segmentName.getBytes("ISO-8859-1"));
			// currentPosition already points past this box's header, so this is the offset where
			// its children end.
			long endPosition = this.currentPosition + (initialSegLen - CcVideoFileQuicktime.MOOVSEG_SUB_ELEMENT_HEADER_LEN);
			do {
				long segLen =  this.readInt4ByteBigEndian() ; 
				if ( segLen < CcVideoFileQuicktime.MOOVSEG_SUB_ELEMENT_HEADER_LEN )
					throw new IOException("Invalid segment length " + segLen + " in " + fullSegmentName);
				String segName = this.readSegmentType() ;
				// These containers lie on the path from trak to the chunk offset tables and are
				// walked recursively; every other child is copied unchanged.
				if (    "trak".equals(segName)
						|| "mdia".equals(segName)
						|| "minf".equals(segName)
						|| "stbl".equals(segName) )
					this.doDeepTrackCopyWithShift(fullSegmentName + "/" + segName, segName,segLen, bos, shiftValue);
				else {
					bos.write(this.intToBigEndian(segLen));
					bos.write(segName.getBytes("ISO-8859-1"));
					if ( "stco".equals(segName) || "co64".equals(segName) ) {
						boolean is64Bit = "co64".equals(segName);
						// The version byte and three flag bytes are copied as they are.
						bos.write(this.read());
						bos.write(this.readBytes(3)); // version und flags
						long numberOfEntries = this.readInt4ByteBigEndian();
						// Rejects entry counts that do not fit in the box after its header,
						// version/flags and count fields.
						if ( numberOfEntries > (segLen - CcVideoFileQuicktime.MOOVSEG_SUB_ELEMENT_HEADER_LEN - 8) / (is64Bit ? 8 : 4) )
							throw new IOException("Invalid number of chunk offsets " + numberOfEntries + " in " + fullSegmentName + "/" + segName);
						bos.write(this.intToBigEndian(numberOfEntries));
						for (long i=0; i<numberOfEntries; i++){
							// Each chunk offset moves by the XMP size change: with a shift of 500,
							// offset 5000 is written as 5500.
							long offset = ((is64Bit ? readLong8ByteBigEndian() : readInt4ByteBigEndian())) + shiftValue;
							bos.write(is64Bit ? this.longToBigEndian(offset) : this.intToBigEndian(offset));
						}
					}
					else
						for (long i=0; i<segLen - CcVideoFileQuicktime.MOOVSEG_SUB_ELEMENT_HEADER_LEN; i++)
							bos.write(this.read());
				}
			} while( this.currentPosition < endPosition);
		}
	
		
	/**
	 * Describes one top-level box by its offset and lengths, or, for a new XMP box, holds the
	 * serialised packet instead of file coordinates.
	 */
	protected class Segment {
		protected long    len    ;
		protected long    largeSegmentLen    ;
		protected long    startOffset;
		protected long    totalHeaderLen;
		protected long    startOffsetData;
		protected long    dataLen;
		protected boolean isXmp = false;
		protected String  segmentType;
		private byte[]    ccXmpMetaBytesForUpdate = null;

		/**
		 * Called right after the header has been read, so the next 16 bytes are the uuid
		 * identifier; loadSegments seeks to the next box afterwards, so consuming them does no
		 * harm.
		 */
		private Segment(long len, long realLen, long startOffset, String segmentType)	throws IOException	{
			this.len            = len ;
			this.largeSegmentLen = realLen ;
			this.startOffset     = startOffset ;
			this.segmentType 	  = segmentType ;
			// A length field of 1 with largeSegmentLen 5000000 gives a 16-byte header and dataLen
			// 4999984.
			this.totalHeaderLen = 8 +	(testLenForLargeLen(this.len) ? 8 : 0);
			this.startOffsetData = this.startOffset + this.totalHeaderLen;
			this.dataLen = this.getTotalLen() - this.totalHeaderLen;
			if ( "uuid".equals( this.segmentType ) && this.dataLen >= UUID_XMP.length ) {
			  byte[] uuid = readBytes( UUID_XMP.length );
			  isXmp = Arrays.areEqual( UUID_XMP, uuid );
			}
		}
		public Segment(CcXMPMetaData ccXmpMeta) throws XMPException	{
			if ( ccXmpMeta == null )
				throw new NullPointerException("ccXmpMeta");
			else {
				this.ccXmpMetaBytesForUpdate = ccXmpMeta.serializeXmpToBuffer();
				isXmp = true;
				this.segmentType = "uuid";
				this.totalHeaderLen = 8;
				// A 1000-byte packet gives len 8 + 16 + 1000 = 1024; offsets stay 0 because write
				// never reads this box from the file.
				len = this.totalHeaderLen + UUID_XMP.length + this.ccXmpMetaBytesForUpdate.length;
			}
		}
		/**
		 * Overwrites in place so the list slot and the xmpSegment reference keep pointing at the
		 * same object.
		 */
		protected void copyFrom(Segment anotherSegment){
			this.len = anotherSegment.len;
			this.largeSegmentLen = anotherSegment.largeSegmentLen;
			this.startOffset = anotherSegment.startOffset;
			this.totalHeaderLen = anotherSegment.totalHeaderLen;
			this.startOffsetData = anotherSegment.startOffsetData;
			this.dataLen = anotherSegment.dataLen;
			this.isXmp = anotherSegment.isXmp;
			this.segmentType = anotherSegment.segmentType;
			this.ccXmpMetaBytesForUpdate = anotherSegment.ccXmpMetaBytesForUpdate;
		}
		
		public void write(BufferedOutputStream bos) throws IOException {
			// A pending packet is written as a fresh header, UUID and bytes; any other box is
			// copied unchanged from its original offset.
			if ( isXmp  &&  null != this.ccXmpMetaBytesForUpdate ){
				bos.write(intToBigEndian(len));
				bos.write(segmentType.getBytes("ISO-8859-1"));
				bos.write(UUID_XMP);
				bos.write(this.ccXmpMetaBytesForUpdate);
			}
			else {
				seek(this.startOffset);
				for (long i=0; i < this.getTotalLen();  i++)
					bos.write( read() );
			}
		}

		/**
		 * Ermittelt Start des nächsten Segments
		 *
		 * @return Start des nächsten Segs
		 */
		private long getStartNextSegment(){
			return this.startOffset + this.getTotalLen();
		}

		protected String getSegmentType(){
			return this.hasSegmentName() ? this.segmentType : "";
		}

		public boolean isXmp(){
			return this.isXmp;
		}
		protected boolean hasSegmentName(){
			return null!=this.segmentType;
		}
		protected long getLen(){
			return len;
		}
		public long getTotalLen(){
			// Uses the 64-bit length when the 32-bit field holds the marker value 1.
			return testLenForLargeLen(this.len) ? this.largeSegmentLen : this.len;
		}
	}

	


	/**
	 * Keeps the loaded boxes together with the running file length and the chunk offset shift
	 * needed when writing.
	 */
	protected class SegmentList {
		private long calculatedFileLenght = 0;
		/**
		 * Accumulates every XMP size change, so repeated replacements add up.
		 */
		private long shiftValueForChunkOffsets = 0;
		private boolean mdatIsBehindXmp = false;
		private List<Segment> segmentList = new LinkedList<Segment>();

		protected long getCalculatedFileLenght(){
			return this.calculatedFileLenght;
		}

		/**
		 * Walks boxes in file order: an mdat seen before the XMP box clears the flag. Replacing a
		 * 524-byte XMP box with a 1024-byte one adds 500 to both the shift and the length.
		 */
		public void updateXmpSegment(Segment segment) throws IOException{
				this.mdatIsBehindXmp = true;
				for (Segment element : segmentList) {
					if ( "mdat".equals( element.getSegmentType() ) )
						this.mdatIsBehindXmp = false;
					if (element.isXmp) {
						long delta = segment.getTotalLen() - element.getTotalLen();
						this.shiftValueForChunkOffsets += delta;
						this.calculatedFileLenght  += delta;
						element.copyFrom(segment);
						return;
					}
				}
				// A new XMP box is appended after all existing boxes, so nothing moves and no
				// shift is needed.
				this.mdatIsBehindXmp = false;
				addSegment(segment);
				return;
		}

		public void write(BufferedOutputStream bos) throws IOException {
			for (Segment element : segmentList)
				writeSegment(element, bos);
		}

		protected boolean isLoaded(){
			// A file with no boxes can therefore never count as loaded.
			return !this.segmentList.isEmpty();
		}

		protected void clear(){
			this.segmentList.clear();
			this.calculatedFileLenght = 0;
			this.shiftValueForChunkOffsets = 0;
			this.mdatIsBehindXmp = false;
		}

		private void addSegment(Segment segment)  throws IOException {
			this.segmentList.add(segment);
			this.calculatedFileLenght += segment.getTotalLen();
			CcVideoFileMp4.this.segmentAdded(segment);
		}

		/**
		 * Unlike clear, leaves the shift value and mdat flag as they are.
		 */
		private void clearSegments(){
			this.segmentList.clear();
			this.calculatedFileLenght = 0;
		}

		protected void loadSegments()  throws IOException {
			long fileOffset = 0;
			long segLen;
			do {
				// The box starts where the previous seek left the position.
				fileOffset = currentPosition;
				segLen    =  readInt4ByteBigEndian() ;
				if ( segLen >= 0 ) {
					long largeSegmentLen = 0;
					String segType =  readSegmentType() ;
					if ( testLenForLargeLen(segLen) )
						largeSegmentLen = readLong8ByteBigEndian();
					Segment newSegment = new Segment(segLen, largeSegmentLen, fileOffset,  segType);
					// Rejects boxes shorter than their own header, such as a length field of 4 or
					// 0, which would otherwise stall or break the walk.
					if ( newSegment.getTotalLen() < newSegment.totalHeaderLen )
						throw new IOException("Invalid segment length " + newSegment.getTotalLen() + " at offset " + fileOffset);
					this.addSegment(newSegment);
					// Jumps over the box data to the next header, which also refills the buffer.
					seek(newSegment.getStartNextSegment());
				}
			} while (segLen >= 0);
		}
		
		/**
		 * Returns the first box of the given type in file order, or null if none matches.
		 */
		protected  Segment getSegmentOfType(String segType){
			for (Segment element : segmentList)
				if ( segType.equals( element.getSegmentType() )  )
					return element;
			return null;
		}
	}

}
