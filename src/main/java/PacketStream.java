/*
 * Wraps a connected socket's input and output streams behind the blocking reads and the flushed
 * writes that PacketStream2 builds on. After close, reads return 0 or leave the buffer untouched
 * and sends are dropped, so callers carry on without an error.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The socket side of PacketStream2: reads incoming bytes from the socket and sends the framed
 * packets to it.
 */
public class PacketStream extends PacketStream2 {

    public int revision;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Set only by close and checked before every read and send, so later calls never touch the
     * closed socket.
     */
    private boolean closed;

    public PacketStream(Socket socket, LoaderApplet applet) throws IOException {
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    public void close() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Whether incoming bytes are waiting to be read.
     */
    public boolean hasData() {
        try {
            return available() > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public int readByte() throws IOException {
        if (closed) {
            return 0;
        }
        int value = in.read();
        // read gives -1 at end of stream, and that becomes an exception so a dropped connection is
        // never returned as a byte value.
        if (value < 0) {
            throw new IOException("connection closed");
        }
        return value;
    }

    public int available() throws IOException {
        if (closed) {
            return 0;
        }
        return in.available();
    }

    public void readChunk(int count, int offset, byte[] dst) throws IOException {
        if (closed) {
            return;
        }
        int done = 0;
        // InputStream.read may deliver fewer bytes than asked, so this repeats until count bytes
        // fill dst from offset on.
        while (done < count) {
            int n = in.read(dst, offset + done, count - done);
            if (n <= 0) {
                throw new IOException("connection closed");
            }
            done += n;
        }
    }

    public void send(byte[] data, int offset, int length) throws IOException {
        if (!closed) {
            out.write(data, offset, length);
            // Flushed on each call so every packet leaves at once.
            out.flush();
        }
    }
}
