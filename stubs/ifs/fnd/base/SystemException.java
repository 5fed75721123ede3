// Stand-in for the IFS foundation framework (ifs.fnd.base), which cannot be had: not IFS code.
package ifs.fnd.base;

/**
 * An error of the system (database, configuration, file system).
 */
public class SystemException extends IfsException {

    public SystemException(String message, Object... params) {
        super(null, message, params);
    }

    public SystemException(Throwable cause, String message, Object... params) {
        super(cause, message, params);
    }
}
