/*
 * The device stand-in's RTSP server (Device.start runs it on its own port): it plays a record
 * file to the app as the camera does. rtsp://host:port/<type>/<file> names the file, with the
 * type of the app's commands. Plain RTSP 1.0: OPTIONS, DESCRIBE (an SDP with the file's length,
 * a=range:npt=0-<seconds>, and its a=framerate), SETUP (RTP and RTCP over the RTSP link,
 * interleaved channels 0 and 1), PLAY (Range: npt=<second>- starts at the key frame at or before
 * that second; without a Range it goes on), PAUSE and TEARDOWN. The file's H.264 frames go out as
 * RTP packets (RFC 6184: one NAL unit a packet, FU-A fragments for long ones) with 90 kHz
 * timestamps, paced at the file's frame rate. RTCP sender reports map RTP time to the camera's
 * clock, which has not been set: their NTP time is 1970-01-01 plus the time since the stand-in
 * started. One comes before a session's first frame, then one after each second's worth of frames
 * (the file's frame rate) that the session sends. At the file's end an RTCP BYE ends the stream.
 */
package device;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import media.Clip;

class Rtsp {
    static final long NTP_1970 = 2208988800L; // seconds from 1900, NTP's start, to 1970
    private static final int SSRC = 0x51A7E;
    private static final int MAX_PAYLOAD = 1400;

    private final Device device;
    private final long started = System.nanoTime(); // the camera's clock
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;

    Rtsp(Device device) {
        this.device = device;
    }

    /** The file's video, or null when it is missing or not a video the camera can play. */
    static Clip open(File file) {
        try {
            return file.isFile() ? Clip.read(file) : null;
        } catch (IOException e) {
            return null;
        }
    }

    int start(int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    Thread serve = new Thread(() -> serve(client), "device stand-in RTSP");
                    serve.setDaemon(true);
                    serve.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "device stand-in RTSP port");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    void stop() throws IOException {
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
        server.close();
    }

    private void serve(Socket client) {
        Session session = null;
        try (Socket s = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            session = new Session(new BufferedOutputStream(s.getOutputStream()));
            for (String line; (line = in.readLine()) != null;) {
                if (line.isEmpty()) {
                    continue;
                }
                Map<String, String> headers = new HashMap<>();
                for (String h; (h = in.readLine()) != null && !h.isEmpty();) {
                    int colon = h.indexOf(':');
                    headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT), h.substring(colon + 1).trim());
                }
                String[] request = line.split(" ");
                if (!session.answer(request[0], request[1], headers)) {
                    return;
                }
            }
        } catch (IOException | RuntimeException e) {
            // the app went away
        } finally {
            if (session != null) {
                session.halt();
            }
            clients.remove(client);
        }
    }

    /** One app's session: the file it described and the stream that plays it. */
    private class Session {
        private final OutputStream out;
        private final String id = Long.toHexString(System.nanoTime());
        private Clip clip;
        private String url;
        private int next; // the frame the next PLAY without a Range starts at
        private int seq;
        private int sent; // frames sent in the session
        private volatile Thread stream;

        Session(OutputStream out) {
            this.out = out;
        }

        /** Answers one request; false when the session is over. */
        boolean answer(String method, String url, Map<String, String> headers) throws IOException {
            StringBuilder reply = new StringBuilder();
            String status = "200 OK";
            String body = "";
            if (method.equals("OPTIONS")) {
                reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN\r\n");
            } else if (method.equals("DESCRIBE")) {
                String[] path = url.replaceFirst("^rtsp://[^/]*/", "").split("/");
                clip = path.length < 2 ? null : open(new File(device.typeFolder(Integer.parseInt(path[0])), path[1]));
                if (clip == null) {
                    status = "404 Not Found";
                } else {
                    this.url = url;
                    next = 0;
                    body = String.format(Locale.ROOT, "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=%s\r\nt=0 0\r\n"
                            + "a=range:npt=0-%.3f\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                            + "a=fmtp:96 packetization-mode=1\r\na=framerate:%d\r\na=control:track1\r\n",
                            path[1], clip.seconds(), clip.fps);
                    reply.append("Content-Base: ").append(url).append("/\r\nContent-Type: application/sdp\r\n");
                }
            } else if (clip == null) {
                status = "455 Method Not Valid in This State";
            } else if (method.equals("SETUP")) {
                reply.append("Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: ").append(id).append(";timeout=60\r\n");
            } else if (method.equals("PLAY")) {
                halt();
                String range = headers.getOrDefault("range", "");
                if (range.startsWith("npt=")) {
                    next = keyFrameAt(Double.parseDouble(range.substring(4, range.indexOf('-'))));
                }
                reply.append(String.format(Locale.ROOT, "Session: %s\r\nRange: npt=%.3f-%.3f\r\nRTP-Info: url=%s/track1;seq=%d;rtptime=%d\r\n",
                        id, (double) next / clip.fps, clip.seconds(), this.url, seq + 1, rtpTime(next)));
            } else if (method.equals("PAUSE") || method.equals("TEARDOWN")) {
                halt();
                reply.append("Session: ").append(id).append("\r\n");
            } else {
                status = "501 Not Implemented";
            }
            byte[] content = body.getBytes(StandardCharsets.ISO_8859_1);
            String head = "RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("cseq") + "\r\n" + reply
                    + (content.length > 0 ? "Content-Length: " + content.length + "\r\n" : "") + "\r\n";
            synchronized (out) {
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.write(content);
                out.flush();
            }
            if (method.equals("PLAY") && status.startsWith("200")) {
                final int first = next;
                Thread t = new Thread(() -> stream(first), "device stand-in RTP");
                t.setDaemon(true);
                stream = t;
                t.start();
            }
            return !method.equals("TEARDOWN");
        }

        /** The key frame at or before the second. */
        private int keyFrameAt(double second) {
            int i = Math.max(0, Math.min((int) (second * clip.fps), clip.frames.size() - 1));
            while (i > 0 && !clip.frames.get(i).key) {
                i--;
            }
            return i;
        }

        private long rtpTime(int frame) {
            return frame * 90000L / clip.fps;
        }

        /** Stops the stream, if one plays; it has sent its last packet when this returns. */
        void halt() {
            Thread t = stream;
            stream = null;
            if (t != null) {
                t.interrupt();
                try {
                    t.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void stream(int first) {
            long start = System.nanoTime();
            try {
                for (int i = first; i < clip.frames.size(); i++) {
                    long wait = start + (i - first) * 1_000_000_000L / clip.fps - System.nanoTime();
                    if (wait > 0) {
                        Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                    }
                    if (stream != Thread.currentThread()) {
                        return;
                    }
                    if (sent == 0) {
                        report(i);
                    }
                    send(clip.frames.get(i).data, rtpTime(i));
                    next = i + 1;
                    if (++sent % clip.fps == 0) {
                        report(i);
                    }
                }
                rtcp(ByteBuffer.allocate(8).putInt(0x81CB0001).putInt(SSRC).array()); // BYE
            } catch (InterruptedException | IOException e) {
                // halted, or the app went away
            }
        }

        /** One frame: each of its NAL units in one packet or in FU-A fragments, the marker on its last packet. */
        private void send(byte[] frame, long rtp) throws IOException {
            List<byte[]> units = nalUnits(frame);
            for (int u = 0; u < units.size(); u++) {
                byte[] nal = units.get(u);
                boolean last = u == units.size() - 1;
                if (nal.length <= MAX_PAYLOAD) {
                    rtp(rtp, last, nal, 0, nal.length);
                    continue;
                }
                for (int at = 1; at < nal.length; at += MAX_PAYLOAD) {
                    int n = Math.min(MAX_PAYLOAD, nal.length - at);
                    boolean end = at + n == nal.length;
                    byte[] fu = new byte[n + 2];
                    fu[0] = (byte) (nal[0] & 0xE0 | 28);
                    fu[1] = (byte) ((at == 1 ? 0x80 : 0) | (end ? 0x40 : 0) | nal[0] & 0x1F);
                    System.arraycopy(nal, at, fu, 2, n);
                    rtp(rtp, last && end, fu, 0, fu.length);
                }
            }
        }

        private void rtp(long rtp, boolean marker, byte[] payload, int from, int length) throws IOException {
            ByteBuffer packet = ByteBuffer.allocate(12 + length).put((byte) 0x80).put((byte) (marker ? 0xE0 : 0x60))
                    .putShort((short) ++seq).putInt((int) rtp).putInt(SSRC).put(payload, from, length);
            interleaved(0, packet.array());
        }

        /** A sender report: frame's RTP time is the camera's clock now. */
        private void report(int frame) throws IOException {
            long micros = (System.nanoTime() - started) / 1000;
            rtcp(ByteBuffer.allocate(28).putInt(0x80C80006).putInt(SSRC).putInt((int) (NTP_1970 + micros / 1_000_000))
                    .putInt((int) ((micros % 1_000_000 << 32) / 1_000_000)).putInt((int) rtpTime(frame))
                    .putInt(seq).putInt(0).array());
        }

        private void rtcp(byte[] packet) throws IOException {
            interleaved(1, packet);
        }

        private void interleaved(int channel, byte[] packet) throws IOException {
            synchronized (out) {
                out.write(new byte[] {'$', (byte) channel, (byte) (packet.length >> 8), (byte) packet.length});
                out.write(packet);
                out.flush();
            }
        }
    }

    /** The NAL units of an Annex-B frame, without their start codes. */
    static List<byte[]> nalUnits(byte[] frame) {
        List<byte[]> units = new ArrayList<>();
        int start = -1;
        for (int i = 0; i + 2 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
                if (start >= 0) {
                    units.add(trimmed(frame, start, i));
                }
                start = i + 3;
                i += 2;
            }
        }
        if (start >= 0) {
            units.add(trimmed(frame, start, frame.length));
        }
        return units;
    }

    /** The bytes from start to end, less the zeros before the next start code. */
    private static byte[] trimmed(byte[] frame, int start, int end) {
        while (end > start && frame[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOfRange(frame, start, end);
    }
}
