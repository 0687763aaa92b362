import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * Stand-in for the browser's applet host: runs mudclient as an applet in a Frame, with the
 * working directory as its code base (a file: URL), so data/ is read through URLs and the socket
 * goes to loopback. Closing the window stops and destroys the applet.
 */
public class AppletHost implements AppletStub {

    private final URL codeBase;

    AppletHost(URL codeBase) {
        this.codeBase = codeBase;
    }

    public static void main(String[] args) throws IOException {
        mudclient applet = new mudclient();
        applet.setStub(new AppletHost(new File(".").getCanonicalFile().toURI().toURL()));
        applet.setPreferredSize(new Dimension(512, 344));
        Frame frame = new Frame("Client");
        frame.add(applet);
        frame.pack();
        frame.setVisible(true);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                applet.stop();
                applet.destroy();
                frame.dispose();
            }
        });
        applet.init();
        applet.start();
        applet.requestFocus();
    }

    public boolean isActive() {
        return true;
    }

    public URL getDocumentBase() {
        return codeBase;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    public String getParameter(String name) {
        return null;
    }

    public AppletContext getAppletContext() {
        return null;
    }

    public void appletResize(int width, int height) {
    }
}
