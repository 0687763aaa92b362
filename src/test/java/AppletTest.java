/*
 * Serves a temporary directory as the applet's code base, holding a compressed loading archive and
 * a 3 by 5 PNG. It then starts mudclient in a frame and checks that init records that code base in
 * ArchiveReader.baseUrl and loads the PNG into sprite slot 0.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Test;

public class AppletTest {

    @Test
    public void initLoadsTheLoadingArchiveThroughTheCodeBase() throws Exception {
        File base = Files.createTempDirectory("codebase").toFile();
        new File(base, "data").mkdir();
        // A logo the size of the progress box, 281 by 148: the height's low byte is above 127.
        byte[] logo = new byte[786 + 281 * 148];
        // Bytes 12 and 13 give the width low byte first, 25 + 1 × 256 = 281; byte 14 holds 148,
        // which reads as -108 unless masked.
        logo[12] = 25;
        logo[13] = 1;
        logo[14] = (byte) 148;
        byte[] loading = TestSupport.wholeFile(TestSupport.archive(false, StringTable.instance.get(12751), logo));
        Files.write(new File(base, "data/loading").toPath(), loading);
        ImageIO.write(new BufferedImage(3, 5, BufferedImage.TYPE_INT_ARGB), "png", new File(base, "data/blank.png"));
        URL codeBase = base.toURI().toURL();
        mudclient applet = new mudclient();
        applet.setStub(new AppletHost(codeBase));
        Frame frame = new Frame();
        frame.add(applet);
        frame.setSize(520, 380);
        frame.setVisible(true);
        // Clearing slot 0 first means the 3 and 5 asserted below can only come from this load.
        Renderer.sprites[0] = null;
        Renderer.spriteWidths[0] = 0;
        try {
            applet.init();
            for (int i = 0; i < 500 && applet.loginPanel == null; i++) {
                Thread.sleep(20);
            }
            assertEquals(codeBase, ArchiveReader.baseUrl);
            assertEquals(3, Renderer.spriteWidths[0]);
            assertEquals(5, Renderer.spriteHeights[0]);
        } finally {
            // baseUrl is static, so it is cleared even when an assertion fails.
            applet.stop();
            ArchiveReader.baseUrl = null;
            frame.dispose();
        }
    }
}
