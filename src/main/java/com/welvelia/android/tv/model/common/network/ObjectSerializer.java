package com.welvelia.android.tv.model.common.network;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Turns serializable objects into Base64 strings that can be stored in preferences, and back.
 */
public final class ObjectSerializer {

    private ObjectSerializer() {
    }

    /**
     * @throws IOException when the object or one it holds is not serializable
     */
    public static String serialize(final Object object) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(object);
        }
        return encode(bytes.toByteArray());
    }

    /**
     * @throws IllegalArgumentException when the string is not Base64
     * @throws IOException when the bytes are not a serialized object
     * @throws ClassNotFoundException when the object's class is unknown
     */
    public static Object deserialize(final String serialized) throws IOException, ClassNotFoundException {
        final byte[] bytes = Base64.decode(serialized, Base64.NO_WRAP);
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return in.readObject();
        }
    }

    public static String encode(final byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
