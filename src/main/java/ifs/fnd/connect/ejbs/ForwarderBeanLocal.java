/*
 * Local EJB view for forwarding one batch processor queue message, optionally marking it as sent.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;
import ifs.fnd.connect.views.BatchProcQueueMessage;

import javax.ejb.Local;
import javax.jms.JMSException;

@Local
public interface ForwarderBeanLocal {

	void forward(BatchProcQueueMessage msg, boolean msgSent) throws IfsException, JMSException;

}
