/*
 * Drives the two RTSP players and PlayerUtil under Robolectric, where ShadowMediaCodec hands H.264
 * and AAC decoding to in-test Decoder objects. Each Decoder passes its input straight back as
 * output and records every frame, plus the format and Surface it was configured with. A
 * ShadowAudioTrack listener collects each non-empty buffer written to an AudioTrack. The player
 * tests queue frames, poll until they arrive, and advance the shadow clock so fps rises. They then
 * stop the player and wait until no thread runs that player's nested classes. The parameter-set
 * test compares each configured csd-0's coded size with the declared width and height.
 */
package com.bravador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;
import org.robolectric.shadows.ShadowSystemClock;

import com.android.VideoCodec.H264HeaderParser;

@RunWith(RobolectricTestRunner.class)
public class RTSPPlayerTest {
    /**
     * Decoder passes its input through unchanged, so this exact byte array must be the single
     * buffer the AudioTrack plays.
     */
    private static final byte[] AAC = {0, (byte) 0xc8, 0, 7}; // one silent AAC frame
    /**
     * Registered for video/avc and audio/mp4a-latm in setUp; the tests read their frames, format
     * and surface after playback.
     */
    private final Decoder video = new Decoder();
    private final Decoder audio = new Decoder();
    /**
     * Filled by the audio listener while the test thread polls it, hence a copy-on-write list.
     */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    /**
     * Written by the listener, read by the test thread, so volatile.
     */
    private volatile int trackChannels;
    /**
     * Compared by identity with the Surface the video decoder was configured with; released in
     * tearDown.
     */
    private final Surface surface = new Surface(new SurfaceTexture(0));

    /** The host's decoder (it hands input back as output) that also keeps what it is given. */
    static class Decoder implements CodecConfig.Codec {
        /**
         * Frames are kept as Arrays.toString strings so list equality compares contents rather
         * than array identity.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        /**
         * Set in onConfigured and read by the polling test thread; sameSizeInParameterSet resets
         * format to null between players.
         */
        volatile MediaFormat format;
        volatile Surface surface;

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            // Empty input buffers are not recorded, so frames holds only real payloads and its
            // size can be matched against the frames queued.
            if (in.hasRemaining()) {
                byte[] frame = new byte[in.remaining()];
                // A duplicate is read so the position of in is untouched and out.put below still
                // copies the whole frame.
                in.duplicate().get(frame);
                frames.add(java.util.Arrays.toString(frame));
            }
            // Echoing input to output is what carries the AAC frame on to the AudioTrack
            // unchanged.
            out.put(in);
        }

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            this.format = format;
            this.surface = surface;
        }
    }

    @Before
    public void setUp() {
        // 1 << 20 is 1,048,576 bytes of input and output room for video; audio gets 8192 each.
        ShadowMediaCodec.addDecoder("video/avc", new CodecConfig(1 << 20, 1 << 20, video));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new CodecConfig(8192, 8192, audio));
        // Only non-empty writes count, and the channel count of the last one is kept for
        // comparison with the audio decoder's format.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (data.length > 0) {
                played.add(data);
                trackChannels = format.getChannelCount();
            }
        });
    }

    @After
    public void tearDown() {
        surface.release();
    }

    @Test
    public void rtspPlayerDecodesFramesAndAacOntoTheSurfaceCountsFpsAndStops() throws Exception {
        RTSPPlayer player = new RTSPPlayer(surface, 3, true, 15);
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // A 4-byte start code, a non-IDR slice NAL header 0x41 and the index i, so the ten
            // frames differ and their order is checked.
            byte[] frame = {0, 0, 0, 1, 0x41, (byte) i};
            player.setVideoData(frame);
            frames.add(java.util.Arrays.toString(frame));
        }
        player.setAudioData(AAC);
        // fps is read through a supplier because the field keeps changing while the player runs.
        playsThenStops("RTSPPlayer", frames, () -> player.fps, player::stopRunning);
    }

    @Test
    public void rtspPlayer2DecodesTimedFramesWithTheCallersParameterSetsAndStops()
            throws Exception {
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};
        RTSPPlayer2 player = new RTSPPlayer2(surface, 0, true, 640, 360, sps, pps);
        List<String> frames = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            byte[] frame = {0, 0, 0, 1, 0x41, (byte) i};
            // Timestamps step by 66000: 66000 for the first frame, 660000 for the tenth.
            player.setVideoData(new FrameObject(frame, 66000L * (i + 1)));
            frames.add(java.util.Arrays.toString(frame));
        }
        player.setAudioData(AAC);
        playsThenStops("RTSPPlayer2", frames, () -> player.fps, player::stopRunning);
        // The caller's SPS and PPS must reach the decoder unchanged as csd-0 and csd-1.
        assertArrayEquals(sps, video.format.getByteBuffer("csd-0").array());
        assertArrayEquals(pps, video.format.getByteBuffer("csd-1").array());
        assertEquals(640, video.format.getInteger(MediaFormat.KEY_WIDTH));
    }

    @Test
    public void builtInParameterSetsDescribeTheSizeOfEachState() throws Exception {
        // States 3, 4 and 5 are tried with both players and no Surface, each player stopped before
        // the next starts.
        for (int state = 3; state <= 5; state++) {
            RTSPPlayer player = new RTSPPlayer(null, state, false, 30);
            sameSizeInParameterSet();
            player.stopRunning();
            RTSPPlayer2 player2 = new RTSPPlayer2(null, state, false);
            sameSizeInParameterSet();
            player2.stopRunning();
        }
    }

    @Test
    public void playerUtilConfiguresOneDecoderAgainAfterADualViewWasReleased() {
        PlayerUtil player = new PlayerUtil(RuntimeEnvironment.getApplication());
        Surface right = new Surface(new SurfaceTexture(0));
        // A dual view with two surfaces is configured, started and released first, so the
        // single-view setup that follows runs after a dual one.
        player.videoConfiguration(30, 3, surface, right);
        player.VideoStart(true);
        player.videoRelease();
        player.videoConfiguration(30, 3, surface, null);
        player.VideoStart(true);
        // After the dual release, the lone decoder must be configured on the left surface.
        assertSame(surface, video.surface);
        player.videoRelease();
        right.release();
    }

    private void sameSizeInParameterSet() throws InterruptedException {
        // Waits for the next decoder configuration, since the player configures on its own thread.
        await(() -> video.format != null);
        H264HeaderParser sps = new H264HeaderParser();
        sps.parse(video.format.getByteBuffer("csd-0").array());
        assertEquals(video.format.getInteger(MediaFormat.KEY_WIDTH), sps.getWidth());
        // The parser counts whole macroblocks: 360 and 1080 lines are coded as 368 and 1088.
        assertEquals((video.format.getInteger(MediaFormat.KEY_HEIGHT) + 15) / 16 * 16,
                sps.getHeight());
        // Cleared so the next player's check waits for its own configuration instead of reading
        // this one.
        video.format = null;
    }

    /** The frames and the AAC frame reach their decoders; fps counts; stopRunning ends both threads. */
    private void playsThenStops(String name, List<String> frames, IntSupplier fps,
            Runnable stopRunning) throws InterruptedException {
        try {
            // Waits until every queued video frame reached the decoder and at least one audio
            // buffer was played.
            await(() -> video.frames.size() == frames.size() && !played.isEmpty());
            assertSame(surface, video.surface);
            assertEquals(frames, video.frames);
            assertEquals(1, played.size());
            assertArrayEquals(AAC, played.get(0));
            // The decoder is set up for the track's channels (two, as the state is not 1).
            assertEquals(trackChannels, audio.format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
            // Moves the shadow clock 1500 ms forward so time-based fps counting sees time pass;
            // the wait then needs fps above zero.
            ShadowSystemClock.advanceBy(Duration.ofMillis(1500));
            await(() -> fps.getAsInt() > 0);
            System.out.println(name + ": " + video.frames.size() + " frames reached the decoder on"
                    + " the Surface, " + played.size() + " AAC frame the AudioTrack; fps "
                    + fps.getAsInt() + " (Robolectric's decoder hands back empty buffers too)");
        } finally {
            // In finally so the player is stopped even when an assertion fails, keeping its
            // threads out of later tests.
            stopRunning.run();
        }
        // Nested classes are named like com.bravador.RTSPPlayer$..., so this prefix matches the
        // player's inner classes on any stack.
        String threads = "com.bravador." + name + "$";
        await(() -> !running(threads));
    }

    private static boolean running(String threads) {
        // Every live thread's stack is scanned; a single frame from a matching class means the
        // player still runs.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().startsWith(threads)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 10 ms, about 5 seconds, then asserts once more so a timeout
        // fails the test.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
