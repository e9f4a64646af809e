/*
 * Builds the cursor sprite from numbered images under /cursor/, one frame on low-memory devices
 * and eight otherwise, all in one sequence. setFrame re-derives the anchor offset from each
 * frame's size and puts the anchor back where it was.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import screens.GameMIDlet;

public final class Cursor extends AnimatedSprite
{
	private Cursor()
	{
		super( createSprite() );
		setOffset( ( size.x >> 1 ) + 17, size.y >> 1 );
	}
	
	public final void setFrame( int sequenceIndex )
	{
		// the frame size may change, so the position is restored afterwards
		Point p = new Point( getAnchorPos() );
		super.setFrame( sequenceIndex );
		Image img = getCurrentImage();
		setSizeXY( img.getWidth(), img.getHeight() );
		setOffset( ( size.x >> 1 ) + 17, size.y >> 1 );
		placeAt( p );
	}
		
	private static final AnimatedSprite createSprite()
	{
		// Example: on a device that is not low on memory n is 8, so /cursor/0.png to /cursor/7.png
		// load and the single sequence is {0, 1, ..., 7}.
		final int n = GameMIDlet.isLowMemory() ? 1 : 8;
		final Image[] img = new Image[ n ];
		for ( byte i = 0; i < img.length; ++i )
		{
			img[ i ] = ImageLoader.loadImage("/cursor/" + i + ".png");
		}
		byte[][] sequences = new byte[ 1 ][ n ];
		for ( byte i = 0; i < n; ++i )
		{
			sequences[ 0 ][ i ] = i;
		}
		short[] duration = new short[]{ 127 };
		return new AnimatedSprite( img, sequences, duration );
	}
	
	public Cursor( AccessTag tag )
	{
		this();
	}
}
