// Stand-in for the IFS foundation framework (ifs.fnd.sf.j2ee), which cannot be had: not IFS code.
package ifs.fnd.sf.j2ee;

import ifs.fnd.base.FndContext;
import ifs.fnd.base.IfsRuntimeException;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The context of the current thread inside the container: the data source that its database calls use.
 */
public class FndJ2eeContext extends FndContext {

    private DataSource dataSource;
    private String applicationUser;
    private boolean interactiveMode = true;

    public static FndJ2eeContext getCurrentJ2eeContext() {
        FndContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new FndJ2eeContext();
            CURRENT.set(ctx);
        }
        return (FndJ2eeContext) ctx;
    }

    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setApplicationUser(String applicationUser) {
        this.applicationUser = applicationUser;
    }

    public void setInteractiveMode(boolean interactiveMode) {
        this.interactiveMode = interactiveMode;
    }

    /**
     * Looks up a resource of the container by its id.
     */
    public static Object lookupResource(String resourceId) {
        try {
            return new InitialContext().lookup("openejb:Resource/" + resourceId);
        } catch (NamingException e) {
            throw new IfsRuntimeException(e, "Resource [&1] not found: &2", resourceId, e.toString());
        }
    }
}
