/*
 * Base for drawable nodes: a position in the parent's coordinates, a size, an anchor offset,
 * visibility, and flags whose low two bits flip the node and whose bits 4, 8 and 16 turn it by a
 * quarter, half and three-quarter turn. paint keeps a shared scratch origin by adding pos before
 * subclasses draw and subtracting it after. It also saves and restores the clip on a static stack
 * around each node, so nested nodes draw relative to their parent. rotate, setFlip and
 * setAlignment adjust offset and size so the anchor stays put, then rebuild the drawRegion
 * transform from flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class ScreenNode
{
    protected final Point pos;
    protected boolean visible;
    protected final Point size;
    /**
     * Offset of the anchor point from pos; placeAt and the anchor getters work through it.
     */
    protected Point offset;
    protected Bounds clipRect;
    protected int flags;
    protected int transform;
    /**
     * Shared by all nodes; it holds at most 32 saved clips, so painting cannot nest deeper than
     * that.
     */
    protected static final Bounds[] clipStack;
    protected static byte clipDepth;
    
    /**
     * Absolute origin of the node now painting, accumulated from each ancestor's pos; drawing code
     * uses it in place of pos.
     */
    public static final Point scratch;

    static
    {
        scratch = new Point();
        clipStack = new Bounds[ 32 ];
        for ( int i = 0; i < clipStack.length; i++ )
        {
            clipStack[ i ] = new Bounds();
        }
    }
    
    public ScreenNode()
    {
        pos = new Point();
        visible = true;
        size = new Point();
        offset = new Point();
        clipRect = new Bounds();
    }
    
    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }
    
    public boolean isVisible()
    {
        return visible;
    }
    
    public void setPos( int x, int y )
    {
        pos.set( x, y );
    }
    
    public final void setPosition( Point pos )
    {
        setPos( pos.x, pos.y );
    }
    
    public Point getPos()
    {
        return pos;
    }
    
    public void paint( Graphics g )
    {
        if ( !visible )
            return;
        
        // The clip is saved before narrowing so popClip can restore the parent's clip for the next
        // sibling.
        pushClip( g );
        
        scratch.add( pos );
        // clipRect intersects with the current clip, so a node never draws outside its own box or
        // any ancestor's.
        g.clipRect( scratch.x, scratch.y, size.x, size.y );

        paintContent( g );
        
        // Undoing the shift gives siblings painted next the parent's origin again.
        scratch.subtract( pos );
        
        popClip( g );
    }
    
    public void move( int dx, int dy )
    {
        setPos( pos.x + dx, pos.y + dy );
    }
    
    public Point getSize()
    {
        return size;
    }
    
    public final void setSize( Point size )
    {
        this.setSizeXY( size.x, size.y );
    }
    
    public void setSizeXY( int x, int y )
    {
        size.set( x, y );
    }
    
    /**
     * Returns a new Point on each call, so callers may keep or change it.
     */
    public Point getAnchorPos()
    {
        return new Point( pos.x + offset.x, pos.y + offset.y );
    }
    
    protected abstract void paintContent( Graphics g );
    
    public final void pushClip( Graphics g )
    {
        clipStack[ clipDepth++ ].set(
                g.getClipX(),
                g.getClipY(),
                g.getClipWidth(),
                g.getClipHeight() );
    }

    public final void placeAt( Point pos )
    {
        placeAt( pos.x, pos.y );
    }
    
    public void setOffset( int x, int y )
    {
        offset.set( x, y );
    }
    
    public int getAnchorX()
    {
        return pos.x + offset.x;
    }
    
    public final void popClip( Graphics g )
    {
        final Bounds clipRect = clipStack[ --clipDepth ];
        g.setClip( clipRect.topLeft.x, clipRect.topLeft.y, clipRect.size.x, clipRect.size.y );
    }
    
    /**
     * Sets pos so the anchor lands on x, y: offset 50,20 placed at 120,160 gives pos 70,140.
     */
    public void placeAt( int x, int y )
    {
        pos.set( x - offset.x, y - offset.y );
    }
    
    public int getAnchorY()
    {
        return pos.y + offset.y;
    }
    
    /**
     * Turns by dir's rotation bits relative to the current rotation. Returns true only when dir
     * has none of 4, 8 or 16, in which case nothing changes.
     */
    public boolean rotate( int dir )
    {
        dir &= 0x1c;
        final Point oldPos = new Point( getAnchorPos() );
        
        switch ( dir )
        {
        // The offset is carried into the turned box: a 20 by 10 node with offset 0,0 turned by 4
        // gets offset 10,0 and size 10 by 20.
        case 4:
            setOffset( size.y - offset.y, offset.x );
            setSizeXY( size.y, size.x );
            break;
        case 8:
            setOffset( size.x - offset.x, size.y - offset.y );
            break;
        case 16:
            setOffset( offset.y, size.x - offset.x );
            setSizeXY( size.y, size.x );
            break;
        default:
            return true;
        }
        
        // Adds the new turn to the current one modulo a full turn; for example, 4 plus 16 gives 0.
        int rotDir = flags & 0x1c;
        switch ( rotDir )
        {
        case 0:
            rotDir = dir;
            break;
        case 4:
            switch ( dir )
            {
            case 4:
                rotDir = 8;
                break;
            case 8:
                rotDir = 16;
                break;
            case 16:
                rotDir = 0;
                break;
            }
            break;
        case 8:
            switch ( dir )
            {
            case 4:
                rotDir = 16;
                break;
            case 8:
                rotDir = 0;
                break;
            case 16:
                rotDir = 4;
                break;
            }
            break;
        case 16:
            switch ( dir )
            {
            case 4:
                rotDir = 0;
                break;
            case 8:
                rotDir = 4;
                break;
            case 16:
                rotDir = 8;
                break;
            }
            break;
        default:
            return false;
        }

        // Restores the anchor to the same point after the offset moved.
        setPos( oldPos.x - offset.x, oldPos.y - offset.y );
        // Keeps the flip bits and replaces the rotation bits.
        flags &= 3;
        flags |= rotDir;
        updateTransform();

        return false;
    }

    public int getFlags()
    {
        return flags;
    }
    
    /**
     * Toggles the flip bits set in dir: bit 2 mirrors offset.x across the width and bit 1 mirrors
     * offset.y across the height. Always returns false.
     */
    public boolean setFlip( int dir )
    {
        dir &= 3;

        int flipDir = flags & 3;
        flipDir = flipDir ^ dir;

        // flipDir differs from flags in bit 2 exactly when dir has bit 2, so each condition tests
        // whether that axis is being toggled.
        if ( ( flipDir & 2 ) != ( flags & 2 ) )
            setOffset( size.x - offset.x, offset.y );

        if ( ( flipDir & 1 ) != ( flags & 1 ) )
            setOffset( offset.x, size.y - offset.y );

        flags &= 0x1c;
        flags |= flipDir;

        updateTransform();

        return false;
    }
    
    /**
     * Sets the flip bits to dir's low bits, then turns from the current rotation to dir's rotation
     * bits. Returns false in every case.
     */
    public boolean setAlignment( int dir )
    {
        final int flip = getFlipMask();
        
        if ( ( flip & 2 ) != ( dir & 2 ) )
            setFlip( 2 );
        
        if ( ( flip & 1 ) != ( dir & 1 ) )
            setFlip( 1 );
        
        dir &= 0x1c;
        
        if ( getRotation() == dir )
            return false;
        
        // Each call turns by the amount that, added to the current rotation, reaches dir: from 4,
        // reaching 0 takes 16.
        switch ( getRotation() )
        {
        case 0:
            rotate( dir );
            break;
        case 4:
            switch ( dir )
            {
            case 0:
                rotate( 16 );
                break;
            case 8:
                rotate( 4 );
                break;
            case 16:
                rotate( 8 );
                break;
            }
            break;
        case 8:
            switch ( dir )
            {
            case 0:
                rotate( 8 );
                break;
            case 4:
                rotate( 16 );
                break;
            case 16:
                rotate( 4 );
                break;
            }
            break;
        case 16:
            switch ( dir )
            {
            case 0:
                rotate( 4 );
                break;
            case 4:
                rotate( 8 );
                break;
            case 8:
                rotate( 16 );
                break;
            }
        }
        
        return false;
    }
    
    public int getFlipMask()
    {
        return flags & 3;
    }
    
    public int getRotation()
    {
        return flags & 0x1c;
    }
    
    // Maps the flip and rotation flags to the transform passed to drawRegion
    protected final void updateTransform()
    {
        // Values match the MIDP Sprite TRANS_ constants. A half turn plus both flips (11) equals
        // no transform, hence the pairs. Unlisted flag values leave transform unchanged.
        switch ( flags )
        {
        case 0:
        case 11:
            transform = 0;
            break;
        case 1:
        case 10:
            transform = 1;
            break;
        case 2:
        case 9:
            transform = 2;
            break;
        case 3:
        case 8:
            transform = 3;
            break;
        case 4:
        case 19:
            transform = 5;
            break;
        case 5:
        case 18:
            transform = 7;
            break;
        case 6:
        case 17:
            transform = 4;
            break;
        case 7:
        case 16:
            transform = 6;
            break;
        }
    }
    
    public final boolean containsPoint( Point point ) {
        return contains( point.x, point.y );
    }
    
    /**
     * Edges are inclusive, and x, y are in the same parent coordinates as pos.
     */
    public boolean contains( int x, int y ) {
        return ( x >= pos.x && y >= pos.y && x <= pos.x + size.x && y <= pos.y + size.y );
    }
    
    /**
     * Returns the clip saved by the innermost node now painting, or null outside any paint.
     */
    public final static Bounds peekClipStack() {
        if ( clipDepth > 0 )
            return ScreenNode.clipStack[ clipDepth - 1 ];
        return null;
    }
}
