// Stand-in for the host platform (not the real platform): the configuration of a form.
package kd.bos.form;

import kd.bos.dataentity.entity.OrmLocaleValue;

public class FormConfig {
    private final OrmLocaleValue caption = new OrmLocaleValue("");

    public OrmLocaleValue getCaption() {
        return caption;
    }
}
