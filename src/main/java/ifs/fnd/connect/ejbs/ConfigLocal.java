/*
 * Local view of the configuration singleton, used to load the integration configuration cache and
 * to clear one group of it.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.config.ConfigCache;

import javax.ejb.Local;

@Local
public interface ConfigLocal
{
 ConfigCache loadConfig() throws IfsException;

 void clearCache(String groupName);
}
