/*
 * Generates bitmap font files with FontFileGenerator and reads them back as little-endian binary.
 * Each file holds an 8-byte header of chip value and size, an 8-byte index entry per distinct
 * character, a -1 end mark, and then the glyph bits. checkIndex walks the index, recomputing each
 * glyph's inked width from its rows and checking that the data offsets follow on without gaps. The
 * tests cover the default text and chip, a custom chip with repeated characters, missing text or
 * output, and one narrow glyph.
 */
package com.quatetec.fonttoollib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import testing.Sdcard;

/** Real text drawing needs Robolectric's native graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontFileGeneratorTest {
    private File dir;

    @Before
    public void setUp() {
        // Each test writes its files into the directory Sdcard.reset returns.
        dir = Sdcard.reset();
    }

    /** The default text and chip: header, one index entry per character, end mark, glyph bits. */
    @Test
    public void writesHeaderIndexTableAndGlyphs() throws IOException {
        File out = new File(dir, "font.bin");
        FontFileGenerator generator = new FontFileGenerator();
        generator.setOutPutFile(out.getPath());
        assertTrue(generator.generateFile());

        ByteBuffer file = read(out);
        // The first header int is the chip value and the second the font size.
        assertEquals(0x98660, file.getInt(0));
        assertEquals(32, file.getInt(4));
        String text = "\u4f82\u7194\u892a\u64ae";
        // The four default characters give index entries at bytes 8 to 39.
        int end = checkIndex(file, text, 32);
        assertEquals(end, file.capacity());
        boolean inked = false;
        // Glyph data starts after the header, the index and the end mark: 8 + 4 × 8 + 4 = 44.
        for (int i = 8 + text.length() * 8 + 4; i < end; i++) {
            inked |= file.get(i) != 0;
        }
        assertTrue(inked);
        // Each glyph bitmap is as tall as the font size.
        assertEquals(32, generator.getBitmapList().get(0).getHeight());
    }

    /** A repeated character is written once; no text or no output file writes nothing. */
    @Test
    public void writesEachCharacterOnceAndNothingWithoutTextOrFile() throws IOException {
        File out = new File(dir, "ab.bin");
        FontFileGenerator generator = new FontFileGenerator();
        generator.setChip("1234");
        generator.setSize(16);
        generator.setText("ABAB");
        generator.setOutPutFile(out.getPath());
        assertTrue(generator.generateFile());
        ByteBuffer file = read(out);
        // The chip string "1234" is read back as the int 0x1234, so it is taken as hex digits.
        assertEquals(0x1234, file.getInt(0));
        assertEquals(16, file.getInt(4));
        // "ABAB" yields only two entries, so data starts at 8 + 2 × 8 + 4 = 28 and must run to the
        // end of the file.
        assertEquals(file.capacity(), checkIndex(file, "AB", 16));
        assertEquals(2, generator.getBitmapList().size());

        File none = new File(dir, "none.bin");
        FontFileGenerator empty = new FontFileGenerator();
        empty.setText("");
        empty.setOutPutFile(none.getPath());
        assertFalse(empty.generateFile());
        // A generator given no output file returns false as well.
        assertFalse(new FontFileGenerator().generateFile());
        // With empty text the output file must not even be created.
        assertFalse(none.exists());
    }

    /** A digit one is narrower than its advance: its pixel width ends where its ink does. */
    @Test
    public void pixelWidthIsTheGlyphsNotTheBitmaps() throws IOException {
        File out = new File(dir, "one.bin");
        FontFileGenerator generator = new FontFileGenerator();
        generator.setChip("1234");
        generator.setSize(32);
        generator.setText("1");
        generator.setOutPutFile(out.getPath());
        assertTrue(generator.generateFile());
        checkIndex(read(out), "1", 32);
    }

    /**
     * Checks each entry's code, that its pixel width ends at the glyph's last inked column and
     * that the data offsets follow on; returns the end of the data.
     */
    private static int checkIndex(ByteBuffer file, String text, int size) {
        // For "AB" this is 8 + 16 + 4 = 28, where the first glyph's data begins.
        int offset = 8 + text.length() * 8 + 4;
        for (int i = 0; i < text.length(); i++) {
            // Entry layout: bytes 0–1 character code, byte 2 bytes per row, byte 3 pixel width,
            // bytes 4–7 data offset.
            int entry = 8 + i * 8;
            assertEquals(text.charAt(i), file.getShort(entry) & 0xffff);
            assertEquals(offset, file.getInt(entry + 4));
            int lineBytes = file.get(entry + 2) & 0xff;
            int width = 0;
            // A glyph is size rows of lineBytes bytes with bits MSB first; with lineBytes 2, byte
            // 3 bit 1 is column 1 × 8 + 1 = 9, giving width 10.
            for (int b = 0; b < lineBytes * size; b++) {
                for (int bit = 0; bit < 8; bit++) {
                    if ((file.get(offset + b) & (0x80 >> bit)) != 0) {
                        width = Math.max(width, b % lineBytes * 8 + bit + 1);
                    }
                }
            }
            assertEquals(width, file.get(entry + 3) & 0xff);
            // The next glyph starts lineBytes × size bytes later, for example 2 × 16 = 32.
            offset += (file.get(entry + 2) & 0xff) * size;
        }
        // The end mark follows the last index entry.
        assertEquals(-1, file.getInt(8 + text.length() * 8));
        return offset;
    }

    private static ByteBuffer read(File file) throws IOException {
        return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
    }
}
