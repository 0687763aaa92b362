/*
 * Hosts a subclass's game inside a browser applet or inside a GameFrame window. A worker thread
 * first draws a logo and progress bar while onLoad() runs, then loops, calling onTick() a variable
 * number of times and onFrame() once per pass, pacing itself from timestamps of recent passes. AWT
 * event callbacks write held-key flags, mouse position and button, and typed text into public
 * fields for the subclass to read; the callbacks and the tick and frame hooks are synchronized on
 * the applet. The state field drives shutdown, and resources arrive through ArchiveReader as a
 * 6-byte size header and a body that is decompressed when the two sizes differ.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

// Applet shell. Loads resources behind a progress bar, runs the update loop and
// tracks keyboard and mouse input.
public class LoaderApplet extends Applet implements Runnable {
    private int width;
    private int height;
    private Thread thread;
    // Target update interval between frames, set by setFrameRate().
    private int frameDelay;
    // Maximum updates run per frame.
    private int maxIterations;
    // Timestamps for the previous 10 frames, indexed in the update loop to work out time since
    // the last frame.
    private long[] frameTimes;
    /**
     * Set by startLoader(); while it is null, graphics, images and font metrics come from the
     * applet itself.
     */
    public static GameFrame frame;
    /**
     * True only after init(); isReady() reports it, and openSocket() then connects to the code
     * base host.
     */
    private boolean started;
    /**
     * 0 while running, a positive count of passes left after stop(), -1 once destroy() asks to
     * end, -2 after shutdown(); the loop runs while it is 0 or more.
     */
    private int state;
    /**
     * Rises by 6 on a pass that exceeds maxIterations and falls by 1 every pass; past 25 it sets
     * toggled and restarts at 0.
     */
    private int tickCounter;
    public int flags;
    /**
     * Reset to 0 by key presses, mouse moves and clicks; nothing shown here increments it.
     */
    public int idleTicks;
    /**
     * 1 before loading, 2 while the loading screen shows, 0 once onLoad() returns; paint() chooses
     * what to draw from it.
     */
    public int stage;
    private boolean drawn;
    /**
     * Last drawn percentage and label, kept so paint() can redraw the progress screen.
     */
    private int progress;
    private String progressText;
    private Font titleFont;
    private Font boldFont;
    private Font smallFont;
    /**
     * Decoded in initLoadingScreen(); paint() redraws the progress screen only once it is set.
     */
    private Image logo;
    /**
     * Taken once at the start of run(); both progress routines draw through it.
     */
    private Graphics screen;
    // Characters accepted for typedText/typedBuffer.
    private static String typeableChars = StringTable.instance.get(8707);
    public boolean braceLeftHeld;
    public boolean braceRightHeld;
    public boolean upHeld;
    public boolean downHeld;
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean spaceHeld;
    /**
     * Shared by n, m, N and M, so releasing any one of them clears it even while another is still
     * down.
     */
    public boolean nmHeld;
    /**
     * Lower bound for the loop's sleep when updates are capped at 256.
     */
    public int minDelay;
    public int mouseX;
    public int mouseY;
    /**
     * 0 for none, 1 for left, 2 when the meta modifier marks a right press; lastButton keeps the
     * value from the last press.
     */
    public int button;
    public int lastButton;
    /**
     * Cleared to 0 by any key release; prevKeyCode keeps the last pressed key.
     */
    public int keyCode;
    public int prevKeyCode;
    /**
     * Flipped by F1 and forced true by the loop's overrun counter.
     */
    public boolean toggled;
    /**
     * typedText holds at most 20 characters and typedBuffer at most 80; Enter copies each into its
     * submitted field without clearing it.
     */
    public String typedText;
    public String submittedText;
    public String typedBuffer;
    public String submittedBuffer;

    public LoaderApplet() {
        width = 512;
        height = 384;
        frameDelay = 20;
        maxIterations = 1000;
        frameTimes = new long[10];
        stage = 1;
        drawn = false;
        progressText = StringTable.instance.get(12824);
        titleFont = new Font(StringTable.instance.get(12832), Font.PLAIN, 15);
        boldFont = new Font(StringTable.instance.get(2228), Font.BOLD, 13);
        smallFont = new Font(StringTable.instance.get(2228), Font.PLAIN, 12);
        braceLeftHeld = false;
        braceRightHeld = false;
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        spaceHeld = false;
        nmHeld = false;
        minDelay = 1;
        toggled = false;
        typedText = "";
        submittedText = "";
        typedBuffer = "";
        submittedBuffer = "";
    }

    // Hooks for subclasses.
    protected void onLoad() {
    }

    protected synchronized void onTick() {
    }

    protected void onStop() {
    }

    // Draws the frame afterwards, for subclasses to overwrite.
    protected synchronized void onFrame() {
    }

    /**
     * Called from paint() once stage is 0; it is final and has an empty body here.
     */
    protected final void drawReady() {
    }

    /**
     * Runs the client in its own GameFrame: started stays false, so shutdown() exits the VM, and a
     * new thread enters run() in the loading stage.
     */
    protected final void startLoader(int width, int height, String title, boolean resizable) {
        started = false;
        this.width = width;
        this.height = height;
        frame = new GameFrame(this, width, height, title, resizable, false);
        stage = 1;
        thread = new Thread(this);
        thread.start();
        thread.setPriority(Thread.MIN_PRIORITY);
    }

    protected final boolean isReady() {
        return started;
    }

    protected final void setFrameRate(int fps) {
        // fps must be nonzero; the result is whole milliseconds per pass, so 50 fps gives 20 ms,
        // the default.
        frameDelay = 1000 / fps;
    }

    /**
     * Zeroed slots make the loop reuse the previous pass's iteration count and delay until each
     * slot is written again, and the sleep shift skips them.
     */
    protected final void resetFrameTimes() {
        for (int k = 0; k < 10; k++) {
            frameTimes[k] = 0L;
        }
    }

    // Keyboard -------------------------------
    public final synchronized boolean keyDown(Event event, int key) {
        int handled = 0;
        // The hook runs before keyCode and the held flags change, so those fields still show the
        // earlier key while it runs.
        onKey(key);
        keyCode = key;
        prevKeyCode = key;
        idleTicks = 0;
        if (key == Event.LEFT) leftHeld = true;
        if (key == Event.RIGHT) rightHeld = true;
        if (key == Event.UP) upHeld = true;
        if (key == Event.DOWN) downHeld = true;
        if (key == ' ') spaceHeld = true;
        if (key == 'n' || key == 'm') nmHeld = true;
        if (key == 'N' || key == 'M') nmHeld = true;
        if (key == '{') braceLeftHeld = true;
        if (key == '}') braceRightHeld = true;
        if (key == Event.F1) toggled = !toggled;
        // Linear scan of typeableChars; a key not in it leaves both texts unchanged unless it is
        // Backspace.
        for (int k = 0; k < typeableChars.length(); k++) {
            if (key == typeableChars.charAt(k)) {
                handled = 1;
                break;
            }
        }
        // Characters past the limit are dropped: the 21st letter leaves typedText as it is while
        // typedBuffer still grows.
        if (handled != 0 && typedText.length() < 20) typedText = typedText + (char) key;
        if (handled != 0 && typedBuffer.length() < 80) typedBuffer = typedBuffer + (char) key;
        if (key == Event.BACK_SPACE && typedText.length() > 0) typedText = typedText.substring(0, typedText.length() - 1);
        if (key == Event.BACK_SPACE && typedBuffer.length() > 0) typedBuffer = typedBuffer.substring(0, typedBuffer.length() - 1);
        // 10 and 13 are line feed and carriage return, so either line ending submits.
        if (key == 10 || key == 13) {
            submittedText = typedText;
            submittedBuffer = typedBuffer;
        }
        return true;
    }

    protected void onKey(int keyCode) {
    }

    public final synchronized boolean keyUp(Event event, int key) {
        // Not restored to another key still held; any release leaves 0.
        keyCode = 0;
        if (key == Event.LEFT) leftHeld = false;
        if (key == Event.RIGHT) rightHeld = false;
        if (key == Event.UP) upHeld = false;
        if (key == Event.DOWN) downHeld = false;
        if (key == ' ') spaceHeld = false;
        if (key == 'n' || key == 'm') nmHeld = false;
        if (key == 'N' || key == 'M') nmHeld = false;
        if (key == '{') braceLeftHeld = false;
        if (key == '}') braceRightHeld = false;
        return true;
    }

    // Mouse -------------------------------
    public final synchronized boolean mouseMove(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;
        // AWT reports movement with a button down through mouseDrag, so a plain move means no
        // button is held.
        button = 0;
        idleTicks = 0;
        return true;
    }

    public final synchronized boolean mouseUp(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;
        button = 0;
        return true;
    }

    public final synchronized boolean mouseDown(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;
        // Left = 1, right = 2
        if (event.metaDown())
            button = 2;
        else
            button = 1;
        lastButton = button;
        idleTicks = 0;
        // The hook runs after the position and button fields are updated.
        onMouseClick(button, x, y);
        return true;
    }

    protected void onMouseClick(int button, int x, int y) {
    }

    /**
     * Unlike mouseDown, a drag neither resets idleTicks nor calls onMouseClick.
     */
    public final synchronized boolean mouseDrag(Event event, int x, int y) {
        mouseX = x;
        mouseY = y;
        if (event.metaDown())
            button = 2;
        else
            button = 1;
        return true;
    }

    /**
     * Browser entry point: the loop runs on a daemon thread from startDaemon() and is not stored
     * in the thread field.
     */
    public final void init() {
        started = true;
        width = 512;
        height = 344;
        stage = 1;
        ArchiveReader.baseUrl = getCodeBase();
        startDaemon(this);
    }

    public final void start() {
        // Cancels a pending stop countdown; once state is negative nothing sets it back to 0.
        if (state >= 0) state = 0;
    }

    public final void stop() {
        // Arms a countdown of about four seconds in passes: 4000 / 20 = 200 passes at the default
        // delay, and the pass that brings it to 0 shuts down.
        if (state >= 0) state = 4000 / frameDelay;
    }

    /**
     * Setting -1 makes the loop exit and call shutdown(); if state is still -1 after five seconds,
     * shutdown() has not run yet, so it is done here.
     */
    public final void destroy() {
        state = -1;
        try {
            Thread.sleep(5000L);
        } catch (Exception exception) {
        }
        if (state == -1) {
            System.out.println(StringTable.instance.get(12843));
            shutdown();
            if (thread != null) {
                thread.stop();
                thread = null;
            }
        }
    }

    // called when it's terminated
    private final void shutdown() {
        // -2 stops the loop and makes destroy()'s later check fail, so shutdown() is not repeated.
        state = -2;
        System.out.println(StringTable.instance.get(11313));
        onStop();
        try {
            Thread.sleep(1000L);
        } catch (Exception ex) {
        }
        if (frame != null) frame.dispose();
        // started is set only by init(), so the VM exits here when the client runs in its own
        // window and not as an applet.
        if (!started) System.exit(0);
    }

    // main loop
    public final void run() {
        // Only the first entry loads; the constructor, init() and startLoader() all set stage to
        // 1.
        if (stage == 1) {
            stage = 2;
            screen = getGraphics();
            initLoadingScreen();
            drawProgressScreen(0, StringTable.instance.get(2217));
            onLoad();
            // From here paint() no longer redraws the progress screen.
            stage = 0;
        }
        // Game loop stuff, takes care of skipping.
        int frameWrite = 0;
        // A step in 1/256 units: each onTick adds it to remainder, so 256 means one tick per pass
        // and 128 means two.
        int iterations = 256;
        int delay = 1;
        int remainder = 0;
        // Filling every slot with the current time makes the first ten ratios measure from the
        // start of the loop.
        for (int k = 0; k < 10; k++) frameTimes[k] = System.currentTimeMillis();
        while (state >= 0) {
            if (state > 0) {
                state--;
                if (state == 0) {
                    shutdown();
                    thread = null;
                    return;
                }
            }
            int previousIterations = iterations;
            int previousDelay = delay;
            iterations = 300;
            delay = 1;
            long current = System.currentTimeMillis();
            // The slot about to be overwritten holds the time from ten passes ago.
            if (frameTimes[frameWrite] == 0L) {
                iterations = previousIterations;
                delay = previousDelay;
            } else if (current > frameTimes[frameWrite]) {
                // Elapsed time over ten passes gives the average pass length, and the step is 256
                // * frameDelay / average: with frameDelay 20 and 400 ms over ten passes, 2560 * 20
                // / 400 = 128, two ticks per pass to catch up.
                iterations = (int) (2560 * frameDelay / (current - frameTimes[frameWrite]));
            }
            // With a floor of 25, one pass runs at most 11 ticks (0 to 275).
            if (iterations < 25) iterations = 25;
            // Limit the number of updates to 256 (max.)
            if (iterations > 256) {
                iterations = 256;
                // Running fast: sleep off the rest of frameDelay beyond the average pass. With 150
                // ms over ten passes, iterations 341 is capped at 256 and delay becomes 20 - 15 =
                // 5 ms.
                delay = (int) (frameDelay - (current - frameTimes[frameWrite]) / 10L);
                if (delay < minDelay) delay = minDelay;
            }
            try {
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
            frameTimes[frameWrite] = current;
            // Lag handling
            frameWrite = (frameWrite + 1) % 10;
            // Shifting stored times later by the sleep keeps deliberate sleeping out of the next
            // elapsed measurement, so it is not read as lag.
            if (delay > 1) {
                for (int j = 0; j < 10; j++)
                    if (frameTimes[j] != 0L)
                        frameTimes[j] += delay;
            }
            // Increment the counter by the set threshold to ensure logics run.
            int iterationsDone = 0;
            // Ticks run until the accumulator passes 256: a step of 100 from 60 runs two ticks
            // (160, 260) and carries 4 into the next pass.
            while (remainder < 256) {
                onTick();
                remainder += iterations;
                iterationsDone++;
                if (iterationsDone > maxIterations) {
                    remainder = 0;
                    tickCounter += 6;
                    if (tickCounter > 25) {
                        tickCounter = 0;
                        toggled = true;
                    }
                    // and skip logics
                    break;
                }
            }
            tickCounter--;
            // Keeps only the carried part, 0 to 255.
            remainder &= 0xff;
            // Draw the frame.
            onFrame();
        }
        // Reached when destroy() set -1, so shutdown() runs here on the loop's own thread.
        if (state == -1) shutdown();
        thread = null;
    }

    public final void update(Graphics graphics) {
        paint(graphics);
    }

    public final void paint(Graphics graphics) {
        // While loading, stored progress is redrawn on expose; before the logo is decoded nothing
        // is drawn.
        if (stage == 2 && logo != null) {
            drawProgressScreen(progress, progressText);
            return;
        }
        if (stage == 0) drawReady();
    }

    // loading screen
    private final void initLoadingScreen() {
        screen.setColor(Color.black);
        screen.fillRect(0, 0, width, height);
        // Loads an archive at 0 percent; with no data there is no logo, and no sprites are loaded.
        byte[] data = loadResource(StringTable.instance.get(12727), StringTable.instance.get(12737), 0);
        if (data == null) return;
        logo = decodeLogo(ArchiveReader.readEntry(StringTable.instance.get(12751), 0, data));
        // Eight sprites are placed into Renderer slots 0 to 7.
        Renderer.loadSprite(StringTable.instance.get(12760), 0, this);
        Renderer.loadSprite(StringTable.instance.get(12765), 1, this);
        Renderer.loadSprite(StringTable.instance.get(12770), 2, this);
        Renderer.loadSprite(StringTable.instance.get(12775), 3, this);
        Renderer.loadSprite(StringTable.instance.get(12780), 4, this);
        Renderer.loadSprite(StringTable.instance.get(12785), 5, this);
        Renderer.loadSprite(StringTable.instance.get(12790), 6, this);
        Renderer.loadSprite(StringTable.instance.get(12795), 7, this);
    }

    private final void drawProgressScreen(int percent, String label) {
        try {
            // The logo sits in a 281x148 box centered on screen, and the bar is 90 px below its
            // top and 2 px in: 512x344 gives (115, 98) for the logo and (117, 188) for the bar.
            int centerX = (width - 281) / 2;
            int centerY = (height - 148) / 2;
            screen.setColor(Color.black);
            screen.fillRect(0, 0, width, height);
            screen.drawImage(logo, centerX, centerY, this);
            centerX += 2;
            centerY += 90;
            progress = percent;
            progressText = label;
            screen.setColor(new Color(132, 132, 132));
            screen.drawRect(centerX - 2, centerY - 2, 280, 23);
            // A full bar is 277 px wide, and 50 percent fills 138.
            screen.fillRect(centerX, centerY, 277 * percent / 100, 20);
            screen.setColor(new Color(198, 198, 198));
            // Text is centered on the bar's middle, 138 px from its left edge.
            drawCentered(screen, label, titleFont, centerX + 138, centerY + 10);
            drawCentered(screen, StringTable.instance.get(12650), boldFont, centerX + 138, centerY + 30);
            drawCentered(screen, StringTable.instance.get(12689), boldFont, centerX + 138, centerY + 44);
        } catch (Exception ex) {
        }
    }

    /**
     * Redraws only the bar and its label, painting gray for the done part and black over the rest,
     * so the logo and lines drawn by drawProgressScreen stay in place.
     */
    protected final void updateProgress(int percent, String label) {
        try {
            int centerX = (width - 281) / 2;
            int centerY = (height - 148) / 2;
            centerX += 2;
            centerY += 90;
            progress = percent;
            progressText = label;
            int barWidth = 277 * percent / 100;
            screen.setColor(new Color(132, 132, 132));
            screen.fillRect(centerX, centerY, barWidth, 20);
            screen.setColor(Color.black);
            screen.fillRect(centerX + barWidth, centerY, 277 - barWidth, 20);
            screen.setColor(new Color(198, 198, 198));
            drawCentered(screen, label, titleFont, centerX + 138, centerY + 10);
        } catch (Exception ex) {
        }
    }

    protected final void drawCentered(Graphics graphics, String text, Font font, int x, int y) {
        Container component;
        if (frame == null)
            component = this;
        else
            component = frame;
        FontMetrics metrics = component.getFontMetrics(font);
        graphics.setFont(font);
        // Adding a quarter of the font height lowers the baseline so the text sits roughly
        // centered on y.
        graphics.drawString(text, x - metrics.stringWidth(text) / 2, y + metrics.getHeight() / 4);
    }

    private final Image decodeLogo(byte[] data) {
        // Width and height are little-endian 16-bit values: bytes 25 and 1 give 1 * 256 + 25 =
        // 281. Each byte is read unsigned, so a low byte of 148 stays 148.
        int w = (data[13] & 0xFF) * 256 + (data[12] & 0xFF);
        int h = (data[15] & 0xFF) * 256 + (data[14] & 0xFF);
        byte[] red = new byte[256];
        byte[] green = new byte[256];
        byte[] blue = new byte[256];
        // Palette entries are 3 bytes from offset 18 in blue, green, red order; the last ends at
        // byte 785, so pixels start at 786.
        for (int k = 0; k < 256; k++) {
            red[k] = data[20 + k * 3];
            green[k] = data[19 + k * 3];
            blue[k] = data[18 + k * 3];
        }
        IndexColorModel colorModel = new IndexColorModel(8, 256, red, green, blue);
        // data must hold at least 786 + w * h bytes.
        byte[] pixels = new byte[w * h];
        int writePos = 0;
        // Rows are stored bottom-up, so reading from the last row flips the image upright.
        for (int row = h - 1; row >= 0; row--)
            for (int col = 0; col < w; col++)
                pixels[writePos++] = data[786 + col + row * w];
        return createImage(new MemoryImageSource(w, h, colorModel, pixels, 0, w));
    }

    // The stream starts with a 6-byte header: the 3-byte unpacked size, then the 3-byte stored size.
    protected byte[] loadResource(String fileName, String label, int percent) {
        int defaultLength = 0;
        int length = 0;
        byte[] data = null;
        DataInputStream dataStream = null;
        try {
            updateProgress(percent, StringTable.instance.get(11804) + label + StringTable.instance.get(11813));
            InputStream inputStream = ArchiveReader.open(fileName);
            dataStream = new DataInputStream(inputStream);
            byte[] header = new byte[6];
            dataStream.readFully(header, 0, 6);
            // Each size is a 24-bit big-endian value: bytes 0x01 0x00 0x00 give 65536.
            defaultLength = ((header[0] & 0xFF) << 16) + ((header[1] & 0xFF) << 8) + (header[2] & 0xFF);
            length = ((header[3] & 0xFF) << 16) + ((header[4] & 0xFF) << 8) + (header[5] & 0xFF);
            updateProgress(percent, StringTable.instance.get(11804) + label + StringTable.instance.get(11819));
            int offset = 0;
            data = new byte[length];
            while (offset < length) {
                int chunkSize = length - offset;
                // Reading in 1000-byte chunks lets the label update as data arrives.
                if (chunkSize > 1000) chunkSize = 1000;
                dataStream.readFully(data, offset, chunkSize);
                offset += chunkSize;
                // The shown figure runs from 5 to 100: with length 2000, the first chunk gives 5 +
                // 95000 / 2000 = 52.
                updateProgress(percent, StringTable.instance.get(11804) + label + StringTable.instance.get(11825) + (5 + (offset * 95) / length) + StringTable.instance.get(2855));
            }
            dataStream.close();
        } catch (IOException ex) {
            // A failed open or read leaves no complete data, so the stream is closed and null
            // returned.
            try {
                if (dataStream != null) dataStream.close();
            } catch (IOException ignored) {
            }
            return null;
        }
        updateProgress(percent, StringTable.instance.get(11793) + label);
        // Different sizes mark a compressed body, which Bzip2Decompressor unpacks into a buffer of
        // the unpacked size.
        if (length != defaultLength) {
            byte[] tmp = new byte[defaultLength];
            Bzip2Decompressor.decompress(tmp, defaultLength, data, length, 0);
            return tmp;
        }
        return data;
    }

    /**
     * Drawing goes to the window when one exists, so run()'s screen targets the frame.
     */
    public Graphics getGraphics() {
        if (frame != null) return frame.getGraphics();
        return super.getGraphics();
    }

    public Image createImage(int w, int h) {
        if (frame != null) return frame.createImage(w, h);
        return super.createImage(w, h);
    }

    public URL getCodeBase() {
        return super.getCodeBase();
    }

    public URL getDocumentBase() {
        return super.getDocumentBase();
    }

    public String getParameter(String name) {
        return super.getParameter(name);
    }

    /**
     * As an applet the host argument is ignored and the code base host is used; reads time out
     * after 30 seconds and Nagle's algorithm is off.
     */
    protected Socket openSocket(String host, int port) throws IOException {
        Socket socket;
        if (isReady())
            socket = new Socket(InetAddress.getByName(getCodeBase().getHost()), port);
        else
            socket = new Socket(InetAddress.getByName(host), port);
        socket.setSoTimeout(30000);
        socket.setTcpNoDelay(true);
        return socket;
    }

    protected void startDaemon(Runnable runnable) {
        // A daemon thread does not keep the VM running by itself.
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }
}
