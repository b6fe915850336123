/*
 * Migrates role permissions during an upgrade by building a fixed list of mapping rows and passing
 * it to a permission migration routine, then reporting the outcome as an UpgradeResult. Each row
 * is an Object[] of source entity key, source permission id, target entity key, target permission
 * id and a control-type array. The platform's appendPermItemAuthUpgrade is tried first through
 * reflection. Only when that method does not exist does the local
 * RimPermissonTransferUpgradeUtil.upgrade receive the same list and StringBuilder. Success
 * requires a non-null PermResult whose code equals 0; otherwise the text gathered in the
 * StringBuilder becomes the error info.
 */
package kd.imc.rim.upgrade;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.RimPermItemEnum;

/**
 * 权限迁移逻辑
 */
public class RimPermissonTransferUpgradeImpl implements IUpgradeService {
    /**
     * Static logger shared by every instance; used for the fallback notice and for the stack trace
     * of any failure.
     */
    private static Log logger = LogFactory.getLog(RimPermissonTransferUpgradeImpl.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set before any work, so the result carries it on the success, failure and
        // exception paths alike.
        result.setEl("warning");

        try {
            // Start message comes from the resource bundle under key
            // RimPermissonTransferUpgradeImpl_1.
            result.setLog(ResManager.loadKDString("【权限迁移】升级开始", "RimPermissonTransferUpgradeImpl_1", "imc-rim-formplugin"));

            // One empty array instance is reused as the fifth element of every row, so every
            // mapping carries no control types.
            Long[] arr = new Long[0];
            /**
             * 其他功能权限 使用二维数组 实体标识，权限项编码，实体编码，权限点编码，权限控制类型编码；
             * 例如[{"47150e89000000ac","1dsfsx","flc","edit",{"47150e89000000ac","47150e89000000ad"}}]；
             */
            List<Object[]> perItem2NewMapList = new ArrayList<>(200);
            //            普通发票
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice", "4XHZEMD6GM0=", arr});
            //            专用发票
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice", "4XHZN0MRD2RI", arr});
            //            货运发票
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice", "4XI+2KABPSE7", arr});
            //           使用农产品发票
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice", "4XI+65QZEGGD", arr});
            //            销售农产品
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_agric_down", "4XI/A6VQ8=6J", arr});

            //            历史农产品发票
            perItem2NewMapList.add(new Object[]{"rim_invoice", "23+Y3P5F6LEE", "rim_invoice", "4XIC9/G1M+EX", arr});
            //            历史普通发票
            perItem2NewMapList.add(new Object[]{"rim_invoice", "23+Y3P5F6LEE", "rim_invoice", "4XIC=U3/INF=", arr});
            //            人员查询
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_personticket_query", "54YJBZIU03ZK", arr});
            //            发票抵扣声请
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice_dudect", "569P=2IDUHQQ", arr});
            //            发票抵扣应对
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice_dudect", "569PHMI25N/+", arr});
            // This row, and the rows below without a label, use the view permission id in both the
            // source-item and target-point positions rather than a separate point id.
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_agric_down", RimPermItemEnum.ITEM_VIEW.getPermId(), arr});
            //            报销台账
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_inv_sign_by_expense", RimPermItemEnum.ITEM_VIEW.getPermId(), arr});
            //            电子发票工作台
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_invoice_query_main", "569Q=I=NFZWA", arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_tax_recorded_list", RimPermItemEnum.ITEM_VIEW.getPermId(), arr});
            // The last two rows take rim_invoice_query_detail as their source entity instead of
            // rim_invoice.
            perItem2NewMapList.add(new Object[]{"rim_invoice_query_detail", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_inv_motor", RimPermItemEnum.ITEM_VIEW.getPermId(), arr});
            perItem2NewMapList.add(new Object[]{"rim_invoice_query_detail", RimPermItemEnum.ITEM_VIEW.getPermId(), "rim_inv_motor_ele", RimPermItemEnum.ITEM_VIEW.getPermId(), arr});
            // Filled by whichever migration routine runs; it is read only when the result is
            // judged a failure.
            StringBuilder pProcessInfo = new StringBuilder();

            // Assigned on both branches below, so it is always set before the check.
            PermResult upgradeResult;

            //  兼容老版本：优先通过反射调用平台的权限迁移方法
            try {
                // Only NoSuchMethodException switches to the local routine; any other reflection
                // or invocation error goes to the outer catch and marks the upgrade as failed.
                Method method = PermissionServiceHelper.class.getMethod("appendPermItemAuthUpgrade", List.class, StringBuilder.class);
                // The helper method is invoked on a new instance created through newInstance,
                // which needs an accessible no-argument constructor.
                upgradeResult = (PermResult) method.invoke(PermissionServiceHelper.class.newInstance(), perItem2NewMapList, pProcessInfo);
            } catch (NoSuchMethodException ex) {
                //  平台方法如果不存在那么需要调用本地增量更新的方法
                logger.info("没有权限迁移方法" + ex.getMessage());
                // Fallback path that performs the same migration locally with the same list and
                // StringBuilder.
                upgradeResult = new RimPermissonTransferUpgradeUtil().upgrade(perItem2NewMapList, pProcessInfo);
            }

            // A null result counts as failure, as does any code other than 0.
            if (null != upgradeResult && Objects.equals(0, upgradeResult.getCode())) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }

            result.setLog(ResManager.loadKDString("【权限迁移】升级执行完毕", "RimPermissonTransferUpgradeImpl_2", "imc-rim-formplugin"));

        } catch (Throwable e) {
            // Catching Throwable keeps every error inside the method, so the caller always gets a
            // result object marked unsuccessful with the exception message.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【权限迁移】升级执行异常", "RimPermissonTransferUpgradeImpl_3", "imc-rim-formplugin");
            logger.error(errorInfo, e);
        }

        // Always reached, because the outer catch handles every Throwable.
        return result;
    }
}
