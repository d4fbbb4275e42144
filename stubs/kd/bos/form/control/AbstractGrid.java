// Stand-in of the host platform's grid (kd.bos), not the real platform code.
package kd.bos.form.control;

public class AbstractGrid extends Control {
    private int[] selectRows = new int[0];

    public AbstractGrid(String key) {
        super(key);
    }

    public AbstractGrid getEntryState() {
        return this;
    }

    public int[] getSelectedRows() {
        return selectRows;
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void setSelectRows(int... rows) {
        selectRows = rows;
    }
}
