// Stand-in for the IFS foundation framework bean (ifs.fnd.sf.j2ee), which cannot be had: not IFS code.
// The real bean starts the IFS J2EE framework; this one only marks that the framework is up.
package ifs.fnd.sf.j2ee;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import javax.annotation.PostConstruct;
import javax.ejb.Singleton;
import javax.ejb.Startup;

@Startup
@Singleton
public class FndJ2eeFrameworkBean {

    @PostConstruct
    public void init() {
        Logger log = LogMgr.getIntegrationLogger();
        if (log.info)
            log.info("IFS J2EE framework stand-in started for application [&1]", LogMgr.getApplicationName());
    }
}
