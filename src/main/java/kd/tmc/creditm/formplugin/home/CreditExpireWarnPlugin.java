/*
 * Credit limit expiry warning: lists "cfm_creditlimit" records by their "enddate", further limited
 * to audited, unclosed records of orgs for which the current user holds the same permission the
 * base class checks.
 */
package kd.tmc.creditm.formplugin.home;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

//授信到期预警
public class CreditExpireWarnPlugin extends AbstractExpireWarnPlugin{

    /**
     * Includes "id", which the base class's link click reads to open the record.
     */
    private static final String SELECT_FIELD =
            "org,number,banktype,bank,totalamt,startdate,enddate,avaramt,useamt,preuseamt,currency,id";
    private static final String ENTITY_NAME = "cfm_creditlimit";

    @Override
    public String getExpireDateFieldName() {
        return "enddate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {
        // 组织
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "creditm", ENTITY_NAME, "47150e89000000ac");
        // ANDed with the date filter by the query; with an empty authorized org list the "in"
        // condition can match no rows.
        return new QFilter("status", "=", BillStatusEnum.AUDIT.getValue())
                .and("isclose", "=", false)
                .and("org", "in", orgIds);
    }
}
