package com.game.store.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the store web server that StoreConfig names (store.example), which can't be had here.
 * It serves the files under a folder by the request's path (/arcade/...), 404 for a file that isn't there,
 * on a free loopback port, and points the JVM's HTTP proxy settings at itself so that the app's own
 * URLs reach it.
 */
public class StoreServer {

	private final HttpServer server;

	private StoreServer(File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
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
	}

	/** Serves the folder and makes it the JVM's HTTP proxy. */
	public static StoreServer start(File root) throws IOException {
		StoreServer store = new StoreServer(root);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(store.server.getAddress().getPort()));
		return store;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
