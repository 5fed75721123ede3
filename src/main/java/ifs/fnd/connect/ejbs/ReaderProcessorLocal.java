/*
 * Local EJB view of reader processing keyed by reader name: list messages, process one message,
 * process a restricted reader through its consumer bean, or check the restricted queue.
 */
package ifs.fnd.connect.ejbs;

import ifs.fnd.base.IfsException;

import javax.ejb.Local;
import javax.jms.JMSException;

@Local
public interface ReaderProcessorLocal {

	public void listMessages(String readerName) throws IfsException;

	public void processMessage(String readerName, String messageId) throws IfsException, JMSException;

	public void processRestrictedReader(String readerName, ReaderConsumerBean consumer) throws IfsException, JMSException;

	public boolean checkRestrictedQueue(String readerName) throws IfsException;

}
