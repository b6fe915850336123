// Stand-in for the host platform (not the real platform): a date field (no time of day) of an entity type.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp(String name) {
        super(name);
    }
}
