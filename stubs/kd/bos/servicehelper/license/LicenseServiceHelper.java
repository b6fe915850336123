// Stand-in for the host platform (not the real platform): the licence service. It always refuses: no product is licensed.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }

    /** whether the app holds a licence that covers the business object (form, list, report); the stand-in always says no */
    public static boolean checkByAppAndBizObj(String appId, String bizObjNumber) {
        return false;
    }
}
