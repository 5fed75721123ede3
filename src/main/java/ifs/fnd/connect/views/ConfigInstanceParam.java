package ifs.fnd.connect.views;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;

/**
 * A parameter of a configuration instance (table config_instance_param).
 */
public class ConfigInstanceParam extends FndAbstractRecord {

    /**
     * Each attribute is named after its column of config_instance_param.
     */
    public final FndAttribute parameterName = new FndAttribute("parameter_name");
    public final FndAttribute parameterValue = new FndAttribute("parameter_value");
}
