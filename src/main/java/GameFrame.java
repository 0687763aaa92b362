import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;

/**
 * Hosts the applet in its own window. The 24-pixel shift in getGraphics must match the y
 * correction for mouse events, so clicks line up with drawing.
 */
public class GameFrame extends Frame {

    int width;
    int height;
    int titleHeight;
    LoaderApplet applet;
    Graphics canvasGraphics;

    /**
     * The title allowance is 48 pixels when large, otherwise 28. resize adds it to the requested
     * height.
     */
    public GameFrame(LoaderApplet applet, int width, int height, String title, boolean resizable, boolean large) {
        this.titleHeight = 28;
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

    public final Graphics getGraphics() {
        Graphics graphics = super.getGraphics();
        graphics.translate(0, 24);
        return graphics;
    }

    public final void resize(int width, int height) {
        super.resize(width, height + titleHeight);
    }

    /**
     * Maps AWT 1.0 event ids to applet handlers: 401/402 key press and release, 403/404 action-key
     * press and release, 501/502/503/506 mouse, 201 window destroy and 1001 action. Returning true
     * marks every event as handled.
     */
    public final boolean handleEvent(Event event) {
        if (event.id == 401) {
            applet.keyDown(event, event.key);
        } else if (event.id == 402) {
            applet.keyUp(event, event.key);
        } else if (event.id == 501) {
            applet.mouseDown(event, event.x, event.y - 24);
        } else if (event.id == 506) {
            applet.mouseDrag(event, event.x, event.y - 24);
        } else if (event.id == 502) {
            applet.mouseUp(event, event.x, event.y - 24);
        } else if (event.id == 503) {
            applet.mouseMove(event, event.x, event.y - 24);
        } else if (event.id == 201) {
            applet.destroy();
        } else if (event.id == 1001) {
            applet.action(event, event.target);
        } else if (event.id == 403) {
            applet.keyDown(event, event.key);
        } else if (event.id == 404) {
            applet.keyUp(event, event.key);
        }
        return true;
    }

    public final void paint(Graphics graphics) {
        applet.paint(graphics);
    }
}
