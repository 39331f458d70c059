/*
 * Base for writable units that report a name, a byte length and write themselves to a
 * DataOutputStream; name stays null unless a subclass sets the protected field.
 */
package com.welvelia.android.connection;

import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Packet {

    public Packet() {
        super();
    }

    public String getName() {
        return this.name;
    }

    public abstract long getLength();

    public abstract void writeTo(DataOutputStream dataoutputstream) throws IOException;

    protected String name;
}
