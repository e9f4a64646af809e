/*
 * Loads images from resources, collecting garbage first and turning an IOException into a
 * RuntimeException that carries the path.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageLoader {
	private ImageLoader() {
	}

	public final static Image loadImage(final String res) {
		System.gc();
		try {
			return Image.createImage(res);
		} catch (final java.io.IOException e) {
			throw new RuntimeException(res);
		}
	}
}
