/*
 * Checks that WindowsAlerter.alert prints the frame's title, by swapping System.out for a UTF-8
 * capture buffer and restoring it afterward.
 */
package tw.com.evvelio.sol;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.swing.JFrame;

import org.junit.Test;

public class WindowsAlerterTest
{
	@Test
	public void alertNamesTheFrame() throws Exception
	{
		JFrame frame = new JFrame("Session 1");
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(captured, true, "UTF-8"));
		try
		{
			new WindowsAlerter().alert(frame);
		}
		finally
		{
			System.setOut(out);
			// The frame holds native window resources, so it is disposed even when alert throws.
			frame.dispose();
		}
		assertEquals("alert: Session 1", captured.toString("UTF-8").trim());
	}
}
