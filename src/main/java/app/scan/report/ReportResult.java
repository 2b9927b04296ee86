/*
 * Holds the outcome of one sendReport call, filled in partly by the posting thread.
 */
package app.scan.report;

/** Returned by sendReport() to find out status 
 */
public class ReportResult {
    public boolean success;
    public String reportId;
    /** null if not known yet */
    public Boolean hostReachable = null;
}
