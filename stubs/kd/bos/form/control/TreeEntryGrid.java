// Stand-in of the host platform's tree entry grid (kd.bos), not the real platform code.
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
    public TreeEntryGrid(String key) {
        super(key);
    }

    public void expand(int row) {
    }
}
