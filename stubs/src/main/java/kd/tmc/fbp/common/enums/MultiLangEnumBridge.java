// Stand-in for the treasury base library's enum-to-localized-text bridge: loads the text through ResManager.
package kd.tmc.fbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * It keeps the default text, resource id and resource project and loads the text through
 * ResManager.
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType, new Object[0]);
    }
}
