// Stand-in for the host platform (not the real platform): a text in the current language.
package kd.bos.dataentity.entity;

public class LocaleString extends OrmLocaleValue {
    public LocaleString(String value) {
        super(value);
    }
}
