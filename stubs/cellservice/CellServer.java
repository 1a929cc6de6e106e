// A small replacement for the online cell-tower position service that
// com.sb.rml.gps.CellTowerLocation.decodeCidlac asks (setting "cell_service_url", default
// http://localhost:8642/cell). It answers GET /cell?cid=..&lac=.. with "lat,lon" from a data file
// of cells (CSV lines cid,lac,lat,lon; '#' starts a comment) or with "unknown".
// Run after the build: java -cp target/classes cellservice.CellServer [data file] [port]
// (defaults stubs/cellservice/cells.csv and 8642). It listens on the loopback address only.
package cellservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CellServer {

    public static final String DEFAULT_DATA = "stubs/cellservice/cells.csv";
    public static final int DEFAULT_PORT = 8642;

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 0 ? args[0] : DEFAULT_DATA);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
        HttpServer server = start(data, port);
        System.out.println("cell service on http://localhost:" + server.getAddress().getPort()
                + "/cell, cells from " + data);
    }

    /**
     * Reads the data file and serves it on the loopback address; port 0 picks a free port (see
     * getAddress().getPort()). Stop it with stop(0).
     */
    public static HttpServer start(File data, int port) throws IOException {
        final Map<String, String> cells = read(data);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/cell", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                if (!"GET".equals(exchange.getRequestMethod())) {
                    status = 405;
                    answer = "GET only";
                } else {
                    answer = cells.get(key(exchange.getRequestURI().getRawQuery()));
                    if (answer == null) {
                        answer = "unknown";
                    }
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                exchange.sendResponseHeaders(status, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * "cid:lac" from a query like cid=1234&lac=56, or null when one is missing or not a number.
     */
    private static String key(String query) {
        Integer cid = null;
        Integer lac = null;
        if (query != null) {
            for (String param : query.split("&")) {
                String[] kv = param.split("=", 2);
                try {
                    if (kv.length == 2 && kv[0].equals("cid")) {
                        cid = Integer.valueOf(kv[1].trim());
                    } else if (kv.length == 2 && kv[0].equals("lac")) {
                        lac = Integer.valueOf(kv[1].trim());
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return cid == null || lac == null ? null : cid + ":" + lac;
    }

    private static Map<String, String> read(File data) throws IOException {
        Map<String, String> cells = new HashMap<String, String>();
        List<String> lines = Files.readAllLines(data.toPath(), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] f = line.split(",");
            try {
                if (f.length != 4) {
                    throw new NumberFormatException("4 fields expected");
                }
                int cid = Integer.parseInt(f[0].trim());
                int lac = Integer.parseInt(f[1].trim());
                Double.parseDouble(f[2].trim());
                Double.parseDouble(f[3].trim());
                cells.put(cid + ":" + lac, f[2].trim() + "," + f[3].trim());
            } catch (NumberFormatException e) {
                throw new IOException(data + ":" + (i + 1) + ": not cid,lac,lat,lon: " + lines.get(i), e);
            }
        }
        return cells;
    }
}
