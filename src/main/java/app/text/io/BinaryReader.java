/*
 * Reads little-endian numbers and raw bytes from a file opened with open(), which must come before
 * any other call because every read goes through raf.
 */
package app.text.io;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class BinaryReader {

    public File file;
    public RandomAccessFile raf = null;

    public BinaryReader() {
    }

    public void readBytes(byte[] buf) throws IOException {
        raf.readFully(buf, 0, buf.length);
    }

    public void open(String filename) throws FileNotFoundException {
        file = new File(filename);
        raf = null;
        raf = new RandomAccessFile(filename, "r");
    }

    public int readShort() throws IOException {
        int b1 = readByte();
        int b2 = readByte();

        // Low byte first; the short cast sign-extends, so bytes FF FF give -1.
        return (short) ((b1 << 0) + (b2 << 8));
    }

    public int readInt() throws IOException {
        int b1 = readByte();
        int b2 = readByte();
        int b3 = readByte();
        int b4 = readByte();

        // Same little-endian order as readIntLE, but with no end-of-file check.
        return ((b1 << 0) + (b2 << 8) + (b3 << 16) + (b4 << 24));
    }

    public int readUnsignedShortLE() throws IOException {
        int b1 = readByte();
        int b2 = readByte();

        // Same byte order without the cast, so FF FF gives 65535.
        return b2 << 8 | b1;
    }

    public int readIntLE() throws IOException {
        int ch1 = readByte();
        int ch2 = readByte();
        int ch3 = readByte();
        int ch4 = readByte();
        // read() returns -1 at end of file, which makes the OR negative and ends in EOFException.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }

    public int readByte() throws IOException {
        return raf.read();
    }

    public void seek(int filePosition) throws IOException {
        raf.seek(filePosition);
    }

    public int getPosition() throws IOException {
        return (int) raf.getFilePointer();
    }
}
