/*
 * Forwards this node's POST messages through the shared forward loop in the base class. Its
 * defined delay of 0 means a new run starts as soon as the last one ends.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.log.Logger;

import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.jms.JMSException;

/**
 * EJB to run timer forwarding POST messages of this node to JMS
 */
@Singleton(name = "ConnectTimerPostForwarder")
@DependsOn("BatchProcessorConfig")
@Startup
public class ConnectTimerPostForwarder extends ConnectTimerBean implements ConnectTimerBean.ConnectTimerPostForwarderLocal {

    @Override
    public TimerType getTimerType() {
        return TimerType.POST_FORWARDER;
    }

    @Override
    public void action(long startTime, Logger log) throws IfsException, JMSException {
        super.forward(false, startTime, log);
    }
}
