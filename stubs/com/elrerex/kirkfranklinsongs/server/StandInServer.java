// Stand-in for the app's remote media host and live-radio server (not reachable here): serves the remote audio
// files (/audio/NAME.wav), a remote playlist (/playlist.m3u), a live stream (/live) looping the same audio, and
// the stream's Shoutcast-v1-style status page (/7.html), all computed from the audio folder and this server's state.
package com.elrerex.kirkfranklinsongs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StandInServer {
    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    private static final String[] NUMBERS = {"Zero", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine"};

    private final File audioDir;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final long startTime = System.currentTimeMillis();
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;

    /** A WAV file: its header (up to the sample data) and format. */
    private static class Wav {
        String title;
        byte[] header;
        byte[] data;
        int byteRate;
        int bitrateKbps;
    }

    public StandInServer(int port, File audioDir) throws IOException {
        this.audioDir = audioDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StandInServer start(int port) throws IOException {
        return start(port, new File("stubs/audio"));
    }

    public static StandInServer start(int port, File audioDir) throws IOException {
        StandInServer s = new StandInServer(port, audioDir);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/audio");
        start(port, dir);
        System.out.println("Stand-in server on http://localhost:" + port + "/ serving " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                send(ex, 405, "text/plain", "Method not allowed\n".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/") && audioFile(path.substring(7)) != null) {
                send(ex, 200, "audio/wav", Files.readAllBytes(audioFile(path.substring(7)).toPath()));
            } else if (path.equals("/playlist.m3u")) {
                send(ex, 200, "audio/x-mpegurl", playlist(ex).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/live") && !tracks().isEmpty()) {
                live(ex);
            } else {
                send(ex, 404, "text/plain", ("Not found: " + path + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The WAV file of that name in the audio folder, or null. */
    private File audioFile(String name) {
        if (name.contains("/") || name.contains("\\") || name.startsWith(".") || !name.endsWith(".wav")) {
            return null;
        }
        File f = new File(audioDir, name);
        return f.isFile() ? f : null;
    }

    private List<File> audioFiles() {
        File[] files = audioDir.listFiles((d, n) -> n.endsWith(".wav"));
        if (files == null) {
            return new ArrayList<>();
        }
        Arrays.sort(files);
        return Arrays.asList(files);
    }

    /** "track1.wav" gives "Track One". */
    static String title(String fileName) {
        String base = fileName.replaceFirst("\\.wav$", "");
        String word = base.replaceFirst("\\d+$", "");
        String number = base.substring(word.length());
        if (number.length() == 1) {
            number = NUMBERS[number.charAt(0) - '0'];
        }
        String name = word.isEmpty() ? "" : Character.toUpperCase(word.charAt(0)) + word.substring(1);
        return (name + " " + number).trim();
    }

    private List<Wav> tracks() throws IOException {
        List<Wav> tracks = new ArrayList<>();
        for (File f : audioFiles()) {
            Wav wav = readWav(Files.readAllBytes(f.toPath()));
            if (wav != null) {
                wav.title = title(f.getName());
                tracks.add(wav);
            }
        }
        return tracks;
    }

    private static Wav readWav(byte[] bytes) {
        ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        Wav wav = new Wav();
        int pos = 12;
        while (pos + 8 <= bytes.length) {
            String id = new String(bytes, pos, 4, StandardCharsets.US_ASCII);
            int size = b.getInt(pos + 4);
            if (id.equals("fmt ")) {
                wav.byteRate = b.getInt(pos + 16);
                wav.bitrateKbps = b.getInt(pos + 12) * (b.getShort(pos + 22) & 0xffff) * (b.getShort(pos + 10) & 0xffff) / 1000;
            } else if (id.equals("data")) {
                int end = Math.min(bytes.length, pos + 8 + size);
                wav.header = Arrays.copyOf(bytes, pos + 8);
                wav.data = Arrays.copyOfRange(bytes, pos + 8, end);
                return wav.byteRate > 0 ? wav : null;
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    private String playlist(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "localhost:" + getPort();
        }
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (File f : audioFiles()) {
            Wav wav = readWav(Files.readAllBytes(f.toPath()));
            int seconds = wav == null ? -1 : wav.data.length / wav.byteRate;
            sb.append("#EXTINF:").append(seconds).append(',').append(title(f.getName())).append('\n');
            sb.append("http://").append(host).append("/audio/").append(f.getName()).append('\n');
        }
        return sb.toString();
    }

    /** The track the station plays now and the byte offset in it: the tracks loop one after another since start. */
    private Object[] onAir(List<Wav> tracks) {
        long total = 0;
        for (Wav w : tracks) {
            total += w.data.length * 1000L / w.byteRate;
        }
        long t = total == 0 ? 0 : (System.currentTimeMillis() - startTime) % total;
        for (Wav w : tracks) {
            long ms = w.data.length * 1000L / w.byteRate;
            if (t < ms) {
                return new Object[] {w, (int) (t * w.byteRate / 1000) & ~1};
            }
            t -= ms;
        }
        return new Object[] {tracks.get(0), 0};
    }

    private String status() throws IOException {
        List<Wav> tracks = tracks();
        int status = tracks.isEmpty() ? 0 : 1;
        int bitrate = tracks.isEmpty() ? 0 : tracks.get(0).bitrateKbps;
        String song = tracks.isEmpty() ? "" : ((Wav) onAir(tracks)[0]).title;
        synchronized (this) {
            // A Shoutcast v1 server puts a no-cache meta tag ahead of the body of this page, and
            // answers /7.html with the stream itself to clients without a browser User-Agent, but
            // this stub sends only bare html and body tags to every client.
            return "<html><body>" + currentListeners + "," + status + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + uniqueListeners.size() + "," + bitrate + "," + song + "</body></html>";
        }
    }

    /** Streams the looping tracks in real time, a WAV header first (sizes left open), until the client goes. */
    private void live(HttpExchange ex) throws IOException {
        List<Wav> tracks = tracks();
        Wav first = tracks.get(0);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-name", "Stand-in radio");
        ex.getResponseHeaders().set("icy-br", Integer.toString(first.bitrateKbps));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        }
        try (OutputStream out = ex.getResponseBody()) {
            // A Shoutcast v1 server answers with an ICY 200 OK status line and can insert song
            // titles into the stream when asked with Icy-MetaData, but this stub sends a plain
            // HTTP 200 with only icy-name and icy-br, ignores that request header and puts no
            // titles in the stream.
            ex.sendResponseHeaders(200, 0);
            byte[] header = first.header.clone();
            ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(header.length - 4, -1);
            out.write(header);
            while (!Thread.currentThread().isInterrupted()) {
                Object[] now = onAir(tracks);
                Wav w = (Wav) now[0];
                int offset = (Integer) now[1];
                int n = Math.min(w.byteRate / 10, w.data.length - offset);
                out.write(w.data, offset, n);
                out.flush();
                Thread.sleep(n * 1000L / w.byteRate);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
