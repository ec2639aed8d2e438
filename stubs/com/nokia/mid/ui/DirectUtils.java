// Stand-in for the Nokia UI API's DirectUtils (not served by any registry): hands out a
// DirectGraphics that draws through the MIDP 2 Graphics.drawRegion with a transform.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics graphics) {
        return new DirectGraphics() {
            public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
                boolean flipX = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipY = (manipulation & FLIP_VERTICAL) != 0;
                // Rotations of 90 or 270 are drawn unrotated here, unlike Nokia's, which turns the
                // image.
                if ((manipulation & 0xfff) == ROTATE_180) {
                    flipX = !flipX;
                    flipY = !flipY;
                }
                int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                        : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
                graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
