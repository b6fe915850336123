// Stand-in for the host platform (not the real platform): compare types of a filter row, with the QFilter operator each means.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("="), NOTEQUAL("!="), IN("in"), NOTIN("not in"), LIKE("like"), NOTLIKE("not like"), LEFTLIKE("like"), RIGHTLIKE("like"),
    GREATER(">"), GREATEROREQUAL(">="), LESS("<"), LESSOREQUAL("<="), ISNULL("is null"), ISNOTNULL("is not null"),
    COMBOBOXISNULL("is null"), COMBOBOXISNOTNULL("is not null"), CHECKBOXEQUAL("="), CHECKBOXNOTEQUAL("!=");

    private final String cp;

    CompareTypeEnum(String cp) {
        this.cp = cp;
    }

    public String getId() {
        return name().toLowerCase();
    }

    public String getCp() {
        return cp;
    }

    public static CompareTypeEnum of(String id) {
        for (CompareTypeEnum t : values()) {
            if (t.getId().equals(id)) {
                return t;
            }
        }
        return null;
    }
}
