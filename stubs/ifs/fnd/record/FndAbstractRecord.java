// Stand-in for the IFS foundation framework records (ifs.fnd.record), which cannot be had: not IFS code.
package ifs.fnd.record;

/**
 * A record of attributes.
 */
public abstract class FndAbstractRecord {

    /** Leaves attributes out of the query result unless included; the stand-in query returns every attribute. */
    public void excludeQueryResults() {
    }
}
