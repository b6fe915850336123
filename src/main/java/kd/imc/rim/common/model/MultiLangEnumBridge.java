/*
 * Holds a default text with its resource key and project and only turns them into localized text
 * when asked, so the lookup happens per call rather than once when an enum is loaded.
 */
package kd.imc.rim.common.model;

import kd.bos.dataentity.resource.ResManager;

/**
 * 枚举多语言文本：保存中文文本、资源键和资源项目，取值时按当前语言加载。
 */
public class MultiLangEnumBridge {

    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /**
     * Asks ResManager on every call; nothing is cached here.
     */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
