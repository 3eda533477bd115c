/*
 * Keeps, per event name, a list of weak references to listeners and calls each live listener's
 * onEventNotify when an event with that name is dispatched. The map and each list have separate
 * locks that are never held together: the map lock is held only to find or create a list, and then
 * the list itself is locked. Dispatch notifies a snapshot, so listeners added or removed during a
 * dispatch affect only later events.
 */
package cn.com.velvirio.common.event;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDispatcher implements IEventDispatcher {

	private static final Logger log = LoggerFactory
			.getLogger(EventDispatcher.class);

	/**
	 * Listeners are held weakly, so one with no other strong reference can be collected; its entry
	 * then stays in the list with a cleared reference and is skipped.
	 */
	private final Map<String, List<WeakReference<IEventListener>>> eventListeners = new HashMap<String, List<WeakReference<IEventListener>>>();

	@Override
	public void initialize() {
	}

	@Override
	public void dispose() {
		synchronized (eventListeners) {
			eventListeners.clear();
		}
	}

	private WeakReference<IEventListener> findReference(
			List<WeakReference<IEventListener>> list, IEventListener listener) {
		if (list == null || listener == null)
			return null;
		for (WeakReference<IEventListener> ref : list) {
			if (ref == null)
				continue;
			// Compares by identity, so an equal but distinct listener object counts as a separate
			// registration; a cleared reference never matches a non-null listener.
			if (ref.get() == listener)
				return ref;
		}
		return null;
	}

	@Override
	public void addEventListener(String eventName, IEventListener listener) {
		List<WeakReference<IEventListener>> listeners;

		synchronized (eventListeners) {
			listeners = eventListeners.get(eventName);
			if (listeners == null) {
				listeners = new LinkedList<WeakReference<IEventListener>>();
				eventListeners.put(eventName, listeners);
			}
		}

		synchronized (listeners) {
			// Registering the same instance twice under one name keeps a single entry.
			if (null != findReference(listeners, listener))
				return;
			listeners.add(new WeakReference<IEventListener>(listener));
		}
	}

	@Override
	public void removeEventListener(String eventName, IEventListener listener) {
		List<WeakReference<IEventListener>> listeners;

		synchronized (eventListeners) {
			listeners = eventListeners.get(eventName);
		}

		if (listeners == null)
			return;

		synchronized (listeners) {
			WeakReference<IEventListener> ref = findReference(listeners,
					listener);
			if (ref != null) {
				listeners.remove(ref);
			}
		}

	}

	@Override
	public void dispatchEvent(IEvent<?> evt) {
		List<WeakReference<IEventListener>> listeners;

		synchronized (eventListeners) {
			listeners = eventListeners.get(evt.getName());
		}

		if (listeners == null)
			return;

		// Walks a copy taken under the list's lock, so listeners may be added or removed meanwhile.
		synchronized (listeners) {
			listeners = new ArrayList<WeakReference<IEventListener>>(listeners);
		}
		for (WeakReference<IEventListener> ref : listeners) {
			if (ref == null)
				continue;
			IEventListener l = ref.get();
			if (l == null)
				continue;
			// Throwable is caught per listener so one failing listener does not stop the others
			// from being notified.
			try {
				l.onEventNotify(evt);
			} catch (Throwable e) {
				log.error("onEventNotify failed : " + e.getMessage(), e);
			}
		}
	}

}
