// Stand-in for the host platform (not the real platform): the licence service. It always refuses: no product is licensed.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LicenseServiceHelper {
    public static List<Map<String, String>> getProductInfos() {
        return new ArrayList<>();
    }
}
