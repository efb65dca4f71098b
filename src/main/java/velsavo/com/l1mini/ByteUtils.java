/*
 * Converts between an int and four big-endian bytes at a given offset, as used in frame headers.
 */
package velsavo.com.l1mini;

public class ByteUtils {
    // big-endian
    public static int readInt(byte[] bytes,int offset){
        int temp1, temp2, temp3, temp4;
        // byte转int时会符号扩展, & 0xff 可以避免.
        temp1 = (bytes[offset] & 0xff) << 24;//left shift 24bits.
        temp2 = (bytes[offset+1] & 0xff) << 16;//left shift 16bits.
        temp3 = (bytes[offset+2] & 0xff) << 8;//left shift 8bits.
        temp4 = bytes[offset+3] & 0xff;//left shift 0bits.
        // For example, bytes 00 00 01 02 give 258, and a first byte of 0x80 or more gives a
        // negative int; writeInt(258, ...) writes the same four bytes back.
        return temp1 | temp2 | temp3 | temp4;
    }

    // big-endian
    public static void writeInt(int i,byte[] bytes,int offset){
        bytes[offset+3] = (byte) (i & 0xff);
        bytes[offset+2] = (byte) ((i >> 8) & 0xff);
        bytes[offset+1] = (byte) ((i >> 16) & 0xff);
        bytes[offset] = (byte) (i >> 24 & 0xff);

    }
}
