package ifs.fnd.connect.config;

/**
 * Constants of the Connect configuration.
 */
public final class Config {

    /** The application user that the Batch Processor works as. */
    public static final String CONNECT_USER = "IFSCONNECT";

    /**
     * Holds constants only and is never instantiated.
     */
    private Config() {
    }
}
