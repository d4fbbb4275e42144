// Stand-in of the host platform's field edit (kd.bos), not the real platform code.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class TextEdit extends Control {
    public TextEdit(String key) {
        super(key);
    }
}
