/*
 * Round-trips 200 bytes through CcBASE64Encoder and CcBASE64Decoder and checks how the decoder
 * treats trailing input.
 */
package net.brarara.util.jdk9;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class CcBASE64Test
{
	@Test
	void roundTrip() throws Exception
	{
		byte[] data = new byte[200];
		for(int i=0;i<data.length;i++)
		{
			data[i] = (byte)(i*7);
		}
		String encoded = CcBASE64Encoder.encode(data);
		// The first line break comes after 76 characters.
		assertEquals(76, encoded.indexOf(System.lineSeparator()));
		assertArrayEquals(data, CcBASE64Decoder.decodeBuffer(encoded));
		// A trailing newline is accepted, but a character after the padding causes an IOException.
		assertArrayEquals("hi".getBytes(), CcBASE64Decoder.decodeBuffer("aGk=\n"));
		assertThrows(IOException.class, () -> CcBASE64Decoder.decodeBuffer("aGk=x"));
	}
}
