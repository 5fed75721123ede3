// Stand-in for the IFS foundation framework records (ifs.fnd.record), which cannot be had: not IFS code.
package ifs.fnd.record;

/**
 * A reference made of several attributes, such as a primary key.
 */
public class FndCompoundReference {

    /** Asks for the key in the query result; the stand-in query returns every attribute. */
    public void include() {
    }
}
