// Stand-in of the host platform's organisation service (kd.bos), from bos_org and bos_orgrelation records.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * Relations come only from direct bos_orgrelation records and the company from the org's company
 * field; getCompanyByOrg ignores its includeSelf and checkView arguments.
 */
public class OrgUnitServiceHelper {
    /** The orgs of view fromView that are related to toOrg of view toView. */
    public static List<Long> getFromOrgs(String fromView, Long toOrg, String toView) {
        List<Long> ids = new ArrayList<>();
        Host.find("bos_orgrelation", new QFilter("fromviewtype", "=", fromView).and("toorg", "=", toOrg)
                .and("toviewtype", "=", toView).toArray()).forEach(r -> ids.add(r.getLong("fromorg")));
        return ids;
    }

    public static List<Long> getAllToOrg(String fromView, String toView, Long fromOrg, boolean includeSelf) {
        List<Long> ids = new ArrayList<>();
        if (includeSelf) {
            ids.add(fromOrg);
        }
        Host.find("bos_orgrelation", new QFilter("fromviewtype", "=", fromView).and("fromorg", "=", fromOrg)
                .and("toviewtype", "=", toView).toArray()).forEach(r -> ids.add(r.getLong("toorg")));
        return ids;
    }

    public static Map<String, Object> getCompanyByOrg(Long orgId, boolean includeSelf, boolean checkView) {
        DynamicObject org = Host.record("bos_org", orgId);
        Map<String, Object> company = new HashMap<>();
        if (org != null && org.getLong("company") != 0L) {
            company.put("id", org.getLong("company"));
        }
        return company;
    }
}
