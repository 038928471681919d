// Stand-in for Google Drive's REST v2 service: a loopback HTTP server that the app's real Drive client talks to.
package com.ls.iris.standins.drive;

import com.google.gson.*;
import com.ls.iris.standins.drive.DriveAccount.Failure;
import com.ls.iris.standins.drive.DriveAccount.Node;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

/**
 * Serves, under {@link #rootUrl()}: drive/v2/files (list, insert), drive/v2/files/{id} (get, alt=media, update,
 * patch, delete), .../trash, .../untrash, .../touch, .../parents[/{parentId}], upload/drive/v2/files[/{id}]
 * (uploadType media, multipart, resumable), batch (multipart/mixed) and download/{id} (the files' downloadUrl).
 * Every request needs "Authorization: Bearer stand-in.&lt;base64url(account name)&gt;"; each account has its own
 * files, kept in memory.
 */
public final class DriveServer implements AutoCloseable {
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern PATH =
            Pattern.compile("(upload/)?(drive/v2/files|download)(?:/([^/]+)(/trash|/untrash|/touch|/parents(?:/[^/]+)?)?)?");
    private static final Pattern CONTENT_RANGE = Pattern.compile("bytes (?:\\*|(\\d+)-\\d+)/(\\*|\\d+)");
    private static final Map<Integer, String> REASONS = Map.of(200, "OK", 204, "No Content", 308, "Resume Incomplete",
            400, "Bad Request", 401, "Unauthorized", 403, "Forbidden", 404, "Not Found", 405, "Method Not Allowed");

    private final HttpServer http;
    private final ExecutorService pool;
    private final String rootUrl;
    private final Map<String, DriveAccount> accounts = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private long lastStamp;

    private static final class Req {
        String method, path; // path: relative to the root, decoded
        final Map<String, String> query = new HashMap<>(), headers = new HashMap<>(); // header names in lower case
        byte[] body = new byte[0];

        void target(String rawPath, String rawQuery) {
            path = decode(rawPath.startsWith("/") ? rawPath.substring(1) : rawPath);
            for (String kv : rawQuery == null || rawQuery.isEmpty() ? new String[0] : rawQuery.split("&")) {
                final int eq = kv.indexOf('=');
                query.putIfAbsent(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
            }
        }
    }

    private static final class Resp {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        static Resp json(int status, Object o) {
            return new Resp(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A resumable upload session: the request that opened it and the bytes received so far. */
    private record Upload(String account, String fileId, Req start, ByteArrayOutputStream data, long[] total) { }

    private DriveServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        rootUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        pool = Executors.newCachedThreadPool(r -> {
            final Thread t = new Thread(r, "drive-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::exchange);
    }

    /** Binds a free port on 127.0.0.1 and starts serving. */
    public static DriveServer start() {
        try {
            final DriveServer server = new DriveServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** "http://127.0.0.1:&lt;port&gt;/", the value for Drive.Builder.setRootUrl. */
    public String rootUrl() {
        return rootUrl;
    }

    /** Stops serving: the port refuses connections from then on. */
    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The account's files (not its root folder), in creation order, each as the JSON map files.get returns. */
    public synchronized List<Map<String, Object>> files(String accountName) {
        final DriveAccount a = accounts.get(accountName);
        return a == null ? new ArrayList<>() : a.nodes.values().stream().map(a::json).collect(Collectors.toList());
    }

    /** A copy of the file's content; null when there is no such file or it has no content (a folder). */
    public synchronized byte[] content(String accountName, String fileId) {
        final Node n = node(accountName, fileId);
        return n == null || n.content == null ? null : n.content.clone();
    }

    private Node node(String accountName, String fileId) {
        return accounts.containsKey(accountName) ? accounts.get(accountName).nodes.get(fileId) : null;
    }

    /** Each change gets a later millisecond than the one before, even when the clock has not moved. */
    synchronized long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }

    private void exchange(HttpExchange ex) throws IOException {
        Resp res;
        try {
            final Req r = new Req();
            r.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            ex.getRequestHeaders().forEach((k, v) -> r.headers.put(k.toLowerCase(Locale.ROOT), v.get(0)));
            r.body = ex.getRequestBody().readAllBytes();
            if ("gzip".equalsIgnoreCase(r.headers.get("content-encoding"))) {
                r.body = new GZIPInputStream(new ByteArrayInputStream(r.body)).readAllBytes();
            }
            r.target(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery());
            res = handle(r, null);
        } catch (IOException | RuntimeException e) {
            res = error(500, "backendError", String.valueOf(e));
        }
        res.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(res.status, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(res.body);
        }
    }

    /** outer: the enclosing batch request of a batch part, else null. */
    private Resp handle(Req r, Req outer) {
        try {
            final String override = r.headers.get("x-http-method-override"); // how the client sends PATCH
            if (r.method.equals("POST") && override != null) r.method = override.toUpperCase(Locale.ROOT);
            if (r.path.equals("batch") && outer == null) {
                if (!r.method.equals("POST")) throw new Failure(405, "methodNotAllowed", r.method + " batch");
                return batch(r);
            }
            final String name = accountOf(r.headers.get("authorization"));
            if (name == null) throw new Failure(401, "authError", "Invalid Credentials");
            synchronized (this) {
                return route(r, accounts.computeIfAbsent(name, k -> new DriveAccount(this, k)));
            }
        } catch (Failure e) {
            return error(e.code, e.reason, e.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException
                 | IllegalArgumentException e) {
            return error(400, "parseError", "Parse Error: " + e.getMessage());
        }
    }

    /** "stand-in." + base64url(account name, UTF-8, no padding) gives the account; anything else null. */
    private static String accountOf(String authorization) {
        if (authorization == null || !authorization.regionMatches(true, 0, "Bearer stand-in.", 0, 16)) return null;
        final String encoded = authorization.substring(16).trim();
        try {
            final String name = new String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.UTF_8);
            final String again = Base64.getUrlEncoder().withoutPadding().encodeToString(name.getBytes(StandardCharsets.UTF_8));
            return !name.isEmpty() && again.equals(encoded) ? name : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Resp route(Req r, DriveAccount acc) {
        final Matcher p = PATH.matcher(r.path);
        if (!p.matches()) throw new Failure(404, "notFound", "Not Found: " + r.path);
        final String id = p.group(3), sub = p.group(4) == null ? "" : p.group(4);
        final String parentId = sub.startsWith("/parents/") ? sub.substring(9) : null;
        final String shape = (p.group(1) == null ? "" : "upload/") + p.group(2) + (id == null ? "" : "/*") + (parentId == null ? sub : "/parents/*");
        switch (r.method + " " + shape) {
            case "GET download/*":
                final Node d = acc.nodes.get(id);
                if (d == null || acc.isTrashed(d)) throw Failure.notFound(id);
                return media(d);
            case "GET drive/v2/files": return list(r, acc);
            // Drive's insert also reads query parameters such as convert or ocr. Here every query
            // parameter of an insert is ignored.
            case "POST drive/v2/files": return json(acc, acc.insert(object(r.body), null, null));
            case "GET drive/v2/files/*": return "media".equals(r.query.get("alt")) ? media(acc.get(id)) : json(acc, acc.get(id));
            case "PUT drive/v2/files/*":
            case "PATCH drive/v2/files/*":
                // Only addParents and removeParents are read from the query. Drive's other update
                // parameters, such as newRevision or setModifiedDate, have no effect here.
                return json(acc, acc.update(id, object(r.body), null, r.query.get("addParents"), r.query.get("removeParents")));
            case "DELETE drive/v2/files/*":
                acc.delete(id);
                return new Resp(204, null, new byte[0]);
            case "POST drive/v2/files/*/trash": return json(acc, acc.touch(id, true));
            case "POST drive/v2/files/*/untrash": return json(acc, acc.touch(id, false));
            case "POST drive/v2/files/*/touch": return json(acc, acc.touch(id, null));
            case "GET drive/v2/files/*/parents":
                return Resp.json(200, Map.of("kind", "drive#parentList", "items", acc.get(id).parents.stream().map(acc::parentJson).collect(Collectors.toList())));
            case "POST drive/v2/files/*/parents":
                final JsonObject body = object(r.body);
                if (!body.has("id")) throw new Failure(400, "required", "Required: id");
                return Resp.json(200, acc.parentJson(acc.addParent(acc.get(id), body.get("id").getAsString(), true)));
            case "DELETE drive/v2/files/*/parents/*":
                acc.removeParent(acc.get(id), parentId);
                return new Resp(204, null, new byte[0]);
            case "POST upload/drive/v2/files":
            case "PUT upload/drive/v2/files":
            case "PUT upload/drive/v2/files/*":
                return upload(r, acc, id);
            default:
                throw new Failure(405, "methodNotAllowed", r.method + " " + r.path);
        }
    }

    /**
     * The standard fields parameter is never read, so every response carries the whole file map.
     * Drive, by contrast, returns only the fields asked for.
     */
    private static Resp json(DriveAccount acc, Node n) {
        return Resp.json(200, acc.json(n));
    }

    /** files.list; maxResults (default 100, as Drive) and pageToken page through the matches. */
    private Resp list(Req r, DriveAccount acc) {
        // orderBy is never read: matches come back in the order of the account's nodes, whereas
        // Drive sorts them as orderBy asks.
        final List<Node> all = acc.nodes.values().stream().filter(DriveQuery.parse(r.query.get("q"), acc)).collect(Collectors.toList());
        final int max = Integer.parseInt(r.query.getOrDefault("maxResults", "100"));
        // The page token is a plain decimal offset into the matches, unlike Drive's opaque tokens.
        // A token or maxResults that is not a number throws NumberFormatException, which handle
        // turns into a 400 parse error.
        final int from = Integer.parseInt(r.query.getOrDefault("pageToken", "0"));
        if (max < 0 || max > 1000 || from < 0) throw new Failure(400, "invalid", "Invalid maxResults or pageToken");
        final Map<String, Object> m = new LinkedHashMap<>();
        m.put("kind", "drive#fileList");
        if (from + max < all.size()) m.put("nextPageToken", String.valueOf(from + max));
        m.put("items", all.subList(Math.min(from, all.size()), Math.min(from + max, all.size())).stream().map(acc::json).collect(Collectors.toList()));
        return Resp.json(200, m);
    }

    private static Resp media(Node n) {
        if (n.content == null) throw new Failure(403, "fileNotDownloadable", "Only files with binary content can be downloaded");
        return new Resp(200, n.mimeType, n.content.clone());
    }

    private Resp upload(Req r, DriveAccount acc, String id) {
        if (r.query.containsKey("upload_id")) return uploadChunk(r, acc, r.query.get("upload_id"));
        if (!r.method.equals(id == null ? "POST" : "PUT")) throw new Failure(405, "methodNotAllowed", r.method + " " + r.path);
        final String type = r.query.getOrDefault("uploadType", "");
        if (type.equals("media")) return finish(acc, id, new JsonObject(), r.body, r.headers.get("content-type"), r);
        if (type.equals("multipart")) {
            final List<String> parts = multipart(r.body, param(r.headers.get("content-type"), "boundary"));
            if (parts.size() != 2) throw new Failure(400, "badContent", "A multipart upload has a metadata part and a media part");
            final Part media = new Part(parts.get(1), false);
            return finish(acc, id, object(new Part(parts.get(0), false).body), media.body, media.headers.get("content-type"), r);
        }
        if (!type.equals("resumable")) throw new Failure(400, "invalid", "Unsupported uploadType: " + type);
        if (id != null) acc.get(id);
        object(r.body); // bad metadata is refused now rather than after the upload
        final String length = r.headers.get("x-upload-content-length"), key = UUID.randomUUID().toString().replace("-", "");
        uploads.put(key, new Upload(acc.name, id, r, new ByteArrayOutputStream(), new long[] {length == null ? -1 : Long.parseLong(length.trim())}));
        final Resp res = new Resp(200, null, new byte[0]);
        res.headers.put("Location", rootUrl + r.path + "?uploadType=resumable&upload_id=" + key);
        return res;
    }

    /** A PUT to a resumable session appends its bytes; 308 with the Range received until all bytes are in. */
    private Resp uploadChunk(Req r, DriveAccount acc, String uploadId) {
        final Upload u = uploads.get(uploadId);
        if (u == null || !u.account.equals(acc.name)) throw new Failure(404, "notFound", "No upload session " + uploadId);
        if (!r.method.equals("PUT")) throw new Failure(405, "methodNotAllowed", r.method + " " + r.path);
        final String range = r.headers.get("content-range");
        final Matcher c = CONTENT_RANGE.matcher(range == null ? "bytes 0-0/*" : range.trim());
        if (!c.matches()) throw new Failure(400, "badRequest", "Bad Content-Range: " + range);
        if (c.group(1) != null) {
            final long skip = range == null ? 0 : u.data.size() - Long.parseLong(c.group(1));
            if (skip < 0) throw new Failure(400, "badRequest", "Content-Range skips bytes: " + range);
            if (skip < r.body.length) u.data.write(r.body, (int) skip, r.body.length - (int) skip);
        }
        if (range == null) u.total[0] = u.data.size(); // no Content-Range: the body was all of the content
        else if (!c.group(2).equals("*")) u.total[0] = Long.parseLong(c.group(2));
        if (u.total[0] >= 0 && u.data.size() >= u.total[0]) {
            uploads.remove(uploadId);
            return finish(acc, u.fileId, object(u.start.body), u.data.toByteArray(), u.start.headers.get("x-upload-content-type"), u.start);
        }
        final Resp res = new Resp(308, null, new byte[0]);
        if (u.data.size() > 0) res.headers.put("Range", "bytes=0-" + (u.data.size() - 1));
        return res;
    }

    /** Inserts (id null) or updates the file with the metadata and content; the first request gives add/removeParents. */
    private static Resp finish(DriveAccount acc, String id, JsonObject meta, byte[] content, String contentType, Req first) {
        final String type = contentType == null ? null : contentType.split(";")[0].trim();
        return json(acc, id == null ? acc.insert(meta, content, type)
                : acc.update(id, meta, content, first.query.get("addParents"), first.query.get("removeParents")));
    }

    /** Runs each application/http part as its own request, in order; the answer has one part per request. */
    private Resp batch(Req outer) {
        final String boundary = "batch_" + UUID.randomUUID().toString().replace("-", "");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final List<String> parts = multipart(outer.body, param(outer.headers.get("content-type"), "boundary"));
        if (parts.isEmpty()) throw new Failure(400, "badRequest", "Empty batch");
        for (int i = 0; i < parts.size(); i++) {
            final Part part = new Part(parts.get(i), false);
            final String contentId = part.headers.getOrDefault("content-id", String.valueOf(i + 1)).replaceAll("^<|>$", "");
            final Part http = new Part(new String(part.body, StandardCharsets.ISO_8859_1), true);
            final String[] line = http.startLine.split(" ");
            final Req inner = new Req();
            inner.method = line[0].toUpperCase(Locale.ROOT);
            final URI uri = URI.create(line.length > 1 ? line[1] : "");
            inner.target(uri.getRawPath() == null ? "" : uri.getRawPath(), uri.getRawQuery());
            inner.headers.putAll(http.headers);
            inner.headers.putIfAbsent("authorization", outer.headers.get("authorization"));
            final String length = http.headers.get("content-length");
            inner.body = length == null ? http.body : Arrays.copyOf(http.body, Math.min(http.body.length, Integer.parseInt(length.trim())));
            final Resp res = handle(inner, outer);
            final StringBuilder head = new StringBuilder("--" + boundary + "\r\nContent-Type: application/http\r\n")
                    .append("Content-ID: <response-").append(contentId).append(">\r\n\r\n")
                    .append("HTTP/1.1 ").append(res.status).append(' ').append(REASONS.getOrDefault(res.status, "Error")).append("\r\n");
            res.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            head.append("Content-Length: ").append(res.body.length).append("\r\n\r\n");
            out.writeBytes(head.toString().getBytes(StandardCharsets.UTF_8));
            out.writeBytes(res.body);
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return new Resp(200, "multipart/mixed; boundary=" + boundary, out.toByteArray());
    }

    private static Resp error(int code, String reason, String message) {
        final Map<String, Object> body = new LinkedHashMap<>();
        body.put("errors", List.of(Map.of("domain", "global", "reason", reason, "message", message)));
        body.put("code", code);
        body.put("message", message);
        final Resp res = Resp.json(code, Map.of("error", body));
        if (code == 401) res.headers.put("WWW-Authenticate", "Bearer realm=\"https://accounts.google.com/\", error=invalid_token");
        return res;
    }

    private static JsonObject object(byte[] body) {
        if (body.length == 0) return new JsonObject();
        final JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        if (!e.isJsonObject()) throw new Failure(400, "parseError", "Expected a JSON object");
        return e.getAsJsonObject();
    }

    /** Percent-decoding that keeps '+' (the Drive client escapes spaces as %20). */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** A parameter of a header value such as "multipart/mixed; boundary=x". */
    private static String param(String headerValue, String name) {
        for (String p : headerValue == null ? new String[0] : headerValue.split(";")) {
            final String[] kv = p.trim().split("=", 2);
            if (kv.length == 2 && kv[0].trim().equalsIgnoreCase(name)) return kv[1].trim().replaceAll("^\"|\"$", "");
        }
        throw new Failure(400, "badContent", "Missing " + name + " in " + headerValue);
    }

    /** The parts between "--boundary" lines (ISO-8859-1, so bytes map one to one); CRLF line breaks. */
    private static List<String> multipart(byte[] body, String boundary) {
        final String all = "\r\n" + new String(body, StandardCharsets.ISO_8859_1), delimiter = "\r\n--" + boundary;
        final int end = all.indexOf(delimiter + "--");
        if (end < 0) throw new Failure(400, "badContent", "Malformed multipart body");
        final String[] pieces = all.substring(0, end).split(Pattern.quote(delimiter), -1);
        return Arrays.stream(pieces).skip(1).map(p -> p.substring(p.indexOf("\r\n") + 2)).collect(Collectors.toList());
    }

    /** A MIME part or an HTTP message: a start line if asked for, headers up to an empty line, then the body. */
    private static final class Part {
        String startLine = "";
        final Map<String, String> headers = new HashMap<>();
        final byte[] body;

        Part(String raw, boolean hasStartLine) {
            final int split = !hasStartLine && raw.startsWith("\r\n") ? -2 : raw.indexOf("\r\n\r\n");
            body = (split == -1 ? "" : raw.substring(split + 4)).getBytes(StandardCharsets.ISO_8859_1);
            final String[] lines = (split == -1 ? raw : raw.substring(0, Math.max(0, split))).split("\r\n");
            for (int i = 0; i < lines.length; i++) {
                final int colon = lines[i].indexOf(':');
                if (i == 0 && hasStartLine) startLine = lines[i];
                else if (colon > 0) headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
            }
        }
    }
}
