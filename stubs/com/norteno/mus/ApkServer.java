/*
 * Stand-in for the gone APK file server (https://<base>.googlecode.com/files/<apk>.apk).
 * A small HTTPS server on this machine that the app reaches as its HTTPS proxy
 * (https.proxyHost/https.proxyPort), so the URL the app builds stays as it is.
 * It takes the proxy's CONNECT, speaks TLS with a certificate for *.googlecode.com
 * that keytool makes at start and that this JVM's HTTPS connections then trust,
 * and answers /files/<name> of host <base>.* with the file <folder>/<base>/<name>, else 404.
 */
package com.norteno.mus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class ApkServer {

	private static final char[] PASSWORD = "stand-in".toCharArray();

	private final ServerSocket server;
	private final SSLContext tls;
	private final SSLSocketFactory previous = HttpsURLConnection.getDefaultSSLSocketFactory();

	/** Starts serving folder and points the JVM's HTTPS proxy setting at it. */
	public ApkServer(final File folder) throws Exception {
		File store = new File(Files.createTempDirectory("apkserver").toFile(), "stub.p12");
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "EC",
				"-alias", "stub", "-dname", "CN=*.googlecode.com", "-ext", "SAN=dns:*.googlecode.com",
				"-keystore", store.getPath(), "-storepass", new String(PASSWORD)).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, PASSWORD);
		}
		store.delete();
		store.getParentFile().delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, PASSWORD);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					serve(socket, folder);
				} catch (Exception e) {
					// a connection that broke off ends here; the next one is served
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
	}

	// One CONNECT a connection, then one request inside the tunnel
	private void serve(Socket socket, File folder) throws IOException {
		String host = readHead(socket.getInputStream()).split(" ")[1];
		socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
		try (SSLSocket tunnel = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false)) {
			tunnel.setUseClientMode(false);
			String path = readHead(tunnel.getInputStream()).split(" ")[1];
			File file = new File(new File(folder, host.split("\\.")[0]), new File(path).getName());
			OutputStream out = tunnel.getOutputStream();
			if (path.startsWith("/files/") && file.isFile()) {
				byte[] bytes = Files.readAllBytes(file.toPath());
				out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
						.getBytes(StandardCharsets.ISO_8859_1));
				out.write(bytes);
			} else {
				out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
						.getBytes(StandardCharsets.ISO_8859_1));
			}
			out.flush();
		}
	}

	// Reads a request's head and returns its first line; the client sends nothing more before the answer
	private static String readHead(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
		String first = reader.readLine();
		for (String line = first; line != null && !line.isEmpty(); line = reader.readLine()) {
		}
		return first;
	}

	/** Stops the server and clears the proxy setting. */
	public void stop() throws IOException {
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		HttpsURLConnection.setDefaultSSLSocketFactory(previous);
		server.close();
	}
}
