/*
 * Stand-in for the KuGou and QQ Music web APIs that the app calls (those services
 * cannot be reached here). It serves search, song info, audio bytes, covers and lyrics,
 * all computed from a small built-in catalog in which some songs are marked paid.
 * Run: java musicapi.MusicApiStandIn [port]   (port defaults to 0 = any free port;
 * the base URL is printed on startup).
 */
package musicapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

public final class MusicApiStandIn {

    static final class Song {
        final String singer, name, hash, hash320, songmid, albummid;
        final int durationSeconds;
        final boolean paid;

        Song(String singer, String name, int durationSeconds, boolean paid) {
            this.singer = singer;
            this.name = name;
            this.durationSeconds = durationSeconds;
            this.paid = paid;
            this.hash = md5(singer + "-" + name);
            this.hash320 = md5(singer + "-" + name + "320");
            this.songmid = hash.substring(0, 14);
            this.albummid = hash.substring(14, 28);
        }
    }

    private static final List<Song> CATALOG = new ArrayList<>();

    static {
        for (int i = 1; i <= 22; i++) {
            CATALOG.add(new Song("陈雪凝", "Song " + i, 150 + i, i % 7 == 0));
        }
        CATALOG.add(new Song("Luna Park", "Night Drive", 201, false));
        CATALOG.add(new Song("Ada Blue", "Paper Boats", 188, true));
    }

    private final HttpServer server;
    private final ExecutorService executor;

    private MusicApiStandIn(HttpServer server, ExecutorService executor) {
        this.server = server;
        this.executor = executor;
    }

    public static MusicApiStandIn start(int port) {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            ExecutorService executor = Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "music-api-stand-in");
                t.setDaemon(true);
                return t;
            });
            server.setExecutor(executor);
            MusicApiStandIn api = new MusicApiStandIn(server, executor);
            server.createContext("/", api::handle);
            // The server's dispatcher thread inherits daemon status from the thread that starts it.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
            return api;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getBaseUrl());
        Thread.sleep(Long.MAX_VALUE);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            String self = host != null ? "http://" + host : getBaseUrl();
            String[] parts = path.split("/");
            Song byHash = find(s -> s.hash.equalsIgnoreCase(q.get("hash")));
            if (path.equals("/api/v3/search/song")) {
                List<Song> found = search(q.get("keyword"));
                StringJoiner items = new StringJoiner(",");
                for (Song s : page(found, number(q.get("page"), 1), number(q.get("pagesize"), 20))) {
                    items.add("{\"songname\":" + str(s.name) + ",\"singername\":" + str(s.singer) + ",\"hash\":"
                            + str(s.hash) + ",\"320hash\":" + str(s.hash320) + ",\"timeLength\":" + s.durationSeconds
                            + kugouTail(self, s) + "}");
                }
                json(ex, "{\"status\":1,\"error\":\"\",\"data\":{\"total\":" + found.size() + ",\"info\":[" + items + "]}}");
            } else if (path.equals("/app/i/getSongInfo.php")) {
                Song s = byHash;
                json(ex, s == null ? "{\"status\":0,\"error\":\"No such song\",\"url\":\"\"}"
                        : "{\"status\":1,\"error\":" + str(s.paid ? "This song needs a paid account" : "")
                        + ",\"hash\":" + str(s.hash) + ",\"songName\":" + str(s.name) + ",\"singerName\":" + str(s.singer)
                        + ",\"timeLength\":" + s.durationSeconds
                        + ",\"url\":" + str(s.paid ? "" : self + "/audio/" + s.hash + ".mp3") + kugouTail(self, s) + "}");
            } else if (parts.length == 3 && parts[1].equals("audio") && parts[2].endsWith(".mp3")) {
                Song s = find(x -> (x.hash + ".mp3").equalsIgnoreCase(parts[2]));
                // The path ends in .mp3, but the body is a generated 8-bit WAV square wave sent as
                // audio/wav, unlike the real service, which sends MP3 audio.
                send(ex, "audio/wav", s == null || s.paid ? null : wav(s));
            } else if (parts.length == 4 && parts[1].equals("cover") && parts[3].endsWith(".png")) {
                Song s = find(x -> x.hash.equalsIgnoreCase(parts[2]));
                int size = Math.max(1, Math.min(500, number(parts[3].substring(0, parts[3].length() - 4), 150)));
                // The cover is a flat square filled with one colour taken from the hash, not album
                // art as the real service returns.
                send(ex, "image/png", s == null ? null : png(s, size));
            } else if (path.equals("/app/i/krc.php")) {
                send(ex, "text/plain; charset=utf-8", byHash == null ? null : utf8(lrc(byHash)));
            } else if (path.equals("/soso/fcgi-bin/client_search_cp")) {
                List<Song> found = search(q.get("w"));
                int page = number(q.get("p"), 1);
                List<Song> list = page(found, page, number(q.get("n"), 20));
                StringJoiner items = new StringJoiner(",");
                for (Song s : list) {
                    items.add("{\"songmid\":" + str(s.songmid) + ",\"songname\":" + str(s.name) + ",\"albummid\":"
                            + str(s.albummid) + ",\"singer\":[{\"name\":" + str(s.singer) + "}],\"interval\":"
                            + s.durationSeconds + "}");
                }
                json(ex, "{\"code\":0,\"data\":{\"song\":{\"curpage\":" + page + ",\"curnum\":" + list.size()
                        + ",\"totalnum\":" + found.size() + ",\"list\":[" + items + "]}}}");
            } else if (path.equals("/lyric/fcgi-bin/fcg_query_lyric_new.fcg")) {
                Song s = find(x -> x.songmid.equalsIgnoreCase(q.get("songmid")));
                String body = s == null ? "{\"retcode\":-1901,\"code\":-1901,\"subcode\":-1901}"
                        : "{\"retcode\":0,\"code\":0,\"subcode\":0,\"lyric\":" + str(entities(lrc(s))) + "}";
                send(ex, "text/plain; charset=utf-8", utf8("MusicJsonCallback(" + body + ")"));
            } else {
                send(ex, null, null);
            }
        } finally {
            ex.close();
        }
    }

    private static String kugouTail(String self, Song s) {
        return ",\"album_img\":" + str(self + "/cover/" + s.hash + "/{size}.png")
                + ",\"extra\":{\"320hash\":" + str(s.hash320) + ",\"128hash\":" + str(s.hash) + "}";
    }

    private static Song find(Predicate<Song> test) {
        return CATALOG.stream().filter(test).findFirst().orElse(null);
    }

    /** Every keyword token must equal a word of the song, or (if it has no digit) occur inside its text. */
    private static List<Song> search(String keyword) {
        List<String> tokens = new ArrayList<>();
        for (String t : (keyword == null ? "" : keyword).toLowerCase(Locale.ROOT).split("[-\\s]+")) {
            if (!t.isEmpty()) {
                tokens.add(t);
            }
        }
        List<Song> found = new ArrayList<>();
        for (Song s : CATALOG) {
            String text = (s.name + " " + s.singer).toLowerCase(Locale.ROOT);
            List<String> words = Arrays.asList(text.split("[-\\s]+"));
            if (tokens.stream().allMatch(t -> words.contains(t) || (!t.matches(".*\\d.*") && text.contains(t)))) {
                found.add(s);
            }
        }
        return found;
    }

    private static List<Song> page(List<Song> all, int page, int size) {
        long from = (long) (page - 1) * size;
        return from >= all.size() ? Collections.<Song>emptyList()
                : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    /** 8-bit mono PCM WAV at 1000 Hz: a square wave whose period (4..15 samples) comes from the hash. */
    private static byte[] wav(Song s) {
        int rate = 1000, n = rate * s.durationSeconds;
        int period = 4 + Integer.parseInt(s.hash.substring(0, 2), 16) % 12;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put(utf8("RIFF")).putInt(36 + n).put(utf8("WAVEfmt ")).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate) // PCM, mono, byte rate
                .putShort((short) 1).putShort((short) 8).put(utf8("data")).putInt(n); // block align, 8 bits
        for (int i = 0; i < n; i++) {
            b.put((byte) (i % period < period / 2 ? 200 : 56));
        }
        return b.array();
    }

    private static byte[] png(Song s, int size) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Integer.parseInt(s.hash.substring(0, 6), 16));
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String lrc(Song s) {
        StringBuilder sb = new StringBuilder("[ti:" + s.name + "]\n[ar:" + s.singer + "]\n");
        for (int k = 0; k < 4; k++) {
            int t = s.durationSeconds * k / 4;
            sb.append(String.format(Locale.ROOT, "[%02d:%02d.00]", t / 60, t % 60))
                    .append(k == 0 ? s.name + " - " + s.singer : s.name + " line " + k).append('\n');
        }
        return sb.toString();
    }

    /** Writes every character that is not a letter or digit as an HTML numeric entity, as QQ does. */
    private static String entities(String text) {
        StringBuilder sb = new StringBuilder();
        text.codePoints().forEach(c -> {
            if (Character.isLetterOrDigit(c)) {
                sb.appendCodePoint(c);
            } else {
                sb.append("&#").append(c).append(';');
            }
        });
        return sb.toString();
    }

    private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            map.putIfAbsent(URLDecoder.decode(kv[0], "UTF-8"), kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    private static int number(String s, int fallback) {
        try {
            int n = Integer.parseInt(s == null ? "" : s.trim());
            return n >= 1 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String str(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(utf8(s))) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, "application/json; charset=utf-8", utf8(body));
    }

    /** Sends a 200 with the body, or a 404 when the body is null. */
    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        byte[] bytes = body != null ? body : utf8("Not found\n");
        ex.getResponseHeaders().set("Content-Type", body != null ? type : "text/plain; charset=utf-8");
        ex.sendResponseHeaders(body != null ? 200 : 404, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
