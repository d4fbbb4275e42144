// Stand-in of the host platform's control (kd.bos), not the real platform code.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

/** A control by key with the listeners registered on it (click, item click, F7, row click, tab). */
public class Control {
    private final String key;
    private final List<Object> listeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public List<Object> getListeners() {
        return listeners;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }
}
