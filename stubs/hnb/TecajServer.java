/*
 * The first start() creates one shared HttpServer on a free loopback port, and every later call
 * only re-points the proxy properties at it. Requests go to handle, which turns the path into a
 * day with dayOf, reading two-digit years from 97 up as 19xx and the rest as 20xx, and builds the
 * body with list.
 */
package hnb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the bank's server (www.hnb.hr), which can't be reached here. It answers
 * GET /tecajn/fDDMMYY.dat for every day from 01.10.1997 up to today with that day's exchange
 * list, made from the currencies in stubs/valute.txt; any other day or path gets 404.
 * start() points the JVM's http.proxyHost and http.proxyPort at it, so the app's own URLs
 * reach it and nothing leaves this machine.
 */
public class TecajServer {
	static final LocalDate FIRST_DAY = LocalDate.of(1997, 10, 1);
	static final Pattern PATH = Pattern.compile("/tecajn/f(\\d\\d)(\\d\\d)(\\d\\d)\\.dat");
	static final DateTimeFormatter HEADER_DATE = DateTimeFormatter.ofPattern("ddMMyyyy");
	private static HttpServer server = null;

	public static synchronized void start() throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", TecajServer::handle);
			server.start();
		}
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	static void handle(HttpExchange exchange) throws IOException {
		// through a proxy the request line carries the whole URL; only its path counts
		LocalDate day = dayOf(exchange.getRequestURI().getPath());
		byte[] body;
		int status = 200;
		if (day == null || day.isBefore(FIRST_DAY) || day.isAfter(LocalDate.now())) {
			status = 404;
			body = "<html><body>error 404 - not found</body></html>".getBytes(StandardCharsets.ISO_8859_1);
		} else {
			body = list(day).getBytes(StandardCharsets.ISO_8859_1);
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static LocalDate dayOf(String path) {
		Matcher m = PATH.matcher(path);
		if (!m.matches()) {
			return null;
		}
		int yy = Integer.parseInt(m.group(3));
		try {
			return LocalDate.of(yy >= 97 ? 1900 + yy : 2000 + yy,
					Integer.parseInt(m.group(2)), Integer.parseInt(m.group(1)));
		} catch (DateTimeException e) {
			return null;
		}
	}

	// header: list number (the day of the year), creation date (the day before) and the
	// day itself; then one fixed-width row per currency
	static String list(LocalDate day) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("%03d", day.getDayOfYear()))
			.append(day.minusDays(1).format(HEADER_DATE))
			.append(day.format(HEADER_DATE)).append("\r\n");
		for (String line : Files.readAllLines(Paths.get("stubs", "valute.txt"))) {
			String[] f = line.trim().split("\\s+");
			if (line.startsWith("#") || f.length != 6) {
				continue;
			}
			sb.append(f[0]).append(f[1]).append(f[2])
				.append(String.format("%15s%15s%15s", f[3], f[4], f[5])).append("\r\n");
		}
		return sb.toString();
	}
}
