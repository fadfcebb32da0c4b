/*
 * Stand-in for the application server: a small HTTP server on a free loopback port. It holds
 * no application logic: it prints the XML of each request (the URL-decoded DATA of the form body) and
 * answers with the next reply of the run, in order, or with an empty <xml id="MGDATA"></xml> when none is
 * left (zipped in a scrambled session). The replies are the files of a folder, sorted by name; a file whose name ends in ".zip.xml" is
 * sent zipped (see zip). The client reads zipped replies only in a scrambled session, that is when the
 * application XML was given zipped too.
 */
package host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.zip.Deflater;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class AppServer {
	static final String MG_TAG_OPEN = "<xml id=\"MGDATA\">";
	static final String EMPTY_REPLY = MG_TAG_OPEN + "</xml>";

	private final HttpServer http;
	private final Deque<String[]> replies = new ArrayDeque<String[]>(); // {name, text}
	private final String charset;
	private final boolean hex;
	private final Consumer<String> out;

	/**
	 * @param replyFolder the reply files (may be null: no replies)
	 * @param charset the charset the client reads the replies with (env encoding, else the page's)
	 * @param hex zipped data in hex rather than Base64 (the client's env debug > 1)
	 * @param out where the request and reply lines go
	 */
	public AppServer(File replyFolder, String charset, boolean hex, Consumer<String> out) throws IOException {
		this.charset = charset;
		this.hex = hex;
		this.out = out;
		if (replyFolder != null) {
			File[] files = replyFolder.listFiles(File::isFile);
			Arrays.sort(files);
			for (File f : files)
				addReply(f.getName(), new String(Files.readAllBytes(f.toPath()), "UTF-8"));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Adds a reply after the others; a name ending in ".zip.xml" sends it zipped. */
	public synchronized void addReply(String name, String text) {
		replies.add(new String[] { name, text });
	}

	/** The document base of the page: this server on the loopback address. */
	public URL documentBase() throws IOException {
		return new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/app/page.html");
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		ex.getRequestBody().transferTo(body);
		String data = null, params = "";
		// The client encodes the form with URLEncoder.encode(String), i.e. in the platform charset.
		for (String p : body.toString("ISO-8859-1").split("&")) {
			if (p.startsWith("DATA="))
				data = URLDecoder.decode(p.substring(5), Charset.defaultCharset());
			else
				params += (params.isEmpty() ? "" : "&") + p;
		}
		out.accept("server request: " + (data != null ? data : "(no DATA) " + params));
		String[] reply;
		synchronized (this) {
			reply = replies.poll();
		}
		String text = reply == null ? EMPTY_REPLY : reply[1];
		out.accept("server reply: " + (reply == null ? "" : "[" + reply[0] + "] ") + text);
		// in a scrambled session (its requests are scrambled too) the empty reply goes zipped as well
		if (reply != null ? reply[0].endsWith(".zip.xml")
				: data != null && !data.replace(MG_TAG_OPEN, "").trim().startsWith("<")) {
			int from = text.indexOf(MG_TAG_OPEN) + MG_TAG_OPEN.length();
			int to = text.lastIndexOf('<');
			text = text.substring(0, from) + zip(text.substring(from, to), charset, hex) + text.substring(to);
		}
		byte[] bytes = text.getBytes(charset);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=" + charset);
		ex.sendResponseHeaders(200, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	/**
	 * The zipped layout XMLparser.unScramble reads: the zip flag ',' in the key place, the text's bytes in
	 * charset deflated by java.util.zip.Deflater (zlib), written in Base64 (or two hex digits a byte when
	 * hex), then the end marker '_'. A reply sends this between <xml id="MGDATA"> and its last tag; the
	 * initial XML is this alone.
	 */
	public static String zip(String text, String charset, boolean hex) throws IOException {
		Deflater deflater = new Deflater();
		deflater.setInput(text.getBytes(charset));
		deflater.finish();
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!deflater.finished())
			zipped.write(buf, 0, deflater.deflate(buf));
		deflater.end();
		StringBuilder s = new StringBuilder(",");
		if (hex) {
			for (byte b : zipped.toByteArray())
				s.append(String.format("%02X", b & 0xFF));
		} else
			s.append(Base64.getEncoder().encodeToString(zipped.toByteArray()));
		return s.append('_').toString();
	}
}
