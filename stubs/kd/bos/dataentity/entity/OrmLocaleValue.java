// Stand-in for the host platform (not the real platform): a text in the current language.
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
    /**
     * Only one text is kept, unlike the platform's value, which holds a text per language.
     */
    private final String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
