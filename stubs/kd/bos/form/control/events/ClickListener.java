// Stand-in of the host platform's click listener (kd.bos), not the real platform code.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
