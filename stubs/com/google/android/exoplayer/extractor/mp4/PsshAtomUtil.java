// Stand-in for ExoPlayer r1.x's PsshAtomUtil: reads the scheme-specific data out of a PSSH box (ISO 23001-7).
package com.google.android.exoplayer.extractor.mp4;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class PsshAtomUtil {

    private static final int TYPE_PSSH = 0x70737368;

    private PsshAtomUtil() {
    }

    /** Returns the data of a PSSH box for the given system, or null if atom is no such box. */
    public static byte[] parseSchemeSpecificData(byte[] atom, UUID uuid) {
        if (atom == null || atom.length < 32) {
            return null;
        }
        ByteBuffer box = ByteBuffer.wrap(atom);
        if (box.getInt() != atom.length || box.getInt() != TYPE_PSSH) {
            return null;
        }
        int version = box.getInt() >>> 24;
        UUID systemId = new UUID(box.getLong(), box.getLong());
        if (!systemId.equals(uuid) || version > 1) {
            return null;
        }
        if (version == 1) {
            box.position(box.position() + 16 * box.getInt());
        }
        int dataSize = box.getInt();
        if (dataSize != box.remaining()) {
            return null;
        }
        byte[] data = new byte[dataSize];
        box.get(data);
        return data;
    }
}
