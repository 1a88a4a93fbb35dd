/*
 * Stand-in for the app's backend server, whose host is named nowhere: users and doctors come from a data
 * file (see data.txt); login issues an auth token that every other call but disconnect checks. Answers
 * are JSON {"status":1|0,"message":...} plus the call's own fields; a refusal is HTTP 200 with status 0.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.BodyPart;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class Backend {
    private final Map<String, String[]> usersByMobile = new HashMap<>();
    private final Map<String, String[]> doctorsByRoom = new HashMap<>();
    private final Map<String, String[]> doctorsByCode = new HashMap<>();
    private final Map<String, String[]> usersByToken = new ConcurrentHashMap<>();
    private final Map<String, String> callStatus = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final HttpServer server;

    public Backend(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split(" ");
            if (f[0].equals("user")) {
                usersByMobile.put(f[2], f);
            } else if (f[0].equals("doctor")) {
                doctorsByRoom.put(f[1], f);
                doctorsByCode.put(f[2], f);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The last call status of each user id. */
    public Map<String, String> getCallStatus() {
        return callStatus;
    }

    /** The uploaded images, by doctor code. */
    public Map<String, byte[]> getImages() {
        return images;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> answer;
        try {
            answer = answer(exchange.getRequestURI().getPath().substring(1), fields(exchange));
        } catch (Exception e) {
            answer = null;
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, Map<String, byte[]> fields) {
        if (path.equals("login")) {
            String[] user = usersByMobile.get(text(fields, "mobile_no"));
            if (user == null || !user[3].equals(text(fields, "password"))) {
                return status(0, "Invalid mobile number or password");
            }
            String token = UUID.randomUUID().toString();
            usersByToken.put(token, user);
            return status(1, "Login successful", "auth_token", token, "user_id", Integer.parseInt(user[1]),
                    "first_name", user[4], "last_name", user[5], "mobile_no", user[2]);
        }
        if (path.equals("disconnect")) {
            String userId = text(fields, "user_id");
            if (usersByMobile.values().stream().noneMatch(user -> user[1].equals(userId))) {
                return status(0, "Unknown user");
            }
            callStatus.put(userId, text(fields, "status"));
            return status(1, "Status updated");
        }
        String[] user = usersByToken.get(text(fields, "auth_token"));
        if (user == null) {
            return status(0, "Invalid auth token");
        }
        switch (path) {
            case "verify_room_id":
                if (!"patient".equals(text(fields, "role"))) {
                    return status(0, "Only a patient may join a doctor's room");
                }
                return doctorsByRoom.containsKey(text(fields, "room_id"))
                        ? status(1, "Room id verified") : status(0, "Invalid room id");
            case "access_token":
                return status(1, "Access token issued", "access_token", user[6].equals("1") ? UUID.randomUUID().toString() : "");
            case "upload_photo":
                String doctorCode = text(fields, "doctor_code");
                if (!doctorsByCode.containsKey(doctorCode)) {
                    return status(0, "Invalid doctor code");
                }
                if (!fields.containsKey("image")) {
                    return status(0, "No image");
                }
                images.put(doctorCode, fields.get("image"));
                return status(1, "Photo sent to Dr. " + doctorsByCode.get(doctorCode)[3]);
            default:
                return null;
        }
    }

    /** The answer: status, message, then the call's own fields as name, value pairs. */
    private static Map<String, Object> status(int status, String message, Object... fields) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        for (int i = 0; i < fields.length; i += 2) {
            answer.put((String) fields[i], fields[i + 1]);
        }
        return answer;
    }

    private static String text(Map<String, byte[]> fields, String name) {
        byte[] value = fields.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    /** The fields of a form or of a multipart body. */
    private static Map<String, byte[]> fields(HttpExchange exchange) throws Exception {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, byte[]> fields = new HashMap<>();
        if (type.startsWith("multipart/")) {
            MimeMultipart multipart = new MimeMultipart(new ByteArrayDataSource(body, type));
            for (int i = 0; i < multipart.getCount(); i++) {
                BodyPart part = multipart.getBodyPart(i);
                String name = new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
                fields.put(name, part.getInputStream().readAllBytes());
            }
        } else {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            URLDecoder.decode(kv[1], StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
                }
            }
        }
        return fields;
    }
}
