/*
 * A ChoiceMenu in which two items, chosen by index, flip SoundPlayer's paused state and vibration
 * setting and then relabel themselves with the text for the new state. Keys on any other item, and
 * other keys, go to ChoiceMenu.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class ToggleOption extends ChoiceMenu
{
	private final BitmapFont font;
	/**
	 * The indices are stored as bytes, so values must lie between -128 and 127 to keep their
	 * meaning.
	 */
	private final byte firstIndex, secondIndex;
	private final String firstOnText, firstOffText, secondOnText, secondOffText;
	
	public ToggleOption( ActionListener listener, BitmapFont font, int id, int[] strings, int backIndex, int soundIndex, int soundOffTextId, int vibrationIndex, int vibrationOffTextId )
	{
		super( listener, id, font, strings, 0, 0, backIndex );
		this.font = font;
		
		// A negative soundIndex or vibrationIndex disables that toggle and leaves its texts null;
		// otherwise the item starts with the text for the current state.
		firstIndex = ( byte )soundIndex;
		if ( firstIndex >= 0 )
		{
			firstOnText = BaseMidlet.getString( strings[ firstIndex ] );
			firstOffText = BaseMidlet.getString( soundOffTextId );
			updateLabel( firstIndex );
		}
		else
		{
			firstOffText = firstOnText = null;
		}
		
		secondIndex = ( byte )vibrationIndex;
		if ( secondIndex >= 0 )
		{
			secondOnText = BaseMidlet.getString( strings[ secondIndex ] );
			secondOffText = BaseMidlet.getString( vibrationOffTextId );
			updateLabel( secondIndex );
		}
		else
		{
			secondOnText = secondOffText = null;
		}
	}
	
	public final void keyPressed( int key )
	{
		switch ( key )
		{
			// game actions LEFT, RIGHT and FIRE, keys 4 to 6 and the left soft key
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.FIRE:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case 16711681:
				
				// firstIndex is checked first, so if both indices are equal, only the sound toggle
				// runs.
				if ( selected == firstIndex )
				{
					toggleFirst();
					return;
				}
				else if ( selected == secondIndex )
				{
					toggleSecond();
					return;
				}
		}
		super.keyPressed( key );
	}
	
	private final void toggleFirst() 
	{
		// The label is rewritten only when the state actually differs after the call.
		boolean oldStatus = SoundPlayer.isPaused();
		SoundPlayer.setPaused( !SoundPlayer.isPaused() );
		if ( oldStatus != SoundPlayer.isPaused() )
			updateLabel( firstIndex );
	}
	
	private final void toggleSecond() 
	{
		boolean oldStatus = SoundPlayer.isVibrationEnabled();
		SoundPlayer.setVibrationEnabled( !SoundPlayer.isVibrationEnabled() );
		if ( oldStatus != SoundPlayer.isVibrationEnabled() )
			updateLabel( secondIndex );
	}
	
	private final void updateLabel( byte itemIndex ) 
	{
		TextLabel l = ( TextLabel )get( itemIndex );
		// The sound text is inverted: it shows the off text while paused. The vibration text shows
		// the on text while enabled.
		if ( itemIndex == firstIndex )
			l.setText( SoundPlayer.isPaused() ? firstOffText : firstOnText );
		else if ( itemIndex == secondIndex )
			l.setText( SoundPlayer.isVibrationEnabled() ? secondOnText : secondOffText );
		// Re-centres the label on the menu width at its current vertical anchor. Example: a
		// 60-wide label in a 200-wide menu gets offset 30 and is placed at x 100.
		l.setOffset( l.getSize().x >> 1, 0 );
		l.placeAt( size.x >> 1, l.getAnchorY() );
		layoutItem();
	}
}
