// Stand-in of the host platform's event before a list opens a bill (kd.bos), not the real platform code.
package kd.bos.list.events;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent {
    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(FormShowParameter parameter) {
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }
}
