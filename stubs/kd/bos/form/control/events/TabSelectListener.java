// Stand-in of the host platform's tab select listener (kd.bos), not the real platform code.
package kd.bos.form.control.events;

public interface TabSelectListener {
    void tabSelected(TabSelectEvent evt);
}
