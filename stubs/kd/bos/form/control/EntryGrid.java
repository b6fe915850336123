// Stand-in for the host platform (not the real platform): an entry grid; its selected rows come from the scenario.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;
import kd.host.Host;

public class EntryGrid extends AbstractGrid {
    private int[] selectRows = new int[0];

    public void addHyperClickListener(HyperLinkClickListener l) {
        Host.listen(this, l);
    }

    public void addRowClickListener(RowClickEventListener l) {
        Host.listen(this, l);
    }

    /** the grid's field keys, from the scenario's "gridFields" */
    public final List<String> fieldKeys = new ArrayList<>();

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (String fieldKey : fieldKeys) {
            edits.add(new FieldEdit() {
                @Override
                public String getFieldKey() {
                    return fieldKey;
                }
            });
        }
        return edits;
    }

    public IEntryOperate getModel() {
        return (IEntryOperate) view.getModel();
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        this.selectRows = rows;
        Host.print("[control " + key + "] selectRows " + java.util.Arrays.toString(rows));
    }
}
