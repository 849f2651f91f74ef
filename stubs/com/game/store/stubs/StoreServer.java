package com.game.store.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the store web server that StoreConfig names (store.example), which can't be had here.
 * It serves the files under a folder by the request's path (/arcade/...) over HTTPS, 404 for a file that
 * isn't there, on a free loopback port. Its certificate for store.example is made once by the JDK's keytool
 * and is the only one that HTTPS connections trust while it runs. A proxy on another loopback port, set as
 * the JVM's HTTPS proxy, tunnels the app's own URLs to it.
 */
public class StoreServer {

	private static final char[] PASSWORD = "stand-in".toCharArray();
	private static SSLContext ssl;

	private final HttpsServer server;
	private final ServerSocket proxy;
	private final SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();

	private StoreServer(File root) throws IOException {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			try {
				while (true) {
					Socket client = proxy.accept();
					daemon(() -> tunnel(client));
				}
			} catch (IOException closed) {
			}
		});
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work);
		thread.setDaemon(true);
		thread.start();
	}

	/** Answers a CONNECT request and then passes the bytes both ways between the client and the server. */
	private void tunnel(Socket client) {
		try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
			InputStream in = client.getInputStream();
			for (int head = 0; head != 0x0d0a0d0a; ) {
				int c = in.read();
				if (c < 0) {
					return;
				}
				head = head << 8 | c;
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			daemon(() -> {
				try (client) {
					target.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException closed) {
				}
			});
			in.transferTo(target.getOutputStream());
		} catch (IOException closed) {
		}
	}

	private static SSLContext makeCertificate() throws IOException, GeneralSecurityException, InterruptedException {
		File keys = File.createTempFile("store", ".p12");
		keys.delete();
		keys.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
				"-alias", "store", "-keyalg", "EC", "-dname", "CN=store.example", "-ext", "SAN=dns:store.example")
				.inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	/** Serves the folder and makes its proxy the JVM's HTTPS proxy. */
	public static StoreServer start(File root) throws IOException {
		try {
			if (ssl == null) {
				ssl = makeCertificate();
			}
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
		StoreServer store = new StoreServer(root);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		System.setProperty("https.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("https.proxyPort", String.valueOf(store.proxy.getLocalPort()));
		return store;
	}

	public void stop() {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
		try {
			proxy.close();
		} catch (IOException ignored) {
		}
		server.stop(0);
	}
}
