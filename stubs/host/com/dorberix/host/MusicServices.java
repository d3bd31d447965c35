// Stand-in for the SoundCloud and Jamendo web services (api.soundcloud.com, api.jamendo.com and
// storage.jamendo.com), which can't be reached here: a small HTTP server on 127.0.0.1 that searches
// its own catalogue (catalogue.tsv beside this file) and serves each track's artwork and audio.
// The audio is silent MPEG-1 Layer III at 128 kbit/s, as long as the catalogue says.
package com.dorberix.host;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MusicServices {
    /** The bytes of one silent 128 kbit/s, 44.1 kHz mono frame of 1152 samples. */
    private static final int FRAME_BYTES = 417;

    static final class Track {
        String service, id, title, colour;
        int seconds;
    }

    private final ServerSocket server;
    private final ExecutorService connections = Executors.newCachedThreadPool();
    private final List<Track> tracks = new ArrayList<>();
    /** Bytes per second the audio is sent at; 0 sends it as fast as it goes. */
    public volatile int bytesPerSecond;
    /** While set, audio is answered only once it is counted down, as a slow network would. */
    public volatile CountDownLatch hold;
    /** When above 0, the connection is reset after that many bytes of audio, as a failing network does. */
    public volatile int cutAfter;

    private MusicServices() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                MusicServices.class.getResourceAsStream("catalogue.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.startsWith("#") || line.trim().isEmpty()) {
                    continue;
                }
                String[] f = line.split("\t");
                Track t = new Track();
                t.service = f[0];
                t.id = f[1];
                t.title = f[2];
                t.seconds = Integer.parseInt(f[3]);
                t.colour = f[4];
                tracks.add(t);
            }
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        connections.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    connections.execute(() -> handle(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public static MusicServices start() throws IOException {
        return new MusicServices();
    }

    /** The base address the app's service settings point at. */
    public String address() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        connections.shutdownNow();
    }

    /** Silent MP3 audio of about the given length. */
    public static byte[] silence(int seconds) {
        int frames = (int) Math.round(seconds * 44100.0 / 1152);
        byte[] audio = new byte[frames * FRAME_BYTES];
        for (int i = 0; i < frames; i++) {
            int at = i * FRAME_BYTES;
            audio[at] = (byte) 0xFF;
            audio[at + 1] = (byte) 0xFB;
            audio[at + 2] = (byte) 0x90;
            audio[at + 3] = (byte) 0xC0;
        }
        return audio;
    }

    /** One HTTP/1.0-style GET: the request line and headers, then one response, then close. */
    private void handle(Socket socket) {
        try (Socket open = socket; OutputStream out = socket.getOutputStream()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            URI uri = URI.create("http://host" + in.readLine().split(" ")[1]);
            String range = null;
            for (String header; (header = in.readLine()) != null && !header.isEmpty(); ) {
                if (header.toLowerCase().startsWith("range:")) {
                    range = header.substring(6).trim();
                }
            }
            String path = uri.getRawPath();
            Map<String, String> params = params(uri.getRawQuery());
            String id = path.startsWith("/art/") ? path.substring(5).replace(".png", "")
                    : path.matches("/tracks/\\d+/stream") ? path.split("/")[2] : params.get("trackid");
            Track track = id == null ? null : find(id);
            // Unlike the real search endpoints, which require a client_id parameter, this one
            // ignores every parameter but q and limit (namesearch and limit on the Jamendo path)
            // and answers any caller.
            if (path.equals("/tracks.json")) {
                JSONArray found = new JSONArray();
                for (Track t : search("soundcloud", params.get("q"), params.get("limit"))) {
                    found.put(new JSONObject().put("id", Long.parseLong(t.id)).put("title", t.title)
                            .put("artwork_url", address() + "/art/" + t.id + ".png"));
                }
                send(out, 200, "application/json", found.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/v3.0/tracks/")) {
                JSONArray found = new JSONArray();
                for (Track t : search("jamendo", params.get("namesearch"), params.get("limit"))) {
                    found.put(new JSONObject().put("id", t.id).put("name", t.title)
                            .put("album_image", address() + "/art/" + t.id + ".png"));
                }
                // Jamendo's real answer carries a headers object beside results; this one sends
                // the results array only.
                send(out, 200, "application/json", new JSONObject().put("results", found).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } else if (track != null && path.startsWith("/art/")) {
                send(out, 200, "image/png", artwork(track));
            } else if (track != null) {
                audio(socket, out, track, range);
            } else {
                send(out, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            // the client went away: nothing more to send
        }
    }

    private List<Track> search(String service, String query, String limit) {
        String q = query == null ? "" : query.replace(" ", "").toLowerCase();
        int max = limit == null ? Integer.MAX_VALUE : Integer.parseInt(limit);
        List<Track> found = new ArrayList<>();
        for (Track t : tracks) {
            if (found.size() < max && t.service.equals(service)
                    && t.title.replace(" ", "").toLowerCase().contains(q)) {
                found.add(t);
            }
        }
        return found;
    }

    private Track find(String id) {
        for (Track t : tracks) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static byte[] artwork(Track t) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(Integer.parseInt(t.colour, 16)).getRGB();
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The track's audio, from the start or from a "Range: bytes=N-" offset as the services do. */
    private void audio(Socket socket, OutputStream out, Track t, String range) throws IOException, InterruptedException {
        if (hold != null) {
            hold.await();
        }
        byte[] audio = silence(t.seconds);
        int from = 0;
        // Only the open-ended "bytes=N-" form of Range is honoured, unlike a standard HTTP server;
        // any other Range value leaves from at 0, so the whole track goes out, still under status
        // 206.
        if (range != null && range.matches("bytes=\\d+-")) {
            from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= audio.length) {
                send(out, 416, "text/plain", new byte[0]);
                return;
            }
        }
        // A 206 here carries no Content-Range header, which a standard HTTP partial response
        // includes, so a client learns the offset only from what it asked for.
        head(out, range == null ? 200 : 206, "audio/mpeg", audio.length - from);
        for (int at = from; at < audio.length; at += 4096) {
            if (cutAfter > 0 && at - from >= cutAfter) {
                socket.setSoLinger(true, 0);
                return;
            }
            out.write(audio, at, Math.min(4096, audio.length - at));
            out.flush();
            if (bytesPerSecond > 0) {
                Thread.sleep(4096L * 1000 / bytesPerSecond);
            }
        }
    }

    private static void head(OutputStream out, int status, String type, int length) throws IOException {
        out.write(("HTTP/1.1 " + status + " " + (status < 300 ? "OK" : "Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void send(OutputStream out, int status, String type, byte[] body) throws IOException {
        head(out, status, type, body.length);
        out.write(body);
    }
}
