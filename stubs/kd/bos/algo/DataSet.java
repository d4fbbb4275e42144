// Stand-in of the host platform's data set (kd.bos): the rows of a query, in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row> {
    private final List<Row> rows = new ArrayList<>();

    public DataSet(List<Row> rows) {
        this.rows.addAll(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public void close() {
    }
}
