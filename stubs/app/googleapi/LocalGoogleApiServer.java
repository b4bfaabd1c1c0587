/*
 * Stand-in for Google's API servers (Drive v3 and Gmail v1), which can't be reached here and are
 * never called: a small HTTP server on this machine that serves just the calls the app makes.
 * Drive: files.list (spaces, q, orderBy, pageSize/pageToken, fields), files.create and files.update
 * with the resumable media upload the client sends, files.get (metadata, or the content with
 * alt=media and a Range) and files.delete. Gmail: users.messages.send, which decodes the raw
 * base64url MIME message and keeps it as an .eml file. Everything is kept in a folder, one
 * subfolder per account; the account is the bearer token that LocalAccountCredential sends.
 * The test or run that needs it starts it and points the app at getRootUrl() through the
 * "prefGoogleApiRootUrl" setting (DriveBackup.getApiRootUrl).
 */
package app.googleapi;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

/**
 * Each request goes through one synchronized handler, which picks the account from the bearer
 * token, reads the whole body (gunzipping it when needed) and routes on path and method. Drive
 * state lives only on disk: each file is a content file plus an id.json metadata file under
 * driveFolder(account). The uploads map keeps resumable sessions from their opening request until
 * the last chunk arrives. A listing filters the metadata with Query, sorts it by orderBy, cuts out
 * a page and trims it with select. Any ApiError or RuntimeException becomes a JSON error body in
 * Google's shape. start() must run before getRootUrl() or stop(), since both read the server it
 * creates.
 */
public class LocalGoogleApiServer {

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File folder;
    private final Map<String, Upload> uploads = new HashMap<>();
    private HttpServer server;

    /** A resumable upload in progress: the metadata from its first request and the bytes so far. */
    private static class Upload {
        String account;
        String fileId;
        JsonObject metadata;
        String contentType;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    public LocalGoogleApiServer(File folder) {
        this.folder = folder;
    }

    public LocalGoogleApiServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL the API clients take (Drive.Builder/Gmail.Builder setRootUrl). */
    public String getRootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The folder that holds one account's Drive files (content, and metadata as id.json). */
    public File driveFolder(String account) {
        return new File(new File(folder, account), "drive");
    }

    /** The folder that holds the messages one account has sent, one .eml file each. */
    public File sentFolder(String account) {
        return new File(new File(folder, account), "gmail");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readAll(exchange);
            String account = account(exchange);

            if (path.startsWith("/upload/drive/v3/files")) {
                upload(exchange, method, path, query, body, account);
            } else if (path.matches("/(download/)?drive/v3/files/[^/]+")) {
                String id = path.substring(path.lastIndexOf('/') + 1);
                if (method.equals("GET")) {
                    get(exchange, account, id, query);
                } else if (method.equals("DELETE")) {
                    fileOf(account, id, true);
                    new File(driveFolder(account), id).delete();
                    new File(driveFolder(account), id + ".json").delete();
                    send(exchange, 204, null, null);
                } else {
                    throw new ApiError(405, "methodNotAllowed", method + " not served");
                }
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, account, query);
            } else if (path.matches("/gmail/v1/users/[^/]+/messages/send") && method.equals("POST")) {
                sendMessage(exchange, account, path.split("/")[4], body);
            } else {
                // Any path or method not routed above gets a 404 here, though the real APIs serve
                // many more calls.
                throw new ApiError(404, "notFound", "Not served: " + method + " " + path);
            }
        } catch (ApiError | RuntimeException failure) {
            ApiError e = failure instanceof ApiError ? (ApiError) failure : new ApiError(500, "backendError", failure.toString());
            JsonObject item = new JsonObject();
            item.addProperty("domain", "global");
            item.addProperty("reason", e.reason);
            item.addProperty("message", e.getMessage());
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            JsonArray errors = new JsonArray();
            errors.add(item);
            error.add("errors", errors);
            JsonObject json = new JsonObject();
            json.add("error", error);
            sendJson(exchange, e.code, json);
        } finally {
            exchange.close();
        }
    }

    private static String account(HttpExchange exchange) throws ApiError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
            throw new ApiError(401, "authError", "Login Required");
        }
        // Unlike Google, which checks the OAuth token, this server accepts any non-empty bearer
        // string and takes it as the account name. Characters outside the allowed set become
        // underscores, so "a b@x" and "a_b@x" share one folder.
        return auth.substring(7).replaceAll("[^A-Za-z0-9@._-]", "_");
    }

    // ---------------------------------------------------------------- Drive

    private void upload(HttpExchange exchange, String method, String path, Map<String, String> query,
                        byte[] body, String account) throws IOException, ApiError {
        // Only uploadType=resumable is accepted. The real Drive API also takes media and multipart
        // uploads, which get a 400 here.
        if (!"resumable".equals(query.get("uploadType"))) {
            throw new ApiError(400, "badRequest", "Only resumable uploads are served");
        }
        String uploadId = query.get("upload_id");
        if (uploadId == null) {
            Upload upload = new Upload();
            upload.account = account;
            upload.metadata = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            upload.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (method.equals("PATCH")) {
                upload.fileId = path.substring(path.lastIndexOf('/') + 1);
                fileOf(account, upload.fileId, true);
            } else if (!method.equals("POST")) {
                throw new ApiError(405, "methodNotAllowed", method + " not served");
            }
            String id = UUID.randomUUID().toString();
            uploads.put(id, upload);
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location", "http://" + host + path + "?uploadType=resumable&upload_id=" + id);
            send(exchange, 200, null, new byte[0]);
            return;
        }

        Upload upload = uploads.get(uploadId);
        if (upload == null || !upload.account.equals(account)) {
            throw new ApiError(404, "notFound", "Upload session not found: " + uploadId);
        }
        upload.data.write(body);
        // Content-Range: "bytes first-last/total", or "bytes */total" when only asking for the state
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        long total = upload.data.size();
        if (range != null && range.contains("/") && !range.endsWith("/*")) {
            total = Long.parseLong(range.substring(range.indexOf('/') + 1).trim());
        }
        if (upload.data.size() < total || (range != null && range.endsWith("/*"))) {
            if (upload.data.size() > 0) {
                exchange.getResponseHeaders().set("Range", "bytes=0-" + (upload.data.size() - 1));
            }
            send(exchange, 308, null, new byte[0]);
            return;
        }
        uploads.remove(uploadId);
        sendJson(exchange, 200, select(store(upload), query.get("fields")));
    }

    private JsonObject store(Upload upload) throws IOException, ApiError {
        File dir = driveFolder(upload.account);
        dir.mkdirs();
        JsonObject file;
        String now = rfc3339(System.currentTimeMillis());
        if (upload.fileId == null) {
            file = new JsonObject();
            file.addProperty("kind", "drive#file");
            file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            file.addProperty("name", "Untitled");
            file.addProperty("createdTime", now);
            JsonArray parents = upload.metadata.has("parents") ? upload.metadata.getAsJsonArray("parents") : new JsonArray();
            if (parents.size() == 0) {
                parents.add("root");
            }
            file.add("parents", parents);
            JsonArray spaces = new JsonArray();
            spaces.add(parents.contains(new JsonPrimitive("appDataFolder")) ? "appDataFolder" : "drive");
            file.add("spaces", spaces);
            file.addProperty("trashed", false);
        } else {
            file = fileOf(upload.account, upload.fileId, true);
        }
        for (String key : Arrays.asList("name", "description", "mimeType", "modifiedTime")) {
            if (upload.metadata.has(key)) {
                file.add(key, upload.metadata.get(key));
            }
        }
        if (!upload.metadata.has("mimeType") && upload.contentType != null) {
            file.addProperty("mimeType", upload.contentType);
        }
        if (!upload.metadata.has("modifiedTime")) {
            file.addProperty("modifiedTime", now);
        }
        byte[] content = upload.data.toByteArray();
        file.addProperty("size", String.valueOf(content.length));
        String id = file.get("id").getAsString();
        Files.write(new File(dir, id).toPath(), content);
        Files.write(new File(dir, id + ".json").toPath(), file.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private JsonObject fileOf(String account, String id, boolean required) throws IOException, ApiError {
        File meta = new File(driveFolder(account), id + ".json");
        if (!meta.isFile()) {
            if (required) {
                throw new ApiError(404, "notFound", "File not found: " + id + ".");
            }
            return null;
        }
        return JsonParser.parseString(new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void get(HttpExchange exchange, String account, String id, Map<String, String> query) throws IOException, ApiError {
        JsonObject file = fileOf(account, id, true);
        if (!"media".equals(query.get("alt"))) {
            sendJson(exchange, 200, select(file, query.get("fields")));
            return;
        }
        byte[] content = Files.readAllBytes(new File(driveFolder(account), id).toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=")) {
            send(exchange, 200, "application/octet-stream", content);
            return;
        }
        String[] bounds = range.substring(6).split("-", -1);
        int first = Integer.parseInt(bounds[0].trim());
        int last = bounds[1].trim().isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), content.length - 1);
        if (first >= content.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
            throw new ApiError(416, "requestedRangeNotSatisfiable", "Range not satisfiable");
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(exchange, 206, "application/octet-stream", Arrays.copyOfRange(content, first, last + 1));
    }

    private void list(HttpExchange exchange, String account, Map<String, String> query) throws IOException, ApiError {
        List<String> spaces = Arrays.asList(query.getOrDefault("spaces", "drive").split(","));
        Query q = query.containsKey("q") ? new Query(query.get("q")) : null;
        List<JsonObject> found = new ArrayList<>();
        File[] metas = driveFolder(account).listFiles((dir, name) -> name.endsWith(".json"));
        for (File meta : metas != null ? metas : new File[0]) {
            JsonObject file = fileOf(account, meta.getName().substring(0, meta.getName().length() - 5), true);
            if (spaces.contains(file.getAsJsonArray("spaces").get(0).getAsString()) && (q == null || q.matches(file))) {
                found.add(file);
            }
        }
        String orderBy = query.get("orderBy");
        if (orderBy != null) {
            List<String> keys = Arrays.asList(orderBy.split(","));
            found.sort((a, b) -> {
                for (String key : keys) {
                    String[] parts = key.trim().split("\\s+");
                    int c = sortValue(a, parts[0]).compareTo(sortValue(b, parts[0]));
                    if (c != 0) {
                        return parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? -c : c;
                    }
                }
                return 0;
            });
        }
        int pageSize = Integer.parseInt(query.getOrDefault("pageSize", "100"));
        // The page token is the plain decimal offset of the page's first match in the sorted list,
        // unlike Drive's opaque tokens. With pageSize 2 and 5 matches, token "0" returns items 0
        // and 1 with nextPageToken "2". Token "4" returns the last item, and since 4 + 2 is not
        // below 5, that response carries no nextPageToken.
        int start = Integer.parseInt(query.getOrDefault("pageToken", "0"));
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        JsonArray files = new JsonArray();
        for (int i = start; i < found.size() && i < start + pageSize; i++) {
            files.add(found.get(i));
        }
        if (start + pageSize < found.size()) {
            result.addProperty("nextPageToken", String.valueOf(start + pageSize));
        }
        result.add("files", files);
        sendJson(exchange, 200, select(result, query.get("fields")));
    }

    private static String sortValue(JsonObject file, String key) {
        if (key.equals("folder")) {
            return FOLDER_MIME.equals(string(file, "mimeType")) ? "0" : "1";
        }
        if (key.endsWith("Time")) {
            return String.format("%020d", DateTime.parseRfc3339(string(file, key)).getValue());
        }
        String value = string(file, key);
        return value != null ? value : "";
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.isJsonArray() ? value.toString() : value.getAsString();
    }

    // ---------------------------------------------------------------- Gmail

    private void sendMessage(HttpExchange exchange, String account, String userId, byte[] body) throws IOException, ApiError {
        if (!userId.equals("me") && !userId.equals(account)) {
            throw new ApiError(403, "forbidden", "Delegation denied for " + account);
        }
        JsonObject message = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (!message.has("raw")) {
            throw new ApiError(400, "invalidArgument", "'raw' RFC822 payload message string or uploading message via /upload/* URL required");
        }
        byte[] mime;
        try {
            mime = Base64.getUrlDecoder().decode(message.get("raw").getAsString());
        } catch (IllegalArgumentException e) {
            throw new ApiError(400, "invalidArgument", "Invalid value for ByteString: " + e.getMessage());
        }
        String id = Long.toHexString(System.nanoTime()) + UUID.randomUUID().toString().substring(0, 4);
        File dir = sentFolder(account);
        dir.mkdirs();
        Files.write(new File(dir, id + ".eml").toPath(), mime);
        JsonObject sent = new JsonObject();
        sent.addProperty("id", id);
        sent.addProperty("threadId", id);
        JsonArray labels = new JsonArray();
        labels.add("SENT");
        sent.add("labelIds", labels);
        sendJson(exchange, 200, sent);
    }

    // ---------------------------------------------------------------- HTTP helpers

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // the client gzips the bodies it sends unless told not to
        boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        (gzip ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()).transferTo(out);
        return out.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        boolean empty = body == null || body.length == 0;
        exchange.sendResponseHeaders(code, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String rfc3339(long millis) {
        return new DateTime(false, millis, 0).toStringRfc3339();
    }

    // ---------------------------------------------------------------- fields and q

    /** Keeps only the fields named by a partial-response selector such as "nextPageToken, files(id, name)". */
    static JsonObject select(JsonObject object, String fields) {
        if (fields == null || fields.trim().isEmpty() || fields.trim().equals("*")) {
            return object;
        }
        return select(object, parseFields(fields, new int[]{0}));
    }

    private static JsonObject select(JsonObject object, Map<String, Map<String, ?>> fields) {
        JsonObject result = new JsonObject();
        for (Map.Entry<String, Map<String, ?>> field : fields.entrySet()) {
            JsonElement value = object.get(field.getKey());
            if (value == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Map<String, ?>> sub = (Map<String, Map<String, ?>>) (Map<String, ?>) field.getValue();
            if (sub != null && value.isJsonArray()) {
                JsonArray items = new JsonArray();
                for (JsonElement item : value.getAsJsonArray()) {
                    items.add(item.isJsonObject() ? select(item.getAsJsonObject(), sub) : item);
                }
                value = items;
            } else if (sub != null && value.isJsonObject()) {
                value = select(value.getAsJsonObject(), sub);
            }
            result.add(field.getKey(), value);
        }
        return result;
    }

    private static Map<String, Map<String, ?>> parseFields(String text, int[] at) {
        Map<String, Map<String, ?>> fields = new LinkedHashMap<>();
        StringBuilder name = new StringBuilder();
        while (at[0] < text.length()) {
            char c = text.charAt(at[0]++);
            if (c == '(') {
                fields.put(name.toString().trim(), parseFields(text, at));
                name.setLength(0);
            } else if (c == ')') {
                break;
            } else if (c == ',') {
                if (name.toString().trim().length() > 0) {
                    fields.put(name.toString().trim(), null);
                }
                name.setLength(0);
            } else {
                name.append(c);
            }
        }
        if (name.toString().trim().length() > 0) {
            fields.put(name.toString().trim(), null);
        }
        return fields;
    }

    /**
     * The Drive search syntax the app writes: comparisons (=, !=, <, <=, >, >=) of a field with a
     * quoted value or true/false, "'value' in parents", joined by and/or/not and parentheses.
     */
    static class Query {
        private final List<String> tokens = new ArrayList<>();
        private int at;
        private JsonObject file;

        Query(String text) throws ApiError {
            int i = 0;
            while (i < text.length()) {
                char c = text.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder value = new StringBuilder("'");
                    for (i++; i < text.length() && text.charAt(i) != '\''; i++) {
                        if (text.charAt(i) == '\\' && i + 1 < text.length()) {
                            i++;
                        }
                        value.append(text.charAt(i));
                    }
                    if (i >= text.length()) {
                        throw new ApiError(400, "invalid", "Invalid Value");
                    }
                    tokens.add(value.toString());
                    i++;
                } else if ("()".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else if ("=!<>".indexOf(c) >= 0) {
                    int end = i + 1 < text.length() && text.charAt(i + 1) == '=' ? i + 2 : i + 1;
                    tokens.add(text.substring(i, end));
                    i = end;
                } else {
                    int start = i;
                    while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "()'=!<>".indexOf(text.charAt(i)) < 0) {
                        i++;
                    }
                    tokens.add(text.substring(start, i));
                }
            }
        }

        boolean matches(JsonObject file) throws ApiError {
            this.file = file;
            at = 0;
            boolean result = or();
            if (at != tokens.size()) {
                throw new ApiError(400, "invalid", "Invalid Value");
            }
            return result;
        }

        private String next() throws ApiError {
            if (at >= tokens.size()) {
                throw new ApiError(400, "invalid", "Invalid Value");
            }
            return tokens.get(at++);
        }

        private boolean peek(String word) {
            return at < tokens.size() && tokens.get(at).equalsIgnoreCase(word);
        }

        private boolean or() throws ApiError {
            boolean result = and();
            while (peek("or")) {
                at++;
                result |= and();
            }
            return result;
        }

        private boolean and() throws ApiError {
            boolean result = unary();
            while (peek("and")) {
                at++;
                result &= unary();
            }
            return result;
        }

        private boolean unary() throws ApiError {
            if (peek("not")) {
                at++;
                return !unary();
            }
            if (peek("(")) {
                at++;
                boolean result = or();
                if (!next().equals(")")) {
                    throw new ApiError(400, "invalid", "Invalid Value");
                }
                return result;
            }
            String left = next();
            String op = next();
            if (op.equalsIgnoreCase("in")) {
                JsonElement values = file.get(next());
                return values != null && values.isJsonArray() && values.getAsJsonArray().contains(new JsonPrimitive(left.substring(1)));
            }
            String right = next();
            String value = right.startsWith("'") ? right.substring(1) : right;
            String actual = string(file, left);
            if (actual == null) {
                return op.equals("!=");
            }
            int c = left.endsWith("Time")
                    ? Long.compare(DateTime.parseRfc3339(actual).getValue(), DateTime.parseRfc3339(value).getValue())
                    : actual.compareTo(value);
            switch (op) {
                case "=": return c == 0;
                case "!=": return c != 0;
                case "<": return c < 0;
                case "<=": return c <= 0;
                case ">": return c > 0;
                case ">=": return c >= 0;
                // Operators other than the six comparisons and "in" fall here. Drive's "contains"
                // therefore gets a 400 from this server, although Drive accepts it.
                default: throw new ApiError(400, "invalid", "Invalid Value");
            }
        }
    }
}
