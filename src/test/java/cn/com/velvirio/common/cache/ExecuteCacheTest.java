/*
 * Checks that ExecuteCache reuses one result per distinct parameter, including null and keys with
 * colliding hash codes, reruns the action after its timeout, and refuses a null action. The
 * counter suffix in each result shows which call actually ran.
 */
package cn.com.velvirio.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class ExecuteCacheTest {

	@Test
	public void reusesResultPerParameterUntilTimeout() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		ExecuteCache<String, String> cache = new ExecuteCache<String, String>(p -> p + runs.incrementAndGet(), 100);

		assertEquals("a1", cache.execute("a"));
		assertEquals("a1", cache.execute("a"));
		assertEquals("null2", cache.execute(null));
		assertEquals("null2", cache.execute(null));
		// "Aa" and "BB" have one hash code, yet each gets its own result.
		assertEquals("Aa3", cache.execute("Aa"));
		assertEquals("BB4", cache.execute("BB"));

		// Sleeping past the 100 ms timeout makes "a" run again, taking counter value 5.
		Thread.sleep(150);
		assertEquals("a5", cache.execute("a"));
	}

	@Test
	public void nullActionIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> new ExecuteCache<String, String>(null));
	}
}
