// Stand-in for the IFS foundation framework records (ifs.fnd.record), which cannot be had: not IFS code.
package ifs.fnd.record;

/**
 * A field that a query can be ordered by.
 */
public interface FndSortField {

    /** The name of the database column. */
    String getName();
}
