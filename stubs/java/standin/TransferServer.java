// Stand-in for the applet's HTTP file server, for local tries and tests: it serves one local
// folder on 127.0.0.1 with GET, HEAD, PUT and the WebDAV methods PROPFIND, MKCOL, MOVE, COPY and
// DELETE, behind HTTP Basic login answered by a session cookie (EFTSESSION). JDK only.
package standin;

import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.channels.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class TransferServer implements HttpHandler {
	private static final String COOKIE = "EFTSESSION";
	private static final DateTimeFormatter HTTP_DATE =
		DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Path root;
	private final String user;
	private final String password;
	private final Set<String> sessions = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	private TransferServer(HttpServer server, Path root, String user, String password) {
		this.server = server;
		this.root = root;
		this.user = user;
		this.password = password;
	}

	public static TransferServer start(int port, File root, String user, String password) throws IOException {
		Path dir = root.toPath().toAbsolutePath().normalize();
		Files.createDirectories(dir);
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		TransferServer ts = new TransferServer(http, dir, user, password);
		http.createContext("/", ts);
		http.setExecutor(ts.pool);
		http.start();
		return ts;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		pool.shutdown();
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: TransferServer port root user password");
			System.exit(2);
		}
		TransferServer ts = start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("TransferServer on http://127.0.0.1:" + ts.getPort() + "/ serving " + ts.root);
	}

	@Override
	public void handle(HttpExchange ex) {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath();
		String problem = "";
		try {
			path = decode(path == null ? "/" : path);
			serve(ex, method, path);
		} catch (Exception e) {
			problem = " (" + e + ")";
			if (ex.getResponseCode() < 0) {
				try {
					error(ex, 500, "Internal Server Error");
				} catch (IOException ignored) {
				}
			}
		} finally {
			drain(ex);
			ex.close();
			System.err.println(method + " " + path + " " + ex.getResponseCode() + problem);
		}
	}

	private void serve(HttpExchange ex, String method, String path) throws IOException {
		String session = login(ex);
		if (session == null)
			return;
		if (method.equals("POST") && path.equals("/logout")) {
			sessions.remove(session);
			ex.getResponseHeaders().remove("Set-Cookie");
			send(ex, 200, -1);
			return;
		}
		Path file = resolve(path);
		if (file == null) {
			error(ex, 403, "Access Denied");
			return;
		}
		switch (method) {
			case "GET": get(ex, file, false); break;
			case "HEAD": get(ex, file, true); break;
			case "PUT": put(ex, file); break;
			case "PROPFIND": propfind(ex, file); break;
			case "MKCOL": mkcol(ex, file); break;
			case "MOVE": case "COPY": moveOrCopy(ex, file, method.equals("MOVE")); break;
			case "DELETE": delete(ex, file); break;
			default: error(ex, 405, "Method Not Allowed");
		}
	}

	/** Applies the login rules; answers 401 and returns null when the request is refused. */
	private String login(HttpExchange ex) throws IOException {
		String session = null;
		for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2 && kv[0].equals(COOKIE) && sessions.contains(kv[1].trim()))
					session = kv[1].trim();
			}
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null ? !credentialsRight(auth) : session == null) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TransferServer\"");
			error(ex, 401, "Unauthorized");
			return null;
		}
		if (session == null) {
			byte[] id = new byte[16];
			random.nextBytes(id);
			session = HexFormat.of().formatHex(id);
			sessions.add(session);
			ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
		}
		return session;
	}

	private boolean credentialsRight(String auth) {
		if (!auth.regionMatches(true, 0, "Basic ", 0, 6))
			return false;
		try {
			String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			return pair.equals(user + ":" + password);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	private void get(HttpExchange ex, Path file, boolean head) throws IOException {
		if (!Files.exists(file)) {
			error(ex, 404, "File Not Found");
			return;
		}
		Headers out = ex.getResponseHeaders();
		if (Files.isDirectory(file)) {
			if (head)
				send(ex, 200, -1);
			else
				error(ex, 405, "Method Not Allowed");
			return;
		}
		long size = Files.size(file);
		long start = 0;
		long length = size;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		boolean ranged = m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty());
		if (ranged) {
			long end = size - 1;
			if (m.group(1).isEmpty()) {
				start = Math.max(0, size - Long.parseLong(m.group(2)));
			} else {
				start = Long.parseLong(m.group(1));
				if (!m.group(2).isEmpty())
					end = Math.min(end, Long.parseLong(m.group(2)));
			}
			if (start >= size || end < start) {
				out.set("Content-Range", "bytes */" + size);
				error(ex, 416, "Range Not Satisfiable");
				return;
			}
			length = end - start + 1;
			out.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
		}
		out.set("Last-Modified", HTTP_DATE.format(Files.getLastModifiedTime(file).toInstant()));
		if (head) {
			out.set("Content-Length", Long.toString(length));
			if ("true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("X-GET-CRC"))) {
				CheckedOutputStream crc = new CheckedOutputStream(OutputStream.nullOutputStream(), new CRC32());
				try (InputStream in = open(file, start)) {
					copy(in, crc, length);
				}
				out.set("X-CRC", Long.toHexString(crc.getChecksum().getValue()).toUpperCase());
			}
			send(ex, 200, -1);
			return;
		}
		out.set("Content-Type", "application/octet-stream");
		String encodings = ex.getRequestHeaders().getFirst("Accept-Encoding");
		try (InputStream in = open(file, start)) {
			if (!ranged && encodings != null && encodings.toLowerCase(Locale.ROOT).contains("gzip")) {
				out.set("Content-Encoding", "gzip");
				send(ex, 200, 0);
				try (OutputStream zip = new GZIPOutputStream(ex.getResponseBody(), 65536)) {
					copy(in, zip, length);
				}
			} else {
				send(ex, ranged ? 206 : 200, length == 0 ? -1 : length);
				try (OutputStream body = ex.getResponseBody()) {
					copy(in, body, length);
				}
			}
		}
	}

	private void put(HttpExchange ex, Path file) throws IOException {
		if (Files.isDirectory(file)) {
			error(ex, 405, "Method Not Allowed");
		} else if (!Files.isDirectory(file.getParent())) {
			error(ex, 409, "Conflict");
		} else {
			boolean existed = Files.exists(file);
			Files.copy(ex.getRequestBody(), file, StandardCopyOption.REPLACE_EXISTING);
			send(ex, existed ? 204 : 201, -1);
		}
	}

	private void propfind(HttpExchange ex, Path file) throws IOException {
		if (!Files.exists(file)) {
			error(ex, 404, "File Not Found");
			return;
		}
		List<Path> entries = new ArrayList<>(List.of(file));
		// Any Depth but 0, infinity and a missing header included, lists only the folder's direct
		// children here, whereas WebDAV takes Depth: infinity, and a PROPFIND with no Depth
		// header, to mean every descendant.
		if (Files.isDirectory(file) && !"0".equals(ex.getRequestHeaders().getFirst("Depth"))) {
			try (Stream<Path> children = Files.list(file)) {
				entries.addAll(children.sorted().collect(Collectors.toList()));
			}
		}
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
			.append("<D:multistatus xmlns:D=\"DAV:\">\n");
		for (Path p : entries) {
			BasicFileAttributes a;
			try {
				a = Files.readAttributes(p, BasicFileAttributes.class);
			} catch (IOException e) {
				continue; // e.g. a broken link
			}
			String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
			StringBuilder href = new StringBuilder();
			for (String segment : rel.split("/"))
				if (!segment.isEmpty())
					href.append('/').append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
			String name = rel.isEmpty() ? "/" : p.getFileName().toString();
			xml.append("<D:response><D:href>").append(href.length() == 0 ? "/" : href).append("</D:href>")
				.append("<D:propstat><D:prop><D:displayname>").append(escape(name)).append("</D:displayname>")
				.append("<D:getcontentlength>").append(a.isDirectory() ? 0 : a.size()).append("</D:getcontentlength>")
				.append("<D:getlastmodified>").append(HTTP_DATE.format(a.lastModifiedTime().toInstant()))
				.append("</D:getlastmodified><D:resourcetype>").append(a.isDirectory() ? "<D:collection/>" : "")
				.append("</D:resourcetype></D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>\n");
		}
		xml.append("</D:multistatus>\n");
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		reply(ex, 207, xml.toString());
	}

	private void mkcol(HttpExchange ex, Path file) throws IOException {
		if (Files.exists(file)) {
			error(ex, 405, "Method Not Allowed");
		} else if (!Files.isDirectory(file.getParent())) {
			error(ex, 409, "Conflict");
		} else {
			Files.createDirectory(file);
			send(ex, 201, -1);
		}
	}

	private void moveOrCopy(HttpExchange ex, Path source, boolean move) throws IOException {
		String destination = ex.getRequestHeaders().getFirst("Destination");
		if (destination == null) {
			error(ex, 400, "Bad Request");
			return;
		}
		if (destination.matches("(?s)[A-Za-z][A-Za-z0-9+.-]*://.*")) {
			int slash = destination.indexOf('/', destination.indexOf("://") + 3);
			destination = slash < 0 ? "/" : destination.substring(slash);
		}
		Path target = resolve(decode(destination.split("[?#]", 2)[0]));
		if (!Files.exists(source)) {
			error(ex, 404, "File Not Found");
		} else if (target == null || target.startsWith(source)) {
			error(ex, 403, "Access Denied");
		} else if (!Files.isDirectory(target.getParent())) {
			error(ex, 409, "Conflict");
		} else {
			// The Overwrite header is not read: an existing target is always deleted and replaced,
			// whereas WebDAV answers 412 Precondition Failed when the request carries Overwrite: F
			// and the target exists.
			boolean existed = Files.exists(target);
			if (existed)
				deleteTree(target);
			if (move) {
				Files.move(source, target);
			} else {
				// COPY always copies the whole tree, as WebDAV does for Depth: infinity; a Depth:
				// 0 request, which in WebDAV copies only the collection itself without its
				// members, is not told apart here.
				try (Stream<Path> tree = Files.walk(source)) {
					for (Path p : (Iterable<Path>) tree::iterator)
						Files.copy(p, target.resolve(source.relativize(p).toString()));
				}
			}
			send(ex, existed ? 204 : 201, -1);
		}
	}

	private void delete(HttpExchange ex, Path file) throws IOException {
		if (file.equals(root)) {
			error(ex, 403, "Access Denied");
		} else if (!Files.exists(file)) {
			error(ex, 404, "File Not Found");
		} else {
			deleteTree(file);
			send(ex, 204, -1);
		}
	}

	private static void deleteTree(Path file) throws IOException {
		List<Path> all;
		try (Stream<Path> tree = Files.walk(file)) {
			all = tree.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
		}
		for (Path p : all)
			Files.delete(p);
	}

	/** The file under the root for a decoded request path, or null when it is outside the root. */
	private Path resolve(String path) {
		try {
			Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
			return file.startsWith(root) ? file : null;
		} catch (InvalidPathException e) {
			return null;
		}
	}

	/** Percent-decodes to bytes, then reads them as UTF-8 when valid, else as ISO-8859-1. */
	private static String decode(String raw) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%' && i + 2 < raw.length()
					&& Character.digit(raw.charAt(i + 1), 16) >= 0 && Character.digit(raw.charAt(i + 2), 16) >= 0) {
				bytes.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c < 256) {
				bytes.write(c);
			} else {
				bytes.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		byte[] b = bytes.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(b)).toString();
		} catch (CharacterCodingException e) {
			return new String(b, StandardCharsets.ISO_8859_1);
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&apos;");
	}

	private static InputStream open(Path file, long start) throws IOException {
		SeekableByteChannel channel = Files.newByteChannel(file);
		channel.position(start);
		return Channels.newInputStream(channel);
	}

	private static void copy(InputStream in, OutputStream out, long length) throws IOException {
		byte[] buf = new byte[65536];
		for (int n; length > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= n)
			out.write(buf, 0, n);
	}

	/** Answers an error with a short text body; 403 and 404 also name it in EftHttpError. */
	private static void error(HttpExchange ex, int code, String text) throws IOException {
		if (code == 403 || code == 404)
			ex.getResponseHeaders().set("EftHttpError", URLEncoder.encode(text, StandardCharsets.UTF_8));
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		reply(ex, code, code + " " + text + "\n");
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		if (ex.getRequestMethod().equals("HEAD")) {
			send(ex, code, -1);
			return;
		}
		send(ex, code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Reads what is left of the request body, then sends the status line and headers. */
	private static void send(HttpExchange ex, int code, long length) throws IOException {
		drain(ex);
		ex.sendResponseHeaders(code, length);
	}

	private static void drain(HttpExchange ex) {
		byte[] buf = new byte[65536];
		try {
			while (ex.getRequestBody().read(buf) >= 0) {
				// discard
			}
		} catch (IOException e) {
			// the connection is gone or the body already closed
		}
	}
}
