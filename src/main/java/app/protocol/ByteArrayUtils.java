/*
 * Copies a sub-range of a byte array after clamping the bounds, so out-of-range indices give a
 * shorter or empty copy instead of an exception.
 */
package app.protocol;

import java.lang.reflect.Array;

public abstract class ByteArrayUtils {

    /**
     * Example: for length 5, start -2 and end 9 clamp to 0 and 5, and all 5 bytes are copied.
     * Start 4 with end 2 gives length -2 and an empty array. A null array throws.
     */
    public static byte[] copyOfRange(byte[] original, int start, int end) {
        if (start < 0) {
            start = 0;
        }
        int originalLength = Array.getLength(original);
        if (end > originalLength) {
            end = originalLength;
        }
        int resultLength = end - start;
        // The component type is always byte here, so the reflective allocation yields a byte[] and
        // the cast holds.
        Class<?> componentType = original.getClass().getComponentType();
        byte[] copy;
        if (resultLength <= 0) {
            copy = (byte[]) Array.newInstance(componentType, 0);
        } else {
            copy = (byte[]) Array.newInstance(componentType, resultLength);
            System.arraycopy(original, start, copy, 0, resultLength);
        }
        return copy;
    }
}
