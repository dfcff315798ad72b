// Device stand-in for Nokia's UI API, which no registry serves: a MIDP Canvas in
// full-screen mode, the only part of com.nokia.mid.ui.FullCanvas that the game uses.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
