/*
 * Paints a solid colour over its whole area when the color is non-negative, then repeats the tile
 * node across the area in rows from its top-left corner, moving that one tile node before each
 * draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class FillPanel extends ScreenNode
{

    protected int color = -1;
    protected ScreenNode tile;

    public FillPanel( ScreenNode tile )
    {
        setTile( tile );
    }

    protected void paintContent( Graphics g )
    {
        if ( color >= 0 )
        {
            g.setColor( color );
            g.fillRect( scratch.x, scratch.y, size.x, size.y );
        }

        if ( tile != null )
        {
            final Point tileSize = tile.getSize();

            // Tile positions are local to this panel: the tile's paint adds its pos to scratch,
            // which already holds this panel's origin.
            for ( int tileY = 0; tileY < size.y; tileY += tileSize.y )
                for ( int tileX = 0; tileX < size.x; tileX += tileSize.x )
                {
                    tile.placeAt( tileX, tileY );
                    tile.paint( g );
                }
        }
    }
    
    public void setTile( ScreenNode tile )
    {
        this.tile = tile;
    }
    
    public void setColor( int color )
    {
        this.color = color;
    }

}
