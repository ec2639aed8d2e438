// Stand-in for the Nokia UI API's DirectGraphics (not served by any registry): only the image
// draw the game calls, with its flip and rotate manipulations.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;
    int ROTATE_180 = 180;

    /**
     * Nokia's interface also declares pixel and polygon methods; this stub has only drawImage.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
