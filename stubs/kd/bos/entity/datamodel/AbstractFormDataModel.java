// Stand-in for the host platform (not the real platform): a view's data model, header values and entry rows;
// setting a value fires the plug-ins' propertyChanged.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class AbstractFormDataModel implements IDataModel, IEntryOperate {
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> contextVariables = new HashMap<>();
    private final List<Consumer<PropertyChangedArgs>> changeListeners = new ArrayList<>();
    private int initDepth;
    private boolean dataChanged;
    private String lastEntry = "entryentity";

    public AbstractFormDataModel(String entity) {
        this.data = new DynamicObject(new MainEntityType(entity));
    }

    public void addPropertyChangeListener(Consumer<PropertyChangedArgs> listener) {
        changeListeners.add(listener);
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
    }

    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Object[] values : setter.getRows()) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.getFields().length && i < values.length; i++) {
                Object value = values[i];
                if ("id".equals(setter.getFields()[i]) && value instanceof String && ((String) value).matches("-?\\d{1,18}")) {
                    // the platform converts a value to its field's type: an entry row's id is a long
                    value = Long.valueOf((String) value);
                }
                row.set(setter.getFields()[i], value);
            }
        }
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            idx[i] = createNewEntryRow(entry);
        }
        return idx;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public int createNewEntryRow(String entry) {
        getEntryEntity(entry).addNew();
        return getEntryRowCount(entry) - 1;
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
        }
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored and the same object comes back either way, whereas on the platform true
     * also asks for the entry rows.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return data.getDataEntityType();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer r = currentRows.get(entry);
        return r == null ? (getEntryRowCount(entry) > 0 ? 0 : -1) : r;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        lastEntry = entry;
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    /** the entry whose rows hold the field: the one whose rows have it, else the last entry used */
    public String entryOf(String field) {
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection
                    && ((DynamicObjectCollection) e.getValue()).getRowType().hasProperty(field)) {
                return e.getKey();
            }
        }
        return lastEntry;
    }

    @Override
    public Object getValue(String name, int row) {
        DynamicObject r = getEntryRowEntity(entryOf(name), row);
        return r == null ? null : r.get(name);
    }

    @Override
    public void putContextVariable(String key, boolean value) {
        contextVariables.put(key, value);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    @Override
    public void setValue(String name, Object value) {
        Object old = data.get(name);
        if (value instanceof java.util.List && !((java.util.List<?>) value).isEmpty()
                && ((java.util.List<?>) value).stream().allMatch(v -> v instanceof Number)) {
            // a list of ids (as a scenario gives them) is taken like an array of ids
            value = ((java.util.List<?>) value).toArray();
        }
        if (value instanceof Number[] || (value instanceof Object[]
                && java.util.Arrays.stream((Object[]) value).allMatch(v -> v instanceof Number))) {
            // ids set on a multi-basedata field become its rows, each holding the id as fbasedataid
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object id : (Object[]) value) {
                DynamicObject row = new DynamicObject(rows.getRowType());
                row.set("fbasedataid", id);
                row.set("fbasedataid_id", id);
                rows.add(row);
            }
            value = rows;
        }
        value = typed(name, value);
        data.set(name, value);
        fire(name, -1, old, value);
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObjectCollection rows = getEntryEntity(entry);
        while (rows.size() <= row) {
            rows.addNew();
        }
        DynamicObject r = rows.get(row);
        Object old = r.get(name);
        value = typed(name, value);
        r.set(name, value);
        rows.getRowType().addProperty(name);
        fire(name, row, old, value);
    }

    /**
     * A value as the field takes it: a date or decimal field typed by the scenario's metadata for the form converts a
     * text or number, and a basedata field named in the scenario's refs turns an id into its data entity.
     */
    private Object typed(String name, Object value) {
        Object prop = kd.host.Host.STORE.type(data.getDataEntityType().getName()).getProperty(name);
        if (value instanceof String && (prop instanceof kd.bos.entity.property.DateProp || prop instanceof kd.bos.entity.property.DateTimeProp)) {
            return DynamicObject.toDate(value);
        }
        if (value instanceof String && prop instanceof kd.bos.entity.property.MuliLangTextProp) {
            return new kd.bos.dataentity.entity.OrmLocaleValue((String) value);
        }
        if (value instanceof Number && prop instanceof kd.bos.entity.property.ComboProp) {
            // a combo field holds its item value as text
            return String.valueOf(value);
        }
        if (value instanceof String && ((String) value).trim().isEmpty() && prop instanceof kd.bos.entity.property.DecimalProp) {
            // an empty text clears a decimal field
            return null;
        }
        if ((value instanceof Number || value instanceof String) && prop instanceof kd.bos.entity.property.DecimalProp) {
            return new java.math.BigDecimal(value.toString());
        }
        if ((value instanceof Number || value instanceof String) && kd.host.Host.STORE.refs.containsKey(name)) {
            DynamicObject ref = kd.host.Host.STORE.findRef(name, value);
            return ref != null ? ref : value;
        }
        return value;
    }

    private void fire(String name, int row, Object old, Object value) {
        if (java.util.Objects.equals(old, value)) {
            // as on the platform, setting the value a field already holds changes nothing and fires nothing
            return;
        }
        dataChanged = true;
        if (initDepth > 0 || changeListeners.isEmpty()) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(new MainEntityType.Prop(name),
                new ChangeData[]{new ChangeData(row, old, value)});
        for (Consumer<PropertyChangedArgs> l : new ArrayList<>(changeListeners)) {
            l.accept(args);
        }
    }

    @Override
    public void updateCache() {
        // values live in the model itself
    }
}
