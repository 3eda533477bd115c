/*
 * Checks that RunnableCache runs its action immediately on run(), that calls arriving within the
 * 50 ms delay after that run merge into one later run, and that a null action is refused.
 */
package cn.com.velvirio.common.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class RunnableCacheTest {

	@Test
	public void runsAtOnceThenQueuesDelayedRun() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		RunnableCache cache = new RunnableCache(runs::incrementAndGet, 50);
		try {
			cache.run();
			assertEquals(1, runs.get());

			long queued = System.currentTimeMillis();
			// These three calls all fall inside the delay, so none of them runs now, and together
			// they add one run.
			cache.execute();
			cache.execute();
			cache.run();
			assertEquals(1, runs.get());

			long end = System.currentTimeMillis() + 1000;
			// Polls for up to a second instead of sleeping a fixed time.
			while (runs.get() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
			assertEquals(2, runs.get());
			assertTrue(System.currentTimeMillis() - queued >= 50);
			// The calls made while one run was queued add no more runs.
			Thread.sleep(200);
			assertEquals(2, runs.get());
		} finally {
			cache.dispose();
		}
	}

	@Test
	public void nullActionIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> new RunnableCache(null));
	}
}
