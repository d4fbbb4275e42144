// Stand-in of the host platform's F7 listener (kd.bos), not the real platform code.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
