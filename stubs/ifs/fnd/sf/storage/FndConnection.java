// Stand-in for the IFS foundation framework (ifs.fnd.sf.storage), which cannot be had: not IFS code.
package ifs.fnd.sf.storage;

import ifs.fnd.base.IfsException;
import ifs.fnd.base.SystemException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database connection that the caller holds over several calls and closes.
 */
public class FndConnection implements AutoCloseable {

    private final Connection connection;

    public FndConnection(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public void close() throws IfsException {
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SystemException(e, "Could not close connection: &1", e.toString());
        }
    }
}
