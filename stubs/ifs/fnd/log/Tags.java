// Stand-in for the IFS foundation framework logging (ifs.fnd.log), which cannot be had: not IFS code.
package ifs.fnd.log;

/**
 * A tag that a log line carries, such as CONNECT_TIMERS.
 */
public class Tags {

    private final String name;

    public Tags(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
