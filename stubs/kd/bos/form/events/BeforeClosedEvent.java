// Stand-in of the host platform's before-close event (kd.bos), not the real platform code.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setSkipNoField(boolean skipNoField) {
    }

    public void setCheckDataChange(boolean checkDataChange) {
    }
}
