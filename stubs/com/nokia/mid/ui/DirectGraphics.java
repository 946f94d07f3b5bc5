package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: the one drawing call the game makes. The game passes
 * manipulation 0 (none) only.
 */
public interface DirectGraphics
{
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
