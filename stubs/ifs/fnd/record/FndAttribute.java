// Stand-in for the IFS foundation framework records (ifs.fnd.record), which cannot be had: not IFS code.
package ifs.fnd.record;

/**
 * An attribute of a record: a named value. In a query condition a set value is a condition on its column.
 */
public class FndAttribute implements FndSortField {

    private final String name;
    private Object value;

    public FndAttribute(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Asks for the attribute in the query result; the stand-in query returns every attribute. */
    public void include() {
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getTrimmedValue() {
        return value == null ? null : value.toString().trim();
    }

    public String getTrimmedValue(String defaultValue) {
        String trimmed = getTrimmedValue();
        return trimmed == null ? defaultValue : trimmed;
    }
}
