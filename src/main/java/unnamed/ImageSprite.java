/*
 * Draws an image at the node's position, sized to the image. When flip or rotation flags are set,
 * it draws a region of srcRect width and height with the stored transform.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageSprite extends ScreenNode
{

    protected final Image image;
    protected final Point srcRect;

    public ImageSprite( Image image )
    {
        // Created before the size is set, since the overriding setSizeXY writes srcRect and reads
        // image.
        srcRect = new Point();
        this.image = image;
        setSizeXY( image.getWidth(), image.getHeight() );
    }

    public ImageSprite( String path )
    {
        this( ImageLoader.loadImage( path ) );
        System.gc();
    }

    protected void paintContent( Graphics g )
    {
        // Zero flags means no flip or rotation, so the whole image is drawn. Otherwise drawRegion
        // is used, with transform.
        if ( flags == 0 )
            g.drawImage( image, scratch.x, scratch.y, 0 );
        else
            g.drawRegion( image, 0, 0, srcRect.x, srcRect.y, transform, scratch.x, scratch.y, 0 );
    }

    public final void setSizeXY( int x, int y )
    {
        super.setSizeXY( x, y );
        // A size larger than the image leaves that srcRect side unchanged, while shrinking it
        // crops what drawRegion reads.
        if ( x <= image.getWidth() ) {
            srcRect.x = x;
        }
        if ( y <= image.getHeight() ) {
            srcRect.y = y;
        }
    }
}
