/*
 * Chooses the save and query extension services. A class name read from rim_config is loaded by
 * reflection and used if it extends the default service; otherwise a new default instance is
 * returned. Each call builds a fresh instance, since nothing is cached.
 */
package kd.imc.rim.common.ek;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 扩展点服务：rim_config 中配置了扩展类（ek_invoice_save、ek_invoice_query，须继承默认服务）时用扩展类，否则用默认服务。
 */
public final class EkServiceFactory {

    private static final Log LOGGER = LogFactory.getLog(EkServiceFactory.class);

    private EkServiceFactory() {
    }

    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        InvoiceSaveEkService ext = create("ek_invoice_save", InvoiceSaveEkService.class);
        return ext == null ? new InvoiceSaveEkService() : ext;
    }

    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        InvoiceQueryEkService ext = create("ek_invoice_query", InvoiceQueryEkService.class);
        return ext == null ? new InvoiceQueryEkService() : ext;
    }

    /**
     * Returns null on every failure so both getters fall back to the default. The failures are a
     * blank key, a class not found, a non-subtype, a missing or uncallable no-argument
     * constructor, or one that throws. All but the blank key are logged.
     */
    private static <T> T create(String configKey, Class<T> base) {
        String className = RimConfigUtils.getConfig(configKey);
        if (className == null || className.trim().isEmpty()) {
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className.trim());
            // The subtype check comes before construction, so an unrelated class is never
            // instantiated.
            if (base.isAssignableFrom(clazz)) {
                return base.cast(clazz.getDeclaredConstructor().newInstance());
            }
            LOGGER.error("扩展类 " + className + " 不是 " + base.getName() + " 的子类，使用默认服务");
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.error("扩展类 " + className + " 无法创建，使用默认服务", e);
        }
        return null;
    }
}
