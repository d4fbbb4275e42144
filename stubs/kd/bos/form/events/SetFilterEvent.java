// Stand-in of the host platform's list filter event (kd.bos), not the real platform code.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {
    private List<QFilter> basedataCoreQFilters = new ArrayList<>();

    public List<QFilter> getBasedataCoreQFilters() {
        return basedataCoreQFilters;
    }

    public void setBasedataCoreQFilters(List<QFilter> filters) {
        this.basedataCoreQFilters = filters;
    }
}
