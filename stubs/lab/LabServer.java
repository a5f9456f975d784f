/*
 * Stand-in for the photo lab's server (it can't be had here): a small HTTP server on 127.0.0.1 that
 * answers what the app calls. It decodes the app's "data=" payloads (VIA_EncriptaC's encoding),
 * serves the configuration, formats, literals and details kept beside it in stubs/lab/, keeps the
 * error reports it receives, answers images with plain placeholders, creates orders (their page
 * hands the new id to the app's page interface, App.orderCreated), keeps the files uploaded for
 * each order (parts joined) and its own order records: an order counts as paid only when markPaid
 * is called for it (a test's own call).
 *
 * Start: java stubs/lab/LabServer.java [port] [country]
 */
package stubs.lab;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class LabServer {
    private static final byte[] KEY = "VIA-photo-lab".getBytes(StandardCharsets.US_ASCII);
    /** The date of the lab's production data; a client that sends it is up to date. */
    public static final String LAST = "20261201";

    private final HttpServer server;
    private final Path data;
    private final String country;
    private final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    private final Set<Integer> paidOrders = Collections.synchronizedSet(new HashSet<>());
    private final Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
    private final Map<Integer, String> orders = new LinkedHashMap<>();
    private int refusals;

    public LabServer(int port, String country, Path data) throws IOException {
        this.country = country;
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        LabServer lab = new LabServer(port, args.length > 1 ? args[1] : "ES", folder());
        System.out.println("Lab stand-in on " + lab.url());
    }

    /** The folder of the stand-in's data files (stubs/lab of the checkout). */
    public static Path folder() {
        Path here = Paths.get("stubs", "lab");
        return Files.isDirectory(here) ? here : Paths.get("..", "stubs", "lab");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Marks an order paid, as the lab does once the customer pays. */
    public void markPaid(int orderId) {
        paidOrders.add(orderId);
    }

    /** The next count uploads are answered with an error. */
    public synchronized void refuseUploads(int count) {
        refusals = count;
    }

    /** The files received for an order, by "IdTamanyo/nombreDestino". */
    public synchronized Map<String, byte[]> files(int order) {
        Map<String, byte[]> result = new LinkedHashMap<>();
        for (Map.Entry<String, ByteArrayOutputStream> file : files.entrySet())
            if (file.getKey().startsWith(order + "/")) result.put(file.getKey().substring(file.getKey().indexOf('/') + 1), file.getValue().toByteArray());
        return result;
    }

    /** The reports received, decoded. */
    public List<String> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // ISO-8859-1 keeps every byte of an uploaded file as one character.
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        try {
            if (path.endsWith("/order.php")) {
                send(exchange, 200, "text/html", orderPage(exchange.getRequestURI().getQuery(), body).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/get_country.php")) {
                send(exchange, 200, "text/plain", country.getBytes(StandardCharsets.UTF_8));
            } else if (body.isEmpty()) {
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/getConfiguracion.php")) {
                send(exchange, 200, "application/json", configuration(decode(body)).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/sendReport.php")) {
                reports.add(decode(body));
                send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/upload.php")) {
                send(exchange, 200, "text/plain", upload(body).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/getImageApp.php")) {
                send(exchange, 200, "image/png", placeholder(field(decode(body), "type")));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A new order for the cart posted (data=cart), or the page of order=N. */
    private synchronized String orderPage(String query, String body) {
        int id;
        if (query != null && query.startsWith("order=")) {
            id = Integer.parseInt(query.substring(6));
        } else {
            id = 1001 + orders.size();
            orders.put(id, decode(body));
            return "<html><body><p>Order " + id + "</p><script>App.orderCreated(" + id + ");</script></body></html>";
        }
        return "<html><body><p>Order " + id + (paidOrders.contains(id) ? ": paid" : ": waiting for payment") + "</p></body></html>";
    }

    /** A file, or part "k,n" of it, of an order: kept under IdPedido/IdTamanyo/nombreDestino; "0" when kept. */
    private synchronized String upload(String body) {
        Matcher data = Pattern.compile("name=\"data\"\r\n\r\n([^\r]*)\r\n").matcher(body);
        Matcher photo = Pattern.compile("name=\"photo\"; filename=\"[^\"]*\"\r\n\r\n").matcher(body);
        int end = body.lastIndexOf("\r\n--*****--\r\n");
        if (!data.find() || !photo.find() || end < photo.end()) return "FORMAT";
        if (refusals > 0) {
            refusals--;
            return "REFUSED";
        }
        String params = decode(data.group(1));
        String key = field(params, "IdPedido") + "/" + field(params, "IdTamanyo") + "/" + field(params, "nombreDestino");
        Matcher part = Pattern.compile("\"part\":\"(\\d+),(\\d+)\"").matcher(params);
        if (!part.find() || part.group(1).equals("1")) files.put(key, new ByteArrayOutputStream());
        byte[] bytes = body.substring(photo.end(), end).getBytes(StandardCharsets.ISO_8859_1);
        files.get(key).write(bytes, 0, bytes.length);
        return "0";
    }

    /** The answer to a configuration refresh: everything, or UPDATED for a client that is up to date. */
    private String configuration(String request) throws IOException {
        StringBuilder answer = new StringBuilder("{");
        Matcher orders = Pattern.compile("\"CHECK_ORDERS_PAID\":\"\\[([0-9,]*)\\]\"").matcher(request);
        if (orders.find()) {
            answer.append("\"CHECK_ORDERS_PAID\":{");
            String separator = "";
            for (String id : orders.group(1).split(",")) {
                if (id.isEmpty()) continue;
                answer.append(separator).append('"').append(id).append("\":").append(paidOrders.contains(Integer.parseInt(id)));
                separator = ",";
            }
            answer.append("},");
        }
        if (LAST.equals(field(request, "last"))) return answer.append("\"RESULT\":false,\"INFO\":\"UPDATED\"}").toString();
        return answer.append("\"RESULT\":true,\"LAST\":\"").append(LAST)
                .append("\",\"CONFIGURATION\":").append(read("configuration.json"))
                .append(",\"FORMATS\":").append(read("formats.json"))
                .append(",\"LITERALS\":").append(quote(read("strings.xml")))
                .append(",\"DETAILS\":[]}").toString();
    }

    private String read(String file) throws IOException {
        return Files.readString(data.resolve(file), StandardCharsets.UTF_8).trim();
    }

    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\":\"?([^\",}]*)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    /** Decodes a form body "data=..." sent by the app. */
    static String decode(String body) {
        String value = body.startsWith("data=") ? body.substring(5) : body;
        if (value.contains("%")) value = URLDecoder.decode(value, StandardCharsets.UTF_8);
        byte[] bytes = Base64.getUrlDecoder().decode(value.trim());
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) (bytes[i] ^ KEY[i % KEY.length] ^ (i & 0x7f));
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** A solid picture, its colour telling the kind of image asked for. */
    private static byte[] placeholder(String type) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x40000000 | Math.abs(type.hashCode()) & 0xFFFFFF));
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
