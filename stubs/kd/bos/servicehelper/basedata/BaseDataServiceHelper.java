// Stand-in of the host platform's base data service (kd.bos): the records an org may use.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("useorg", "=", orgId);
    }
}
