// Stand-in for the IFS application layer (ifs.application.fndconnectframework), which cannot be had: not IFS code.
package ifs.application.fndconnectframework;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.ConfigCacheView;
import ifs.fnd.connect.views.ConfigInstanceArray;
import ifs.fnd.record.FndQueryRecord;

import javax.ejb.Local;

/**
 * The application's Connect handler, as the Batch Processor calls it.
 */
@Local
public interface FndConnectHandlerLocal {

    /** Loads the whole configuration. */
    ConfigCacheView loadConfig() throws IfsException;

    /** The configuration instances that match the query's condition, with their matching parameters. */
    ConfigInstanceArray queryConfigInstance(FndQueryRecord query) throws IfsException;

    /** Sets the application message Failed with the error text. */
    void setError(long applicationMessageId, String errorText) throws IfsException;

    /** Executes the body of the application message in a transaction of its own. */
    void executeMessage(long applicationMessageId) throws IfsException;
}
