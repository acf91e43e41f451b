package com.android.VideoCodec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import media.H264Source;

/** The SPS and PPS that the players configure their decoder with, read from real key frames. */
public class VideoHeaderTest {

    @Test
    public void splitsAKeyFrameIntoSpsAndPpsAndReadsTheSize() {
        for (int[] size : new int[][] {{1280, 720}, {1920, 1088}, {640, 368}}) {
            byte[] key = new H264Source(size[0], size[1], 30).next().data;
            VideoHeader header = new VideoHeader();
            header.parseHeader(key);
            int pps = find(key, 0x68);
            assertArrayEquals(Arrays.copyOfRange(key, 0, pps), header.getSPS());
            assertArrayEquals(Arrays.copyOfRange(key, pps, find(key, 0x65)), header.getPPS());
            assertEquals(size[0], header.getWidth());
            assertEquals(size[1], header.getHeight());
        }
    }

    /** Where the 4-byte start code of the first NAL unit with this header byte begins. */
    private static int find(byte[] frame, int nal) {
        for (int i = 0; i + 4 < frame.length; i++) {
            if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 0 && frame[i + 3] == 1 && frame[i + 4] == nal) {
                return i;
            }
        }
        throw new AssertionError("no NAL unit " + nal);
    }
}
