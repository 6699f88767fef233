/*
 * Compares one entry of two bills and returns the rows of the first that have no equal row
 * anywhere in the second, so row order does not matter. For entry_mult, rows match when both the
 * org id set and the credit type id set are equal and the total amounts are equal. For other
 * entries, rows match on a single id set plus equal total and single amounts. Amounts are compared
 * with compareTo, so 100.0 equals 100.00.
 */
package kd.tmc.creditm.formplugin.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.creditm.common.helper.CreditLimitHelper;

public class CreditlimitFormHelper {

    /**
     * 判断分录的值是否在 compare 的相同分录值里，将不一致行号封装成 set 集合返回
     * @param historyBill 更改前的单据
     * @param compare  比较单据
     * @param entryName  分录名
     * @return 若各行均匹配但分录行数不同则返回 null
     */
    public static Set<Integer> compareEntry(DynamicObject historyBill, DynamicObject compare, String entryName){
        DynamicObjectCollection historyRows = historyBill.getDynamicObjectCollection(entryName);
        Set<Integer> rowIdxs = new HashSet<>(historyRows.size());
        DynamicObjectCollection compareRows = compare.getDynamicObjectCollection(entryName);
        // Each history row is searched among all compare rows, and matches are not one to one: two
        // equal history rows can both match one compare row.
        for (int i = 0; i < historyRows.size(); i++) {
            DynamicObject historyRow = historyRows.get(i);
            boolean isMatch = "entry_mult".equals(entryName) ? multEntryIsMatch(compareRows, historyRow) : orgTypeEntryIsMatch(compareRows, historyRow, entryName);
            if (!isMatch){
                rowIdxs.add(i);
            }
        }
        // Example: two history rows both found among three compare rows gives null, while an empty
        // set means every row matched and the counts agree. If any row fails to match, the set is
        // returned even when the counts differ.
        if (rowIdxs.size() == 0 && historyRows.size() != compareRows.size()) return null;
        return rowIdxs;
    }

    /**
     * 判断组织和信用类型组合是否在一组组合数据中
     * @return 存在相同数据返回true，否则返回false
     */
    private static boolean multEntryIsMatch(DynamicObjectCollection nextEntrys, DynamicObject entry){
        // Ids are gathered into sets, so the order of the selected orgs or types does not affect
        // the match.
        Set<Long> orgIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection("m_org"));
        Set<Long> typeIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection("m_credittype"));

        for (DynamicObject nextEntry : nextEntrys) {
            Set<Long> nextOrgIds = CreditLimitHelper.getCollIds(nextEntry.getDynamicObjectCollection("m_org"));
            Set<Long> nextTypeIds = CreditLimitHelper.getCollIds(nextEntry.getDynamicObjectCollection("m_credittype"));
            if (orgIds.equals(nextOrgIds) && typeIds.equals(nextTypeIds)){
                if (entry.getBigDecimal("m_totalamt").compareTo(nextEntry.getBigDecimal("m_totalamt"))==0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断分录的值是否在 compare 的相同分录值里
     * @return 存在相同数据返回true，否则返回false
     */
    private static boolean orgTypeEntryIsMatch(DynamicObjectCollection nextEntrys,DynamicObject entry, String entryName){
        for (DynamicObject nextEntry : nextEntrys) {
            // entry_org uses the o_ fields, and any other entry name passed here uses the t_
            // fields.
            boolean isOrg = "entry_org".equals(entryName);
            String baseField = isOrg ? "o_org" : "t_credittype";
            Set<Long> collIds = CreditLimitHelper.getCollIds(entry.getDynamicObjectCollection(baseField));
            Set<Long> nextCollIds = CreditLimitHelper.getCollIds(nextEntry.getDynamicObjectCollection(baseField));
            // A compare row whose ids differ is skipped before any amount is read.
            if (!collIds.equals(nextCollIds)) continue;
            String totalAmtField = isOrg ? "o_totalamt" : "t_totalamt";
            if (entry.getBigDecimal(totalAmtField).compareTo(nextEntry.getBigDecimal(totalAmtField)) !=0 ) continue;
            String singleAmtField = isOrg ? "o_singleamt" : "t_singleamt";
            if (entry.getBigDecimal(singleAmtField).compareTo(nextEntry.getBigDecimal(singleAmtField)) ==0){
                return true;
            }
        }
        return false;
    }



}
