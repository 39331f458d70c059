// Stand-in for AndroidAsync's DataCallback (not served here): told of data an emitter hands out.
package com.koushikdutta.async.callback;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;

public interface DataCallback {
    void onDataAvailable(DataEmitter emitter, ByteBufferList bb);
}
