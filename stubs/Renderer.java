/*
 * Draws every call with java.awt into one offscreen RGB image, which draw copies onto a Graphics.
 * Sprites and their sizes live in static arrays shared by all instances, filled by loadSprite or
 * storeSprite. Drawing a sprite id that holds no image draws nothing. Font indices select from the
 * six fixed SansSerif fonts.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Stand-in for the client's 2D renderer, which is not part of this source. It draws into one
 * offscreen image with java.awt and holds only the members the client calls; draw copies the
 * image to the screen.
 */
public class Renderer {

    public static BufferedImage[] sprites = new BufferedImage[750];
    public static int[] spriteWidths = new int[750];
    public static int[] spriteHeights = new int[750];
    private static final Font[] fonts = {
        new Font("SansSerif", Font.PLAIN, 11), new Font("SansSerif", Font.BOLD, 12),
        new Font("SansSerif", Font.PLAIN, 12), new Font("SansSerif", Font.BOLD, 13),
        new Font("SansSerif", Font.BOLD, 14), new Font("SansSerif", Font.BOLD, 16)
    };

    public final int width;
    public final int height;
    private final BufferedImage image;
    private final Graphics2D graphics;

    public Renderer(int width, int height) {
        this.width = width;
        this.height = height;
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        graphics = image.createGraphics();
    }

    public static int rgb(int red, int green, int blue) {
        return (red & 0xff) << 16 | (green & 0xff) << 8 | blue & 0xff;
    }

    /**
     * Reads the named image through ArchiveReader.open into sprite id; a missing image leaves
     * the sprite empty.
     */
    public static void loadSprite(String name, int id, Component component) {
        try (InputStream in = ArchiveReader.open(name)) {
            BufferedImage sprite = ImageIO.read(in);
            if (sprite != null) {
                sprites[id] = sprite;
                spriteWidths[id] = sprite.getWidth();
                spriteHeights[id] = sprite.getHeight();
            }
        } catch (IOException e) {
            System.out.println("sprite " + name + ": " + e);
        }
    }

    public void draw(Graphics g, int x, int y) {
        g.drawImage(image, x, y, null);
    }

    public void clear() {
        graphics.setClip(null);
        graphics.setColor(Color.black);
        graphics.fillRect(0, 0, width, height);
    }

    public void setClip(int x1, int y1, int x2, int y2) {
        graphics.setClip(x1, y1, x2 - x1, y2 - y1);
    }

    public void resetClip() {
        graphics.setClip(null);
    }

    public void fillRect(int x, int y, int w, int h, int color) {
        graphics.setColor(new Color(color));
        graphics.fillRect(x, y, w, h);
    }

    /**
     * A rectangle outline.
     */
    public void fillBox(int x, int y, int w, int h, int color) {
        graphics.setColor(new Color(color));
        graphics.drawRect(x, y, w - 1, h - 1);
    }

    public void fillRectShaded(int x, int y, int w, int h, int top, int bottom) {
        graphics.setPaint(new GradientPaint(x, y, new Color(top), x, y + h, new Color(bottom)));
        graphics.fillRect(x, y, w, h);
    }

    public void drawHLine(int x, int y, int w, int color) {
        fillRect(x, y, w, 1, color);
    }

    public void drawVLine(int x, int y, int h, int color) {
        fillRect(x, y, 1, h, color);
    }

    public void setPixel(int x, int y, int color) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            image.setRGB(x, y, color);
        }
    }

    public void drawSprite(int x, int y, int id) {
        if (sprites[id] != null) {
            graphics.drawImage(sprites[id], x, y, null);
        }
    }

    public void drawTile(int x, int y, int id, int size) {
        if (sprites[id] != null) {
            graphics.drawImage(sprites[id], x, y, size, size, null);
        }
    }

    /**
     * Copies a region of the image into sprite id.
     */
    public void storeSprite(int id, int x, int y, int w, int h) {
        BufferedImage sprite = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        sprite.getGraphics().drawImage(image.getSubimage(x, y, w, h), 0, 0, null);
        sprites[id] = sprite;
        spriteWidths[id] = w;
        spriteHeights[id] = h;
    }

    public int getStringWidth(String text, int font) {
        return graphics.getFontMetrics(fonts[font]).stringWidth(text);
    }

    public int getFontHeight(int font) {
        FontMetrics metrics = graphics.getFontMetrics(fonts[font]);
        return metrics.getAscent() + metrics.getDescent();
    }

    public void drawString(String text, int x, int y, int font, int color) {
        graphics.setFont(fonts[font]);
        graphics.setColor(new Color(color));
        graphics.drawString(text, x, y);
    }
}
