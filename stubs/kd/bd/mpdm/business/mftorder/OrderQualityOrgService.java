// Replacement for the maker's kd.bd.mpdm module (not its code): orgs that check an org's quality.
package kd.bd.mpdm.business.mftorder;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrderQualityOrgService {
    public static List<Long> queryFisqcRangeList(Long orgId, String appNumber, String viewType) {
        return OrgUnitServiceHelper.getFromOrgs(viewType, orgId, "10");
    }
}
