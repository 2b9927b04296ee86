package app.pool.store;

import java.util.logging.Logger;

/**
 * Logger shared by the pool classes.
 */
public final class PoolLog {

    /**
     * PoolManager sends file-not-found and close-failure messages here, apart from its own logger.
     */
    public static Logger logger = Logger.getLogger(PoolLog.class.getName());

}
