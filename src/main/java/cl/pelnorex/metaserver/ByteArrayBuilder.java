/*
 * Collects bytes written to an OutputStream in a growable in-memory array. Each write calls
 * ensureCapacity first, which calls grow only when the array is too small. toByteArray copies the
 * filled part, and toString decodes it with the platform charset.
 */
package cl.pelnorex.metaserver;

import java.io.OutputStream;
import java.util.Arrays;

final class ByteArrayBuilder
extends OutputStream
{
    /**
     * Only the first count bytes hold data; the rest is spare capacity.
     */
    private byte[] buffer; // holds bytes written
    
    private int count; // holds number of bytes written
    
    ByteArrayBuilder(int initialSize)
    {
        super();
        if (initialSize < 0)
            throw new IllegalArgumentException("Negative initial size: " + initialSize);
        buffer = new byte[initialSize];
    }

    /**
     * Creates an empty ByteArrayBuilder with an initial buffer size of thirty-two (32) bytes.
     */
    ByteArrayBuilder() {
        this(32);
    }

    /**
     * Only the low eight bits of b are stored; for example 0x141 is written as 0x41.
     */
    public final void write(int b){
        int newcount = count + 1;
        ensureCapacity(newcount);
        buffer[count] = (byte) b;
        count = newcount;
    }
    
    public final void write(byte[] bytes, int offset, int length) {
        // Bounds are checked before anything is copied, so a bad range leaves the builder
        // unchanged.
        if ((offset < 0) || (offset > bytes.length) || (length < 0) ||
            ((offset + length) - bytes.length > 0)) {
            throw new IndexOutOfBoundsException();
        }
        ensureCapacity(count + length);
        System.arraycopy(bytes, offset, buffer, count, length);
        count += length;
    }

    public final String toString() {
        return new String(buffer, 0, count);
    }

    public final void close() {
        // no-op
    }
    
    public final byte[] toByteArray() {
        return Arrays.copyOf(buffer, count);
    }
    
    private void ensureCapacity(int minimumCapacity) {
        // The difference form still calls grow when count plus length overflowed to a negative
        // value, and hugeCapacity then throws OutOfMemoryError.
        if (minimumCapacity - buffer.length > 0)
            grow(minimumCapacity);
    }

    private void grow(int minCapacity) {
        int oldCapacity = buffer.length;
        // Doubles the capacity, for example from 32 to 64, but one write needing 100 bytes gets
        // exactly 100.
        int newCapacity = oldCapacity << 1;
        if (newCapacity - minCapacity < 0)
            newCapacity = minCapacity;
        if (newCapacity - 2147483639 > 0)
            newCapacity = hugeCapacity(minCapacity);
        buffer = Arrays.copyOf(buffer, newCapacity);
    }

    private static int hugeCapacity(int minCapacity) {
        if (minCapacity < 0)
            throw new OutOfMemoryError();
        // Requests above 2147483639 get Integer.MAX_VALUE.
        return (minCapacity > 2147483639) ?
            Integer.MAX_VALUE :
            2147483639;
    }
}
