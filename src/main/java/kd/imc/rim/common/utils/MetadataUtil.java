package kd.imc.rim.common.utils;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.math.RoundingMode;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;

/**
 * Reads an entity's field list and field types (combo items, date and decimal formats) from its
 * metadata.
 */
public class MetadataUtil {

    private MetadataUtil() {
    }

    /** the entity's own fields (no entries), "id" first, joined by commas, as a select list */
    public static String getFields(String entity) {
        return PropertieUtil.getAllPropertiesSplitByComma(entity, false);
    }

    /** the field's property (which carries its type); null when the entity has no such field */
    public static Object getFieldType(String entity, String field) {
        return findProperty(entity, field);
    }

    /**
     * The shown name of a combo field's stored value; null when the field is no combo or no item
     * has that value.
     */
    public static String getComboItemName(String entity, String field, String value) {
        IDataEntityProperty prop = findProperty(entity, field);
        if (!(prop instanceof ComboProp) || value == null) {
            return null;
        }
        for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
            if (value.equals(item.getValue())) {
                return item.getName() == null ? null : item.getName().toString();
            }
        }
        return null;
    }

    /**
     * How the field's values are written out: yyyy-MM-dd for a date field, yyyy-MM-dd HH:mm:ss for
     * a date-time field, the field's decimals (rounded half-up) for a decimal field; null for
     * other fields.
     */
    public static Format getDateFormat(String entity, String field) {
        IDataEntityProperty prop = findProperty(entity, field);
        if (prop instanceof DateProp) {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
        if (prop instanceof DateTimeProp) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        if (prop instanceof DecimalProp) {
            DecimalFormat df = new DecimalFormat(CurrencyUtils.getFormatByPrecision(((DecimalProp) prop).getScale()));
            df.setRoundingMode(RoundingMode.HALF_UP);
            return df;
        }
        return null;
    }

    private static IDataEntityProperty findProperty(String entity, String field) {
        if (StringUtils.isBlank(entity) || StringUtils.isBlank(field)) {
            return null;
        }
        return EntityMetadataCache.getDataEntityType(entity).getProperties().get(field);
    }
}
