// Stand-in for the IFS foundation framework (ifs.fnd.base), which cannot be had: not IFS code.
package ifs.fnd.base;

/**
 * Unchecked exception of the framework. Messages take &amp;1-style parameters.
 */
public class IfsRuntimeException extends RuntimeException {

    public IfsRuntimeException(String message, Object... params) {
        super(IfsException.format(message, params));
    }

    public IfsRuntimeException(Throwable cause, String message, Object... params) {
        super(IfsException.format(message, params), cause);
    }
}
