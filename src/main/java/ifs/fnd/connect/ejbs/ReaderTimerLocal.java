package ifs.fnd.connect.ejbs;

import javax.ejb.Local;

/**
 * Local view that triggers timer synchronization for all readers or just one.
 */
@Local
public interface ReaderTimerLocal
{

   /**
    * Synchronizes readers and timers.
    * 
    */
   void synchronizeReaders();

   /**
    * Synchronizes given reader with timers.
    * 
    * @param instanceName
    */
   void synchronizeReader(String instanceName);

}
