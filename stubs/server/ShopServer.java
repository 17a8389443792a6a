// Stand-in for the app's backend, which can't be had here: the same calls, with users and uploads
// kept in memory, products and notifications read from prodotti.txt and notifiche.txt in its folder.
// Start it from the project's root: java stubs/server/ShopServer.java [port]   (8080 by default)
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopServer {
    private final HttpServer server;
    private final File dir;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    /** Each upload's form fields; "photo" holds the path of the saved file. */
    public final List<Map<String, String>> uploads = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File("stubs/server"));
    }

    public ShopServer(int port, File dir) throws IOException {
        this.dir = dir;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String path = ex.getRequestURI().getPath();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> form = type.startsWith("multipart/form-data")
                ? multipart(body, type.substring(type.indexOf("boundary=") + 9))
                : query(ex.getRequestURI().getRawQuery() + "&" + new String(body, StandardCharsets.ISO_8859_1));
        String user = form.get("username");
        String answer;
        int status = 200;
        switch (path) {
            case "/utenti/login":
                if (!passwords.containsKey(user) || !passwords.get(user).equals(form.get("password"))) {
                    answer = "{\"return\":\"missing_user\",\"returnMsg\":\"Utente o password errati\"}";
                } else if (uploads.stream().anyMatch(u -> String.valueOf(ids.get(user)).equals(u.get("user")))) {
                    answer = "{\"return\":\"photo_exist\",\"returnMsg\":\"La foto di questo utente è già arrivata\"}";
                } else {
                    answer = "{\"return\":" + ids.get(user) + "}";
                }
                break;
            case "/utenti/register":
                if (user == null || form.get("password") == null || passwords.containsKey(user)) {
                    answer = message("Registrazione non riuscita", "Nome utente già in uso");
                } else {
                    passwords.put(user, form.get("password"));
                    ids.put(user, ids.size() + 1);
                    answer = message("Registrazione completata", "Ora puoi accedere");
                }
                break;
            case "/utenti/forgotPassword":
                if (passwords.containsKey(user)) {
                    // No mail server here: the reminder goes to the console.
                    System.out.println("Promemoria per " + user + ": la password è " + passwords.get(user));
                    answer = message("Promemoria inviato", "Ti abbiamo inviato la password");
                } else {
                    answer = message("Utente non trovato", "Nessun utente con questo nome");
                }
                break;
            case "/prodotti/getlist":
                StringBuilder list = new StringBuilder();
                for (String name : lines("prodotti.txt")) {
                    list.append(list.length() == 0 ? "[" : ",").append("{\"Prodotto\":{\"nome\":").append(json(name)).append("}}");
                }
                answer = list.length() == 0 ? "[]" : list + "]";
                break;
            case "/notifiche/getNotifications":
                StringBuilder map = new StringBuilder("{");
                List<String> messages = lines("notifiche.txt");
                for (int i = 0; i < messages.size(); i++) {
                    map.append(i == 0 ? "" : ",").append(json(String.valueOf(i))).append(':').append(json(messages.get(i)));
                }
                answer = map + "}";
                break;
            case "/vetrina/uploadimg":
                if (form.get("photo") == null) {
                    status = 400;
                    answer = message("Errore", "Foto mancante");
                } else {
                    uploads.add(form);
                    System.out.println("Foto ricevuta: " + form);
                    answer = message("Foto inviata", "Grazie per aver partecipato!");
                }
                break;
            default:
                status = 404;
                answer = message("Errore", "Indirizzo sconosciuto");
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private List<String> lines(String name) throws IOException {
        List<String> lines = new ArrayList<>(Files.readAllLines(new File(dir, name).toPath()));
        lines.removeIf(String::isBlank);
        return lines;
    }

    private static Map<String, String> query(String query) {
        Map<String, String> form = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /** Reads each part's name and value; a file part is saved under uploads/ and stands as its path. */
    private Map<String, String> multipart(byte[] body, String boundary) throws IOException {
        Map<String, String> form = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (split < 0 || name < 0 || name > split) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] value = part.substring(split + 4, part.lastIndexOf("\r\n")).getBytes(StandardCharsets.ISO_8859_1);
            String field = headers.substring(name + 6, headers.indexOf('"', name + 6));
            int file = headers.indexOf("filename=\"");
            if (file >= 0 && value.length == 0) {
                continue; // an empty file is no photo
            } else if (file >= 0) {
                File saved = new File(new File(dir, "uploads"), new File(headers.substring(file + 10, headers.indexOf('"', file + 10))).getName());
                saved.getParentFile().mkdirs();
                Files.write(saved.toPath(), value);
                form.put(field, saved.getPath());
            } else {
                form.put(field, new String(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String message(String title, String msg) {
        return "{\"returnTitle\":" + json(title) + ",\"returnMsg\":" + json(msg) + "}";
    }

    private static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "") + "\"";
    }
}
