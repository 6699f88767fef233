/*
 * Passes a row through: checkRow returns whatever UseCreditHelper.checkRow returns for it.
 */
package kd.tmc.creditm.formplugin.usecredit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.creditm.common.helper.UseCreditHelper;

@Deprecated
public class UseCreditCheckUtil {

    public static String checkRow(DynamicObject row) {
        return UseCreditHelper.checkRow(row);
    }

}
