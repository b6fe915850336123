// Stand-in for the host platform (not the real platform): what a report is queried with.
package kd.bos.entity.report;

public class ReportQueryParam {
    private final Filter filter = new Filter();
    private String sortInfo;

    public Filter getFilter() {
        return filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }
}
