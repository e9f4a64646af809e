/*
 * Builds a splash screen from seven images placed at fixed offsets in a logo group at the bottom
 * centre, a centred title image with another image just above it, and a prompt text at the bottom
 * that starts hidden. update counts timer down from 2700; once it passes -666, the prompt toggles
 * every 666 units of delta. A key press or tap opens screen 7 only after timer has reached zero.
 */
package unnamed;

import screens.GameMIDlet;

public final class SplashScreen extends SpriteGroup implements KeyListener, Updatable, Positionable
{

    private short timer;
    private final RichTextView dialog;
    final private short delay;
    final private byte lastIndex;

    public SplashScreen( BitmapFont font )
    {
        super( 5 );

        timer = 2700;
        delay = -666;
        lastIndex = 7;

        setSizeXY( GameScreen.screenWidth, GameScreen.screenHeight );
        // Offsets of images 0 to 6 inside the 162 by 115 logo group, indexed by file number.
        final Point[] offsets = {
                new Point( 73, 18 ),
                new Point( 20, 0 ),
                new Point( 6, 18 ),
                new Point( 0, 53 ),
                new Point( 114, 55 ),
                new Point( 16, 51 ),
                new Point( 49, 65 ) };
        int spacing = 9;
        final Point size = new Point( 162, 115 );
        final SpriteGroup logo = new SpriteGroup( 7 );
        
        logo.setSize( size );
        logo.setPos(
                GameScreen.halfWidth - ( size.x >> 1 ),
                GameScreen.screenHeight - size.y );
        
        add( logo );

        for ( byte i = 0; i < lastIndex; i++ )
        {
            final ImageSprite frame = new ImageSprite(
                    "/splash_game/" + i + ".png" );

            frame.setPos( offsets[ i ].x, offsets[ i ].y );

            logo.add( frame );
        }

        final ImageSprite title = new ImageSprite( "/splash_game/title.png" );
        final ImageSprite titleLogo = new ImageSprite( "/splash_game/logo.png" );
        add( titleLogo );
        add( title );
        title.setPos(
                GameScreen.halfWidth - ( title.getSize().x >> 1 ),
                GameScreen.halfHeight - ( title.getSize().y >> 1 ) );
        // The image's bottom edge overlaps the title's top by spacing pixels.
        titleLogo.setPos( GameScreen.halfWidth - ( titleLogo.getSize().x >> 1 ),
                title.getPos().y - titleLogo.getSize().y + spacing );

        // On a screen shorter than 208, the logo group moves down by the difference, for example
        // 28 pixels at height 180.
        if ( this.size.y < 208 )
             logo.move( 0, 208 - this.size.y );

        dialog = new RichTextView(
                font,
                BaseMidlet.getString( 37 ),
                this.size.x * 3 >> 2,
                null );
        
        dialog.setPos( this.size.x - dialog.getSize().x >> 1,
                this.size.y - dialog.getSize().y );
        
        dialog.setVisible( false );
        
        add( dialog );
    }

    public final void update( int delta )
    {
        timer -= delta;

        if ( timer <= delay ) {
            dialog.setVisible( !dialog.isVisible() );
            // Java's remainder keeps the dividend's sign, so -700 becomes -34 and the next toggle
            // comes 666 later; timer stays at or below zero from here.
            timer %= delay;

        }
    }

    public final void keyPressed( int code )
    {
        if ( timer <= 0 )
            GameMIDlet.showScreen( ( byte ) 7 );
    }

    public final void keyReleased( int code )
    {
    }

    public final void pointerDragged( int x, int y )
    {
    }

    public final void pointerPressed( int x, int y )
    {
        keyPressed( 0 );
    }

    public final void pointerReleased( int x, int y )
    {
    }
}
