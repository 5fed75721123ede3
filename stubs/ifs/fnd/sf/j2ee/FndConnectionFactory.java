// Stand-in for the IFS foundation framework (ifs.fnd.sf.j2ee), which cannot be had: not IFS code.
package ifs.fnd.sf.j2ee;

import ifs.fnd.log.Logger;

import javax.jms.ConnectionFactory;

/**
 * The container's JMS connection factory, looked up once by name.
 */
public enum FndConnectionFactory {
    DEFAULT("jms/ConnectionFactory");

    private final String jndiName;
    private ConnectionFactory connectionFactory;

    FndConnectionFactory(String jndiName) {
        this.jndiName = jndiName;
    }

    public static void init(Logger log) {
        for (FndConnectionFactory cf : values()) {
            cf.connectionFactory = (ConnectionFactory) FndJ2eeContext.lookupResource(cf.jndiName);
            if (log.info)
                log.info("Connection factory [&1] initialized", cf.jndiName);
        }
    }

    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }
}
