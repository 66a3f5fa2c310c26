/*
 * Stores a 24-byte binary file header of four values and round-trips it through a file. read and
 * write use the same order: version int, count int, timestamp long, size long, in the big-endian
 * form of DataInputStream and DataOutputStream. equals and hashCode both cover all four fields, so
 * a header read back from a file equals the header that wrote it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public final class CacheFileHeader {
    public final int count;
    public final long size;
    public final long timestamp;
    public final int version;

    public CacheFileHeader(int version, int count, long timestamp, long size) {
        this.version = version;
        this.count = count;
        this.timestamp = timestamp;
        this.size = size;
    }

    public static CacheFileHeader read(File file) throws IOException {
        try (DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file))) {
            // Java evaluates arguments left to right, so the reads run in file order and match the
            // constructor's parameter order; a file shorter than 24 bytes makes a read throw
            // EOFException.
            return new CacheFileHeader(dataInputStream.readInt(), dataInputStream.readInt(), dataInputStream.readLong(), dataInputStream.readLong());
        }
    }

    public final void write(File file) throws IOException {
        // The boolean result of delete is not checked; FileOutputStream then creates the file or
        // truncates an existing one.
        file.delete();
        try (DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file))) {
            dataOutputStream.writeInt(this.version);
            dataOutputStream.writeInt(this.count);
            dataOutputStream.writeLong(this.timestamp);
            dataOutputStream.writeLong(this.size);
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && (obj instanceof CacheFileHeader)) {
            CacheFileHeader cacheFileHeader = (CacheFileHeader) obj;
            if (this.count == cacheFileHeader.count && this.timestamp == cacheFileHeader.timestamp && this.version == cacheFileHeader.version && this.size == cacheFileHeader.size) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal headers give equal hashes.
        return Objects.hash(Integer.valueOf(this.count), Long.valueOf(this.timestamp), Integer.valueOf(this.version), Long.valueOf(this.size));
    }
}
