/*
 * Reads and replaces the XMP packet stored in a QuickTime file. When the superclass reports a
 * top-level segment through segmentAdded, the moov segment's children are recorded in file order,
 * and any udta child is scanned for an XMP_ atom whose payload offset and length serve
 * getXmpBytes. setCcXmpMeta only buffers the serialized XMP and needs the segments read first. On
 * write, moov is rebuilt by writeUpdatedMoovSegment without the old XMP_ atom and with a new one,
 * adding a udta child if none existed. When moov precedes mdat, the size change moves the media
 * data, so trak children are copied with their chunk offsets shifted.
 */
package de.elbevia.imageutils;

import com.adobe.internal.xmp.XMPException;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

public class CcVideoFileQuicktime extends CcVideoFileMp4
{

	/**
	 * Direct children of moov in file order, filled while moov is parsed and cleared on close.
	 */
	private List<MoovSegmentElement>		moovChildSegments				= new LinkedList<>();

	private Segment							moovSegment;
	private MoovSegmentElement				moovSegmentXmpElement;
	private Segment							mdatSegment;

	/**
	 * Full size of the old XMP_ atom including its 8-byte header, or 0 when none was found.
	 */
	private long							initialXmpElementLen			= 0;

	private byte[]							xmpBytesForUpdate;

	private boolean							udtaSegmentExists				= false;
	/**
	 * Set when a zero size word appears inside udta; the rewrite drops such words and writes a
	 * single zero word after the new XMP_ atom.
	 */
	private boolean							udtaSegmentIsZeroTerminated		= false;

	/**
	 * A box header is a 4-byte big-endian size followed by a 4-byte type.
	 */
	protected static int					MOOVSEG_SUB_ELEMENT_HEADER_LEN	= 8;


	public CcVideoFileQuicktime(Path pFile) throws IOException
	{
		super();

		if (pFile == null) throw new NullPointerException("path");
		if (Files.notExists(pFile)) throw new IllegalArgumentException("File does not exist: " + pFile.toRealPath());

		String thisContentType = Files.probeContentType(pFile);
		if (thisContentType == null)
		{
			String lowerCaseFileName = pFile.toString().toLowerCase().trim();
			if (lowerCaseFileName.endsWith(".mov") || lowerCaseFileName.endsWith(".qt"))
			{
				thisContentType = "video/quicktime";
			}
		}
		if (!"video/quicktime".equals(thisContentType))
		{
			throw new IllegalArgumentException("Wrong mime type: " + pFile.toRealPath() + ":" + Files.probeContentType(pFile));
		}

		this.setOriginalFile(pFile, thisContentType);

	}

	@Override
	public void setCcXmpMeta(CcXMPMetaData pCcXmpMeta) throws IOException, XMPException
	{
		if (pCcXmpMeta == null) throw new NullPointerException("ccXmpMeta");
		if (!this.isLoaded()) throw new IOException("Segments must be read first");

		// Serialize XMPData to byte buffer we want to write later
		this.xmpBytesForUpdate = pCcXmpMeta.serializeXmpToBuffer();

	}

	@Override
	protected void writeSegment(Segment pSegment, BufferedOutputStream pOutputStream) throws IOException
	{
		// Only moov is rebuilt, and only once new XMP has been set; every other segment is copied
		// unchanged.
		if (pSegment == this.moovSegment && null != this.xmpBytesForUpdate)
		{
			this.writeUpdatedMoovSegment(pOutputStream);
		}
		else
		{
			pSegment.write(pOutputStream);
		}
	}


	@Override
	protected long getShiftValueForChunkOffsets()
	{
		// Growth of moov. Example: 1000 new XMP bytes replacing a 600-byte XMP_ atom gives 1000 +
		// 8 - 600 = 408; with no udta at all it gives 1000 + 8 + 8 = 1016.
		return this.xmpBytesForUpdate.length + MOOVSEG_SUB_ELEMENT_HEADER_LEN - this.initialXmpElementLen + (this.udtaSegmentExists ? 0 : MOOVSEG_SUB_ELEMENT_HEADER_LEN);
	}

	@Override
	protected boolean isChunkOffsetShiftRequired()
	{
		boolean result = false;
		if (this.getShiftValueForChunkOffsets() != 0 && this.hasMoovSegment() && this.hasMdatSegment())
		{
			// Chunk offsets point into mdat, so they move only when the resized moov lies before
			// it.
			if (this.moovSegment.startOffset < this.mdatSegment.startOffset)
			{
				result = true;
			}
		}
		return result;
	}


	private void writeUpdatedMoovSegment(BufferedOutputStream pBOS) throws IOException
	{

		// Example: a 5000-byte moov with a 600-byte XMP_ atom and 1000 new XMP bytes becomes 5000
		// - 600 + 1000 + 8 = 5408.
		long newMoovSegmentLen = this.moovSegment.getTotalLen() - this.initialXmpElementLen + this.xmpBytesForUpdate.length
				+ MOOVSEG_SUB_ELEMENT_HEADER_LEN;

		if (!this.udtaSegmentExists)
		{
			newMoovSegmentLen += MOOVSEG_SUB_ELEMENT_HEADER_LEN;
		}

		boolean udtaSegmentUpdated = false;

		// The moov size has to fit a signed 32-bit value.
		if (newMoovSegmentLen > Integer.MAX_VALUE) throw new IOException("quicktime moov segment longer than " + Integer.MAX_VALUE);

		pBOS.write(intToBigEndian(newMoovSegmentLen));
		pBOS.write("moov".getBytes("ISO-8859-1"));

		for (MoovSegmentElement nextElement : this.moovChildSegments)
		{

			// Each trak child is re-read from its header and handed to doDeepTrackCopyWithShift
			// together with the shift value.
			if (this.isChunkOffsetShiftRequired() && "trak".equals(nextElement.type))
			{
				this.seek(nextElement.startOffset);
				long trakSegmentLen = this.readInt4ByteBigEndian();
				String segmentType = this.readSegmentType();

				this.doDeepTrackCopyWithShift(segmentType, segmentType, trakSegmentLen, pBOS, this.getShiftValueForChunkOffsets());
			}
			else
			{
				// add new xmp element
				if ("udta".equals(nextElement.type) && udtaSegmentUpdated == false)
				{
					this.seek(nextElement.startOffset);
					long udtaSegmentLen = this.readInt4ByteBigEndian();
					// Same arithmetic as for moov: the old XMP_ atom is removed and the new atom
					// with its header is added.
					long newUdtaSegmentLen = udtaSegmentLen - this.initialXmpElementLen + this.xmpBytesForUpdate.length + MOOVSEG_SUB_ELEMENT_HEADER_LEN;
					String type = this.readSegmentType();
					long udtaSegElementLen = MOOVSEG_SUB_ELEMENT_HEADER_LEN;
					// Reading at the recorded offset must find udta again; anything else means the
					// map no longer matches the file.
					if (!"udta".equals(type)) throw new IOException("Wrong udta update state1");

					pBOS.write(intToBigEndian(newUdtaSegmentLen));
					pBOS.write("udta".getBytes("ISO-8859-1"));

					// Copies each atom inside udta except XMP_. The loop counts bytes from the
					// 8-byte udta header up to the udta size recorded in the file.
					while (udtaSegElementLen < udtaSegmentLen)
					{
						long atomStartPos = this.currentPosition;
						long atomLen = this.readInt4ByteBigEndian();
						if (atomLen > 0)
						{
							udtaSegElementLen += atomLen;
							String atomType = this.readSegmentType();

							if (!"XMP_".equals(atomType))
							{
								pBOS.write(intToBigEndian(atomLen));
								byte[] atomTypeAsBytes = atomType.getBytes("ISO-8859-1");
								if (atomTypeAsBytes.length != 4) throw new IOException("Wrong udta type len for writing: " + atomType);
								pBOS.write(atomTypeAsBytes);
								for (long i = 0; i < atomLen - MOOVSEG_SUB_ELEMENT_HEADER_LEN; i++)
								{
									pBOS.write(this.read());
								}

							}

							// overread xmp
							this.seek(atomStartPos + atomLen);

						}
						else
						{
							// A zero size word uses only its 4 bytes and is not copied.
							udtaSegElementLen += 4;
						}
					}
					// The new XMP_ atom always goes last inside udta.
					this.writeNewXmpAtom(pBOS);

					udtaSegmentUpdated = true;

					if (this.udtaSegmentIsZeroTerminated)
					{
						// Since we copy only real atoms, we have to set the tailing zero by hand
						pBOS.write(intToBigEndian(0L));
					}
				}
				else
				{
					// just copy the element
					this.seek(nextElement.startOffset);
					// Copies the child byte for byte, header included.
					for (long i = 0; i < nextElement.size; i++)
					{
						pBOS.write(this.read());
					}
				}

			}
		}

		// check udta updated
		if (udtaSegmentUpdated && !this.udtaSegmentExists) throw new IOException("Wrong udta update state2");

		// write new udta-XMP_
		if (!this.udtaSegmentExists)
		{
			// The new udta holds only the XMP_ atom, so its size is two headers plus the payload;
			// 1000 XMP bytes give 1016.
			pBOS.write(intToBigEndian(MOOVSEG_SUB_ELEMENT_HEADER_LEN + MOOVSEG_SUB_ELEMENT_HEADER_LEN + this.xmpBytesForUpdate.length));
			pBOS.write("udta".getBytes("ISO-8859-1"));
			this.writeNewXmpAtom(pBOS);
		}

	}

	/**
	 * Writes an atom whose size field is 8 plus the payload length, followed by the type XMP_ and
	 * the serialized packet.
	 */
	public void writeNewXmpAtom(BufferedOutputStream pBOS) throws IOException, UnsupportedEncodingException
	{
		pBOS.write(intToBigEndian(MOOVSEG_SUB_ELEMENT_HEADER_LEN + this.xmpBytesForUpdate.length));
		pBOS.write("XMP_".getBytes("ISO-8859-1"));
		pBOS.write(this.xmpBytesForUpdate);
	}

	@Override
	public void close() throws IOException
	{
		// The moov state is reset even if super.close fails; the exception still propagates.
		try
		{
			super.close();
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			this.moovSegment = null;
			this.moovChildSegments.clear();
		}
	}

	@Override
	protected void segmentAdded(Segment pSegment) throws IOException
	{
		if ("moov".equals(pSegment.getSegmentType()))
		{
			this.moovSegment = pSegment;

			if (this.hasMoovSegment())
			{
				// Each MoovSegmentElement reads one child header at the current position. The loop
				// then seeks past that child's declared size, so it ends at the moov end, with
				// each step advancing at least 8 bytes.
				this.seek(this.moovSegment.startOffsetData);
				while (this.currentPosition < this.moovSegment.startOffset + this.moovSegment.getTotalLen())
				{
					long currentOffset = this.currentPosition;
					MoovSegmentElement newElement = new MoovSegmentElement();
					this.moovChildSegments.add(newElement);
					this.seek(currentOffset + newElement.size);
				}
			}
		}
		else if ("mdat".equals(pSegment.getSegmentType()))
		{
			this.mdatSegment = pSegment;
		}
	}

	@Override
	protected boolean hasXmpData() throws IOException
	{
		// True only if a udta XMP_ atom was found while parsing moov.
		return null != this.moovSegmentXmpElement;
	}

	@Override
	protected byte[] getXmpBytes() throws IOException
	{
		byte[] result = null;
		if (this.hasXmpData())
		{
			// Returns the payload only; the 8-byte atom header is not included.
			this.seek(this.moovSegmentXmpElement.startOffsetXmpElement);
			result = this.readBytes(this.moovSegmentXmpElement.lenXmpElement);
		}
		return result;
	}


	private boolean hasMoovSegment()
	{
		return null != this.moovSegment;
	}

	private boolean hasMdatSegment()
	{
		return null != this.mdatSegment;
	}

	/**
	 * One moov child. Its constructor parses the child at the current file position and, for udta,
	 * records the XMP_ atom location and the udta flags in the outer instance.
	 */
	private class MoovSegmentElement
	{
		private long	startOffset;
		private long	size;
		private String	type;

		private boolean	isXMP				= false;
		private long	startOffsetXmpElement	= 0;
		private int		lenXmpElement		= 0;

		private MoovSegmentElement() throws IOException
		{
			super();

			this.startOffset = CcVideoFileQuicktime.this.currentPosition;

			this.size = CcVideoFileQuicktime.this.readInt4ByteBigEndian();
			// Sizes below the header length are rejected so that the child walk always moves
			// forward.
			if (this.size < MOOVSEG_SUB_ELEMENT_HEADER_LEN) throw new IOException("Invalid moov element size: " + this.size);
			this.type = CcVideoFileQuicktime.this.readSegmentType();

			long segElementLen = MOOVSEG_SUB_ELEMENT_HEADER_LEN;

			// parse udta for XMP_
			if ("udta".equals(this.type))
			{
				CcVideoFileQuicktime.this.udtaSegmentExists = true;

				while (segElementLen < this.size)
				{
					long atomStartPos = CcVideoFileQuicktime.this.currentPosition;
					long atomLen = CcVideoFileQuicktime.this.readInt4ByteBigEndian();
					if (atomLen > 0)
					{
						segElementLen += atomLen;
						String atomType = CcVideoFileQuicktime.this.readSegmentType();
						if ("XMP_".equals(atomType))
						{
							// The payload length is kept as an int, so it must be non-negative and
							// within int range.
							if (atomLen < MOOVSEG_SUB_ELEMENT_HEADER_LEN || atomLen - MOOVSEG_SUB_ELEMENT_HEADER_LEN > Integer.MAX_VALUE)
							{
								throw new IOException("Invalid XMP_ atom size: " + atomLen);
							}
							this.isXMP = true;
							this.startOffsetXmpElement = CcVideoFileQuicktime.this.currentPosition;
							this.lenXmpElement = (int) (atomLen - MOOVSEG_SUB_ELEMENT_HEADER_LEN);
							// If udta holds several XMP_ atoms, the last one found is the one
							// used.
							CcVideoFileQuicktime.this.moovSegmentXmpElement = this;
							CcVideoFileQuicktime.this.initialXmpElementLen = atomLen;
						}

						CcVideoFileQuicktime.this.seek(atomStartPos + atomLen);
					}
					else
					{
						segElementLen += 4;
						// A zero size word inside udta counts as 4 bytes and marks udta as
						// zero-terminated.
						CcVideoFileQuicktime.this.udtaSegmentIsZeroTerminated = true;
					}

				}
			}
		}

	}

}
