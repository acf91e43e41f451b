/*
 * Stand-in for the native library "QuatetecLive2" that RTSPClient2 loads: the library cannot be
 * had, so this Robolectric shadow of RTSPClient2 does its work in Java. It is an RTSP client: it
 * talks RTSP to the URL it is given (DESCRIBE, SETUP with RTP over the RTSP link, PLAY with a
 * Range to seek, TEARDOWN), reads the video's length and frame rate from the SDP, and rebuilds
 * each H.264 frame from its RTP packets (single NAL units and FU-A fragments; a key frame's SPS,
 * PPS and IDR in one buffer, each after a 4-byte start code). runEventLoopLive2 hands the frames
 * to RTSPClient2.show on its own thread until stopLive; the session stays, so rtspSeek and a new
 * loop go on with it. A frame's time is in microseconds, on the device's clock as the last RTCP
 * sender report maps RTP time to it; each PLAY (a seek too) starts a new reception, whose frames
 * until the next report take their time from this side's clock instead (the time since 1970 when
 * the first of them came). The stream's end (an RTCP BYE) reaches show as the 8-byte buffer "SN".
 * Registered in src/test/resources/robolectric.properties. The library keeps one session for the
 * process.
 */
package rtsp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import com.bravador.RTSPClient2;

@Implements(RTSPClient2.class)
public class ShadowRTSPClient2 extends ShadowActivity {
    private static final long NTP_1970 = 2208988800L;
    private static final byte[] START_CODE = {0, 0, 0, 1};

    private static Socket socket;
    private static DataInputStream in;
    private static OutputStream out;
    private static String url, session;
    private static int cseq;
    private static double length;
    private static int framerate;
    private static volatile boolean stop;

    // The time base: RTP time baseRtp is baseMicros; unset until the first frame after a PLAY.
    private static boolean based;
    private static long baseRtp;
    private static double baseMicros, lastMicros;
    private static final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private static long frameRtp;

    /** Ends a session that is left, if any. */
    @Implementation
    protected void initLive() {
        close();
    }

    /** DESCRIBE and SETUP; 0 when the device will stream the URL, -1 otherwise. */
    @Implementation
    protected int setupLive(String rtspUrl) {
        return setup(rtspUrl);
    }

    private static synchronized int setup(String rtspUrl) {
        close();
        try {
            URI uri = new URI(rtspUrl);
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 3000);
            socket.setSoTimeout(10000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
            url = rtspUrl;
            String sdp = request("DESCRIBE", url, "Accept: application/sdp\r\n");
            Matcher range = Pattern.compile("a=range:npt=[\\d.]+-([\\d.]+)").matcher(sdp);
            Matcher rate = Pattern.compile("a=framerate:([\\d.]+)").matcher(sdp);
            Matcher control = Pattern.compile("a=control:(\\S+)").matcher(sdp.substring(sdp.indexOf("m=video")));
            length = range.find() ? Double.parseDouble(range.group(1)) : 0;
            framerate = rate.find() ? (int) Math.round(Double.parseDouble(rate.group(1))) : 0;
            String track = control.find() ? control.group(1) : "";
            request("SETUP", track.startsWith("rtsp:") ? track : url + "/" + track,
                    "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n");
            return 0;
        } catch (Exception e) {
            close();
            return -1;
        }
    }

    /** The longest wait for the device's answers, in ms; -1 without a session. */
    @Implementation
    protected int subsessionLive(int timeout) {
        synchronized (ShadowRTSPClient2.class) {
            try {
                socket.setSoTimeout(timeout);
                return 0;
            } catch (Exception e) {
                return -1;
            }
        }
    }

    @Implementation
    protected int getRtspVideoLength() {
        synchronized (ShadowRTSPClient2.class) {
            return (int) Math.round(length);
        }
    }

    @Implementation
    protected static synchronized int getFramerate() {
        return framerate;
    }

    @Implementation
    protected void playLive() {
        play(0);
    }

    /** Plays on from the given second; the second argument is not needed here. */
    @Implementation
    protected void rtspSeek(double seconds, double unused) {
        play(seconds);
    }

    private static synchronized void play(double seconds) {
        try {
            request("PLAY", url, String.format(java.util.Locale.ROOT, "Range: npt=%.3f-\r\n", seconds));
            based = false;
            frame.reset();
        } catch (Exception e) {
            // no session: the loop gets nothing
        }
    }

    /** Hands each frame that comes to show(), until stopLive or the end of the link. */
    @Implementation
    protected void runEventLoopLive2() {
        stop = false;
        try {
            while (!stop) {
                if (in.available() == 0) {
                    Thread.sleep(5);
                } else if (in.read() == '$') {
                    int channel = in.read();
                    byte[] packet = new byte[in.readUnsignedShort()];
                    in.readFully(packet);
                    if (channel == 0) {
                        rtp(packet);
                    } else {
                        rtcp(packet);
                    }
                }
            }
        } catch (Exception e) {
            // the link is gone
        }
    }

    @Implementation
    protected void stopLive() {
        stop = true;
    }

    @Implementation
    protected void tearDown() {
        try {
            send("TEARDOWN", url, "");
        } catch (Exception e) {
            // gone already
        }
        close();
    }

    /** There is no audio in the device's records. */
    @Implementation
    protected static void audioDeAlloc() {
    }

    private static void rtp(byte[] packet) {
        ByteBuffer b = ByteBuffer.wrap(packet);
        boolean marker = (b.get(1) & 0x80) != 0;
        long rtp = b.getInt(4) & 0xFFFFFFFFL;
        int at = 12 + 4 * (b.get(0) & 0x0F);
        if (frame.size() > 0 && rtp != frameRtp) {
            deliver(); // the last packet of a frame was lost
        }
        frameRtp = rtp;
        int type = packet[at] & 0x1F;
        if (type == 28) { // FU-A
            if ((packet[at + 1] & 0x80) != 0) {
                frame.write(START_CODE, 0, 4);
                frame.write(packet[at] & 0xE0 | packet[at + 1] & 0x1F);
            }
            frame.write(packet, at + 2, packet.length - at - 2);
        } else {
            frame.write(START_CODE, 0, 4);
            frame.write(packet, at, packet.length - at);
        }
        if (marker) {
            deliver();
        }
    }

    private static void rtcp(byte[] packet) {
        ByteBuffer b = ByteBuffer.wrap(packet);
        int type = b.get(1) & 0xFF;
        if (type == 200) { // sender report: RTP time rtp is the device's NTP time
            long seconds = (b.getInt(8) & 0xFFFFFFFFL) - NTP_1970;
            long fraction = b.getInt(12) & 0xFFFFFFFFL;
            baseMicros = seconds * 1e6 + fraction * 1e6 / 4294967296.0;
            baseRtp = b.getInt(16) & 0xFFFFFFFFL;
            based = true;
        } else if (type == 203) { // BYE: the stream is over
            if (frame.size() > 0) {
                deliver();
            }
            RTSPClient2.show(new byte[] {'S', 'N', 0, 0, 0, 0, 0, 0}, lastMicros);
        }
    }

    private static void deliver() {
        if (!based) {
            baseMicros = System.currentTimeMillis() * 1000.0;
            baseRtp = frameRtp;
            based = true;
        }
        lastMicros = baseMicros + (frameRtp - baseRtp) * 1e6 / 90000;
        byte[] data = frame.toByteArray();
        frame.reset();
        RTSPClient2.show(data, lastMicros);
    }

    /** Sends a request and returns the body of its answer; throws unless the answer is 200. */
    private static String request(String method, String target, String headers) throws IOException {
        send(method, target, headers);
        int cseqSent = cseq;
        while (true) {
            int first = in.read();
            if (first < 0) {
                throw new IOException("the device closed the link");
            }
            if (first == '$') { // a packet of the stream that was playing
                in.read();
                in.readFully(new byte[in.readUnsignedShort()]);
                continue;
            }
            String status = (char) first + line();
            int contentLength = 0;
            int answered = -1;
            for (String h; !(h = line()).isEmpty();) {
                String name = h.substring(0, h.indexOf(':')).trim();
                String value = h.substring(h.indexOf(':') + 1).trim();
                if (name.equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("CSeq")) {
                    answered = Integer.parseInt(value);
                } else if (name.equalsIgnoreCase("Session")) {
                    session = value.split(";")[0];
                }
            }
            byte[] body = new byte[contentLength];
            in.readFully(body);
            if (answered != cseqSent) {
                continue;
            }
            if (!status.split(" ")[1].equals("200")) {
                throw new IOException(method + ": " + status);
            }
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    private static void send(String method, String target, String headers) throws IOException {
        String request = method + " " + target + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n"
                + (session != null ? "Session: " + session + "\r\n" : "") + headers
                + "User-Agent: QuatetecLive2 stand-in\r\n\r\n";
        out.write(request.getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static String line() throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) {
                throw new IOException("the device closed the link");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static synchronized void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }
        socket = null;
        session = null;
        length = 0;
        framerate = 0;
    }
}
