/*
 * Scrolls a repeated tile across a panel one tile larger than the screen on each axis. update
 * turns speed times delta into thousandths of a pixel, keeps the remainder in carry, and adds the
 * whole pixels to scroll, wrapped by the tile size. The axes follow the mode: 0 none, 1 and 2
 * horizontal, 3 and 4 vertical, 5 both. paintContent starts tiles at minus the absolute scroll,
 * and modes 2 and 4 shift alternate rows or columns the opposite way.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TiledScroller extends FillPanel implements Updatable
{

    private byte mode;
    private final Point carry;
    private final Point scroll;
    private final Point speed;

    public TiledScroller( ScreenNode tile, int speedX, int speedY )
    {
        super( tile );

        carry = new Point();
        scroll = new Point();
        setSizeXY( GameScreen.screenWidth, GameScreen.screenHeight );

        speed = new Point( speedX, speedY );
    }

    public final void update( int delta )
    {
        if ( mode == 0 )
            return;

        // Example: speed 30 and delta 50 give 1500, so one pixel moves now and 500 carries to the
        // next update.
        final int stepX = carry.x + speed.x * delta;
        final int deltaX = stepX / 1000;
        carry.x = stepX % 1000;

        final int stepY = carry.y + speed.y * delta;
        final int deltaY = stepY / 1000;
        carry.y = stepY % 1000;

        switch ( mode )
        {
            case 1:
            case 2:
                scroll.x = ( scroll.x + deltaX ) % tile.getSize().x;
                break;
            case 3:
            case 4:
                scroll.y = ( scroll.y + deltaY ) % tile.getSize().y;
                break;
            case 5:
                scroll.x = ( scroll.x + deltaX ) % tile.getSize().x;
                scroll.y = ( scroll.y + deltaY ) % tile.getSize().y;
                break;
        }
    }

    public final void setMode( byte mode )
    {
        final SeededRandom rng = new SeededRandom();

        // -1 picks a random mode from 0 to 5. Values outside 0 to 5 change nothing, and accepted
        // ones randomly negate each speed component.
        if ( mode == -1 )
            mode = ( byte ) rng.nextIndex( 6 );

        switch ( mode )
        {
        case 0: case 1: case 2: case 3: case 4:
        case 5:
            if ( rng.nextIndex( 100 ) < 50 ) {
                speed.x = -speed.x;
            }
            if ( rng.nextIndex( 100 ) < 50 ) {
                speed.y = -speed.y;
            }
            this.mode = mode;
            break;
        default:
            break;
        }

    }

    protected final void paintContent( Graphics g )
    {
        final Point tileSize = tile.getSize();
        boolean skip = false;

        switch ( mode )
        {
        case 2:
        	for ( int tileY = -Math.abs( scroll.y ); tileY < size.y; tileY += tileSize.y ) {
        		skip = !skip;
                // The first row and every second one start at -|scroll.x|, the others at scroll.x
                // minus the tile width. With tile 16 and scroll 4, rows start at -4 and -12, and
                // they move opposite ways as scroll grows.
                for ( int tileX = -Math.abs( skip ? -scroll.x : scroll.x - tileSize.x );
                		tileX < size.x;
                		tileX += tileSize.x ) {
                	tile.placeAt( tileX, tileY );
                	tile.paint( g );
                }
        	}
        	break;
        case 4:
        	for ( int tileX = -Math.abs( scroll.x ); tileX < size.x; tileX += tileSize.x ) {
        		skip = !skip;
                for ( int tileY = -Math.abs( skip ? -scroll.y : scroll.y - tileSize.y );
                		tileY < size.y;
                		tileY += tileSize.y ) {
                	tile.placeAt( tileX, tileY );
                	tile.paint( g );
                }
        	}
        	break;
        default:
            for ( int tileY = -Math.abs( scroll.y ); tileY < size.y; tileY += tileSize.y )
                for ( int tileX = -Math.abs( scroll.x );
                	  tileX < size.x;
                	  tileX += tileSize.x ) {
            	tile.placeAt( tileX, tileY );
                tile.paint( g );
            }
            break;
        }

    }

    public final void setSizeXY( int x, int y )
    {
        // Called from the constructor after super set the tile, so the screen size grows by one
        // tile each way.
        if ( tile == null )
            super.setSizeXY( x, y );
        else
            super.setSizeXY( x + tile.getSize().x, y + tile.getSize().y );
    }

}
