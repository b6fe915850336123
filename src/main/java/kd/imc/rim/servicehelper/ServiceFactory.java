/*
 * Resolves services by a short key. A static table maps each key to a fully qualified class name,
 * and that class name is handed to TypesContainer.getOrRegisterSingletonInstance to obtain the
 * instance. Callers look up either by key string or by class, and for a class its simple name
 * serves as the key.
 */
package kd.imc.rim.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * @Description: 服务工厂
 */
public class ServiceFactory {

    /**
     * Filled once in the static block below and afterwards only read by getService.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("FpzsService", "kd.imc.rim.common.invoice.fpzs.FpzsService");
        serviceMap.put("FpzsAwsService", "kd.imc.rim.common.invoice.fpzs.FpzsAwsService");
        serviceMap.put("InputService", "kd.imc.rim.formplugin.message.InputService");

        serviceMap.put("RecognitionService", "kd.imc.rim.servicehelper.service.RecognitionService");
        serviceMap.put("ImageFileService", "kd.imc.rim.servicehelper.service.ImageFileService");
        serviceMap.put("InvoiceUpgradeService", "kd.imc.rim.upgrade.InvoiceUpgradeService");
        serviceMap.put("BlackSenseUpgradeService", "kd.imc.rim.upgrade.BlackSenseUpgradeService");
        serviceMap.put("DownConfigUpgradeService", "kd.imc.rim.upgrade.DownConfigUpgradeService");
        serviceMap.put("BillConfigUpgradeService", "kd.imc.rim.upgrade.BillConfigUpgradeService");
        serviceMap.put("RimPermissonTransferUpgradeImpl", "kd.imc.rim.upgrade.RimPermissonTransferUpgradeImpl");
        serviceMap.put("BillMatchOpenApiService", "kd.imc.rim.formplugin.billmatch.api.BillMatchOpenApiService");
        serviceMap.put("UpdateInvoiceIsDownloadFileService", "kd.imc.rim.upgrade.UpdateInvoiceIsDownloadFileService");
    }

    /**
     * Works only for classes whose simple name is a key, e.g. RecognitionService.class; the result
     * is cast unchecked to T.
     */
    public static <T> T getService(Class<T> clazz) {
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        // An unknown key fails at once with a localized RuntimeException that names the key.
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "imc-rim-formplugin"), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

}
