import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frames of one sheet, each a PNG image drawn at an offset from the point it is given. The
 * file holds the frame count (one byte), then for each frame its x and y offset (two signed
 * shorts), the length of its PNG (an unsigned short) and the PNG bytes. A sheet of type 0, the map
 * tiles, decodes a frame only when it is loaded; type 1 decodes every frame at once.
 */
final class SpriteSheet {
    /** The battle backgrounds, a frame for each backgroundId of the chapter data. */
    static SpriteSheet backgrounds;

    private final byte[][] pngData;

    private final Image[] images;

    private final short[] offsetX;

    private final short[] offsetY;

    /** The screen; a frame that lies wholly outside it is not drawn. */
    private final int screenWidth;

    private final int screenHeight;

    /** Reads the whole sheet; a stream that ends early throws EOFException. */
    SpriteSheet(int type, InputStream in, int screenWidth, int screenHeight) throws IOException {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        DataInputStream input = new DataInputStream(in);
        int count = input.readUnsignedByte();
        pngData = new byte[count][];
        images = new Image[count];
        offsetX = new short[count];
        offsetY = new short[count];
        for (int i = 0; i < count; i++) {
            offsetX[i] = input.readShort();
            offsetY[i] = input.readShort();
            pngData[i] = new byte[input.readUnsignedShort()];
            input.readFully(pngData[i]);
            if (type == 1) {
                load(i);
            }
        }
    }

    int frameCount() {
        return images.length;
    }

    /** Returns the decoded frame, or null while it is released. */
    Image getImage(int frame) {
        return images[frame];
    }

    void load(int frame) {
        if (images[frame] == null) {
            images[frame] = Image.createImage(pngData[frame], 0, pngData[frame].length);
        }
    }

    void release(int frame) {
        images[frame] = null;
    }

    /** Draws an already decoded image at the place of the given frame. */
    void drawFrame(Image image, Graphics g, int frame, int x, int y, int anchor) {
        draw(image, g, x + offsetX[frame], y + offsetY[frame], anchor);
    }

    void drawSprite(Graphics g, int frame, int x, int y) {
        drawFrame(images[frame], g, frame, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a frame with the given anchor, at its offset or exactly at x and y. */
    void drawSpriteAt(Graphics g, int frame, int x, int y, int anchor, boolean withOffset) {
        if (withOffset) {
            drawFrame(images[frame], g, frame, x, y, anchor);
        } else {
            draw(images[frame], g, x, y, anchor);
        }
    }

    private void draw(Image image, Graphics g, int x, int y, int anchor) {
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        int left = g.getTranslateX() + x
                - ((anchor & Graphics.HCENTER) != 0 ? width >> 1 : (anchor & Graphics.RIGHT) != 0 ? width : 0);
        int top = g.getTranslateY() + y
                - ((anchor & Graphics.VCENTER) != 0 ? height >> 1 : (anchor & Graphics.BOTTOM) != 0 ? height : 0);
        if (left < screenWidth && top < screenHeight && left + width > 0 && top + height > 0) {
            g.drawImage(image, x, y, anchor);
        }
    }
}
