/*
 * Checks that CustomizableThreadFactory names its threads with the prefix and a counter starting
 * at 1, and gives them the daemon flag, priority and thread group passed to its constructor.
 */
package cn.com.velvirio.common.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class CustomizableThreadFactoryTest {

	@Test
	public void namesThreadsWithPrefixAndCounter() {
		ThreadGroup group = new ThreadGroup("workers");
		CustomizableThreadFactory factory = new CustomizableThreadFactory("worker-", true, Thread.MIN_PRIORITY, group);

		// The runnables do nothing; the threads are never started, only inspected.
		Thread first = factory.newThread(() -> {
		});
		Thread second = factory.newThread(() -> {
		});

		assertEquals("worker-1", first.getName());
		assertEquals("worker-2", second.getName());
		assertTrue(first.isDaemon());
		assertEquals(Thread.MIN_PRIORITY, first.getPriority());
		assertSame(group, first.getThreadGroup());
	}
}
