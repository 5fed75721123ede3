// Stand-in for the IFS foundation framework records (ifs.fnd.record), which cannot be had: not IFS code.
package ifs.fnd.record;

/**
 * A query: a condition record and the fields that order the result.
 */
public class FndQueryRecord {

    private final FndAbstractRecord condition;
    private FndSortField[] orderBy = {};

    public FndQueryRecord(FndAbstractRecord condition) {
        this.condition = condition;
    }

    public FndAbstractRecord getCondition() {
        return condition;
    }

    public void setOrderBy(FndSortField[] orderBy) {
        this.orderBy = orderBy;
    }

    public FndSortField[] getOrderBy() {
        return orderBy;
    }
}
