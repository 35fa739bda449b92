/*
 * Checks UtilUnicode's classifiers: how many bytes a UTF-8 lead byte announces, whether a byte
 * counts as a multi-byte head under the shared SOLMain.terminalType, and which characters count as
 * Han.
 */
package tw.com.evvelio.sol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UtilUnicodeTest
{
	@Test
	public void bytesToEncodeCountsFromTheLeadByte()
	{
		assertEquals(1, UtilUnicode.bytesToEncode((byte) 'A'));
		assertEquals(2, UtilUnicode.bytesToEncode((byte) 0xC3));
		assertEquals(3, UtilUnicode.bytesToEncode((byte) 0xE4));
		assertEquals(4, UtilUnicode.bytesToEncode((byte) 0xF0));
		// A continuation byte (10xxxxxx) and a byte past the four-byte heads both give 0, not a
		// length.
		assertEquals(0, UtilUnicode.bytesToEncode((byte) 0x80));
		assertEquals(0, UtilUnicode.bytesToEncode((byte) 0xF8));
	}

	@Test
	public void isUnicodeReportsMultiByteHeadsForTerminalTypeZeroOnly()
	{
		assertTrue(UtilUnicode.isUnicode((byte) 0xE4));
		assertFalse(UtilUnicode.isUnicode((byte) 'A'));
		assertFalse(UtilUnicode.isUnicode((byte) 0x80));

		// terminalType is static and shared by every test, so it is set back to 0 in finally even
		// when the assertion fails.
		SOLMain.terminalType = 1;
		try
		{
			assertFalse(UtilUnicode.isUnicode((byte) 0xE4));
		}
		finally
		{
			SOLMain.terminalType = 0;
		}
	}

	@Test
	public void isHanTakesIdeographsAndFullWidthForms()
	{
		assertTrue(UtilUnicode.isHan('\u4E2D'));
		assertTrue(UtilUnicode.isHan('\u3000'));
		assertTrue(UtilUnicode.isHan('\uFF21'));
		assertFalse(UtilUnicode.isHan('A'));
	}
}
