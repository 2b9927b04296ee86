/*
 * Stand-in for the report server (report.php) that the system info screen sends its report to;
 * the real server can't be had. A plain HTTP server on 127.0.0.1 that takes the posted
 * <ReportRequest> XML, checks that it is a report (all its fields there, <Content> Base64), keeps
 * each report and answers <status>OK</status> with a new <reportId>; anything else gets
 * <status>ERROR</status> with HTTP 400. Tests start it in-process; for a run:
 *     java stubs/ReportServer.java [port]
 * and point ReportClient.reportUrl at the URL it prints.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ReportServer {
	public static Logger logger = Logger.getLogger(ReportServer.class.getName());

	public static final String PATH = "/db/reports/report.php";
	public static final String[] FIELDS = { "DeviceId", "PhoneNo", "PhoneSimSerial", "PhoneOperator",
			"PhoneOperatorName", "PhoneCountry", "DeviceName", "AndroidVersion", "AppVersion", "Content" };

	/** The reports received, in order (report id n is entry n-1): fields by name, Content decoded. */
	public final List<Map<String, String>> reports = Collections.synchronizedList(new ArrayList<>());
	public final HttpServer server;

	/** Starts serving on 127.0.0.1; port 0 takes a free one. */
	public ReportServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		String reply;
		int code = 200;
		try {
			Map<String, String> report = read(exchange);
			synchronized (reports) {
				reports.add(report);
				reply = "<status>OK</status><reportId>" + reports.size() + "</reportId>";
			}
			logger.info("report " + reports.size() + " from " + report.get("DeviceName") + ", "
					+ report.get("Content").length() + " chars");
		} catch (Exception e) {
			logger.warning("not a report: " + e);
			reply = "<status>ERROR</status>";
			code = 400;
		}
		byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ReportResponse>" + reply + "</ReportResponse>\n")
				.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> read(HttpExchange exchange) throws Exception {
		if (!"POST".equals(exchange.getRequestMethod())) {
			throw new IllegalArgumentException(exchange.getRequestMethod());
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement();
		if (!"ReportRequest".equals(root.getLocalName())) {
			throw new IllegalArgumentException("root is " + root.getLocalName());
		}
		Map<String, String> report = new LinkedHashMap<>();
		for (String name : FIELDS) {
			NodeList found = root.getElementsByTagNameNS("*", name);
			if (found.getLength() != 1) {
				throw new IllegalArgumentException(name + " found " + found.getLength() + " times");
			}
			report.put(name, found.item(0).getTextContent());
		}
		report.put("Content", new String(Base64.getMimeDecoder().decode(report.get("Content")), StandardCharsets.UTF_8));
		return report;
	}

	public static void main(String[] args) throws IOException {
		ReportServer server = new ReportServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Report server at " + server.url());
	}
}
