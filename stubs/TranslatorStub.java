// Stand-in for the online translator that TranslateThread calls: not the real service.
// It answers a TranslateArray request with <TranslatedText>, translating word by word from a
// glossary file whose lines are "from<TAB>to<TAB>word<TAB>translation"; a word it does not know
// stays as it is.
// Start: java stubs/TranslatorStub.java PORT GLOSSARY
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * main keys the glossary by from, to and the lowercased word. Each request then reads only the
 * first From, To and string tags, splits the unescaped text on whitespace, maps each word, and
 * returns a single TranslateArrayResponse.
 */
public class TranslatorStub {
    static String tag(String xml, String name) {
        int a = xml.indexOf("<" + name + ">");
        int b = xml.indexOf("</" + name + ">", a + 1);
        return a < 0 || b < 0 ? "" : xml.substring(a + name.length() + 2, b);
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> glossary = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 4) glossary.put(f[0] + "\t" + f[1] + "\t" + f[2].toLowerCase(), f[3]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String from = tag(request, "From"), to = tag(request, "To");
            List<String> words = new ArrayList<>();
            for (String word : unescape(tag(request, "string")).trim().split("\\s+")) {
                words.add(glossary.getOrDefault(from + "\t" + to + "\t" + word.toLowerCase(), word));
            }
            String text = String.join(" ", words).replace("&", "&amp;").replace("<", "&lt;");
            byte[] body = ("<ArrayOfTranslateArrayResponse><TranslateArrayResponse><From>" + from
                    + "</From><TranslatedText>" + text + "</TranslatedText></TranslateArrayResponse></ArrayOfTranslateArrayResponse>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("TranslatorStub on 127.0.0.1:" + args[0]);
    }
}
