/*
 * A named event whose data type is Void; the no-argument constructor passes a null name.
 */
package cn.com.velvirio.common.event;

public class EventVoid extends EventSimple<Void> {

    private static final long serialVersionUID = 5697448176562344942L;

    public EventVoid() {
        this(null);
    }

    public EventVoid(final String name) {
        super(name);
    }

    @Override
    public String toString() {
        return "EventVoid[" + this.name + "]";
    }

}
