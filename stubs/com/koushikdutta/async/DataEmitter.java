// Stand-in for AndroidAsync's DataEmitter (com.koushikdutta.async, not served here): what hands out data.
package com.koushikdutta.async;

public interface DataEmitter {
}
