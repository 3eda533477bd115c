package cn.com.velvirio.common.event;

import java.io.Serializable;

/**
 * Event interface.
 * 
 * @param <E>
 *            event data type.
 */
public interface IEvent<E> extends Serializable, Cloneable {

	/**
	 * The dispatcher uses this name to choose which listeners receive the event.
	 */
	String getName();

	E getData();

}
