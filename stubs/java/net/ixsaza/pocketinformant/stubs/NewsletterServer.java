package net.ixsaza.pocketinformant.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Vector;

/**
 * Stand-in for the newsletter sign-up service that Utils.SignupDialog posts an address to (the
 * real service is unknown). Serves POST /subscribe (email=address) on 127.0.0.1 at a free port
 * and records each address. Point the app at it by storing getUrl() under the setting
 * Utils.SignupDialog.NEWSLETTER_URL.
 */
public class NewsletterServer {
	HttpServer mServer;
	public final Vector<String> mAddresses = new Vector<String>();

	public NewsletterServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		mServer.createContext("/subscribe", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = exchange.getRequestBody();
				byte[] buffer = new byte[1024];
				for (int n; (n = in.read(buffer)) > 0;) {
					body.write(buffer, 0, n);
				}
				String text = body.toString("UTF-8");
				boolean ok = exchange.getRequestMethod().equals("POST") && text.startsWith("email=");
				if (ok) {
					mAddresses.add(URLDecoder.decode(text.substring(6), "UTF-8"));
				}
				exchange.sendResponseHeaders(ok ? 200 : 400, -1);
				exchange.close();
			}
		});
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/subscribe";
	}

	public void stop() {
		mServer.stop(0);
	}
}
