package com.privavik.pulse2.common.internal;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * Straightforward first in first out queue of bytes, optimized for plentifully
 * sized byte transactions with infrequent {@link #removeFirst()} operations.
 */
public class SimpleByteQueue {
    /**
     * Queued bytes occupy [startPosition, endPosition). Space freed before startPosition is
     * reclaimed only when compactIfNeeded reallocates.
     */
    private byte[] backingArray;

    private int startPosition;

    private int endPosition;

    public SimpleByteQueue(int initialCapacity) {
        backingArray = new byte[initialCapacity];
        startPosition = 0;
        endPosition = 0;
    }

    public boolean isEmpty() {
        if (size() == 0) {
            return true;
        }

        return false;
    }

    public int removeFirst() {
        if (isEmpty()) {
            return -1;
        }

        // Returns the unsigned byte value, 0..255.
        return backingArray[startPosition++] & 0xFF;
    }

    public int removeFirst(byte[] out, int offset, int length) {
        // This is all-or-nothing: with fewer than length bytes it returns -1 and removes nothing.
        if (size() < length) {
            return -1;
        }

        System.arraycopy(backingArray, startPosition, out, offset, length);
        startPosition += length;

        return length;
    }

    public void add(byte[] bytes) {
        add(bytes, 0, bytes.length);
    }

    public int size() {
        return endPosition - startPosition;
    }

    private void compactIfNeeded(int length) {
        // When the tail has room nothing moves. Otherwise the data is always copied to index 0 of
        // a new array.
        if (endPosition + length <= backingArray.length) {
            return;
        }

        int size = size();

        int requiredCapacity = size + length;
        // For capacity 8, size 2, length 3, the need is 5, so the array stays at 8. For capacity
        // 8, size 6, length 4, the need is 10, so it grows to 20.
        if (requiredCapacity < backingArray.length) {
            requiredCapacity = backingArray.length;
        } else {
            requiredCapacity *= 2;
        }

        byte[] newBackingArray = new byte[requiredCapacity];
        System
                .arraycopy(backingArray, startPosition, newBackingArray, 0,
                        size);
        backingArray = newBackingArray;

        startPosition = 0;
        endPosition = size;
    }

    /**
     * @param bytes
     *            value that would be enqueued
     */
    public void add(byte bytes) {
        compactIfNeeded(1);

        backingArray[endPosition++] = bytes;
    }

    /**
     * @param bytes
     *            values that would be enqueued
     * @param offset
     *            offset into the byte buffer
     * @param length
     *            length of the data to be copied from the byte buffer
     */
    public void add(byte[] bytes, int offset, int length) {
        compactIfNeeded(length);

        System.arraycopy(bytes, offset, backingArray, endPosition, length);
        endPosition += length;
    }

    @Override
    public String toString() {
        // Decodes the queued bytes with the platform default charset.
        return new String(backingArray, startPosition, endPosition
                - startPosition);
    }

    public byte[] process(Cipher cipher, int length)
            throws IllegalBlockSizeException, BadPaddingException {
        // Returns null and consumes nothing when fewer than length bytes are queued.
        if (size() < length) {
            return null;
        }

        byte[] plainText = cipher.doFinal(backingArray, startPosition, length);
        // Bytes are consumed only after doFinal succeeds, so a thrown exception leaves the queue
        // unchanged.
        startPosition += length;

        return plainText;
    }
}
