// Stand-in for the IFS foundation framework (ifs.fnd.base), which cannot be had: not IFS code.
package ifs.fnd.base;

/**
 * Checked exception of the framework. Messages take &amp;1-style parameters.
 */
public class IfsException extends Exception {

    public IfsException(Throwable cause, String message, Object... params) {
        super(format(message, params), cause);
    }

    /**
     * Replaces &amp;1, &amp;2, ... in the message with the parameters.
     */
    public static String format(String message, Object... params) {
        if (message == null || params == null)
            return message;
        for (int i = params.length; i > 0; i--)
            message = message.replace("&" + i, String.valueOf(params[i - 1]));
        return message;
    }
}
