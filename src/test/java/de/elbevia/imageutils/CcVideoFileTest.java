/*
 * Assembles minimal MP4 and QuickTime files byte by byte with box(), writes them to a temporary
 * directory and runs readAndRewrite on each. That reads the creation date from mvhd and the XMP
 * title, replaces the title with a longer one, and checks that the stco chunk offset grew and
 * still points at the media bytes. writeVideo builds moov twice, first to learn its length and
 * then with the real offset, because the offset depends on that length.
 */
package de.elbevia.imageutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Minimal MP4 and QuickTime files (ftyp, moov with mvhd and one track whose chunk offset points
 * into mdat, XMP, mdat): the program reads their creation date and XMP and rewrites the XMP, moving
 * the chunk offsets along with the media data.
 */
class CcVideoFileTest {

	/** 2020-05-17 10:20:30 UTC */
	private static final long CREATED_MILLIS = 1589710830000L;
	/**
	 * MP4 times count seconds from an epoch this many seconds before the Unix epoch, so mvhd adds
	 * this to the Unix seconds.
	 */
	private static final long SECONDS_1904_TO_1970 = 2082844800L;
	/**
	 * The payload of mdat; after a rewrite the bytes at the stored chunk offset must still equal
	 * it.
	 */
	private static final byte[] MEDIA = "CHUNK-DATA".getBytes(StandardCharsets.US_ASCII);

	@TempDir
	Path dir;

	/**
	 * Size field first, as a big-endian int (the ByteBuffer default) that counts the 8-byte
	 * header, then the four-character type, then the parts in order. Example: box("mdat", MEDIA)
	 * with 10 media bytes has size 18.
	 */
	private static byte[] box(String type, byte[]... parts) {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			payload.writeBytes(p);
		}
		return ByteBuffer.allocate(8 + payload.size()).putInt(8 + payload.size())
				.put(type.getBytes(StandardCharsets.US_ASCII)).put(payload.toByteArray()).array();
	}

	/**
	 * A version 0 mvhd with 100 payload bytes: version and flags, creation and modification time,
	 * timescale 1000, duration 0, rate 1.0 in 16.16 and volume 1.0 in 8.8, 10 reserved bytes, the
	 * nine-value identity matrix, 24 predefined bytes and the next track id.
	 */
	private static byte[] mvhd() {
		ByteBuffer b = ByteBuffer.allocate(100);
		b.putInt(0); // version, flags
		// 1589710830 + 2082844800 = 3672555630 exceeds Integer.MAX_VALUE; the cast keeps the low
		// 32 bits (-622411666 as int), which are the unsigned 32-bit value the field holds.
		b.putInt((int) (CREATED_MILLIS / 1000 + SECONDS_1904_TO_1970)); // creation time
		b.putInt((int) (CREATED_MILLIS / 1000 + SECONDS_1904_TO_1970)); // modification time
		b.putInt(1000).putInt(0).putInt(0x00010000).putShort((short) 0x0100); // timescale, duration, rate, volume
		b.position(b.position() + 10);
		b.putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x00010000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
		b.position(b.position() + 24);
		b.putInt(2); // next track id
		return box("mvhd", b.array());
	}

	/**
	 * Only the boxes on the path down to stco exist; stco holds version and flags 0, an entry
	 * count of 1 and one 32-bit offset.
	 */
	private static byte[] trak(int chunkOffset) {
		byte[] stco = box("stco", ByteBuffer.allocate(12).putInt(0).putInt(1).putInt(chunkOffset).array());
		return box("trak", box("mdia", box("minf", box("stbl", stco))));
	}

	private static byte[] xmpWithTitle(String title) throws Exception {
		CcXMPMetaData xmp = new CcXMPMetaData();
		xmp.setTitle(title);
		return xmp.serializeXmpToBuffer();
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}

	/** ftyp, moov, [uuid XMP box], mdat; or for QuickTime the XMP_ atom inside moov/udta. */
	private File writeVideo(String name, boolean quicktime) throws Exception {
		byte[] ftyp = quicktime ? box("ftyp", "qt  ".getBytes(StandardCharsets.US_ASCII), new byte[4], "qt  ".getBytes(StandardCharsets.US_ASCII))
				: box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[] { 0, 0, 2, 0 }, "isommp41".getBytes(StandardCharsets.US_ASCII));
		byte[] xmp = xmpWithTitle("Old title");
		byte[] udta = quicktime ? box("udta", box("XMP_", xmp)) : new byte[0];
		// MP4 carries the XMP in a top-level uuid box whose id is CcVideoFileMp4.UUID_XMP;
		// QuickTime carries it in an XMP_ atom inside moov/udta.
		byte[] uuid = quicktime ? new byte[0] : box("uuid", CcVideoFileMp4.UUID_XMP, xmp);
		// the track's single chunk is the payload of mdat
		int moovLen = box("moov", mvhd(), trak(0), udta).length;
		// The absolute file position of MEDIA: ftyp, moov and the optional uuid box, plus the
		// 8-byte mdat header.
		int chunkOffset = ftyp.length + moovLen + uuid.length + 8;
		// The offset field has a fixed width of four bytes, so this moov is exactly as long as the
		// one measured with offset 0.
		byte[] moov = box("moov", mvhd(), trak(chunkOffset), udta);
		File f = dir.resolve(name).toFile();
		Files.write(f.toPath(), concat(ftyp, moov, uuid, box("mdat", MEDIA)));
		return f;
	}

	/**
	 * Returns the first position where the four type characters occur, or -1.
	 */
	private static int indexOf(byte[] data, String type) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		outer: for (int i = 0; i + t.length <= data.length; i++) {
			for (int j = 0; j < t.length; j++) {
				if (data[i + j] != t[j])
					continue outer;
			}
			return i;
		}
		return -1;
	}

	private static String readTitle(File f) throws Exception {
		try (IccXMPDataFileHandler h = CcXMPUtils.getXMPDataFileHandler(f, true)) {
			// The segment map is read before the XMP is taken from the handler; try-with-resources
			// closes the handler afterwards.
			h.readSegmentMap();
			return h.getCcXmpMeta().getTitle();
		}
	}

	private static int chunkOffset(byte[] data) {
		// indexOf finds the type field of stco; after it come 4 bytes of version and flags and 4
		// bytes of entry count, so the first offset starts 12 bytes on.
		return ByteBuffer.wrap(data, indexOf(data, "stco") + 12, 4).getInt();
	}

	private void readAndRewrite(File f) throws Exception {
		int oldChunkOffset = chunkOffset(Files.readAllBytes(f.toPath()));
		assertEquals(new Date(CREATED_MILLIS), new CcImageMetaDataExtractor(f).getCreationDateExt());
		assertEquals("Old title", readTitle(f));

		// The longer title makes the XMP grow. The uuid box and moov/udta both lie before mdat, so
		// mdat moves towards the end and the offset must grow with it.
		String newTitle = "A much longer title, so the XMP data grows and the media data moves";
		CcXMPUtils.updateCcXmpMeta(f, xmp -> xmp.setTitle(newTitle));

		assertEquals(newTitle, readTitle(f));
		// The creation date is read again to show that the rewrite kept mvhd intact.
		assertEquals(new Date(CREATED_MILLIS), new CcImageMetaDataExtractor(f).getCreationDateExt());
		byte[] data = Files.readAllBytes(f.toPath());
		int chunkOffset = chunkOffset(data);
		assertTrue(chunkOffset > oldChunkOffset);
		assertEquals(new String(MEDIA, StandardCharsets.US_ASCII),
				new String(data, chunkOffset, MEDIA.length, StandardCharsets.US_ASCII));
	}

	@Test
	void mp4CreationDateAndXmpRewriteWithChunkOffsets() throws Exception {
		File f = writeVideo("clip.mp4", false);
		// A file with an isom brand and the .mp4 name gets the MP4 handler.
		assertTrue(CcXMPUtils.getXMPDataFileHandler(f, true) instanceof CcVideoFileMp4);
		readAndRewrite(f);
	}

	@Test
	void quicktimeCreationDateAndXmpRewriteWithChunkOffsets() throws Exception {
		File f = writeVideo("clip.mov", true);
		// A file with the qt brand and the .mov name gets the QuickTime handler.
		assertTrue(CcXMPUtils.getXMPDataFileHandler(f, true) instanceof CcVideoFileQuicktime);
		readAndRewrite(f);
	}
}
