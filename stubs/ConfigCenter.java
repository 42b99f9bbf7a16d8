// Stand-in for the configuration center, which can't be had here: it only receives config
// reports and prints them. Run it as: java stubs/ConfigCenter.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

public class ConfigCenter {
	private static final String REPORT_PATH = "/admin/inbound/config/report";

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				int status = 200;
				if (!REPORT_PATH.equals(exchange.getRequestURI().getPath())) {
					status = 404;
				}
				else if (!"POST".equals(exchange.getRequestMethod())) {
					status = 405;
				}
				else {
					String content = null;
					for (String field : readBody(exchange.getRequestBody()).split("&")) {
						if (field.startsWith("content=")) {
							content = URLDecoder.decode(field.substring("content=".length()), "UTF-8");
						}
					}
					if (content == null) {
						status = 400;
					}
					else {
						System.out.println(content);
					}
				}
				exchange.sendResponseHeaders(status, -1);
				exchange.close();
			}
		});
		server.start();
		System.out.println("Config center stand-in listening on http://127.0.0.1:" + port + REPORT_PATH);
	}

	private static String readBody(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}
}
