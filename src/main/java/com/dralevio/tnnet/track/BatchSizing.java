/*
 * Decides whether a group of movement records is worth sending as one bundled frame, by comparing
 * VarInt sizes plus a fixed 19-byte frame overhead with sending the records singly or with the
 * compression threshold.
 */
package com.dralevio.tnnet.track;

/** Pure bundle threshold model. */
final class BatchSizing {
    private BatchSizing() {
    }

    /**
     * Byte length of value as a VarInt at 7 bits per byte. For example, 127 takes 1 byte and 300
     * takes 2; negative values always take the full 5.
     */
    static int varIntBytes(int value) {
        if (value < 0) {
            return 5;
        }
        int bytes = 1;
        int remaining = value;
        while ((remaining >>>= 7) != 0) {
            bytes++;
        }
        return bytes;
    }

    /** Record body plus the record-count VarInt and the 19-byte frame. */
    static int rawBytes(int records, int recordBytes) {
        return 19 + varIntBytes(records) + recordBytes;
    }

    /**
     * With compression enabled, batch only at or above the compression threshold; otherwise batch
     * only when the raw frame plus its length VarInt is smaller than the records sent one by one.
     */
    static boolean shouldBatch(int records, int recordBytes, int compressionThreshold, int minRecords,
                               int minBytes) {
        // A bundle always needs at least two records, whatever minRecords says.
        if (recordBytes < 0 || records < Math.max(2, minRecords)) return false;
        int raw = rawBytes(records, recordBytes);
        if (raw < minBytes) return false;
        if (compressionThreshold >= 0) return raw >= compressionThreshold;
        int padded = raw + varIntBytes(raw);
        // With 10 records totalling 200 bytes, raw is 19 + 1 + 200 = 220 and padded is 222. That
        // is not below 210, so batching is refused.
        return padded < recordBytes + records;
    }
}
