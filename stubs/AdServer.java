/*
 * Stand-in for the ad server (sp-deliver.sampleads.example), an ad service that is not
 * rebuilt here: a plain HTTP server on this machine that lets the banner's code run.
 *
 *   java stubs/AdServer.java <port> <ad folder>      (port 0 takes a free port)
 *
 * Every request for /sync/imp_1.0.x.php is answered with the next ad of the folder in turn:
 * its *.xml files sorted by name, each an ad answer as JalteRix.loadAd() parses it. A request
 * without pid or aid, or a folder with no ad, gets <result>failure</result> with a <reason>.
 * Any other path is answered with the folder's file that its last part names, or 404.
 * Point an app at it with the JVM's http.proxyHost=127.0.0.1 and http.proxyPort=<port>.
 * It prints the port it listens on, then a line for each request.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class AdServer {

    public static void main(String[] args) throws IOException {
        File folder = new File(args[1]);
        AtomicInteger served = new AtomicInteger();
        HttpServer server = HttpServer.create(
            new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            System.out.println(exchange.getRequestMethod() + " " + uri);
            String path = uri.getPath();
            byte[] body = null;

            if (path.endsWith("/sync/imp_1.0.x.php")) {
                Map<String, String> params = new HashMap<>();
                if (uri.getRawQuery() != null) {
                    for (String pair : uri.getRawQuery().split("&")) {
                        String[] nameValue = pair.split("=", 2);
                        params.put(nameValue[0],
                            nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
                    }
                }
                File[] ads = folder.listFiles((dir, name) -> name.endsWith(".xml"));
                String reason = null;
                if (params.getOrDefault("pid", "").isEmpty() || params.getOrDefault("aid", "").isEmpty()) {
                    reason = "pid and aid are required";
                } else if (ads == null || ads.length == 0) {
                    reason = "no ad";
                }
                if (reason != null) {
                    body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><result>failure</result><reason>"
                        + reason + "</reason></response>\n").getBytes(StandardCharsets.UTF_8);
                } else {
                    Arrays.sort(ads);
                    body = Files.readAllBytes(ads[served.getAndIncrement() % ads.length].toPath());
                }
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
            } else {
                File file = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                }
            }

            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("AdServer listening on 127.0.0.1:" + server.getAddress().getPort());
    }
}
