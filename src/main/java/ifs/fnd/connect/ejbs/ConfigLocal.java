package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;

import javax.ejb.Local;

@Local
public abstract interface ConfigLocal
{
 public abstract ConfigCache loadConfig() throws IfsException;

 public abstract void clearCache(String groupName);
}
