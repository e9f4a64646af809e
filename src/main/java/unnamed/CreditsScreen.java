/*
 * Builds a full-screen credits page from an optional solid backdrop, a centred logo image and a
 * wrapped text block at the bottom centre, and moves the logo up if the two overlap. update counts
 * the timer down by each delta. Once the timer reaches zero or below, it reports the action id to
 * the listener with argument 0, on that update and every later one.
 */
package unnamed;

public final class CreditsScreen extends SpriteGroup implements Updatable
{
    
    private int timer = 3000;
    private final ActionListener listener;
    private final int id;
    
    public CreditsScreen(
            ActionListener listener,
            int id,
            int color,
            String fontDir,
            String logoImage,
            int text
            ) {
        
        super( 3 );

        setSizeXY( GameScreen.screenWidth, GameScreen.screenHeight );
        
        this.listener = listener;
        this.id = id;

        // A negative color means no backdrop panel is added.
        if ( color >= 0 )
        {
            final FillPanel fill = new FillPanel( null );
            fill.setSize( this.size );
            fill.setColor( color );
            add( fill );
        }

        final BitmapFont creditsFont = BitmapFont.load(
                fontDir + "font_credits.png",
                fontDir + "font_credits.dat" );

        final ImageSprite logo = new ImageSprite( logoImage );
        // The subtraction binds before the shift, so this centres the logo: a 240-wide screen and
        // a 100-wide logo give x 70.
        logo.setPos(
                size.x - logo.getSize().x >> 1,
                size.y - logo.getSize().y >> 1 );
        
        add( logo );
        
        final RichTextView credits = new RichTextView(
                creditsFont,
                BaseMidlet.getString( text ),
                size.x * 9 / 10,
                null );
        
        // Anchoring the text at its bottom centre lets placeAt put its bottom edge on the screen's
        // bottom edge, centred horizontally. The text is wrapped to nine tenths of the screen
        // width.
        credits.setOffset( credits.getSize().x >> 1, credits.getSize().y );
        credits.placeAt( size.x >> 1, size.y );
        
        add( credits );
        
        // Ensure logo doesn't overlap the credits text
        if ( logo.getPos().y + logo.getSize().y > credits.getPos().y )
        {
            if ( logo.getSize().y >= credits.getPos().y )
            {
                // Logo is too big. Put it at the top of the screen
                logo.setPos( logo.getPos().x, 0 );
            }
            else
            {
                // Put logo halfway between the top of the screen and the credits text
                logo.setPos( logo.getPos().x, credits.getPos().y - logo.getSize().y >> 1 );
            }
        }
    }


    public final void update( int delta )
    {
        timer -= delta;
        
        if ( timer <= 0 )
            listener.onAction( id, 0 );
    }
}
