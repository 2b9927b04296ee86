/*
 * Stand-in for the module mirrors (BibleConfig.mirrorUrls) that the download screen fetches
 * <mirror>/<name>.zip from; the real mirrors can't be had. A plain HTTP server on 127.0.0.1 that
 * answers a GET for a file of its folder with 200, the file's Content-Length and the file, and
 * anything else with 404. Tests start it in-process; for a run:
 *     java stubs/ModuleMirror.java FOLDER [port]
 * and point the elements of BibleConfig.mirrorUrls at the URL it prints plus the subfolder
 * (e.g. ssm/) that holds the zips.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.logging.Logger;

public class ModuleMirror {
	public static Logger logger = Logger.getLogger(ModuleMirror.class.getName());

	public final File folder;
	public final HttpServer server;

	/** Serves folder on 127.0.0.1; port 0 takes a free one. */
	public ModuleMirror(File folder, int port) throws IOException {
		this.folder = folder.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The URL of the server's root, ending with a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange exchange) throws IOException {
		File file = new File(folder, exchange.getRequestURI().getPath()).getCanonicalFile();
		boolean found = "GET".equals(exchange.getRequestMethod()) && file.isFile()
				&& file.getPath().startsWith(folder.getPath() + File.separator);
		logger.info(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (found ? " 200" : " 404"));
		if (!found) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	public static void main(String[] args) throws IOException {
		ModuleMirror mirror = new ModuleMirror(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
		System.out.println("Module mirror at " + mirror.url());
	}
}
