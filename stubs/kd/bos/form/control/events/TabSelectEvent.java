// Stand-in of the host platform's tab select event (kd.bos), not the real platform code.
package kd.bos.form.control.events;

import java.util.EventObject;

public class TabSelectEvent extends EventObject {
    public TabSelectEvent(Object source) {
        super(source);
    }
}
