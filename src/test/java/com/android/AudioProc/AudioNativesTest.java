/*
 * Tests three native audio paths in one Robolectric test. AacDecode turns one silent AAC frame
 * into zeroed PCM, and NR.process, with the arguments used here, copies its four input samples out
 * unchanged. AEC records from a shadowed AudioRecord whose source always returns samples of 700.
 * The AEC calls run in a fixed order: set the callback, create the engine, recorder and player,
 * Init, start recording and feed a speaker window with GetSPK. The test then waits for two
 * microphone windows, stops and shuts down.
 */
package com.android.AudioProc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import com.android.VideoCodec.AacDecode;

@RunWith(RobolectricTestRunner.class)
public class AudioNativesTest {

    @Test
    public void aacDecodesToPcmNrHandsSoundOnAndAecBringsTheMicrophoneToItsCallback()
            throws Exception {
        assertEquals(0, AacDecode.audioDecodeInit());
        byte[] pcm = new byte[4096];
        // The buffer is filled with 1s first, so the later zero check proves the decoder wrote
        // silence and did not just leave the array alone.
        Arrays.fill(pcm, (byte) 1);
        // One silent AAC LC frame: a channel with no bands, then the end marker.
        assertEquals(2048, AacDecode.audioDecode(new byte[] {0, (byte) 0xc8, 0, 7}, 0, pcm));
        // Only the 2048 bytes the call reported are compared. The rest of the 4096-byte buffer is
        // not checked.
        assertArrayEquals(new byte[2048], Arrays.copyOf(pcm, 2048));
        AacDecode.audioDecodeDeAlloc();

        assertTrue(NR.Init(11025, 10, 0.5, 0.5));
        short[] cleaned = new short[4];
        assertTrue(NR.process(new short[] {1, -2, 3, -4}, (short) 1, cleaned, (short) 0));
        // The output must match the input sample for sample.
        assertArrayEquals(new short[] {1, -2, 3, -4}, cleaned);

        // Every read fills the requested range with 700 and reports the full size, so each
        // recorded window has a known content.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] sound, int offset, int size, boolean blocking) {
                Arrays.fill(sound, offset, offset + size, (short) 700);
                return size;
            }
        });
        // The callback is called off the test thread while this thread polls size() and reads
        // entries, so the list must allow concurrent access.
        List<short[]> heard = new CopyOnWriteArrayList<>();
        new AEC().setAECCallback(new AEC.AECCallback() {
            @Override
            public void onDateReceive(short[] data) {
                heard.add(data);
            }

            @Override
            public void callback(int countByte) {
            }
        });
        AEC.createEngine();
        assertTrue(AEC.createAudioRecorder());
        AEC.createAudioPlayer();
        // The 20 here matches the window checked below: 11025 Hz × 0.02 s = 220.5, which gives 220
        // samples.
        AEC.Init(0, true, 20);
        AEC.startRecording();
        // Feeds one zeroed speaker window of 220 samples. The assertion below expects the
        // microphone window to reach the callback as recorded.
        AEC.GetSPK(new short[220], 220);
        // Polls for at most 500 × 10 ms = 5 s and stops as soon as two windows have arrived. If
        // fewer arrive, heard.get(1) below throws.
        for (int i = 0; i < 500 && heard.size() < 2; i++) {
            Thread.sleep(10);
        }
        AEC.stopRecording();
        AEC.shutdown();
        short[] window = new short[220]; // 20 ms at 11025 Hz
        Arrays.fill(window, (short) 700);
        // Only the second delivered window is compared.
        assertArrayEquals(window, heard.get(1));
        System.out.println("AacDecode: a silent frame gives 2048 bytes of PCM; NR passes sound on;"
                + " AEC: " + heard.size() + " windows of 220 samples reached the callback");
    }
}
