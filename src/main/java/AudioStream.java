/*
 * Feeds audio bytes to the sun.audio player: the constructor registers the stream, setBuffer
 * points it at a byte slice, and read copies from that slice, padding with -1 once exhausted and
 * always reporting len bytes.
 */
import java.io.InputStream;

import sun.audio.AudioPlayer;

public class AudioStream extends InputStream {

	byte[] buffer;
	int position;
	int limit;

	public AudioStream() {
		AudioPlayer.player.start(this);
	}

	public final void stop() {
		AudioPlayer.player.stop(this);
	}

	public final synchronized void setBuffer(byte[] buffer, int offset, int length) {
		this.buffer = buffer;
		position = offset;
		limit = offset + length;
	}

	public final synchronized int read(byte[] data, int off, int len) {
		for(int k = 0; k < len; k++) {
			if(position < limit) {
				data[off + k] = buffer[position++];
			} else {
				data[off + k] = -1;
			}
		}

		return len;
	}

	public final int read() {
		byte data[] = new byte[1];
		read(data, 0, 1);
		return data[0] & 0xff;
	}
}
