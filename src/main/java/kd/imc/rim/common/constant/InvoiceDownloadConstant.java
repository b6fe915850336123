/*
 * Holds the tax-office statuses that still need downloading and two download settings read from
 * rim_config through RimConfigUtils. The page-size lookup only delegates. The sync check decides
 * per tax number whether full downloads run synchronously.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 发票下载相关常量。
 */
public class InvoiceDownloadConstant {

    /** 还需继续下载的税局申请状态（rim_down_log.gov_status）：2 申请中，6 待下载 */
    public static final List<String> ALLOW_DOWN_STATUS = Collections.unmodifiableList(Arrays.asList("2", "6"));

    private InvoiceDownloadConstant() {
    }

    /**
     * rim_config 中的正整数配置，未配置、非数字或不大于0时取默认值
     */
    public static int getPageSizeFromConfig(int defaultSize, String configKey) {
        return RimConfigUtils.getPageSizeFromConfig(defaultSize, configKey);
    }

    /**
     * 税号的进销项全量下载走 RPA 同步下载：rim_config.sync_down_tax_no 为 all，或其中（逗号分隔）含该税号
     */
    public static boolean isSyncDown(String taxNo) {
        String config = RimConfigUtils.getConfig("sync_down_tax_no");
        // A blank setting or a null tax number returns false before the list is split.
        if (config == null || config.trim().isEmpty() || taxNo == null) {
            return false;
        }
        // "all" matches every tax number in any letter case. Otherwise the trimmed tax number must
        // equal one listed value exactly.
        return "all".equalsIgnoreCase(config.trim()) || CommonUtils.getMultiValues(config).contains(taxNo.trim());
    }
}
