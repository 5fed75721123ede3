// Stand-in for the IFS foundation framework logging (ifs.fnd.log), which cannot be had: not IFS code.
package ifs.fnd.log;

/**
 * Measures one request of the thread and traces its duration.
 */
public class TimingsLogger {

    private long start;
    private Logger log;

    public void startRequest(boolean interactive) {
        start = System.currentTimeMillis();
        log = LogMgr.getBatchProcessorLogger(); // taken now: the request clears the thread's context before it ends
    }

    public void endRequest() {
        if (log.trace)
            log.trace("Request finished in &1 ms", System.currentTimeMillis() - start);
    }
}
