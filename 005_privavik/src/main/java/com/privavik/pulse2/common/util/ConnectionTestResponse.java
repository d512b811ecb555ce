/*
 * Carries a connection-test message of four fields (header, ping, checksum and data) and
 * serialises them with DataOutputStream and DataInputStream in that fixed order. The public
 * constructor stamps DEFAULT_HEADER and computes a CRC32 of the data's UTF-8 bytes. read rebuilds
 * an instance through the private constructor and keeps whatever header and checksum arrived. A
 * receiver can therefore compare getChecksum, the sent value, with getDataCRC, which is recomputed
 * from the data that was received.
 */
package com.privavik.pulse2.common.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.CRC32;

public class ConnectionTestResponse {
    public static final String DEFAULT_HEADER = "PULSE";

    private final String ping;
    private final long checksum;
    private final String data;
    private final String header;
    
    public ConnectionTestResponse( String ping, String data) {
        this(DEFAULT_HEADER, ping, calculateCRC(data), data);
    }

    private ConnectionTestResponse( String header, String ping, long checksum, String data) {
        this.header = header;
        this.ping = ping;
        this.checksum = checksum;
        this.data = data;
    }
    
    /**
     * Fields are read in exactly the order write emits them, and the checksum is taken as received
     * rather than recomputed. readUTF expects the two-byte length prefix that writeUTF produces,
     * so only streams written by write parse correctly.
     */
    public static ConnectionTestResponse read(InputStream source) throws IOException {
        DataInputStream dis = new DataInputStream(source);
        String header, ping, data;
        long checksum;

        header = dis.readUTF();
        
        ping = dis.readUTF();
        checksum = dis.readLong();
        data = dis.readUTF();
        
        return new ConnectionTestResponse( header, ping, checksum, data);
    }

    /**
     * The wrapper is flushed but not closed, so the caller's stream stays open for further use.
     * writeUTF throws NullPointerException on a null ping or data, and UTFDataFormatException if a
     * string's encoded form exceeds 65535 bytes.
     */
    public void write(OutputStream target) throws IOException {
        DataOutputStream dos = new DataOutputStream(target);

        dos.writeUTF(header);
        dos.writeUTF(ping);
        dos.writeLong(checksum);
        dos.writeUTF(data);
        dos.flush();
    }

    /**
     * Null data yields 0 without touching CRC32. Otherwise the value is the unsigned 32-bit CRC
     * held in a long.
     */
    private static long calculateCRC(String aString) {
    	if( aString == null) return 0;
    	
        CRC32 crc = new CRC32();
        try {
			crc.update(aString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException("Could not convert a string to UTF-8 bytes", e);
		}
        return crc.getValue();
    }
    
    public String getPing() {
        return ping;
    }

    public long getChecksum() {
        return checksum;
    }

    public String getData() {
        return data;
    }

    public String getHeader() {
        return header;
    }

    /**
     * Calculate the current data CRC
     */
    public long getDataCRC() {
        return calculateCRC(getData());
    }
}
