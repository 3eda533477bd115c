package cn.com.velvirio.common.event;

/**
 * An event identified by its name that carries one piece of data.
 * 
 * @param <E>
 *            event data type.
 */
public class EventSimple<E> implements IEvent<E> {

    private static final long serialVersionUID = -2861538326416531470L;

    protected String name;

    protected E data;

    public EventSimple(final String name) {
        this(name, null);
    }

    public EventSimple(final String name, final E data) {
        this.name = name;
        this.data = data;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public E getData() {
        return data;
    }

}
