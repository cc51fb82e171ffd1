package com.garvefen.iwoc.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the firmware cloud that HttpTask.baseURL names: a small HTTP server on 127.0.0.1
 * that serves the firmware of one folder. A firmware is a file KEY.B64 with its version in
 * KEY.version and its release notes in KEY.notes beside it.
 *
 * POST /firmware/token issues a download token. With that token as "Authorization: Bearer ...",
 * GET /firmware/KEY answers the firmware's information, GET /firmware?type=KEY the list of that
 * type, and GET /files/KEY.B64 the file. A request without a token that it issued, or for a key
 * the folder lacks, gets an HTTP error whose JSON body is a CloudMessage.
 */
public class CloudServer {

    private final File mFolder;
    private final HttpServer mServer;
    private final Set<String> mIssuedTokens = ConcurrentHashMap.newKeySet();
    private volatile boolean mIssuingTokens = true;

    public CloudServer(File folder) throws IOException {
        mFolder = folder;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /**
     * While false, token requests are refused, as by a cloud that is down.
     */
    public void setIssuingTokens(boolean issuingTokens) {
        mIssuingTokens = issuingTokens;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/firmware/token") && exchange.getRequestMethod().equals("POST")) {
                if (!mIssuingTokens) {
                    sendError(exchange, 503, "No tokens are issued now.");
                    return;
                }
                String token = UUID.randomUUID().toString();
                mIssuedTokens.add(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("access_token", token);
                send(exchange, 200, answer);
            } else if (!mIssuedTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", ""))) {
                sendError(exchange, 401, "A download token is required.");
            } else if (path.equals("/firmware")) {
                String type = query != null && query.startsWith("type=") ? query.substring(5) : "";
                JsonArray list = new JsonArray();
                for (String key : firmwareKeys(mFolder)) {
                    if (key.startsWith(type)) {
                        JsonObject item = new JsonObject();
                        item.addProperty("firmware_number", key);
                        item.addProperty("version_friendly", read(mFolder, key + ".version"));
                        item.addProperty("release_notes", read(mFolder, key + ".notes"));
                        item.addProperty("url", getUrl() + "files/" + key + ".B64");
                        list.add(item);
                    }
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.add("firmware", list);
                send(exchange, 200, answer);
            } else if (path.startsWith("/firmware/") && Arrays.asList(firmwareKeys(mFolder)).contains(path.substring(10))) {
                String key = path.substring(10);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.addProperty("firmware_key", key);
                answer.addProperty("version", read(mFolder, key + ".version"));
                answer.addProperty("release_notes", read(mFolder, key + ".notes"));
                answer.addProperty("url", getUrl() + "files/" + key + ".B64");
                send(exchange, 200, answer);
            } else if (path.startsWith("/files/") && new File(mFolder, path.substring(7)).isFile()) {
                byte[] file = Files.readAllBytes(new File(mFolder, path.substring(7)).toPath());
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length);
                exchange.getResponseBody().write(file);
            } else {
                sendError(exchange, 404, "No such firmware: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The keys of a firmware folder's images; the device stand-in reads the same folder.
     */
    static String[] firmwareKeys(File folder) {
        String[] files = folder.list((dir, name) -> name.endsWith(".B64"));
        String[] keys = new String[files == null ? 0 : files.length];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = files[i].substring(0, files[i].length() - 4);
        }
        return keys;
    }

    static String read(File folder, String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    private void sendError(HttpExchange exchange, int status, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("success", false);
        error.addProperty("message", message);
        error.addProperty("status_code", status);
        error.addProperty("code", Integer.toString(status));
        send(exchange, status, error);
    }

    private void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
