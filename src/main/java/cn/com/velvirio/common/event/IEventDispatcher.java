/*
 * Lifecycle plus registration and removal of listeners by event name, and dispatch of events to
 * them.
 */
package cn.com.velvirio.common.event;

public interface IEventDispatcher {

	void initialize();

	void dispose();

	void addEventListener(final String eventName, final IEventListener listener);

	void removeEventListener(final String eventName,
			final IEventListener listener);

	void dispatchEvent(final IEvent<?> evt);

}
