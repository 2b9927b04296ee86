/*
 * Runs on its own thread to write the prepared report body to an already configured connection,
 * read the whole reply, and parse it into the shared ReportResult through
 * ReportClient.parseResponse. Every failure, whether from the network or the parser, is caught and
 * logged together with any reply text read so far. Whatever parseResponse had not yet set keeps
 * the defaults from sendReport.
 */
package app.scan.report;

import android.util.Xml;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xmlpull.v1.XmlPullParser;

/** Posts the report and parses the server's reply into the result.
 */
public class ReportPoster implements Runnable {
    public final HttpURLConnection connection;
    public final StringBuilder payload;
    public final ReportResult result;
    public final ReportClient generator;
    
    public ReportPoster(ReportClient generator, HttpURLConnection connection, StringBuilder payload, ReportResult result) {
        this.generator = generator;
        this.connection = connection;
        this.payload = payload;
        this.result = result;
    }
    
    @Override
    public void run() {
        StringBuilder responseText = null;
        try {
            DataOutputStream wr = new DataOutputStream(connection
                    .getOutputStream());
            // The body is written as UTF-8, the same encoding the Content-Length was computed
            // from.
            wr.write(payload.toString().getBytes("utf-8"));
 
            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            responseText = new StringBuilder();
            // readLine drops the line breaks, so the reply is joined into one string before
            // parsing.
            for (String line; (line = rd.readLine()) != null; ) {
                responseText.append(line);
            }
            wr.close();
            rd.close();
            connection.disconnect();
            
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(responseText.toString()));
            // This moves to the root start tag, where parseResponse expects to begin.
            parser.nextTag();
            
            ReportClient.parseResponse(generator, parser, result);
        } catch (Exception e) {
            ReportClient.logger.log(Level.WARNING, "Exception during posting of system info", e);
            // responseText is null when the failure came before any reply was read.
            ReportClient.logger.log(Level.WARNING, "Content from server was: " + responseText);
        }
    }
}
