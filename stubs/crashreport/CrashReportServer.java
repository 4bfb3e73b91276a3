// Stand-in for the crash-report server at https://reports.example/crash-report that app.core.CrashReportUploader
// posts crash.txt to: an HTTPS server (its certificate and key from a PKCS12 key store) that keeps each report
// POSTed to /crash-report and answers 200; anything else gets 404.
package crashreport;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CrashReportServer {
	private final HttpsServer server;
	private final List<String> reports = new CopyOnWriteArrayList<>();

	/** Listens on the loopback address; the uploader's URL has no port, so its port is 443. */
	public CrashReportServer(int port, InputStream keyStore, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(keyStore, password.toCharArray());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/crash-report", exchange -> {
			int status = 404;
			if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().equals("/crash-report")) {
				reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				status = 200;
			}
			exchange.sendResponseHeaders(status, -1);
			exchange.close();
		});
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The bodies received so far, oldest first. */
	public List<String> getReports() {
		return reports;
	}
}
