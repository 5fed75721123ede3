/*
 * Forwards this node's INVOKE messages through the shared forward loop. With a defined delay of 0,
 * each run of up to about ten seconds is followed by the next at once.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.log.Logger;

import javax.ejb.DependsOn;
import javax.ejb.Singleton;
import javax.ejb.Startup;
import javax.jms.JMSException;

/**
 * EJB to run timer forwarding INVOKE messages of this node to JMS
 */
@Singleton(name = "ConnectTimerInvokeForwarder")
@DependsOn("BatchProcessorConfig")
@Startup
public class ConnectTimerInvokeForwarder extends ConnectTimerBean implements ConnectTimerBean.ConnectTimerInvokeForwarderLocal {

    @Override
    public TimerType getTimerType() {
        return TimerType.INVOKE_FORWARDER;
    }

    @Override
    public void action(long startTime, Logger log) throws IfsException, JMSException {
        forward(true, startTime, log);
    }
}
