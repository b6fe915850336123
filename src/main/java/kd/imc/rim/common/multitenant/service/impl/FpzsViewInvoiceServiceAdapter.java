/*
 * Counts a viewed invoice's source files as the distinct non-blank OFD and PDF addresses after
 * trimming, so the same url given twice counts once.
 */
package kd.imc.rim.common.multitenant.service.impl;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 发票查看：发票的原文件数。
 */
public class FpzsViewInvoiceServiceAdapter {

    /**
     * OFD、PDF 地址中不同且非空的个数
     */
    public int getInvoiceUrlCount(String ofdUrl, String pdfUrl) {
        Set<String> urls = new LinkedHashSet<>(2);
        for (String url : new String[] { ofdUrl, pdfUrl }) {
            if (url != null && !url.trim().isEmpty()) {
                urls.add(url.trim());
            }
        }
        return urls.size();
    }
}
