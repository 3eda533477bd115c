/*
 * Checks EventDispatcher's delivery by event name. Listeners for a name run in registration order,
 * a listener added twice is notified once, a throwing listener does not stop the ones after it,
 * and events with no listeners are ignored. A listener may also remove itself during notification
 * without disturbing the others.
 */
package cn.com.velvirio.common.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class EventDispatcherTest {

	@Test
	public void dispatchesByNameInOrderOnceEach() {
		List<String> got = new ArrayList<String>();
		IEventListener first = evt -> got.add("first:" + evt.getData());
		IEventListener failing = evt -> {
			throw new IllegalStateException("listener failed");
		};
		IEventListener last = evt -> got.add("last:" + evt.getData());
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.addEventListener("x", first);
		dispatcher.addEventListener("x", failing);
		dispatcher.addEventListener("x", last);
		// Adding first a second time must not add another entry, since the expected output holds a
		// single "first:42".
		dispatcher.addEventListener("x", first);

		dispatcher.dispatchEvent(new EventSimple<Integer>("x", 42));
		dispatcher.dispatchEvent(new EventVoid("y"));
		dispatcher.removeEventListener("x", first);
		dispatcher.dispatchEvent(new EventVoid("x"));

		assertEquals(Arrays.asList("first:42", "last:42", "last:null"), got);
	}

	@Test
	public void listenerMayRemoveItselfWhileNotified() {
		List<String> got = new ArrayList<String>();
		EventDispatcher dispatcher = new EventDispatcher();
		IEventListener once = new IEventListener() {
			@Override
			public void onEventNotify(IEvent<?> evt) {
				got.add("once");
				// The removal happens mid-dispatch, yet other still hears the first event; the
				// second event reaches other only.
				dispatcher.removeEventListener("x", this);
			}
		};
		IEventListener other = evt -> got.add("other");
		dispatcher.addEventListener("x", once);
		dispatcher.addEventListener("x", other);

		dispatcher.dispatchEvent(new EventVoid("x"));
		dispatcher.dispatchEvent(new EventVoid("x"));

		assertEquals(Arrays.asList("once", "other", "other"), got);
	}
}
