// Stand-in of the host platform's entry row click listener (kd.bos), not the real platform code.
package kd.bos.form.control.events;

public interface RowClickEventListener {
    void entryRowClick(RowClickEvent evt);
}
