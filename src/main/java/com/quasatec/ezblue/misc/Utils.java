/*
 * Static helpers used across the app to turn raw bytes into numbers, strings, colors, hex text and
 * view gravity, and to turn values back into bytes. Multi-byte readers come in little-endian
 * (MakeNN) and big-endian (MakeNNBE) pairs. They build values from unsignedByte and do no bounds
 * checks, so callers must supply enough bytes after the index. The string helpers treat zero bytes
 * as terminators and tab bytes as field separators, and several of them drop or stop at bytes with
 * the high bit set. Apart from the read-only hex digit table, no method keeps state.
 */
package com.quasatec.ezblue.misc;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.List;

public class Utils {

    /**
     * Maps a nibble (0 to 15) to its uppercase hex digit; bytesToHex, byteToHex and wordToHex all
     * index it with v >>> 4 and v & 0x0F.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();


    public static int unsignedByte(byte b) {
        // Masking undoes sign extension, so (byte)0xF0, which is -16, becomes 240; the result is
        // always in 0..255.
        return b & 0xFF;
    }

    public static boolean bitTest(byte b, int index) {
        // Masking first means indices 8 to 31 are always false for a byte, whereas a sign-extended
        // negative byte would have those bits set.
        return bitTest(unsignedByte(b), index);
    }

    public static boolean bitTest(int b, int index) {
        // Index 0 is the least significant bit; for example, bitTest(0x08, 3) is true.
        int bit = 1 << index;
        return (b & bit) == bit;
    }

    /**
     * A bit value of 1 sets the bit and any other value clears it; for example, setBit(0x00, 1, 3)
     * gives 0x08 and setBit(0x0F, 0, 0) gives 0x0E.
     */
    public static byte setBit(byte b, int bit, int index) { return(bit == 1 ? (byte)(b | (1 << index)) : (byte)(b & (~(1 << index))));}

    public static byte intToByte(int x) {
        // Returns the low 8 bits, because element 0 of the little-endian array is the least
        // significant byte; 0x1234 gives 0x34.
        return intToByteArray(x, 1, false)[0];
    }

    public static byte[] intToByteArray(final int value, final int digitCount, boolean big) {

        //	integer (32-bit 2's complement), byte order chosen by big
        byte[] result = big?ByteBuffer.allocate(4).order(ByteOrder.BIG_ENDIAN).putInt(value).array():ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array();
        // The array is always 4 bytes long. In big-endian mode a digitCount of 1 to 3 moves the
        // low-order bytes to the front and zeroes the tail, so 0x00123456 with digitCount 2 gives
        // 34 56 00 00. Little-endian mode ignores digitCount, and so does big-endian mode for any
        // other count.
        if(big) {
            switch(digitCount) {
                case 1:
                    result[0] = result[3];
                    result[3] = 0;
                    break;
                case 2:
                    result[0] = result[2];
                    result[1] = result[3];
                    result[2] = 0;
                    result[3] = 0;
                    break;
                case 3:
                    result[0] = result[1];
                    result[1] = result[2];
                    result[2] = result[3];
                    result[3] = 0;
                    break;
            }
        }
        return result;
    }

    public static byte[] valueToByteArray(final int value, final int digitCount) {
        // The little-endian bytes are taken in order, so 0x010203 with digitCount 2 gives 03 02; a
        // digitCount above 4 runs past the 4-byte array and throws.
        byte[] x = intToByteArray(value, digitCount, false);
        byte[] result = new byte[digitCount];
        for(int i = 0; i < digitCount; ++i)
            result[i] = x[i];
        return result;
    }

    public static byte[] timeToByteArray() {
        // Unix time in whole seconds as 8 little-endian bytes; arrayToTime reads this layout back.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(System.currentTimeMillis()/1000).array();
    }


    public static int Make32(final byte[] buffer, final int index) {
        // Little-endian; values with the top byte at 0x80 or above overflow int and come out
        // negative, so FF FF FF FF gives -1.
        return unsignedByte(buffer[index])
                + unsignedByte(buffer[index+1])*256
                + unsignedByte(buffer[index+2])*65536
                + unsignedByte(buffer[index+3])*16777216;
    }

    public static int Make32BE(final byte[] buffer, final int index) {
        return unsignedByte(buffer[index+3])
                + unsignedByte(buffer[index+2])*256
                + unsignedByte(buffer[index+1])*65536
                + unsignedByte(buffer[index])*16777216;
    }

    public static int Make24(final byte[] buffer, final int index) {
        // Little-endian 24-bit read, giving 0..16777215.
        return unsignedByte(buffer[index])
                + unsignedByte(buffer[index+1])*256
                + unsignedByte(buffer[index+2])*65536;
    }

    public static int Make24BE(final byte[] buffer, final int index) {
        return unsignedByte(buffer[index+2])
                + unsignedByte(buffer[index+1])*256
                + unsignedByte(buffer[index])*65536;
    }

    public static int Make16(final byte[] buffer, final int index) {
        // Little-endian; bytes 34 12 give 0x1234.
        return unsignedByte(buffer[index])
                + unsignedByte(buffer[index+1])*256;
    }

    public static int[] makeIP(final byte[] buffer, final int index) {
        int[] result = new int[4];
        for(int i = 0; i < 4; ++i)
            result[i] = unsignedByte(buffer[index+i]);
        return result;
    }

    public static int Make16BE(final byte[] buffer, final int index) {
        return unsignedByte(buffer[index+1])
                + unsignedByte(buffer[index])*256;
    }

    public static String[] makeStrings(final byte[] buffer) {
        String result = "";
        for(int i = 0; i < buffer.length; ++i) {
            // Bytes with the high bit set are mapped to 0 and then skipped along with real zero
            // bytes, so only 7-bit characters survive.
            char c = (buffer[i] & 0x80) != 0?0:(char)buffer[i];
            if (c != 0)
                result += c;
        }
        if(result.isEmpty())
            return new String[0];
        // String.split drops trailing empty fields but keeps inner ones, so "a\t\tb" gives three
        // elements and "a\t" gives one.
        return result.split("\t");
    }

    public static void CopyBytes(byte[] dest, int dest_index, byte[] src, int src_index, int byte_count) {
        // Copies front to back one byte at a time; a count of zero or less copies nothing.
        while (byte_count > 0) {
            dest[dest_index] = src[src_index];
            --byte_count;
            ++src_index;
            ++dest_index;
        }
    }


    public static byte[] stringToBytes(String s, int strlen) {
        CharsetEncoder encoder = Charset.forName("ISO-8859-1").newEncoder();
        byte[] result = new byte[strlen];
        // The encoder stops at the first character it cannot fit or cannot map to ISO-8859-1 and
        // reports this in its result rather than throwing, so later characters are dropped and the
        // unused tail stays zero.
        encoder.encode(CharBuffer.wrap(s), ByteBuffer.wrap(result), true);
        return result;
    }

    public static byte[] stringToBytes(String s) {
        // One extra byte leaves at least one trailing zero as a terminator.
        return stringToBytes(s, s.length()+1);
    }

    public static int countOccurrences(String str, String substr) {
        int l = str.length();
        String temp = str.replace(substr, "");
        // The result is the number of characters removed, which equals occurrences times substr
        // length; for example, ("abab", "ab") gives 4 and an empty substr gives 0.
        return l - temp.length();
    }

    public static boolean stringIsBlank(CharSequence cs) {
        if(cs == null)
            return true;
        for(int i = 0, n = cs.length(); i < n; ++i) {
            char c = cs.charAt(i);
            // Characters outside printable ASCII, such as tabs, are ignored, so " \t " counts as
            // blank. CR and LF are treated as printable and are not spaces, so "\n" is not blank.
            if(!Utils.isPrintableAscii(c))
                continue;

            if(c != ' ')
                return false;
        }

        return true;
    }

    public static boolean isPrintableAscii(char c) {
        return (' ' <= c && c <= '~') || (c == '\r') || (c == '\n');
    }

    public static String bytesToString(byte[] buf, int skip_delims) {
        int first, len=0;
        // Advances past skip_delims tab bytes; if there are too few tabs, or skip_delims is
        // negative, first reaches the end and the method returns null.
        for(first = 0; first < buf.length && skip_delims != 0; ++first) {
            if(buf[first] == 9)
                --skip_delims;
        }
        while(first+len < buf.length && buf[first+len] != 0x09 && buf[first+len] != 0x00)
            ++len;
        // A field not ended by a tab or zero before the buffer ends yields null; for example,
        // "ab\tcd\0" with skip 1 gives "cd".
        if(first+len >= buf.length)
            return null;
        return new String(buf, first, len);
    }

    public static String bytesToString(byte[] buf) {
        int last;
        for(last = 0; last < buf.length; ++last) {
            // Scanning stops at the first zero byte or the first byte with the high bit set.
            if(buf[last] == 0 || (buf[last] & 0x80) != 0)
                break;
        }

        if(last < buf.length && (buf[last] & 0x80) != 0)
            buf[last] = 0;

        // no terminator found: terminate in the last byte
        if(last == buf.length) {
            // This also changes the caller's buffer and drops its last character: {'a','b','c'}
            // gives "ab". An empty buffer throws here.
            buf[buf.length-1] = 0;
            --last;
        }

        return new String(buf, 0, last);
    }


    public static String bytesToString2(byte[] buf) {
        int last;
        for(last = 0; last < buf.length; ++last) {
            if(buf[last] == 0)
                break;
        }

        // Unlike bytesToString, this returns null instead of altering the buffer when no zero byte
        // is present.
        if(last >= buf.length)
            return null;
        return new String(buf, 0, last);
    }


    public static String SecondsToPrettyString(int seconds) {
        // Minutes are not capped at 59, so 3725 seconds gives "62:05".
        return String.format("%02d", seconds/60)
                + ":"
                + String.format("%02d", seconds%60);
    }

    public static Long arrayToTime(byte[] temp, int offset) {
        byte[] longb = new byte[8];
        for (int i=0;i<8;++i){
            // Needs 8 bytes from offset onward and reads them little-endian, matching
            // timeToByteArray.
            longb[i]=temp[i+offset];
        }
        return ByteBuffer.wrap(longb).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    public static int gcd(List<Integer> input) {
        int result = 0;
        // Folding from 0 works because gcd(0, x) is x: for [12, 18, 8], the steps give 12, then 6,
        // then 2. A single element is returned as is, and an empty list gives 0.
        if(input.size() > 1) {
            for (Integer next : input) {
                result = gcd(result, next);
            }
        }
        else if(input.size() == 1) {
            result = input.get(0);
        }
        return result;
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm, recursing on the remainder until it is zero.
        return b == 0 ? a : gcd(b, a % b);
    }

    public static int bytesToColor(final byte[] bytes, int index) {
        // The bytes are in blue, green, red order starting at index, and the result is fully
        // opaque.
        return Color.rgb(Utils.unsignedByte(bytes[index+2]), Utils.unsignedByte(bytes[index+1]), Utils.unsignedByte(bytes[index]));
    }

    public static int bytesToARGBColor(final byte[] bytes, int index) {
        // The bytes are in blue, green, red, alpha order starting at index.
        return Color.argb(Utils.unsignedByte(bytes[index+3]), Utils.unsignedByte(bytes[index+2]), Utils.unsignedByte(bytes[index+1]), Utils.unsignedByte(bytes[index]));
    }


    public static String bytesToHex(byte[] bytes) {
        if(bytes == null)
            return "null";
        char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            // Every byte, including the last, is followed by a space, so {0x0A, 0xFF} gives "0A FF
            // ".
            hexChars[j * 3 + 2] = ' ';
        }
        return new String(hexChars);
    }

    //  This function does not have any error handling
    public static String byteToHex(byte b) {

        char[] hexChars = new char[3];
        int v = b & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        hexChars[2] = ' ';
        return new String(hexChars);
    }

    //  This function does not have any error handling
    public static String wordToHex(int w) {

        char[] hexChars = new char[5];
        int v;
        // Only the low 16 bits are shown, so 0x12345 gives "2345 ".
        v = (w&0xFF00) >> 8;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        v = (w&0xFF);
        hexChars[2] = hexArray[v >>> 4];
        hexChars[3] = hexArray[v & 0x0F];
        hexChars[4] = ' ';
        return new String(hexChars);
    }

    public static int reverseColor(int color) {
        // Each RGB channel is inverted, and the result is always opaque whatever the input alpha.
        return Color.rgb(255-Color.red(color), 255-Color.green(color), 255-Color.blue(color));
    }

    public static void setBackgroundAndKeepPadding(View view, Drawable background){
        Rect padding = new Rect();
        background.getPadding(padding);
        // The view's padding is read before the background is set, because setting a drawable with
        // padding can reset the view's own padding.
        int top = padding.top + view.getPaddingTop();
        int left = padding.left + view.getPaddingLeft();
        int right = padding.right + view.getPaddingRight();
        int bottom = padding.bottom + view.getPaddingBottom();
        view.setBackgroundDrawable(background);
        view.setPadding(left, top, right, bottom);
    }

    public static int getMaximumLineLength(final String s) {
        int max= 0;
        // Line lengths include any trailing '\r'; an empty string gives 0.
        String[] lines = s.split("\n");
        for(int i = 0; i < lines.length; ++i)
            if(lines[i].length() > max)
                max = lines[i].length();
        return max;
    }

    public static int byteToGravity(byte b) {
        int grav = 0;
        // The low nibble picks the horizontal alignment (0 left, 1 center, anything else right),
        // and the high nibble picks the vertical one in the same way with top and bottom; for
        // example, 0x21 gives CENTER_HORIZONTAL | BOTTOM.
        switch(unsignedByte(b)&0x0F) {
            case 0:
                grav |= Gravity.LEFT;
                break;
            case 1:
                grav |= Gravity.CENTER_HORIZONTAL;
                break;
            default:
                grav |= Gravity.RIGHT;
                break;
        }
        switch((unsignedByte(b)>>4)&0x0F) {
            case 0:
                grav |= Gravity.TOP;
                break;
            case 1:
                grav |= Gravity.CENTER_VERTICAL;
                break;
            default:
                grav |= Gravity.BOTTOM;
                break;
        }
        return grav;
    }
}
