/*
 * Groups collect-type codes; getOverseaCollectTypeList builds a new fixed-size list of the two
 * overseas collect codes on each call.
 */
package kd.imc.rim.common.constant;

import java.util.Arrays;

/**
 * 采集方式分组。
 */
public class CollectTypeConstant {

    private CollectTypeConstant() {
    }

    /**
     * 海外发票的采集来源（rim_inv_oversea.resource）
     */
    public static Object getOverseaCollectTypeList() {
        return Arrays.asList(CollectTypeEnum.OVERSEA_UPLOAD.getCode(),
                CollectTypeEnum.OVERSEA_MAIL.getCode());
    }
}
