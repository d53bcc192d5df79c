/*
 * Hands out increasing sequence numbers that survive restarts by keeping the last one in an 8-byte
 * memory-mapped file named after the process, e.g. process com.a:b uses com_a-b_seq_num.txt. The
 * file is mapped on the first call; if mapping fails, the numbers come from an in-memory counter
 * instead.
 */
package app.core;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * @see FileChannel#map(FileChannel.MapMode, long, long)
 */
public class SeqNumberStore {

    public static String seqFileSuffix = "_seq_num.txt";

    public MappedByteBuffer mappedBuffer;
    public long lastSeq = 0;

    public long nextSeqNumber() {
        if (mappedBuffer == null) {
            try {
                String fileName = ProcessUtil.getProcessName().replace(".", "_")
                        .replace(":", "-");
                fileName += seqFileSuffix;
                File file = new File(StorageDirs.getDataDir(), fileName);
                boolean exist = file.exists();
                if (!exist) {
                    file.createNewFile();
                }
                try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
                    mappedBuffer = raf.getChannel()
                            .map(FileChannel.MapMode.READ_WRITE, 0, 8);
                }
                if (!exist) {
                    mappedBuffer.putLong(0, 0);
                    // a freshly created file starts the sequence at 0
                    return 0;
                }
            } catch (Throwable t) {
                InternalLog.error(LogTags.MAIN, "prepare seq_number fail.", t);
            }
        }
        if (mappedBuffer != null) {
            // Reads the stored value and writes back the next one, e.g. stored 41 gives 42, which
            // is both stored and returned.
            lastSeq = mappedBuffer.getLong(0);
            mappedBuffer.putLong(0, ++lastSeq);
            return lastSeq;
        }
        // The fallback returns the value before incrementing, so it starts at 0.
        return lastSeq++;
    }

    public static class Holder {
        public static final SeqNumberStore INSTANCE = new SeqNumberStore();
    }
}
