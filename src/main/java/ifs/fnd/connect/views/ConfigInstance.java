/*
 * A database record of one configuration instance, holding its group, type and name attributes, a
 * compound primary key and the nested records of its parameters.
 */
package ifs.fnd.connect.views;

import ifs.fnd.record.FndAbstractRecord;
import ifs.fnd.record.FndAttribute;
import ifs.fnd.record.FndCompoundReference;

/**
 * A configuration instance (table config_instance) with its parameters.
 */
public class ConfigInstance extends FndAbstractRecord {

    public final FndAttribute groupName = new FndAttribute("group_name");
    public final FndAttribute instanceType = new FndAttribute("instance_type");
    public final FndAttribute instanceName = new FndAttribute("instance_name");
    public final FndCompoundReference primaryKey = new FndCompoundReference();
    /**
     * Holds the instance's rows of config_instance_param.
     */
    public final ConfigInstanceParamArray parameters = new ConfigInstanceParamArray();
}
