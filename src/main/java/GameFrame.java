/*
 * Hosts the applet in a top-level AWT window. It shifts drawing down 24 pixels and moves mouse y
 * up by 24, so the applet works in one coordinate space below the title bar. It forwards events
 * and repaints to the applet and pads the window height by titleHeight. The constructor shows and
 * sizes the window before caching a translated Graphics in canvasGraphics.
 */
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

public class GameFrame extends Frame {

    int width;
    int height;
    int titleHeight;
    LoaderApplet applet;
    Graphics canvasGraphics;

    /**
     * large picks a 48-pixel pad instead of 28. Because resize adds the pad, a 512×334 request
     * becomes a 512×362 window with the small pad.
     */
    public GameFrame(LoaderApplet applet, int width, int height, String title, boolean resizable, boolean large) {
        this.width = width;
        this.height = height;
        this.applet = applet;
        if (large) {
            this.titleHeight = 48;
        } else {
            this.titleHeight = 28;
        }
        setTitle(title);
        setResizable(resizable);
        show();
        toFront();
        resize(this.width, this.height);
        canvasGraphics = getGraphics();
    }

    /**
     * Every Graphics handed out is shifted down 24 pixels, matching the 24 taken off mouse y in
     * handleEvent.
     */
    public final Graphics getGraphics() {
        Graphics graphics = super.getGraphics();
        graphics.translate(0, 24);
        return graphics;
    }

    /**
     * Overrides the deprecated Component.resize so that every caller gets the title pad added to
     * the height.
     */
    public final void resize(int width, int height) {
        super.resize(width, height + titleHeight);
    }

    /**
     * Maps AWT 1.0 key, action-key, mouse, window destroy and action events to the applet's
     * handlers. Returning true marks every event as handled.
     */
    public final boolean handleEvent(Event event) {
        // Key events pass the key code unchanged, and action keys go to the same keyDown and keyUp
        // handlers as plain keys.
        if (event.id == Event.KEY_PRESS) {
            applet.keyDown(event, event.key);
        } else if (event.id == Event.KEY_RELEASE) {
            applet.keyUp(event, event.key);
        } else if (event.id == Event.MOUSE_DOWN) {
            applet.mouseDown(event, event.x, event.y - 24);
        } else if (event.id == Event.MOUSE_DRAG) {
            applet.mouseDrag(event, event.x, event.y - 24);
        } else if (event.id == Event.MOUSE_UP) {
            applet.mouseUp(event, event.x, event.y - 24);
        } else if (event.id == Event.MOUSE_MOVE) {
            applet.mouseMove(event, event.x, event.y - 24);
        } else if (event.id == Event.WINDOW_DESTROY) {
            applet.destroy();
        } else if (event.id == Event.ACTION_EVENT) {
            applet.action(event, event.target);
        } else if (event.id == Event.KEY_ACTION) {
            applet.keyDown(event, event.key);
        } else if (event.id == Event.KEY_ACTION_RELEASE) {
            applet.keyUp(event, event.key);
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        applet.paint(graphics);
    }
}
