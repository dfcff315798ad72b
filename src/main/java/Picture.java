/*
 * Loads an image resource and stores its width and height as bytes; on IOException the image is
 * set to null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

final class Picture {

	byte width;
	byte height;
	Image image;

	public final void load(String fileName) {
		try {
			image = Image.createImage(fileName);
			width = (byte) image.getWidth();
			height = (byte) image.getHeight();
		} catch (IOException e) {
			image = null;
		}
	}

}
