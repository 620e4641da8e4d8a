/*
 * Stand-in for the merchant server, which can't be had here: a small working replacement, JDK only,
 * that keeps categories and products in memory and answers the app's six calls.
 * Start: java stubs/MerchantServer.java [port]   (18085 by default, the app's base_url)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MerchantServer {
    /** Items by id; an image is kept as its bytes, one char each. */
    public final Map<String, Map<String, String>> categories = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> products = new LinkedHashMap<>();
    public final List<Map<String, String>> trash = new ArrayList<>();
    private int nextId = 1;
    private final HttpServer server;

    public MerchantServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18085;
        new MerchantServer(port);
        System.out.println("Merchant server on http://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = readForm(exchange);
        int status = 200;
        String answer;
        try {
            answer = answer(path.substring(1).split("/")[0], form);
        } catch (IllegalArgumentException e) {
            status = 400;
            answer = json("result", e.getMessage());
        }
        if (form.containsKey("image")) {
            form.put("image", form.get("image").length() + " bytes");
        }
        System.out.println(path + " " + status + " " + form);
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized String answer(String call, Map<String, String> form) {
        switch (call) {
            case "add_category":
                return add(categories, "Category", form, "name");
            case "add_product":
                return add(products, "Product", form, "name", "category_id", "description");
            case "update_category":
                return update(categories, "Category", form, "name");
            case "update_product":
                return update(products, "Product", form, "name", "category_id", "description");
            case "remove_category":
                return remove(categories, "Category", form);
            case "remove_product":
                return remove(products, "Product", form);
            default:
                throw new IllegalArgumentException("Unknown call " + call);
        }
    }

    private String add(Map<String, Map<String, String>> items, String kind, Map<String, String> form, String... fields) {
        Map<String, String> item = fields(form, fields);
        String id = String.valueOf(nextId++);
        item.put("id", id);
        items.put(id, item);
        return json("result", kind + " added successfully", kind + "ID", id);
    }

    private String update(Map<String, Map<String, String>> items, String kind, Map<String, String> form, String... fields) {
        Map<String, String> item = items.get(required(form, "id"));
        if (item == null) {
            throw new IllegalArgumentException("Unknown " + kind.toLowerCase() + " id " + form.get("id"));
        }
        item.putAll(fields(form, fields));
        return json("result", kind + " updated successfully", kind + "ID", form.get("id"));
    }

    /** Moves the items named by the multiple_checkbox[id]=id fields to the trash. */
    private String remove(Map<String, Map<String, String>> items, String kind, Map<String, String> form) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (field.getKey().startsWith("multiple_checkbox[")) {
                if (!items.containsKey(field.getValue())) {
                    throw new IllegalArgumentException("Unknown " + kind.toLowerCase() + " id " + field.getValue());
                }
                ids.add(field.getValue());
            }
        }
        if (ids.isEmpty()) {
            throw new IllegalArgumentException("Missing field multiple_checkbox");
        }
        for (String id : ids) {
            trash.add(items.remove(id));
        }
        return json("result", kind + " moved to trash successfully", kind + "ID", String.join(",", ids));
    }

    private static Map<String, String> fields(Map<String, String> form, String... names) {
        Map<String, String> item = new LinkedHashMap<>();
        for (String name : names) {
            item.put(name, required(form, name));
        }
        if (item.get("name").trim().isEmpty()) {
            throw new IllegalArgumentException("Please enter a name");
        }
        if (form.containsKey("image")) {
            item.put("image", form.get("image"));
        }
        return item;
    }

    private static String required(Map<String, String> form, String name) {
        if (!form.containsKey(name)) {
            throw new IllegalArgumentException("Missing field " + name);
        }
        return form.get(name);
    }

    /** Reads a url-encoded or a multipart body; a file part keeps its bytes, one char each. */
    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = new LinkedHashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(Pattern.quote(boundary))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
                if (start < 0 || !name.find()) {
                    continue;
                }
                String value = part.substring(start + 4, part.length() - 2);
                boolean file = part.substring(0, start).contains("filename=");
                form.put(name.group(1), file ? value : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return form;
    }

    private static String json(String... pairs) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < pairs.length; i += 2) {
            String value = pairs[i + 1].replace("\\", "\\\\").replace("\"", "\\\"");
            out.append(i == 0 ? "" : ", ").append('"').append(pairs[i]).append("\": \"").append(value).append('"');
        }
        return out.append('}').toString();
    }
}
