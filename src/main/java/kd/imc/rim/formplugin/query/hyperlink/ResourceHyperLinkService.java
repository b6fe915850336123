/*
 * Opens the invoice's source history for a clicked source cell. It passes the row's main id and
 * this service's type to OpenResourceListService, and loads or checks nothing here.
 */
package kd.imc.rim.formplugin.query.hyperlink;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.OpenResourceListService;

/**
 * 来源列：打开发票的来源历史
 */
public class ResourceHyperLinkService extends AbstractHyperLinkService {

    public ResourceHyperLinkService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate(ListSelectedRow row) {
        OpenResourceListService.openResourceListByMainId(plugin, mainIdOf(row), type);
    }
}
