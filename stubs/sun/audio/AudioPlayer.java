package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * Stand-in for the JDK's old audio player, gone since JDK 9. A daemon thread pulls 8000 bytes a
 * second (8 kHz mu-law) from each started stream and writes them to a sound line when one
 * opens, else drops them.
 */
public class AudioPlayer implements Runnable {

    public static final AudioPlayer player = new AudioPlayer();

    private final List<InputStream> streams = new CopyOnWriteArrayList<InputStream>();
    private SourceDataLine line;

    private AudioPlayer() {
        try {
            line = AudioSystem.getSourceDataLine(new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false));
            line.open();
            line.start();
        } catch (Exception | LinkageError e) {
            line = null;
        }
        Thread thread = new Thread(this, "AudioPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    public void start(InputStream stream) {
        streams.add(stream);
    }

    public void stop(InputStream stream) {
        streams.remove(stream);
    }

    public void run() {
        byte[] chunk = new byte[800];
        while (true) {
            for (InputStream stream : streams) {
                try {
                    int n = stream.read(chunk, 0, chunk.length);
                    if (n > 0 && line != null) {
                        line.write(chunk, 0, n);
                    }
                } catch (IOException e) {
                    streams.remove(stream);
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
