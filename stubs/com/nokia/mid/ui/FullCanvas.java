// Stand-in for the Nokia UI API's FullCanvas (not served by any registry): a Canvas that fills
// the screen. The soft keys reach keyPressed as -6 and -7, as MicroEmulator delivers them.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Nokia's FullCanvas also declares key constants such as KEY_SOFTKEY1; this stub declares none.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
