// Stand-in for the host platform (not the real platform): an entity's name and the properties seen on it.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class MainEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, MainEntityType> entries = new HashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public void addProperty(String prop) {
        if (!properties.containsKey(prop)) {
            properties.add(new Prop(prop));
        }
    }

    /** a typed property (combo, date, decimal) given by a scenario's metadata; it takes the place of a name-only one */
    public void putProperty(IDataEntityProperty prop) {
        IDataEntityProperty old = properties.get(prop.getName());
        if (old == null) {
            properties.add(prop);
        } else {
            properties.set(properties.indexOf(old), prop);
        }
    }

    /** the entry entities by their property name */
    public Map<String, MainEntityType> getAllEntities() {
        return entries;
    }

    public boolean isEntry(String prop) {
        return entries.containsKey(prop);
    }

    public void markEntry(String prop) {
        entryType(prop);
    }

    public MainEntityType entryType(String prop) {
        addProperty(prop);
        return entries.computeIfAbsent(prop, MainEntityType::new);
    }

    /** a property known by its name only; as a field it offers a filter column with every compare type */
    public static class Prop implements IDataEntityProperty, kd.bos.entity.property.IFieldHandle {
        private final String name;

        public Prop(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public kd.bos.entity.filter.FilterField createFilterField(MainEntityType type, String field) {
            return new kd.bos.entity.filter.FilterField(field);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
