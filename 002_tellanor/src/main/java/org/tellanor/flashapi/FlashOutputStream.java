/*
 * Encodes Flash file primitives on top of a little-endian stream: whole-byte integers, 16.16 fixed
 * values, strings, colours, rectangles and bit fields packed most significant bit first. Bit
 * writes collect in buffer and bitCount and leave a byte at a time, and flushBuffer pads a partial
 * byte with zero bits. writeString and writeRGB flush first so they start on a byte boundary, and
 * writeRectangle flushes at its end; the plain integer writers do not flush, so callers must.
 * markStart and getLength measure a span of output through the inherited written counter.
 */
package org.tellanor.flashapi;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.OutputStream;

import org.tellanor.util.LittleEndianOutputStream;

/**
 * This class provides facilities for writing a Flash file. 
 */
public class FlashOutputStream extends LittleEndianOutputStream {

    /**
     * Value of written at the last markStart; getLength subtracts it.
     */
    private int startPos = 0;

    private static final double FRACTION = 65536.0;

    /**
     * Current bit buffer. It holds no more than 7 bits.
     */
    private int buffer = 0;

    /**
     * Current bit count in the buffer.
     */
    private int bitCount = 0;

    /**
     * Number of significant bits in each value 0 to 15, indexed by the value; index 0 gives 0.
     */
    private static final int[] BITS_LENGTH;

    static {
        int[] arr = new int[16];
        arr[1] = 1;
        arr[2] = arr[3] = 2;
        arr[4] = arr[5] = arr[6] = arr[7] = 3;
        arr[8] = arr[9] = arr[10] = arr[11] = arr[12] = arr[13] = arr[14] =
            arr[15] = 4;
        BITS_LENGTH = arr;
    }

    /** 
     * Checks bit mask for the given value. This method is analog of 
     * the &amp; operator.
     * 
     * @param value an integer value.
     * @param mask a bit mask. 
     */
    public static final boolean checkMask(int value, int mask) {
        if ((value & mask) != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates a new FlashOutputStream that writes to the given
     * OutputStream.
     */
    public FlashOutputStream(OutputStream out) {
        super(out);
    }

    /**
     * Converts double values to flash fixed double 16:16.
     * @param value a double value.
     * @return a fixed double value as an integer. 
     */
    public static int double2fixed(double value) {
        // Scales by 65536 and truncates toward zero, so 1.5 becomes 98304.
        return (int)(value * FRACTION);
    }

    /**
     * Bits for a signed field: magnitude bits plus one sign bit, so -5 needs 3 + 1 = 4.
     */
    public static int getMinBitsS(int v) {
        if (v < 0) {
            v = -v;
        }
        return getMinBitsU(v) + 1;
    }

    /**
     * Shifts off 16, 8 and 4 bits while higher bits are set, then looks up the last nibble. For
     * 800 (0x320) the 0xff00 test adds 8 and leaves 3, the 0xf0 test fails, and BITS_LENGTH[3]
     * adds 2, giving 10.
     */
    public static int getMinBitsU(int v) {
        int n = 0;
        if ((v & 0xffff0000) != 0) {
            n += 16;
            v >>>= 16;
        }
        if ((v & 0x0000ff00) != 0) {
            n += 8;
            v >>>= 8;
        }
        if ((v & 0x000000f0) != 0) {
            n += 4;
            v >>>= 4;
        }
        n += BITS_LENGTH[v];
        return n;
    }

    /**
     * Largest absolute value of the four, so all rectangle fields share one bit width.
     */
    public static int getMax(int a, int b, int c, int d) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        if (c < 0) {
            c = -c;
        }
        if (d < 0) {
            d = -d;
        }
        return a > b ? (a > c ? (a > d ? a : d) : (c > d ? c : d)) : 
            (b > c ? (b > d ? b : d) : (c > d ? c : d));
    }

    /**
     * Left-aligns the pending bits and pads with zeros: pending 101 becomes the byte 10100000.
     */
    public void flushBuffer() 
        throws IOException {
        if (bitCount > 0) {
            writeUI8(buffer << (8 - bitCount));
            bitCount = 0;
            buffer = 0;
        }        
    }

    public void flush() 
        throws IOException {
        flushBuffer();
        super.flush();
    }

    /**
     * If the masked value fits in the free bits it is appended; otherwise the top of v fills the
     * byte, that byte is written, and the loop goes on with the remaining low bits. With 6 bits
     * pending and len 5, two bits complete a byte and three stay pending.
     */
    public final void writeBits(int v, int len) 
        throws IOException {

        while (true) {
            v &= (1 << len) - 1;
            int free = 8 - bitCount;
            int out = len - free;
            if (out <= 0) {
                buffer = (buffer << len) | v;
                bitCount += len;
                break;
            } else {
                // Can write full buffer
                int bb = (buffer << free) | (v >>> out);
                writeByte(bb);
                len = out;
                buffer = 0;
                bitCount = 0; 
            }
        }
    }

    public final void writeSI8(int v) 
        throws IOException {
        writeByte(v);
    }

    public final void writeSI16(int v) 
        throws IOException {
        writeShort(v);
    }
    
    public final void writeSI32(int v) 
        throws IOException {
        writeInt(v);
    }

    public final void writeUI8(int v) 
        throws IOException {
        writeByte(v);
    }

    public final void writeUI16(int v) 
        throws IOException {
        writeShort(v);        
    }      

    public final void writeUI32(long v) 
        throws IOException {
        OutputStream out = this.out;
        // Writes the low 32 bits straight to the wrapped stream, low byte first, so the count is
        // advanced by hand.
        out.write((int)(v >>> 0) & 0xFF);
        out.write((int)(v >>> 8) & 0xFF);
        out.write((int)(v >>> 16) & 0xFF);
        out.write((int)(v >>> 24) & 0xFF);
        incCount(4);
    }

    public final void writeFixed(double v) 
        throws IOException {
        writeInt(double2fixed(v));
    }

    
    public static int getMax(int a, int b) {
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        return a >= b ? a : b;
    }
    
    public final void writeString(String v) 
        throws IOException {
        // Ends the string with a zero byte.
        flushBuffer();
        writeBytes(v);
        writeByte(0);
    }

    public final void writeRGB(Color v) 
        throws IOException {
        flushBuffer();
        writeByte(v.getRed());
        writeByte(v.getGreen());
        writeByte(v.getBlue());
    }

    public final void writeRGBA(Color v) 
        throws IOException {
        writeRGB(v);
        writeByte(v.getAlpha());
    }

    public final void writeRectangle(Rectangle v)
        throws IOException {
        // Fields go x min, x max, y min, y max. For 800 by 600 at 0,0: 10 bits plus sign gives 11,
        // and 5 + 4 * 11 = 49 bits pad to 7 bytes.
        int l = getMinBitsS(getMax(v.x, v.y, v.x + v.width, v.y + v.height));
        // Nbits
        writeBits(l, 5);
        writeBits(v.x, l);
        writeBits(v.x + v.width, l);
        writeBits(v.y, l);
        writeBits(v.y + v.height, l);
        flushBuffer();
    }

    public final void writeUB1 (boolean b) 
        throws IOException {
        writeBits(b ? 1 : 0, 1);
    }

    public final static int getRectangleLength(Rectangle v) {
        // Length in bits, rounded up to whole bytes as writeRectangle pads: the 49-bit case gives
        // 56.
        return ((5 + (getMinBitsS(getMax(v.x, v.y, v.x + v.width, 
                                         v.y + v.height)) << 2 )) + 7 & 
                ~0x07);
    }

    public final void markStart() {
        startPos = written;
    }

    public final int getLength() {
        return written - startPos;
    }

}
