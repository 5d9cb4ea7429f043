// Stand-in for the wallet API server (not available here): a small HTTP server on loopback that keeps accounts,
// sessions, recipient resolutions and transfers in memory, seeded from seed.json beside it. The SMS sign-in that
// issues tokens is not rebuilt: each account's token is seeded and lives sessionMinutes from the start.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WalletServer {
    private final HttpServer http;
    private final long sessionMillis;
    private final long resolutionSeconds;
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final JSONArray recipients;
    /** token -> {accountId, expiresAt} */
    private final Map<String, JSONObject> sessions = new HashMap<>();
    /** resolutionId -> {accountId, phone, route, name, expiresAt} */
    private final Map<String, JSONObject> resolutions = new HashMap<>();
    /** accountId + " " + idempotency key -> transfer id */
    private final Map<String, String> transfersByKey = new HashMap<>();

    /** A failed request: the status and the message for the user. */
    static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public WalletServer(int port, Path seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        sessionMillis = seed.getLong("sessionMinutes") * 60000;
        resolutionSeconds = seed.getLong("resolutionSeconds");
        recipients = seed.getJSONArray("recipients");
        long now = System.currentTimeMillis();
        JSONArray seeded = seed.getJSONArray("accounts");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject account = seeded.getJSONObject(i);
            account.put("transfers", new JSONArray());
            accounts.put(account.getString("id"), account);
            sessions.put(account.getString("token"), new JSONObject().put("accountId", account.getString("id")).put("expiresAt", now + sessionMillis));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            JSONObject body;
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            }
            synchronized (this) {
                answer = route(exchange.getRequestMethod() + " " + path, body, token).toString();
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = "{\"message\":" + JSONObject.quote(refusal.getMessage()) + "}";
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = "{\"message\":\"Requête invalide.\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject route(String request, JSONObject body, String token) throws Refusal, JSONException {
        switch (request) {
            case "GET account": {
                JSONObject session = session(token);
                return new JSONObject().put("token", token).put("expiresAt", session.getLong("expiresAt")).put("account", publicAccount(accounts.get(session.getString("accountId"))));
            }
            case "POST auth/device/unlock":
                return unlock(body);
            case "POST security/pin/check": {
                JSONObject account = accounts.get(session(token).getString("accountId"));
                if (!account.getString("pin").equals(body.optString("pin"))) {
                    throw new Refusal(403, "PIN incorrect.");
                }
                return new JSONObject().put("ok", true);
            }
            case "POST recipients/resolve":
                return resolve(accounts.get(session(token).getString("accountId")), body);
            case "POST transfers/confirmed":
                return transfer(accounts.get(session(token).getString("accountId")), body);
            default:
                throw new Refusal(404, "Service inconnu.");
        }
    }

    private JSONObject session(String token) throws Refusal, JSONException {
        JSONObject session = token == null ? null : sessions.get(token);
        if (session == null || session.getLong("expiresAt") <= System.currentTimeMillis()) {
            throw new Refusal(401, "Session expirée.");
        }
        return session;
    }

    private JSONObject unlock(JSONObject body) throws Refusal, JSONException {
        for (JSONObject account : accounts.values()) {
            JSONObject device = account.getJSONObject("device");
            if (device.getString("id").equals(body.optString("deviceId")) && device.getString("credential").equals(body.optString("credential")) && account.getString("pin").equals(body.optString("pin"))) {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                StringBuilder token = new StringBuilder();
                for (byte b : random) {
                    token.append(String.format("%02x", b));
                }
                long expiresAt = System.currentTimeMillis() + sessionMillis;
                sessions.put(token.toString(), new JSONObject().put("accountId", account.getString("id")).put("expiresAt", expiresAt));
                return new JSONObject().put("token", token.toString()).put("expiresAt", expiresAt).put("device", new JSONObject(device.toString()));
            }
        }
        throw new Refusal(401, "Appareil non autorisé.");
    }

    /** A local number (0…) in the 242 form; others as given. */
    private static String international(String phone) {
        return phone.matches("0[0-9]{8}") ? "242" + phone : phone;
    }

    private JSONObject resolve(JSONObject account, JSONObject body) throws Refusal, JSONException {
        String phone = international(body.optString("phone"));
        String route = body.optString("route");
        if (phone.equals(account.getString("phone"))) {
            throw new Refusal(400, "Choisissez un autre numéro congolais.");
        }
        String name = null;
        if (route.equals("Somipay")) {
            for (JSONObject other : accounts.values()) {
                if (other.getString("phone").equals(phone)) {
                    name = other.getString("name");
                }
            }
        } else {
            for (int i = 0; i < recipients.length(); i++) {
                JSONObject recipient = recipients.getJSONObject(i);
                if (recipient.getString("phone").equals(phone) && recipient.getString("route").equals(route)) {
                    name = recipient.getString("name");
                }
            }
        }
        if (name == null) {
            throw new Refusal(404, "Aucun compte associé à ce numéro sur ce service. Vérifiez le numéro.");
        }
        String id = UUID.randomUUID().toString();
        resolutions.put(id, new JSONObject().put("accountId", account.getString("id")).put("phone", phone).put("route", route).put("name", name).put("expiresAt", System.currentTimeMillis() + resolutionSeconds * 1000));
        return new JSONObject().put("resolutionId", id).put("phone", phone).put("route", route).put("name", name).put("expiresIn", resolutionSeconds);
    }

    private JSONObject transfer(JSONObject account, JSONObject body) throws Refusal, JSONException {
        String key = account.getString("id") + " " + body.optString("idempotencyKey");
        if (body.optString("idempotencyKey").isEmpty()) {
            throw new Refusal(400, "Clé d’idempotence manquante.");
        }
        if (transfersByKey.containsKey(key)) {
            return new JSONObject().put("id", transfersByKey.get(key));
        }
        if (!account.getString("pin").equals(body.optString("pin"))) {
            throw new Refusal(422, "PIN incorrect.");
        }
        JSONObject resolution = resolutions.get(body.optString("resolutionId"));
        String phone = international(body.optString("recipient"));
        if (!body.optBoolean("recipientConfirmed") || resolution == null || !resolution.getString("accountId").equals(account.getString("id")) || !resolution.getString("phone").equals(phone) || resolution.getLong("expiresAt") <= System.currentTimeMillis()) {
            throw new Refusal(409, "Vérification expirée ou destinataire modifié. Recherchez à nouveau le nom.");
        }
        long amount = body.optLong("amount");
        if (amount < 1 || amount > 1000000) {
            throw new Refusal(400, "Montant autorisé : 1 à 1 000 000 FCFA.");
        }
        if (account.getLong("balance") < amount) {
            throw new Refusal(400, "Solde insuffisant.");
        }
        resolutions.remove(body.optString("resolutionId"));
        String id = "tr-" + UUID.randomUUID();
        long now = System.currentTimeMillis();
        String route = resolution.getString("route");
        record(account, id, "out", phone, resolution.getString("name"), -amount, route, now);
        for (JSONObject other : accounts.values()) {
            if (route.equals("Somipay") && other.getString("phone").equals(phone)) {
                record(other, id + "-in", "in", account.getString("phone"), account.getString("name"), amount, route, now);
            }
        }
        transfersByKey.put(key, id);
        return new JSONObject().put("id", id);
    }

    private static void record(JSONObject account, String id, String direction, String counterparty, String name, long change, String route, long now) throws JSONException {
        long balance = account.getLong("balance") + change;
        account.put("balance", balance);
        account.getJSONArray("transfers").put(new JSONObject().put("id", id).put("direction", direction).put("counterparty", counterparty).put("counterpartyName", name).put("amount", Math.abs(change)).put("balanceAfter", balance).put("createdAt", now).put("route", route));
    }

    /** The account without its secrets. */
    private static JSONObject publicAccount(JSONObject account) throws JSONException {
        return new JSONObject().put("id", account.getString("id")).put("phone", account.getString("phone")).put("name", account.getString("name")).put("balance", account.getLong("balance")).put("transfers", new JSONArray(account.getJSONArray("transfers").toString()));
    }

    /** Starts the server: [port] [seed file], by default 8765 and stubs/server/seed.json. */
    public static void main(String[] args) throws Exception {
        WalletServer server = new WalletServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765, Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("Wallet API stand-in on http://127.0.0.1:" + server.port() + "/api/");
    }
}
