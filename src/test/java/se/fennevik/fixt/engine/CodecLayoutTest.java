/*
 * Captures standard output while BenchMark.testSizes runs, then requires 17 printed sizes, each at
 * most 200.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The FAST encoding of the messages BenchMark prints. */
class CodecLayoutTest {

	@Test
	void benchMarkPrintsEveryMessage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			new BenchMark().testSizes();
		} finally {
			System.setOut(stdout);
		}
		// Splitting on the label gives the text before the first size plus one piece per size, so
		// 18 pieces mean 17 sizes, each number ending at a space.
		String[] sizes = out.toString().split("size: ");
		assertEquals(18, sizes.length);
		for (int i = 1; i < sizes.length; i++)
			assertTrue(Integer.parseInt(sizes[i].substring(0, sizes[i].indexOf(' '))) <= 200);
	}
}
