// Stand-in for the IFS foundation framework (ifs.fnd.sf.j2ee), which cannot be had: not IFS code.
package ifs.fnd.sf.j2ee;

import ifs.fnd.log.Logger;

import javax.sql.DataSource;

/**
 * The container's data sources, looked up once by name.
 */
public enum FndDataSource {
    /** JTA-managed: joins the container transaction. */
    FNDBAS("jdbc/FNDBAS"),
    /** Not JTA-managed: for connections that must stay outside the container transaction (LISTEN). */
    FNDBAS_NOTX("jdbc/FNDBAS_NOTX");

    private final String jndiName;
    private DataSource dataSource;

    FndDataSource(String jndiName) {
        this.jndiName = jndiName;
    }

    public static void init(Logger log) {
        for (FndDataSource ds : values()) {
            ds.dataSource = (DataSource) FndJ2eeContext.lookupResource(ds.jndiName);
            if (log.info)
                log.info("Data source [&1] initialized", ds.jndiName);
        }
    }

    public DataSource getDataSource() {
        return dataSource;
    }
}
