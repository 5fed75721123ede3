package ifs.fnd.connect.views;

import java.util.ArrayList;

/**
 * Parameters of a configuration instance.
 */
public class ConfigInstanceParamArray extends ArrayList<ConfigInstanceParam> {

    /** Asks for the parameters in the query result; the query returns them always. */
    public void include() {
    }
}
