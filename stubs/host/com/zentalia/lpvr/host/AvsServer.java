package com.zentalia.lpvr.host;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Alexa Voice Service (a server that can't be had here), on this machine, API
 * v20160207, accepting the access tokens its LoginServer issued:
 * - GET /v20160207/directives, the downchannel: held open, it streams the directives queued with
 *   push() as multipart parts.
 * - POST /v20160207/events: keeps each event (its JSON and any audio) for the caller to read. A
 *   Recognize is answered with a Speak directive whose audio attachment is the audio received, as
 *   WAV; when its audio stops coming for half a second it ends the capture with StopCapture on the
 *   downchannel, as the service does at the end of speech. Other events get 204.
 * - GET /ping: 204.
 */
public class AvsServer {
    public static final String BOUNDARY = "avs-stand-in-boundary";
    private final HttpServer server;
    private final LoginServer login;
    private final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile BlockingQueue<byte[]> downchannel;
    private volatile boolean refuseEvents;
    private volatile boolean failPings;

    public static class Event {
        public final String namespace;
        public final String name;
        public final JsonObject json;
        public final byte[] audio;

        Event(JsonObject json, byte[] audio) {
            JsonObject header = json.getAsJsonObject("event").getAsJsonObject("header");
            this.namespace = header.get("namespace").getAsString();
            this.name = header.get("name").getAsString();
            this.json = json;
            this.audio = audio;
        }

        public JsonObject payload() {
            return json.getAsJsonObject("event").getAsJsonObject("payload");
        }
    }

    public AvsServer(LoginServer login) throws IOException {
        this.login = login;
        // Plain HTTP/1.1 on a loopback port the system picks, where the real service is reached
        // over HTTPS with HTTP/2.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        BlockingQueue<byte[]> open = downchannel;
        if (open != null) {
            open.add(new byte[0]);
        }
        server.stop(0);
    }

    /**
     * Each request as "METHOD path token", in the order received.
     */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public List<Event> events() {
        return new ArrayList<>(events);
    }

    public Event event(String name) {
        for (Event event : events()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }

    public boolean downchannelOpen() {
        return downchannel != null;
    }

    public void refuseEvents(boolean refuse) {
        refuseEvents = refuse;
    }

    public void failPings(boolean fail) {
        failPings = fail;
    }

    /**
     * Queues a directive, with an optional attachment named by its Content-ID, on the downchannel.
     */
    public void push(String directive, String contentId, byte[] attachment) throws IOException {
        BlockingQueue<byte[]> open = downchannel;
        if (open == null) {
            throw new IllegalStateException("no downchannel open");
        }
        ByteArrayOutputStream part = new ByteArrayOutputStream();
        writePart(part, directive, contentId, attachment);
        open.add(part.toByteArray());
    }

    /**
     * A directive's JSON with a fresh messageId.
     */
    public static String directive(String namespace, String name, String dialogRequestId, String payload) {
        return "{\"directive\":{\"header\":{\"namespace\":\"" + namespace + "\",\"name\":\"" + name
                + "\",\"messageId\":\"" + UUID.randomUUID() + "\""
                + (dialogRequestId == null ? "" : ",\"dialogRequestId\":\"" + dialogRequestId + "\"")
                + "},\"payload\":" + payload + "}}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path + " " + token);
        if (path.equals("/ping") && failPings) {
            exchange.close();
        } else if (!login.isAccessToken(token)) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
        } else if (path.equals("/ping")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        } else if (path.equals("/v20160207/directives")) {
            openDownchannel(exchange);
        } else if (path.equals("/v20160207/events") && !refuseEvents) {
            event(exchange);
        } else {
            exchange.sendResponseHeaders(refuseEvents ? 400 : 404, -1);
            exchange.close();
        }
    }

    private void openDownchannel(HttpExchange exchange) throws IOException {
        BlockingQueue<byte[]> queue = new LinkedBlockingQueue<>();
        downchannel = queue;
        exchange.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + BOUNDARY + "; type=\"application/json\"");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            out.write(("--" + BOUNDARY).getBytes("UTF-8"));
            out.flush();
            while (true) {
                byte[] part = queue.take();
                if (part.length == 0) {
                    break;
                }
                out.write(part);
                out.flush();
            }
        } catch (InterruptedException | IOException e) {
            // the phone closed the downchannel
        } finally {
            if (downchannel == queue) {
                downchannel = null;
            }
            exchange.close();
        }
    }

    private void event(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        byte[] body = readBody(exchange.getRequestBody());
        List<byte[]> parts = split(body, ("--" + boundary).getBytes("UTF-8"));
        JsonObject json = JsonParser.parseString(new String(parts.get(0), "UTF-8")).getAsJsonObject();
        Event event = new Event(json, parts.size() > 1 ? parts.get(1) : null);
        events.add(event);
        if (!event.name.equals("Recognize")) {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
            return;
        }
        String dialog = json.getAsJsonObject("event").getAsJsonObject("header").get("dialogRequestId").getAsString();
        String token = "speak-" + UUID.randomUUID();
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        response.write(("--" + BOUNDARY).getBytes("UTF-8"));
        // The real service answers a Recognize with speech it synthesizes; here the Speak
        // attachment is the Recognize's own audio wrapped by wav(), so whatever went up comes back
        // as the reply.
        writePart(response, directive("SpeechSynthesizer", "Speak", dialog,
                "{\"url\":\"cid:" + token + "\",\"token\":\"" + token + "\"}"), token, wav(event.audio));
        response.write("--\r\n".getBytes("UTF-8"));
        exchange.getResponseHeaders().set("Content-Type", "multipart/related; boundary=" + BOUNDARY + "; type=\"application/json\"");
        exchange.sendResponseHeaders(200, response.size());
        try (OutputStream out = exchange.getResponseBody()) {
            response.writeTo(out);
        }
    }

    /**
     * Reads the whole event body. Once a Recognize's audio part has begun, a watchdog ends the
     * capture when the audio has paused for half a second.
     */
    private byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        final AtomicLong lastAudio = new AtomicLong();
        final AtomicBoolean done = new AtomicBoolean();
        boolean watching = false;
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, n);
            lastAudio.set(System.currentTimeMillis());
            if (!watching) {
                String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
                int dialog = text.indexOf("\"dialogRequestId\":\"");
                if (text.contains("name=\"audio\"") && dialog >= 0) {
                    watching = true;
                    final String dialogRequestId = text.substring(dialog + 19, text.indexOf('"', dialog + 19));
                    new Thread(() -> endOfSpeech(dialogRequestId, lastAudio, done)).start();
                }
            }
        }
        done.set(true);
        return body.toByteArray();
    }

    private void endOfSpeech(String dialogRequestId, AtomicLong lastAudio, AtomicBoolean done) {
        try {
            // End of speech is taken as half a second in which no bytes at all were read
            // (multipart framing included), not from anything heard in the audio as the real
            // service does.
            while (!done.get() && System.currentTimeMillis() - lastAudio.get() < 500) {
                Thread.sleep(50);
            }
            if (!done.get()) {
                push(directive("SpeechRecognizer", "StopCapture", dialogRequestId, "{}"), null, null);
            }
        } catch (InterruptedException | IOException | IllegalStateException e) {
            // no downchannel to end the capture on
        }
    }

    /**
     * The contents of the parts of a multipart body, without their headers.
     */
    private static List<byte[]> split(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(), start);
            int next = indexOf(body, delimiter, start + delimiter.length);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            parts.add(Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * A directive part, an attachment part, or both. Each part is closed by the boundary that
     * follows it, so a reader has it whole as soon as it arrives.
     */
    private static void writePart(ByteArrayOutputStream out, String json, String contentId, byte[] attachment) throws IOException {
        if (json != null) {
            out.write(("\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + json + "\r\n--" + BOUNDARY).getBytes("UTF-8"));
        }
        if (attachment != null) {
            out.write(("\r\nContent-Type: application/octet-stream\r\nContent-ID: <" + contentId + ">\r\n\r\n").getBytes("UTF-8"));
            out.write(attachment);
            out.write(("\r\n--" + BOUNDARY).getBytes("UTF-8"));
        }
    }

    /**
     * 16 kHz mono 16-bit PCM in a WAV container.
     */
    public static byte[] wav(byte[] pcm) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        byte[] wav = Arrays.copyOf(header.array(), 44 + pcm.length);
        System.arraycopy(pcm, 0, wav, 44, pcm.length);
        return wav;
    }
}
