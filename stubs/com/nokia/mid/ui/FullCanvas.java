// Stand-in for Nokia's FullCanvas (Nokia UI API), which no package registry serves: a Canvas
// that takes the whole screen. Only what GameCanvas needs.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
