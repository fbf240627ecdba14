/*
 * Stand-in for the app's upload server. It takes the multipart POST that EndAndShareActivity
 * sends to /upload/upload.php, stores the "uploadedfile" part under its filename in a folder, and
 * answers with one line that names the file and its size.
 *
 * Run: java stubs/server/uploadserver/UploadServer.java PORT FOLDER
 */
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class UploadServer {

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		final File folder = new File(args[1]);
		folder.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/upload/upload.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String answer;
				int status = 200;
				try {
					answer = store(exchange, folder);
				} catch (IllegalArgumentException e) {
					status = 400;
					answer = e.getMessage();
				}
				byte[] body = (answer + "\n").getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		System.out.println("upload server on port " + port + ", storing in " + folder.getAbsolutePath());
	}

	private static String store(HttpExchange exchange, File folder) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (!"POST".equals(exchange.getRequestMethod()) || type == null || !type.contains("boundary="))
			throw new IllegalArgumentException("expected a multipart POST");
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).trim())
				.getBytes(StandardCharsets.ISO_8859_1);
		// Each part runs from one delimiter to the next; its headers end at the first blank line.
		int start = indexOf(body, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length + 2;
			int next = indexOf(body, delimiter, headersStart);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			if (headers.contains("name=\"uploadedfile\"") && headers.contains("filename=\"")) {
				String fileName = headers.substring(headers.indexOf("filename=\"") + 10);
				fileName = new File(fileName.substring(0, fileName.indexOf('"'))).getName();
				// The part's data ends with the CRLF that comes before the next delimiter.
				byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
				Files.write(new File(folder, fileName).toPath(), data);
				return "stored " + fileName + " (" + data.length + " bytes)";
			}
			start = next;
		}
		throw new IllegalArgumentException("no uploadedfile part");
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}
}
