/*
 * A stand-in for Dropbox's API server (API v2), since the real one cannot be reached here. It
 * serves, over HTTPS on one loopback port that stands for both Dropbox hosts:
 *   POST /2/files/upload       (content host) stores the request body as a file; modes "add"
 *                              (conflict if the file exists) and "overwrite"
 *   POST /2/files/list_folder  (api host)     lists the files and folders directly in a folder,
 *                              all in one page (has_more false, so no list_folder/continue)
 *   POST /2/files/download     (content host) returns a stored file
 * Files are kept in a folder on disk; Dropbox paths are matched case-insensitively, as Dropbox
 * does. Any bearer token is accepted; a request without one gets 401. Replies use Dropbox's JSON
 * shapes for metadata and errors (409 path/not_found, path/conflict).
 *
 * TLS uses stubs/dropbox-server/localhost.p12 (password "changeit"; certificate for localhost
 * and 127.0.0.1). The same file holds that certificate as a trusted entry, so a client JVM trusts
 * the server with -Djavax.net.ssl.trustStore=stubs/dropbox-server/localhost.p12
 * -Djavax.net.ssl.trustStorePassword=changeit (or the same two System.setProperty calls).
 *
 * Run by hand from the project root:
 *   java -cp <jackson-core jar> stubs/dropbox-server/java/dbxserver/DropboxServer.java [port] [folder]
 * (defaults 8443 and ./dropbox-files); in a test: DropboxServer.start(0, folder, keyStore).
 */
package dbxserver;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DropboxServer {

    private static final JsonFactory JSON = new JsonFactory();

    private final HttpsServer server;
    private final File root;

    private DropboxServer(HttpsServer server, File root) {
        this.server = server;
        this.root = root;
    }

    /** Starts serving on 127.0.0.1:port (0 picks a free port), keeping files in root. */
    public static DropboxServer start(int port, File root, File keyStore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        // The first TLS provider: under Robolectric that is Conscrypt, like the client's. (The
        // JDK's own provider fails there, because Conscrypt then answers its EC lookups.)
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        root.mkdirs();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        DropboxServer dbx = new DropboxServer(https, root);
        https.createContext("/", dbx::handle);
        https.start();
        return dbx;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The host the client is pointed at, e.g. "127.0.0.1:8443". */
    public String getHost() {
        return "127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File root = new File(args.length > 1 ? args[1] : "dropbox-files");
        DropboxServer dbx = start(port, root, new File("stubs/dropbox-server/localhost.p12"));
        System.out.println("Dropbox stand-in on https://" + dbx.getHost() + "/, files in " + root.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
                sendJson(ex, 401, "{\"error_summary\": \"invalid_access_token/\", \"error\": {\".tag\": \"invalid_access_token\"}}");
                return;
            }
            String endpoint = ex.getRequestURI().getPath();
            if (endpoint.equals("/2/files/upload")) {
                upload(ex);
            } else if (endpoint.equals("/2/files/list_folder")) {
                listFolder(ex);
            } else if (endpoint.equals("/2/files/download")) {
                download(ex);
            } else {
                send(ex, 400, "text/plain", ("Unknown API function: " + endpoint).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex) throws IOException {
        Map<String, Object> arg = parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        File file = resolve((String) arg.get("path"));
        Object mode = arg.get("mode");
        if (mode instanceof Map) {
            mode = ((Map<?, ?>) mode).get(".tag");
        }
        // Any mode other than "overwrite" is handled like "add", unlike Dropbox, where "update"
        // overwrites when the given rev matches; autorename is ignored too, so a name clash always
        // gives a conflict instead of a renamed file.
        if (file.exists() && !"overwrite".equals(mode)) {
            sendJson(ex, 409, "{\"error_summary\": \"path/conflict/file/\", \"error\": {\".tag\": \"path\", "
                    + "\"reason\": {\".tag\": \"conflict\", \"conflict\": {\".tag\": \"file\"}}, \"upload_session_id\": \"none\"}}");
            return;
        }
        file.getParentFile().mkdirs();
        Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        sendJson(ex, 200, metadata(file));
    }

    private void listFolder(HttpExchange ex) throws IOException {
        Map<String, Object> arg = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        File folder = resolve((String) arg.get("path"));
        File[] children = folder.listFiles();
        // A path naming a file also gives not_found here, where Dropbox reports path/not_folder.
        if (!folder.isDirectory() || children == null) {
            sendNotFound(ex);
            return;
        }
        StringBuilder entries = new StringBuilder();
        for (File child : children) {
            entries.append(entries.length() == 0 ? "" : ", ").append(metadata(child));
        }
        sendJson(ex, 200, "{\"entries\": [" + entries + "], \"cursor\": \"" + System.currentTimeMillis()
                + "\", \"has_more\": false}");
    }

    private void download(HttpExchange ex) throws IOException {
        Map<String, Object> arg = parse(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"));
        File file = resolve((String) arg.get("path"));
        Object rev = arg.get("rev");
        // A rev other than the file's current one gives not_found here, while Dropbox returns that
        // earlier revision of the file.
        if (!file.isFile() || (rev != null && !rev.equals(rev(file)))) {
            sendNotFound(ex);
            return;
        }
        ex.getResponseHeaders().set("Dropbox-API-Result", metadata(file));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** Maps a Dropbox path to a file under root, matching existing names case-insensitively. */
    private File resolve(String path) {
        File f = root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            File next = new File(f, part);
            String[] names = f.list();
            if (names != null) {
                for (String name : names) {
                    if (name.equalsIgnoreCase(part)) {
                        next = new File(f, name);
                    }
                }
            }
            f = next;
        }
        return f;
    }

    /** FileMetadata or FolderMetadata JSON, as Dropbox writes it. */
    private String metadata(File f) throws IOException {
        String display = "/" + root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
        StringWriter out = new StringWriter();
        JsonGenerator g = JSON.createGenerator(out);
        // The result also travels in an HTTP header, which must stay ASCII.
        g.setHighestNonEscapedChar(127);
        g.writeStartObject();
        g.writeStringField(".tag", f.isDirectory() ? "folder" : "file");
        g.writeStringField("name", f.getName());
        // The id is derived from the lowercased path, so it changes if the file is moved or
        // renamed, unlike Dropbox ids, which stay the same.
        g.writeStringField("id", "id:" + Integer.toHexString(display.toLowerCase(Locale.ROOT).hashCode()));
        g.writeStringField("path_lower", display.toLowerCase(Locale.ROOT));
        g.writeStringField("path_display", display);
        if (f.isFile()) {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = iso.format(new Date(f.lastModified()));
            // A client_modified sent with the upload is ignored: both times are the file's
            // modification time on disk.
            g.writeStringField("client_modified", modified);
            g.writeStringField("server_modified", modified);
            g.writeStringField("rev", rev(f));
            g.writeNumberField("size", f.length());
        }
        g.writeEndObject();
        g.close();
        return out.toString();
    }

    /** A revision id (hex, at least 9 digits) that changes when the file is written again. */
    private static String rev(File f) {
        return String.format("%016x", f.lastModified());
    }

    private static void sendNotFound(HttpExchange ex) throws IOException {
        sendJson(ex, 409, "{\"error_summary\": \"path/not_found/\", \"error\": {\".tag\": \"path\", \"path\": {\".tag\": \"not_found\"}}}");
    }

    private static void sendJson(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, Object> parse(String json) throws IOException {
        try (JsonParser p = JSON.createParser(json)) {
            p.nextToken();
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) read(p);
            return map;
        }
    }

    private static Object read(JsonParser p) throws IOException {
        JsonToken t = p.currentToken();
        if (t == JsonToken.START_OBJECT) {
            Map<String, Object> map = new LinkedHashMap<>();
            while (p.nextToken() == JsonToken.FIELD_NAME) {
                String name = p.getCurrentName();
                p.nextToken();
                map.put(name, read(p));
            }
            return map;
        } else if (t == JsonToken.START_ARRAY) {
            List<Object> list = new ArrayList<>();
            while (p.nextToken() != JsonToken.END_ARRAY) {
                list.add(read(p));
            }
            return list;
        } else if (t == JsonToken.VALUE_STRING) {
            return p.getText();
        } else if (t == JsonToken.VALUE_TRUE || t == JsonToken.VALUE_FALSE) {
            return p.getBooleanValue();
        } else if (t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT) {
            return p.getNumberValue();
        }
        return null;
    }
}
