package com.calvitia.corepositioning.cppObjects.swig;

/** Bytes handed between the core and Java. */
public class ByteArray {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    /** One char per byte, holding the byte's low 8 bits. */
    public CharVector getCharArray() {
        CharVector chars = new CharVector();
        chars.ensureCapacity(bytes.length);
        for (byte b : bytes) {
            chars.add((char) (b & 0xFF));
        }
        return chars;
    }
}
