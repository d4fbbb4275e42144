// Stand-in of the host platform's entry grid (kd.bos), not the real platform code.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;

public class EntryGrid extends AbstractGrid {
    public EntryGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        getListeners().add(listener);
    }

    public void selectRows(int row, boolean clearOthers) {
        setSelectRows(row);
    }
}
