package tw.com.evvelio.sol;

/**
 * This public class includes the methods for Unicode checks.
 * 
 * 
 */
public class UtilUnicode
{
	/**
	 * This method will compare the byte[0] is unicode head or not.
	 * 
	 * @param data
	 *            - byte top.
	 * @return boolean - true:encode,false:no encode.
	 */
	public static boolean isUnicode(byte data)
	{
		// Continuation bytes (10xx xxxx), bytes 0xF8-0xFF and ASCII bytes match no multi-byte
		// branch, so they stay false.
		boolean cmp = false;

		// - 1111 1000 = 1111 0000
		if ((data & 0xF8) == 0xF0)
		{
			/* 1111 0xxx */
			cmp = true;
		}
		else if ((data & 0xF0) == 0xE0)
		{
			/* 1110 xxxx */
			cmp = true;
		}
		else if ((data & 0xE0) == 0xC0)
		{
			/* 110x xxxx */
			cmp = true;
		}
		else if ((data & 0x80) == 0x00)
		{
			/* 0XXX XXXX */
			cmp = false;
		}

		// Multi-byte heads are only reported for terminal type 0
		if (SOLMain.terminalType != 0)
		{
			// This overrides any match above, so for any other terminal type the method never
			// returns true.
			cmp = false;
		}

		return cmp;
	}

	/**
	 * This method will compare the byte[0] is unicode how many byte will encode.
	 * 
	 * @param data
	 *            - byte data.
	 * @return int - how many byte encode.
	 */
	public static int bytesToEncode(byte data)
	{
		// 0 means the byte cannot start a sequence: continuation bytes and 0xF8-0xFF. For example,
		// 0xE4 is 1110 0100, so 3.
		int cmp = 0;

		// - 1111 1000 = 1111 0000
		if ((data & 0xF8) == 0xF0)
		{
			/* 1111 0xxx */
			cmp = 4;
		}
		else if ((data & 0xF0) == 0xE0)
		{
			/* 1110 xxxx */
			cmp = 3;
		}
		else if ((data & 0xE0) == 0xC0)
		{
			/* 110x xxxx */
			cmp = 2;
		}
		else if ((data & 0x80) == 0x00)
		{
			/* 0XXX XXXX */
			cmp = 1;
		}

		return cmp;
	}

	/**
	 * This method will compare the char is Chinese or not.
	 * 
	 * @param data
	 *            - char data.
	 * @return boolean - true:is Chinese,false:no Chinese.
	 */
	public static boolean isHan(char data)
	{
		boolean cmp = false;

		// Besides ideographs, CJK symbols and punctuation (0x3000-0x303F) and full-width forms
		// (0xFF00-0xFFEF) also count as Han.
		if ((0x3400 <= data && data <= 0x4DB5) || (0x4E00 <= data && data <= 0x9FA5) || (0x9FA6 <= data && data <= 0x9FBB)
				|| (0xF900 <= data && data <= 0xFA2D) || (0xFA30 <= data && data <= 0xFA6A) || (0xFA70 <= data && data <= 0xFAD9)
				|| (0x20000 <= data && data <= 0x2A6D6) || (0x2F800 <= data && data <= 0x2FA1D) || (0xFF00 <= data && data <= 0xFFEF)
				|| (0x2E80 <= data && data <= 0x2EFF) || (0x3000 <= data && data <= 0x303F) || (0x31C0 <= data && data <= 0x31EF))
		{
			cmp = true;
		}

		return cmp;
	}
}
