/*
 * Resolves a host name on its own thread, so a caller can wait a bounded time and then read the
 * result. The first resolved address is published under the object's lock. On any failure address
 * stays null, which ReportClient treats as an unreachable host.
 */
package app.scan.report;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Logger;

/** 
 * Looks up the given hostname; the first address found is stored in {@link #address}
 */
public class HostLookup implements Runnable {
    public static Logger logger = Logger.getLogger(HostLookup.class.getName());
    public String host;
    public InetAddress address;

    public HostLookup(String host) {
        this.host = host;
    }

    @Override
    public void run() {
        try {
            logger.info("Looking up domain");
            InetAddress[] addresses = InetAddress.getAllByName(host);
            for (InetAddress found : addresses) {
                logger.info("  found " + found);
            }
            InetAddress first = null;
            if (addresses.length > 0) {
                first = addresses[0];
            }
            // An empty result becomes a RuntimeException, which the catch below logs like any
            // other failure.
            if (first == null) {
                throw new RuntimeException("failed");
            }
            logger.info("Looking up domain complete");
            // This write uses the same lock that ReportClient takes when it reads address after
            // its timed join.
            synchronized (this) {
                this.address = first;
            }
        } catch (UnknownHostException e) {
            logger.warning("lookupDNS failed unknown host: " + host);
        } catch (RuntimeException e) {
            logger.warning("lookupDNS failed2: " + host);
        }
    }
}
