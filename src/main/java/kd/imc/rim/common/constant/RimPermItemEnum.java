/*
 * Pairs each permission item of invoice receiving with a fixed permission id string, which callers
 * read through getPermId. The ids are opaque values kept as given; nothing here checks or converts
 * them.
 */
package kd.imc.rim.common.constant;

/**
 * 收票的权限项：权限项 id。
 */
public enum RimPermItemEnum {

    ITEM_VIEW("47150e89000000ac"),
    ITEM_NEW("47156aff000000ac"),
    ITEM_DELETE("4715e1f1000000ac"),
    ITEM_ENABLE("47160c2b000000ac"),
    ITEM_DISABLE("47162f66000000ac"),
    RIM_EXP_STATUS_UPDATE("2XBQ6O3W+5NU"),
    RIM_SUPPLIER_MAIL_CONFIG("2XBQ7KZ+0HOM"),
    RIM_SUPPLIERL_TASK_MANAGE("2XBQ8D1V=6SA"),
    RIM_SUPPLIERL_PULL_TICKET("2XBQ9A7/R2LE"),
    RIM_BILL_MATCH_START("2XBQA4HT3UQW"),
    RIM_BILL_MATCH_WATCH_MATCH__DETAIL("2XBQB0M8=E9C"),
    RIM_INSTOCK_BILL_IMPORT("2XBQBV+5PL6T"),
    RIM_INSTOCK_BILL_EXPORT("2XBQCS2Z8DQY");

    /**
     * Set once in the constructor and never changed afterwards.
     */
    private final String permId;

    RimPermItemEnum(String permId) {
        this.permId = permId;
    }

    public String getPermId() {
        return permId;
    }
}
