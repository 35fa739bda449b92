package tw.com.evvelio.sol;

/**
 * This public class holds the client's settings that the other classes read.
 * 
 * 
 */
public class SOLMain
{
	/**
	 * The terminal type; for type 0, UtilUnicode.isUnicode reports multi-byte UTF-8 heads.
	 */
	public static int terminalType = 0;
}
