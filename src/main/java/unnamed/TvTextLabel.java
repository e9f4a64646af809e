package unnamed;

import screens.GameMIDlet;

public final class TvTextLabel extends RichTextView implements Updatable
{
    
    private short timer;
    
    public TvTextLabel()
    {
        super(
                BitmapFont.load( "/font_tv.png", "/font_tv.dat" ),
                null,
                GameScreen.screenWidth,
                null );
        
        setSizeXY( GameScreen.screenWidth, GameScreen.screenHeight );
    }

    /**
     * Always false, so position hit tests never select this label.
     */
    public final boolean contains( int x, int y )
    {
        return false;
    }

    /**
     * Once the timer runs out, every update sets screen 1 with null.
     */
    public final void update( int delta )
    {
        timer -= delta;
        if ( timer <= 0 )
            GameMIDlet.setLayer( ( byte ) 1, null, true, 0 );
    }
    
    public final void setText( String s, boolean updateLayout, boolean autoSize )
    {
        // Non-null text is wrapped between strings 59 and 60 and shown. The null text that the
        // constructor sets is not: the label has no rows to paint until the constructor ends.
        super.setText(
                s == null ? null : GameMIDlet.getString( 59 ) + s + GameMIDlet.getString( 60 ),
                updateLayout, autoSize );
        if ( s == null )
            return;
        
        GameMIDlet.setLayer( ( byte ) 1, this, true, 0 );
        // Each new text restarts a 2700-unit display.
        timer = 2700;
    }
    
}
