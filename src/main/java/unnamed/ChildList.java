package unnamed;

/**
 * Keeps a second list of the children that implement Updatable, in the order they were added, so
 * update reaches only those.
 */
public class ChildList extends SpriteGroup implements Updatable {

    protected final Updatable[] children2;
    protected short childCount;

    public ChildList( int maxChildren ) {
        super( maxChildren );
        children2 = new Updatable[ maxChildren ];
    }

    public void update( int delta ) {
        for ( short i = 0; i < childCount; ++i )
            children2[ i ].update( delta );
    }

    public int add( ScreenNode node ) {
        final int index = super.add( node );
        // Only nodes the base group accepted are tracked, so both lists stay in step.
        if ( index >= 0 && node instanceof Updatable )
            children2[ childCount++ ] = ( Updatable ) node;
        return index;
    }

    public ScreenNode remove( int index ) {
        final ScreenNode node = super.remove( index );
        if ( node instanceof Updatable ) {
            for ( short i = 0; i < childCount; ++i ) {
                if ( children2[ i ] == node ) {
                    // Shifting left keeps update order, and clearing the freed slot drops the
                    // reference.
                    for ( int j = i; j < childCount - 1; ++j )
                        children2[ j ] = children2[ j + 1 ];
                    --childCount;
                    children2[ childCount ] = null;
                    return node;
                }
            }
        }
        return node;
    }

}
