/*
 * The device stand-in. The Endovision camera is a device that is not rebuilt here: this plain
 * Java program plays its part for the app, on loopback. It serves a folder with record/,
 * picture/ and protect/ in it (each record with a .jpg thumbnail of the same name beside it) on
 * a command port and speaks the wire format that com.service.MessageService describes: it
 * reports its protocol version (0 or 1, chosen when it starts; the app picks its screens by it),
 * writes the index of a folder with its seed, sends a file's bytes from an offset, deletes, and
 * answers the session commands. It can be told to cut the next transfer of a file short, or to
 * drop the link in the middle of it, so that resume can be tried, and it can make its own sample
 * folder. It plays records over RTSP on a port of its own (Rtsp).
 *
 * By itself: the README's command under "The device". In tests: new Device(folder, version),
 * start(0) for a free port, stop().
 */
package device;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import media.Samples;

public class Device {
    // Statuses: 0x<command><result>, result 0 on success.
    static final int LIST_OK = 0x10E00, DOWNLOAD_OK = 0x10F00, NOT_ON_DEVICE = 0x10F82, MISSING = 0x10F02,
            SESSION_OK = 0x11000, DELETE_OK = 0x11100, DELETE_FAIL = 0x11101, STREAM_OK = 0x11200,
            STREAM_FAIL = 0x11204;

    private final File folder;
    private final int version;
    private final Map<String, Long> cuts = new ConcurrentHashMap<>();
    private final Map<String, Long> drops = new ConcurrentHashMap<>();
    private volatile String cardError;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;
    private Thread accept;
    private final Rtsp rtsp = new Rtsp(this);
    private int rtspPort;

    public Device(File folder, int version) {
        this.folder = folder;
        this.version = version;
    }

    /**
     * Listens for the app on 127.0.0.1 at port (0: a free one) and returns the port; RTSP goes on
     * a free port of its own, which rtspPort() gives.
     */
    public int start(int port) throws IOException {
        rtspPort = rtsp.start(0);
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        accept = new Thread(this::accept, "device stand-in");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public int rtspPort() {
        return rtspPort;
    }

    /** Closes every link to the app and the port, which is free again when this returns. */
    public void stop() throws IOException, InterruptedException {
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
        server.close();
        accept.join();
        rtsp.stop();
    }

    /**
     * The next transfer of this file (or of an index: "filelist.txt") sends only this many bytes,
     * as a transfer that broke off.
     */
    public void cutNextTransfer(String filename, long bytes) {
        cuts.put(filename, bytes);
    }

    /**
     * The next transfer of this file (or of an index) announces all its bytes, sends only this
     * many, and then the link to the app drops, as when Wi-Fi goes away.
     */
    public void dropLinkDuringNextTransfer(String filename, long bytes) {
        drops.put(filename, bytes);
    }

    /**
     * The next index starts with this line, as the device writes one while its SD card is being
     * read ("error: sd card reading") or is missing ("error: sd card does not exist").
     */
    public void reportCardError(String line) {
        cardError = line;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread serve = new Thread(() -> serve(client), "device stand-in link");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            reply(out, new JSONObject().put("cmd", "hello").put("version", version), null);
            for (String line; (line = in.readLine()) != null;) {
                answer(new JSONObject(line), out);
            }
        } catch (IOException | JSONException e) {
            // the app went away
        } finally {
            clients.remove(client);
        }
    }

    /** The reply is the command with its status, and with the data that it asked for. */
    private void answer(JSONObject command, OutputStream out) throws IOException, JSONException {
        String cmd = command.optString("cmd");
        String name = command.optString("filename");
        File dir = typeFolder(command.optInt("type"));
        byte[] data = null;
        command.put("status", SESSION_OK);
        if (cmd.equals("GetIndexFile") || cmd.equals("GetVideoList")) {
            List<String> files = list(listFolder(command.optInt("index", 102)));
            int seed = 10000000 + Math.floorMod(files.hashCode(), 2000000000);
            String error = cardError;
            cardError = null;
            data = ("filelist.txt\n" + seed + "\n" + (error == null ? "" : error + "\n") + String.join("\n", files) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            command.put("status", LIST_OK).put("seed", seed).put("sdisfull", 0).put("pos", 0).put("size", data.length);
        } else if (cmd.equalsIgnoreCase("downloadFile")) {
            File file = new File(dir, name);
            if (!file.isFile()) {
                command.put("status", NOT_ON_DEVICE).put("error", MISSING);
            } else {
                long pos = Math.min(command.optLong("pos"), file.length());
                data = new byte[(int) (file.length() - pos)];
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(pos);
                    in.readFully(data);
                }
                command.put("status", DOWNLOAD_OK).put("pos", pos).put("size", file.length());
            }
        } else if (cmd.equals("DeleteFile")) {
            boolean deleted = new File(dir, name).delete();
            new File(dir, thumbnail(name)).delete();
            command.put("status", deleted ? DELETE_OK : DELETE_FAIL);
        } else if (cmd.equals("StreamVideo")) {
            // The stream's name is the path of its RTSP address.
            command.put("status", Rtsp.open(new File(dir, name)) != null ? STREAM_OK : STREAM_FAIL)
                    .put("filename", command.optInt("type") + "/" + name);
        }
        String transfer = data == null ? "" : name.isEmpty() ? "filelist.txt" : name;
        Long cut = cuts.remove(transfer);
        if (cut != null) {
            data = Arrays.copyOf(data, (int) Math.min(data.length, cut));
        }
        Long drop = drops.remove(transfer);
        if (drop != null) {
            out.write((command.put("length", data.length) + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(data, 0, (int) Math.min(data.length, drop));
            out.flush();
            throw new IOException("the link drops");
        }
        reply(out, command, data);
    }

    private static void reply(OutputStream out, JSONObject reply, byte[] data) throws IOException, JSONException {
        if (data != null) {
            reply.put("length", data.length);
        }
        out.write((reply + "\n").getBytes(StandardCharsets.UTF_8));
        if (data != null) {
            out.write(data);
        }
        out.flush();
    }

    /** The lines of an index: "name,size" for each record, or each picture, sorted. */
    private static List<String> list(File dir) {
        List<String> lines = new ArrayList<>();
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (dir.getName().equals("picture") == name.endsWith(".jpg")
                    && (name.endsWith(".jpg") || name.endsWith(".avi") || name.endsWith(".mp4"))) {
                lines.add(name + "," + file.length());
            }
        }
        Collections.sort(lines);
        return lines;
    }

    /** The app's index tags: 100 protected records, 101 pictures, 102 records. */
    private File listFolder(int index) {
        return new File(folder, index == 100 ? "protect" : index == 101 ? "picture" : "record");
    }

    /** File types: 0 and 4 records, 1 and 5 protected records, 2 and 3 pictures. */
    File typeFolder(int type) {
        return new File(folder, type == 1 || type == 5 ? "protect" : type == 2 || type == 3 ? "picture" : "record");
    }

    private static String thumbnail(String video) {
        int dot = video.lastIndexOf('.');
        return (dot < 0 ? video : video.substring(0, dot)) + ".jpg";
    }

    /** A sample folder: two records (.avi and .mp4), a protected record and two pictures. */
    public static void makeSamples(File folder) throws IOException {
        video(new File(folder, "record/REC_0001_3.avi"), 3, Color.BLUE);
        video(new File(folder, "record/REC_0002_4.mp4"), 4, Color.GREEN);
        video(new File(folder, "protect/PRO_0001_3.avi"), 3, Color.RED);
        new File(folder, "picture").mkdirs();
        Samples.writeJpeg(new File(folder, "picture/IMG_0001.jpg"), 640, 360, Color.ORANGE);
        Samples.writeJpeg(new File(folder, "picture/IMG_0002.jpg"), 640, 360, Color.MAGENTA);
    }

    /** A 15 fps video of the given length, named ..._<seconds>, and its thumbnail. */
    private static void video(File file, int seconds, Color color) throws IOException {
        file.getParentFile().mkdirs();
        Samples.writeVideo(file, seconds, 15);
        Samples.writeJpeg(new File(file.getParentFile(), thumbnail(file.getName())), 320, 180, color);
    }

    /** Arguments: [folder [version [port]]]; the folder gets samples when it does not exist. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/device");
        int version = args.length > 1 ? Integer.parseInt(args[1]) : 1;
        if (!folder.isDirectory()) {
            makeSamples(folder);
        }
        Device device = new Device(folder, version);
        int port = device.start(args.length > 2 ? Integer.parseInt(args[2]) : 8000);
        System.out.println("Device stand-in: protocol " + version + ", " + folder + " on 127.0.0.1:" + port
                + ", RTSP on port " + device.rtspPort());
        Thread.sleep(Long.MAX_VALUE);
    }
}
