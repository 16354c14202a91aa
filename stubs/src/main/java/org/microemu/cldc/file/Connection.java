/*
 * Stand-in for the Siemens phone: its "file://name" connections, on the phone folder of com.siemens.mp.io.File.
 * An input stream holds the whole file in memory, so reset() goes back to the start and available() is what is
 * left; an output stream writes the file.
 */
package org.microemu.cldc.file;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, StreamConnection {

    private java.io.File file;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        Connection c = new Connection();
        c.file = com.siemens.mp.io.File.toFile(name.substring(name.indexOf("://") + 3));
        return c;
    }

    public InputStream openInputStream() throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            new DataInputStream(in).readFully(data);
            return new ByteArrayInputStream(data);
        } finally {
            in.close();
        }
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        return new FileOutputStream(file);
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
    }
}
