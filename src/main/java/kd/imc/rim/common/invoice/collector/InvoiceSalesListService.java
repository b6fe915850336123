/*
 * Fills a sales-list entry on an invoice edit form from the "items" array of the invoice JSON held
 * in the page cache, and switches the form between the invoice image panel and the sales-list
 * panel. initSaleslist has to run first: it loads the rows and sets the starting visibility.
 * clickChange then reads whether the entry has any rows to decide whether the list button may
 * show. The form's data model and view are the only state the two methods share.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 发票编辑界面的销货清单：发票明细行填入清单分录，在发票图片与销货清单之间切换。
 */
public final class InvoiceSalesListService {

    public static final String SHOW_SALES_LIST = "show_saleslist";

    public static final String SHOW_IMAGE = "show_image";

    /** 发票图片面板 */
    public static final String IMAGE_PANEL = "invoice_flex_show";

    /** 销货清单面板 */
    public static final String SALES_LIST_PANEL = "saleslist_flex";

    public static final String SALES_LIST_ENTRY = "saleslist_entry";

    /** 明细字段（发票JSON）与清单分录字段 */
    private static final String[][] ITEM_FIELDS = { { "goodsName", "goods_name" }, { "specModel", "spec_model" },
            { "unit", "unit" }, { "num", "num" }, { "unitPrice", "unit_price" }, { "detailAmount", "detail_amount" },
            { "taxRate", "tax_rate" }, { "taxAmount", "tax_amount" } };

    private static final InvoiceSalesListService INSTANCE = new InvoiceSalesListService();

    private InvoiceSalesListService() {
    }

    public static InvoiceSalesListService getInstance() {
        return INSTANCE;
    }

    /**
     * 按页面缓存中的发票填销货清单；发票没有明细时不提供清单按钮。打开时显示发票图片。
     */
    public void initSaleslist(IFormView view) {
        IDataModel model = view.getModel();
        // Rows are cleared first, so running this again on the same view replaces the list instead
        // of appending duplicate rows.
        model.deleteEntryData(SALES_LIST_ENTRY);
        String invoiceStr = view.getPageCache().get("invoice");
        // A missing cached invoice and a missing items array both yield null, and both end in the
        // no-items branch below.
        JSONArray items = invoiceStr == null ? null : JSONObject.parseObject(invoiceStr).getJSONArray("items");
        view.setVisible(Boolean.FALSE, SHOW_IMAGE, SALES_LIST_PANEL);
        view.setVisible(Boolean.TRUE, IMAGE_PANEL);
        if (items == null || items.isEmpty()) {
            view.setVisible(Boolean.FALSE, SHOW_SALES_LIST);
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            int row = model.createNewEntryRow(SALES_LIST_ENTRY);
            for (String[] f : ITEM_FIELDS) {
                Object v = item.get(f[0]);
                // Null JSON values are skipped, so the entry field keeps its default; any other
                // value goes to setValue as parsed.
                if (v != null) {
                    model.setValue(f[1], v, row);
                }
            }
        }
        view.setVisible(Boolean.TRUE, SHOW_SALES_LIST);
    }

    /**
     * show_saleslist 显示销货清单，show_image 显示发票图片；两个按钮只显示另一个（没有清单时不显示清单按钮）
     */
    public static void clickChange(String key, IFormView view) {
        boolean showList = SHOW_SALES_LIST.equals(key);
        if (!showList && !SHOW_IMAGE.equals(key)) {
            return;
        }
        view.setVisible(!showList, IMAGE_PANEL);
        view.setVisible(showList, SALES_LIST_PANEL, SHOW_IMAGE);
        // The check reads the entry rather than the cache, so it relies on initSaleslist having
        // filled it. When the list is showing, the list button stays hidden whatever this returns.
        boolean hasItems = !view.getModel().getEntryEntity(SALES_LIST_ENTRY).isEmpty();
        view.setVisible(!showList && hasItems, SHOW_SALES_LIST);
    }
}
