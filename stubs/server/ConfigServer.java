package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the config server, which can't be had here. On GET /modules it serves, per
 * partner, the files that an operator puts in a folder, folder/partner/config.json for
 * request=config and folder/partner/cross_promo.json for request=cross_promo, takes the adid of
 * request=adid, and records each request.
 */
public class ConfigServer {

    public static final int PORT = 8765;

    private final HttpServer mServer;
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<String>());

    public ConfigServer(final File folder, int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/modules", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final String query = exchange.getRequestURI().getRawQuery();
                final HashMap<String, String> params = new HashMap<String, String>();
                for (String pair : query.split("&")) {
                    params.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
                }
                final String request = params.get("request");
                final File file = new File(folder, params.get("partner") + "/" + request + ".json");
                byte[] body = new byte[0];
                int code = 404;
                mRequests.add(query);
                if (file.isFile()) {
                    body = Files.readAllBytes(file.toPath());
                    code = 200;
                } else if ("adid".equals(request) && params.containsKey("adid")) {
                    code = 200;
                }
                exchange.sendResponseHeaders(code, body.length == 0? -1: body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        mServer.start();
    }

    public List<String> getRequests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }
}
