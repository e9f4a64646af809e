/*
 * Stacks a background image under a bar image and crops the bar's width to a value out of 10000.
 * When animated, update advances the value with a Ticker and reverses the ticker's ratio at either
 * end, so the bar fills and empties back and forth.
 */
package unnamed;

public final class ProgressBar extends SpriteGroup implements Updatable
{
    
    private final ImageSprite bar;
    private final short fullWidth;
    private final boolean animated;
    private final Ticker animator;
    private short value;
    
    public ProgressBar( boolean animated )
    {
        super( 2 );
        
        this.animated = animated;
        if ( animated )
            animator = new Ticker( 5000 );
        else
            animator = null;
        
        add( new ImageSprite( "/bar_0.png" ) );
        add( bar = new ImageSprite( "/bar_1.png" ) );
        fullWidth = ( short ) bar.getSize().x;
        setSizeXY( fullWidth, bar.getSize().y );
        
    }
    
    public final void setValue( int value )
    {
        // Example: a 120-pixel bar at value 2500 becomes 30 pixels wide.
        bar.setSizeXY( fullWidth * value / 10000, size.y );
        if ( animated )
            this.value = ( short ) value;
    }

    public final void update( int delta )
    {
        if ( animated ) {
            value += animator.advance( delta );
            if ( value <= 0 || value >= 10000 )
                animator.setRatio( -animator.getRatio() );
            setValue( value );
        }
    }
    
}
