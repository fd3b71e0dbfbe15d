/*
 * Checks the byte, string, colour, gravity, padding and gcd helpers in Utils against small inputs
 * whose results are worked out by hand. bytes is public and static so that CCSPacketTest can reuse
 * it.
 */
package com.quasatec.ezblue.misc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.view.Gravity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** The given values as bytes, for arrays of bytes over 0x7f. */
    public static byte[] bytes(int... values) {
        // The cast keeps only the low eight bits, so 0x84 is stored as -124.
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; ++i)
            result[i] = (byte) values[i];
        return result;
    }

    @Test
    public void bytesArePackedAndUnpacked() {
        // The buffer is 01 02 03 84. Make16 reads little-endian, giving 0x0201, and Make24 from
        // index 1 reads 02 03 84 as 0x840302; the BE forms reverse the byte order.
        byte[] buffer = bytes(0x01, 0x02, 0x03, 0x84);
        assertEquals(0x0201, Utils.Make16(buffer, 0));
        assertEquals(0x0102, Utils.Make16BE(buffer, 0));
        assertEquals(0x840302, Utils.Make24(buffer, 1));
        assertEquals(0x020384, Utils.Make24BE(buffer, 1));
        assertEquals(0x84030201, Utils.Make32(buffer, 0));
        assertEquals(0x01020384, Utils.Make32BE(buffer, 0));
        assertArrayEquals(new int[]{1, 2, 3, 0x84}, Utils.makeIP(buffer, 0));

        // 300 is 0x12C, and its low byte 0x2C is 44.
        assertEquals(44, Utils.intToByte(300));
        // The result has four bytes in each case here. With false the whole int comes out
        // little-endian; with true the low two or three bytes come out big-endian, followed by
        // zeros.
        assertArrayEquals(bytes(0x56, 0x34, 0x12, 0x00), Utils.intToByteArray(0x00123456, 2, false));
        assertArrayEquals(bytes(0x34, 0x56, 0x00, 0x00), Utils.intToByteArray(0x00123456, 2, true));
        assertArrayEquals(bytes(0x12, 0x34, 0x56, 0x00), Utils.intToByteArray(0x00123456, 3, true));
        assertArrayEquals(bytes(0x56, 0x34), Utils.valueToByteArray(0x00123456, 2));

        assertTrue(Utils.bitTest((byte) 0x80, 7));
        assertFalse(Utils.bitTest(0x80, 6));
        // A value of 1 sets bit 3, giving 0x08; a value of 0 clears it in 0xff, giving 0xf7.
        assertEquals(0x08, Utils.setBit((byte) 0, 1, 3));
        assertEquals((byte) 0xf7, Utils.setBit((byte) 0xff, 0, 3));

        byte[] dest = new byte[4];
        // Two bytes from buffer index 2 (03 84) go to dest index 1; the other bytes of dest stay
        // zero.
        Utils.CopyBytes(dest, 1, buffer, 2, 2);
        assertArrayEquals(bytes(0, 0x03, 0x84, 0), dest);

        // Time is in whole seconds, so it is bracketed by the second before and the second after
        // the round trip.
        long before = System.currentTimeMillis() / 1000;
        long time = Utils.arrayToTime(Utils.timeToByteArray(), 0);
        assertTrue(before <= time && time <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void stringsAreReadWrittenAndMeasured() {
        // Tab separates the fields. In the expected array the 0x80 byte is not kept, and a field
        // of a single zero byte gives an empty string.
        assertArrayEquals(new String[]{"a", "", "b"}, Utils.makeStrings(bytes('a', 0x80, '\t', 0, '\t', 'b', '\t')));
        assertEquals(0, Utils.makeStrings(bytes(0, 0x90)).length);
        assertArrayEquals(bytes('a', 'b', 0, 0), Utils.stringToBytes("ab", 4));
        assertArrayEquals(bytes('a', 'b', 0), Utils.stringToBytes("ab"));

        // Index 1 picks the second tab-separated field, read up to a zero byte. Without a closing
        // zero the result is null.
        assertEquals("cd", Utils.bytesToString(bytes('a', 'b', '\t', 'c', 'd', 0), 1));
        assertNull(Utils.bytesToString(bytes('a', 'b', '\t', 'c', 'd'), 1));
        // The expected result leaves out the last byte of an array that has no zero.
        assertEquals("ab", Utils.bytesToString(bytes('a', 'b', 'c')));
        byte[] highBit = bytes('a', 0x80, 'b');
        assertEquals("a", Utils.bytesToString(highBit));
        // The read stops at the byte over 0x7f and writes a zero into the caller's array at that
        // place.
        assertEquals(0, highBit[1]);
        // bytesToString2 reads up to the first zero and returns null when there is none.
        assertEquals("ab", Utils.bytesToString2(bytes('a', 'b', 0, 'c')));
        assertNull(Utils.bytesToString2(bytes('a', 'b')));

        assertEquals(2, Utils.countOccurrences("a,b,c", ","));
        assertTrue(Utils.stringIsBlank(" \t "));
        assertTrue(Utils.stringIsBlank(null));
        // A newline does not count as blank, while spaces and tabs do.
        assertFalse(Utils.stringIsBlank(" \n"));
        // 3725 seconds is 62 minutes and 5 seconds; minutes are not carried into hours.
        assertEquals("62:05", Utils.SecondsToPrettyString(3725));
        assertEquals(4, Utils.getMaximumLineLength("ab\nabcd\na"));
        assertEquals(0, Utils.getMaximumLineLength(""));

        // Each byte becomes two uppercase hex digits and a space, and null gives the text null.
        assertEquals("0A FF ", Utils.bytesToHex(bytes(0x0a, 0xff)));
        assertEquals("null", Utils.bytesToHex(null));
        assertEquals("7E ", Utils.byteToHex((byte) 0x7e));
        // Only the low 16 bits are printed: 0x12345 gives 2345.
        assertEquals("2345 ", Utils.wordToHex(0x12345));
    }

    @Test
    public void coloursGravityPaddingAndGcd() {
        // The bytes are read in blue, green, red order, and in the ARGB form the fourth byte is
        // alpha.
        assertEquals(Color.rgb(30, 20, 10), Utils.bytesToColor(bytes(10, 20, 30), 0));
        assertEquals(Color.argb(40, 30, 20, 10), Utils.bytesToARGBColor(bytes(10, 20, 30, 40), 0));
        // Each channel becomes 255 minus itself (10 becomes 245), and the result is opaque even
        // though the input alpha is 0x80.
        assertEquals(Color.rgb(245, 235, 225), Utils.reverseColor(Color.argb(0x80, 10, 20, 30)));

        assertEquals(Gravity.LEFT | Gravity.BOTTOM, Utils.byteToGravity((byte) 0x20));
        assertEquals(Gravity.CENTER, Utils.byteToGravity((byte) 0x11));
        assertEquals(Gravity.RIGHT | Gravity.TOP, Utils.byteToGravity((byte) 0x0f));

        View view = new View(RuntimeEnvironment.getApplication());
        view.setPadding(1, 2, 3, 4);
        ShapeDrawable background = new ShapeDrawable();
        background.setPadding(10, 20, 30, 40);
        // The new padding is the view's padding plus the drawable's, for example 1 + 10 = 11 on
        // the left.
        Utils.setBackgroundAndKeepPadding(view, background);
        assertSame(background, view.getBackground());
        assertEquals(Arrays.asList(11, 22, 33, 44),
                Arrays.asList(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom()));

        // The gcd of 12, 18 and 24 is 6. A single value gives itself, and an empty list gives 0.
        assertEquals(6, Utils.gcd(Arrays.asList(12, 18, 24)));
        assertEquals(5, Utils.gcd(Collections.singletonList(5)));
        assertEquals(0, Utils.gcd(Collections.<Integer>emptyList()));
    }
}
