/*
 * Checks NetUtils reachability helpers against the loopback address, which should answer, and a
 * name under the reserved .invalid domain, which cannot resolve. The main method is checked
 * through its captured console output.
 */
package cn.com.velvirio.common.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class NetUtilsTest {

	private static final String LOOPBACK = "127.0.0.1";
	private static final String UNKNOWN = "no-such-host.invalid";

	@Test
	public void loopbackIsReachable() {
		assertTrue(NetUtils.isReachable(LOOPBACK));
		assertTrue(NetUtils.ping(LOOPBACK));
		assertTrue(NetUtils.ping(LOOPBACK, 2, 1000));
		assertTrue(NetUtils.pingLess(LOOPBACK, 2, 1000));

		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is swapped and restored in finally, so a failing call does not leave it
		// redirected.
		System.setOut(new PrintStream(printed, true));
		try {
			NetUtils.main(new String[] { LOOPBACK });
		} finally {
			System.setOut(stdout);
		}
		assertTrue(printed.toString().startsWith("Ping 127.0.0.1"));
		assertTrue(printed.toString().trim().endsWith("true"));
	}

	@Test
	public void unknownHostIsNotReachable() {
		assertFalse(NetUtils.isReachable(UNKNOWN));
		assertFalse(NetUtils.ping(UNKNOWN));
		assertFalse(NetUtils.ping(UNKNOWN, 2, 1000));
		assertFalse(NetUtils.pingLess(UNKNOWN, 2, 1000));
	}
}
