package cn.com.velvirio.common.event;

/**
 * Receives the events dispatched under the names this listener was added for.
 */
public interface IEventListener {

    /**
     * The event notified while associated event object was dispatched.
     * 
     * @param evt
     */
    void onEventNotify(IEvent<?> evt);

}
