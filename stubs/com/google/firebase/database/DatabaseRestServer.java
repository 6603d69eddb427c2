/*
 * Stand-in for the Realtime Database REST endpoint (reached through the CLOUD_FLARE_URL proxy), which cannot be had
 * here: an HTTP server on 127.0.0.1 serving FirebaseDatabase's tree. GET <path>.json answers the node as JSON (null
 * when absent); PATCH <path>.json (or POST with X-HTTP-Method-Override: PATCH) writes the children of the JSON
 * object and keeps the others. The ?auth= token is not checked.
 */
package com.google.firebase.database;

import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DatabaseRestServer {
    private final FirebaseDatabase database = FirebaseDatabase.getInstance();
    private final ServerSocket serverSocket;

    /** Starts serving on a free port of 127.0.0.1. */
    public DatabaseRestServer() throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        handle(socket);
                    } catch (IOException | RuntimeException e) {
                        // closed by stop(), or a request it cannot read
                    }
                }
            }
        }, "DatabaseRestServer");
        thread.setDaemon(true);
        thread.start();
    }

    /** The base URL, ending in "/", for the CLOUD_FLARE_URL setting. */
    public String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/";
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void handle(Socket socket) throws IOException {
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String[] request = readLine(in).split(" ");
        String method = request[0];
        int contentLength = 0;
        for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
            int colon = header.indexOf(':');
            String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            String value = header.substring(colon + 1).trim();
            if (name.equals("content-length")) {
                contentLength = Integer.parseInt(value);
            } else if (name.equals("x-http-method-override")) {
                method = value;
            }
        }
        byte[] body = new byte[contentLength];
        for (int read = 0; read < contentLength; ) {
            int n = in.read(body, read, contentLength - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        String target = request[1];
        // The query is dropped, so REST options such as shallow, orderBy or print have no effect
        // here.
        int query = target.indexOf('?');
        if (query >= 0) {
            target = target.substring(0, query);
        }
        target = URLDecoder.decode(target, "UTF-8");
        if (target.endsWith(".json")) {
            target = target.substring(0, target.length() - ".json".length());
        }
        List<String> path = FirebaseDatabase.split(target);
        String json = new String(body, StandardCharsets.UTF_8);

        int status = 200;
        String answer;
        if (method.equalsIgnoreCase("GET")) {
            answer = FirebaseDatabase.GSON.toJson(database.get(path));
        } else if (method.equalsIgnoreCase("PATCH")) {
            Object value = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
                    .fromJson(json, Object.class);
            if (value instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> children = (Map<String, Object>) value;
                database.update(path, children);
                answer = json;
            } else {
                status = 400;
                answer = "{\"error\":\"Invalid data; couldn't parse JSON object.\"}";
            }
        } else {
            // PUT, DELETE and POST without the override, which the REST API accepts, get 405 here.
            status = 405;
            answer = "{\"error\":\"Method not supported here.\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("UTF-8");
    }
}
