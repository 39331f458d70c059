// Stand-in for AndroidAsync's ByteBufferList (com.koushikdutta.async, not served here): the bytes of a binary
// websocket message.
package com.koushikdutta.async;

public class ByteBufferList {

    private final byte[] bytes;

    public ByteBufferList(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getAllByteArray() {
        return bytes;
    }
}
