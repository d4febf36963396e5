// Stand-in for the app's own server: not the real service. It serves the files of a folder
// (app.json, the voice library) with Range, and answers /api/login.php from the users the
// folder's users.txt lists ("name<TAB>password" lines): ret 1 for a wrong name or password,
// ret 4 (not VIP) for a right one. It never grants VIP or a registration code.
// Start: java stubs/AppServerStub.java PORT FOLDER
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * main fixes the served folder before it registers the handlers that read it. login decodes the p
 * query parameter with encode, takes the JSON fields u and p, and replies with an encoded ret
 * object. file resolves the path inside the folder and answers 404 outside it. From a Range header
 * it reads only the start offset and sends from there to the file's end with 206, or 416 when the
 * start lies past the end.
 */
public class AppServerStub {
    static Path folder;

    /** The login protocol's encoding, its own inverse: letters turn by 13, digits by 5. */
    static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c >= 'a' && c <= 'z') c = (char) ('a' + (c - 'a' + 13) % 26);
            else if (c >= 'A' && c <= 'Z') c = (char) ('A' + (c - 'A' + 13) % 26);
            else if (c >= '0' && c <= '9') c = (char) ('0' + (c - '0' + 5) % 10);
            b.append(c);
        }
        return b.toString();
    }

    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void login(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String payload = "";
        for (String part : query == null ? new String[0] : query.split("&")) {
            if (part.startsWith("p=")) payload = encode(URLDecoder.decode(part.substring(2), StandardCharsets.UTF_8));
        }
        String user = field(payload, "u"), password = field(payload, "p");
        int ret = 1;
        Path users = folder.resolve("users.txt");
        if (Files.exists(users)) {
            for (String line : Files.readAllLines(users, StandardCharsets.UTF_8)) {
                if (line.equals(user + "\t" + password) && !user.isEmpty()) ret = 4;
            }
        }
        send(exchange, 200, encode("{\"ret\":" + ret + "}").getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        long length = Files.size(file), start = 0;
        String range = exchange.getRequestHeaders().getFirst("Range");
        int status = 200;
        if (range != null && range.startsWith("bytes=")) {
            start = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (start >= length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(exchange, 416, new byte[0]);
                return;
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
        }
        byte[] body = new byte[(int) (length - start)];
        try (RandomAccessFile f = new RandomAccessFile(file.toFile(), "r")) {
            f.seek(start);
            f.readFully(body);
        }
        send(exchange, status, body);
    }

    public static void main(String[] args) throws Exception {
        folder = Path.of(args[1]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/login.php", AppServerStub::login);
        server.createContext("/", AppServerStub::file);
        server.start();
        System.out.println("AppServerStub on 127.0.0.1:" + args[0] + " serving " + folder);
    }
}
