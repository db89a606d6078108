/*
 * Stand-in for the music web service the app talks to, which cannot be had here: a plain JDK HTTP
 * server that answers from a catalogue file (stubs/server/catalogue.tsv unless another is given).
 * Every answer is computed from the request and the catalogue, with urls on the server's own address:
 *   /v1/list?type=new|hot&offset=N&size=M  a page of a list        /v1/search?query=K  title or singer has K
 *   /v1/song?songid=ID  song info and one url per bit rate         /lrc/ID.lrc         lyrics in LRC form
 *   /pic/KIND/ID.png  a solid-colour PNG (small, album_500_500, artist_WxH)
 *   /audio/ID/BITRATE.mp3  a tone as 8-bit mono WAV, as many bytes as the listed size
 * Start: java stubs/server/musicserver/MusicServer.java PORT [CATALOGUE]
 */
package musicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicServer {
    /** One catalogue row: list, id, title, singer, album, seconds, bit rates, artist picture sizes. */
    static class Song {
        String list, id, title, author, album;
        int seconds;
        String[] bitrates, artistSizes;
    }

    private final List<Song> songs = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/catalogue.tsv");
        System.out.println("music server on http://localhost:" + server.getAddress().getPort());
    }

    /** Starts the server on the port (0 picks a free one) and returns it. */
    public static HttpServer start(int port, String catalogue) throws IOException {
        MusicServer music = new MusicServer();
        for (String line : Files.readAllLines(Paths.get(catalogue), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Song s = new Song();
            s.list = f[0]; s.id = f[1]; s.title = f[2]; s.author = f[3]; s.album = f[4];
            s.seconds = Integer.parseInt(f[5]);
            s.bitrates = f[6].split(",");
            s.artistSizes = f[7].equals("-") ? new String[0] : f[7].split(",");
            music.songs.add(s);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", music::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            String[] path = ex.getRequestURI().getPath().substring(1).split("/");
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path[0].equals("v1") && path[1].equals("list")) {
                List<Song> list = new ArrayList<>();
                for (Song s : songs) if (s.list.equals(q.get("type"))) list.add(s);
                int offset = Integer.parseInt(q.get("offset"));
                int end = Math.min(list.size(), offset + Integer.parseInt(q.get("size")));
                send(ex, "application/json", songList(base, list.subList(Math.min(offset, end), end)));
            } else if (path[0].equals("v1") && path[1].equals("search")) {
                String key = q.get("query").toLowerCase();
                List<Song> found = new ArrayList<>();
                for (Song s : songs) {
                    if (s.title.toLowerCase().contains(key) || s.author.toLowerCase().contains(key)) found.add(s);
                }
                send(ex, "application/json", songList(base, found));
            } else if (path[0].equals("v1") && path[1].equals("song")) {
                send(ex, "application/json", songInfo(base, find(q.get("songid"))));
            } else if (path[0].equals("lrc")) {
                send(ex, "text/plain; charset=utf-8", lrc(find(path[1].replace(".lrc", ""))).getBytes(StandardCharsets.UTF_8));
            } else if (path[0].equals("pic")) {
                send(ex, "image/png", picture(find(path[2].replace(".png", "")), path[1]));
            } else if (path[0].equals("audio")) {
                audio(ex, find(path[1]), Integer.parseInt(path[2].replace(".mp3", "")));
            } else {
                throw new IllegalArgumentException("no such path");
            }
        } catch (IllegalArgumentException | NullPointerException | ArrayIndexOutOfBoundsException e) {
            // NumberFormatException is an IllegalArgumentException: a bad number is a bad request too.
            byte[] body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(e instanceof NoSuchSong ? 404 : 400, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    static class NoSuchSong extends IllegalArgumentException {
        NoSuchSong(String id) { super("no song " + id); }
    }

    private Song find(String id) {
        for (Song s : songs) if (s.id.equals(id)) return s;
        throw new NoSuchSong(id);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static byte[] songList(String base, List<Song> list) {
        StringBuilder json = new StringBuilder("{\"song_list\":[");
        for (Song s : list) {
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"song_id\":").append(str(s.id)).append(",\"title\":").append(str(s.title))
                .append(",\"author\":").append(str(s.author))
                .append(",\"pic_small\":").append(str(base + "/pic/small/" + s.id + ".png")).append('}');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] songInfo(String base, Song s) {
        String pic = base + "/pic/%s/" + s.id + ".png";
        StringBuilder json = new StringBuilder("{\"songinfo\":{\"author\":").append(str(s.author))
            .append(",\"album_title\":").append(str(s.album))
            .append(",\"pic_small\":").append(str(String.format(pic, "small")))
            .append(",\"album_500_500\":").append(str(String.format(pic, "album_500_500")))
            .append(",\"lrclink\":").append(str(base + "/lrc/" + s.id + ".lrc"));
        for (String size : new String[] {"480_800", "640_1136", "500_500"}) {
            boolean has = List.of(s.artistSizes).contains(size);
            json.append(",\"artist_").append(size).append("\":").append(str(has ? String.format(pic, "artist_" + size) : ""));
        }
        json.append("},\"songurl\":[");
        for (String bitrate : s.bitrates) {
            String link = str(base + "/audio/" + s.id + "/" + bitrate + ".mp3");
            if (json.charAt(json.length() - 1) == '}') json.append(',');
            json.append("{\"file_bitrate\":").append(str(bitrate)).append(",\"file_link\":").append(link)
                .append(",\"show_link\":").append(link)
                .append(",\"file_size\":").append(str(String.valueOf(size(s, Integer.parseInt(bitrate)))))
                .append(",\"file_duration\":").append(str(String.valueOf(s.seconds))).append('}');
        }
        return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Bytes of the song at the bit rate in kbit/s. */
    private static long size(Song s, int bitrate) {
        return (long) s.seconds * bitrate * 1000 / 8;
    }

    private static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A line every five seconds, and a chorus line that carries two time tags. */
    private static String lrc(Song s) {
        StringBuilder lrc = new StringBuilder("[ti:" + s.title + "]\n[ar:" + s.author + "]\n[al:" + s.album + "]\n");
        for (int t = 0, n = 1; t < s.seconds; t += 5, n++) {
            lrc.append(String.format("[%02d:%02d.00]%s 第%d句\n", t / 60, t % 60, s.title, n));
        }
        int half = s.seconds / 2 + 2;
        lrc.append(String.format("[00:02.00][%02d:%02d.50]%s（副歌）\n", half / 60, half % 60, s.title));
        return lrc.toString();
    }

    private static byte[] picture(Song s, String kind) throws IOException {
        int w = 90, h = 90;
        if (!kind.equals("small")) {
            String size = kind.substring(kind.indexOf('_') + 1);
            if (kind.startsWith("artist_") && !List.of(s.artistSizes).contains(size)) throw new NoSuchSong(s.id + " " + kind);
            w = Integer.parseInt(size.split("_")[0]);
            h = Integer.parseInt(size.split("_")[1]);
        }
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB(((s.id + kind).hashCode() & 0xffff) / 65536f, 0.6f, 0.8f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** A WAV file whose byte rate is the bit rate, so its length is the listed size and duration. */
    private void audio(HttpExchange ex, Song s, int bitrate) throws IOException {
        if (!List.of(s.bitrates).contains(String.valueOf(bitrate))) throw new NoSuchSong(s.id + " " + bitrate);
        long size = size(s, bitrate);
        int rate = bitrate * 125;
        java.nio.ByteBuffer head = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        head.put("RIFF".getBytes()).putInt((int) size - 8).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
            .put("data".getBytes()).putInt((int) size - 44);
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.sendResponseHeaders(200, size);
        OutputStream out = ex.getResponseBody();
        out.write(head.array());
        double hz = 220 + Math.abs(s.id.hashCode() % 440);
        byte[] chunk = new byte[64 * 1024];
        for (long i = 44; i < size; ) {
            int n = (int) Math.min(chunk.length, size - i);
            for (int k = 0; k < n; k++) chunk[k] = (byte) (128 + 60 * Math.sin(2 * Math.PI * hz * (i + k - 44) / rate));
            out.write(chunk, 0, n);
            i += n;
        }
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
    }
}
