package kd.imc.rim.common.utils;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

/**
 * The properties of an entity, read from its metadata, as a select list for loads and queries.
 */
public class PropertieUtil {

    private PropertieUtil() {
    }

    /**
     * All properties of the entity joined by commas, "id" first. The entries are left out, or,
     * with withEntry, given as "entry.property" for each property of each entry so a load brings
     * the entry rows along.
     */
    public static String getAllPropertiesSplitByComma(String entity, boolean withEntry) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        Map<String, MainEntityType> entries = type.getAllEntities();
        for (IDataEntityProperty prop : type.getProperties()) {
            String name = prop.getName();
            MainEntityType entryType = entries.get(name);
            if (entryType == null) {
                fields.add(name);
            } else if (withEntry) {
                fields.add(name + ".id");
                for (IDataEntityProperty entryProp : entryType.getProperties()) {
                    fields.add(name + "." + entryProp.getName());
                }
            }
        }
        return String.join(",", fields);
    }
}
