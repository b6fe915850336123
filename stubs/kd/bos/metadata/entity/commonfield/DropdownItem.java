// Stand-in for the host platform (not the real platform): an item of a toolbar button's dropdown list.
package kd.bos.metadata.entity.commonfield;

public class DropdownItem {
    private final String key;
    private final String name;
    private boolean isSwitch;

    public DropdownItem(String a0, String a1, String a2, String a3, String a4) {
        this.key = a0;
        this.name = a1;
    }

    public String getKey() { return key; }
    public String getName() { return name; }
    public void setIsSwitch(boolean a0) { this.isSwitch = a0; }
}
