// Stand-in for the host platform (not the real platform): the metadata of a toolbar button, with its dropdown items;
// createControl gives the control description the toolbar receives (key, name, operation key, dropdown item keys).
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.upload.UploadOption;

public class BarItemAp {
    private final List<DropdownItem> dropdownItems = new ArrayList<>();
    private boolean uploadable;
    private UploadOption uploadConfig;
    private int operationStyle;
    private String operationKey;
    private LocaleString name;
    private String key;

    public BarItemAp() {}

    /**
     * The operationStyle and uploadConfig values are stored but left out of this description,
     * unlike the platform's toolbar metadata.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("key", key);
        control.put("name", name == null ? null : name.toString());
        if (operationKey != null) {
            control.put("operationKey", operationKey);
        }
        if (!dropdownItems.isEmpty()) {
            List<String> items = new ArrayList<>();
            for (DropdownItem item : dropdownItems) {
                items.add(item.getKey());
            }
            control.put("items", items);
        }
        if (uploadable) {
            control.put("uploadable", true);
        }
        return control;
    }

    public List<DropdownItem> getDropdownItems() { return dropdownItems; }
    public String getKey() { return key; }
    public void setKey(String a0) { this.key = a0; }
    public void setName(LocaleString a0) { this.name = a0; }
    public void setOperationKey(String a0) { this.operationKey = a0; }
    public void setOperationStyle(int a0) { this.operationStyle = a0; }
    public void setUploadConfig(UploadOption a0) { this.uploadConfig = a0; }
    public void setUploadable(Boolean a0) { this.uploadable = Boolean.TRUE.equals(a0); }
}
