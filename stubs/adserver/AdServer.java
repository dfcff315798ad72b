// A plain stand-in for the Hovr ad server, for running and testing the game here; not the real server.
// Run: java stubs/adserver/AdServer.java <port>  (it listens on 127.0.0.1 only; the JAD's Hovr-Server names it).
// Tests start it in-process with AdServer.start(port) and end it with stop().
// Every request comes to this one address; its Url header names the wanted address:
//   <server>ads (POST app=..&entries=..): a batch of ads (application/vnd.hovr.ads), see ads();
//   <server>page/<name>, GET (the fields in the query) or POST (in the body): a binary-xhtml page, see page();
//   anything else: 404.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

public final class AdServer {
	static final String ADS = "application/vnd.hovr.ads", PAGE = "application/vnd.hovr.binary+xhtml";

	private final HttpServer http;
	/** The requests so far, "METHOD Url", and the entries reported with each ad request. */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
	/** Settings a test may change: the ads shown together, and the status of the ad request (200: ads). */
	volatile int concurrentAds = 2;
	volatile int adsStatus = 200;
	private int batches;

	public static void main(String[] args) throws IOException {
		AdServer server = start(Integer.parseInt(args[0]));
		System.out.println("Hovr ad server stand-in on http://localhost:" + server.port() + "/");
	}

	static AdServer start(int port) throws IOException {
		return new AdServer(port);
	}

	private AdServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", exchange -> {
			try {
				answer(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	int port() {
		return http.getAddress().getPort();
	}

	void stop() {
		http.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String url = String.valueOf(exchange.getRequestHeaders().getFirst("Url"));
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
			request.write(buffer, 0, n);
		}
		String body = new String(request.toByteArray(), StandardCharsets.UTF_8);
		requests.add(method + " " + url);
		int query = url.indexOf('?');
		String address = URLDecoder.decode(query < 0 ? url : url.substring(0, query), "UTF-8");
		int at = address.indexOf('/', address.indexOf("//") + 2);
		String base = address.substring(0, at + 1), path = address.substring(at + 1);
		Map<String, String> fields = fields(query < 0 ? "" : url.substring(query + 1));
		fields.putAll(fields("POST".equals(method) ? body : ""));
		byte[] content;
		String type = PAGE;
		if (path.equals("ads") && adsStatus == 200) {
			reports.add(fields.getOrDefault("entries", ""));
			content = ads(base, fields.get("app"));
			type = ADS;
		} else if (path.startsWith("page/")) {
			content = page(base, path.substring(5), method, fields);
		} else {
			exchange.sendResponseHeaders(path.equals("ads") ? adsStatus : 404, -1);
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, content.length);
		exchange.getResponseBody().write(content);
	}

	private static Map<String, String> fields(String form) throws IOException {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return fields;
	}

	// A batch: the menu options, then ad 1 (image, start and exit, 2 showings), ad 2 (image, start only),
	// ad 3 (page, exit only) and ad 4 (image, expired an hour ago); transaction ids name the batch, ad and showing.
	private synchronized byte[] ads(String base, String app) throws IOException {
		int batch = ++batches;
		long now = System.currentTimeMillis();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ByteArrayOutputStream options = new ByteArrayOutputStream();
		DataOutputStream pairs = new DataOutputStream(options);
		pairs.writeUTF("Help");
		pairs.writeUTF(base + "page/help");
		pairs.writeUTF("About Hovr");
		pairs.writeUTF(base + "page/about");
		part(out, "application/vnd.hovr.menu+options", options.toByteArray(), "Interval", "3600",
				"ConcurrentAds", String.valueOf(concurrentAds), "MaxReports", "10", "ShowAdsImmediately", "true");
		part(out, "image/png", png(1), ad(batch, 1, 2, "mx", now + 86400000L, "Title", "Ninja shop for " + app,
				"Text0", "Visit the shop", "Uri0", base + "page/shop", "Type0", "8", "Priority0", "1", "Target0", "_self",
				"Text1", "Old offer", "Uri1", base + "gone", "Type1", "1", "Priority1", "2", "Target1", "",
				"Text2", "Shop web site", "Uri2", base + "page/site", "Type2", "1", "Priority2", "3", "Target2", "_blank"));
		part(out, "image/png", png(2), ad(batch, 2, 1, "st", now + 86400000L, "Title", "Ninja gear",
				"Text0", "See the gear", "Uri0", base + "page/gear", "Type0", "8", "Priority0", "1", "Target0", "_self"));
		part(out, PAGE, page(base, "bye", "GET", new LinkedHashMap<>()), ad(batch, 3, 1, "en", now + 86400000L));
		part(out, "image/png", png(4), ad(batch, 4, 1, "mx", now - 3600000L, "Title", "Expired"));
		return bytes.toByteArray();
	}

	private static String[] ad(int batch, int ad, int count, String placement, long expiry, String... more) {
		StringBuilder ids = new StringBuilder();
		for (int i = 1; i <= count; i++) {
			ids.append(i > 1 ? "," : "").append("T").append(batch).append('-').append(ad).append('-').append(i);
		}
		List<String> headers = new ArrayList<>(Arrays.asList("Count", String.valueOf(count), "TransactionIDs", ids.toString(),
				"GamePlacement", placement, "ExpiryDate", String.valueOf(expiry)));
		Collections.addAll(headers, more);
		return headers.toArray(new String[0]);
	}

	private static void part(DataOutputStream out, String type, byte[] content, String... headers) throws IOException {
		out.writeBytes("Hovr");
		for (String text : headers) {
			out.writeUTF(text);
		}
		out.writeUTF("");
		out.writeUTF(type);
		out.writeLong(content.length);
		out.write(content);
	}

	// A placeholder image: a coloured square with the ad's number of white bars
	private static byte[] png(int n) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor(n / 5f, 0.6f, 0.8f));
		g.fillRect(0, 0, 96, 96);
		g.setColor(Color.WHITE);
		for (int i = 0; i < n; i++) {
			g.fillRect(12 + i * 18, 24, 10, 48);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	// A page: tags 1 title, 2 text, 3 link, 4 form, 5 field, 6 submit, 0 end. A page that fields came to shows them
	// and how; "order" has a POST form, the others a GET one.
	private synchronized byte[] page(String base, String name, String method, Map<String, String> fields) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		tag(out, 1, "Page " + name);
		tag(out, 2, "A page of the Hovr stand-in; reports so far: " + reports.size());
		for (Map.Entry<String, String> field : fields.entrySet()) {
			tag(out, 2, method + " " + field.getKey() + "=" + field.getValue());
		}
		tag(out, 3, "Order now", base + "page/order", "_self");
		boolean post = name.equals("order");
		tag(out, 4, post ? "post" : "get", base + "page/" + (post ? "ordered" : "search"));
		tag(out, 5, "Name", post ? "name" : "q", post ? "Ninja" : "shuriken");
		tag(out, 6, "Send");
		out.write(0);
		return bytes.toByteArray();
	}

	private static void tag(DataOutputStream out, int tag, String... texts) throws IOException {
		out.write(tag);
		for (String text : texts) {
			out.writeUTF(text);
		}
	}
}
