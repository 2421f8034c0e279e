/*
 * Stand-in for the gone APK file server (http://<base>.googlecode.com/files/<apk>.apk).
 * A small HTTP server on this machine that the app reaches as its HTTP proxy
 * (http.proxyHost/http.proxyPort), so the URL the app builds stays as it is.
 * It answers /files/<name> of host <base>.* with the file <folder>/<base>/<name>, else 404.
 */
package com.norteno.mus;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class ApkServer {

	private final HttpServer server;

	/** Starts serving folder and points the JVM's HTTP proxy setting at it. */
	public ApkServer(final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost() == null ? "" : uri.getHost();
			File file = new File(new File(folder, host.split("\\.")[0]), new File(uri.getPath()).getName());
			if (uri.getPath().startsWith("/files/") && file.isFile()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	/** Stops the server and clears the proxy setting. */
	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
