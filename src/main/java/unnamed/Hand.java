/*
 * Builds the hand sprite from /hand_0.png to /hand_2.png as one three-frame sequence and keeps it
 * centred at the bottom of the screen.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class Hand extends AnimatedSprite {
	private final static Hand createHand() {
		final byte handsCount = 3;
		final Image[] handImages = new Image[handsCount];

		for (byte handIndex = 0; handIndex < handsCount; ++handIndex)
			handImages[handIndex] = ImageLoader.loadImage("/hand_" + handIndex + ".png");

		final byte[][] seqFrames = new byte[1][handsCount];

		for (byte i = 0; i < handsCount; ++i)
			seqFrames[0][i] = i;

		return new Hand(handImages, seqFrames);
	}
	
	private Hand(final Image[] displayImages, final byte[][] sequences) {
		super(displayImages, sequences, new short[] { 0 });
	}

	public final void setFrame(final int frame) {
		super.setFrame(frame);

		final Image img = getCurrentImage();
		// Frames may differ in size, so each frame change resizes and recentres the sprite: a
		// frame 40 pixels wide with halfWidth 120 sits at x 100.
		setSizeXY(img.getWidth(), img.getHeight());

		setPos(GameScreen.halfWidth - (size.x >> 1), GameScreen.screenHeight - size.y);
	}

	static Hand create() {
		return Hand.createHand();
	}
}
