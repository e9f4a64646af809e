/*
 * Keeps a second array holding only the children that implement Updatable, in the order they were
 * added, so update reaches just those. add registers a child only after the group returns a
 * non-negative index. remove looks the child up by identity, shifts the later entries down one
 * slot and clears the freed last slot.
 */
package unnamed;

public class ChildList extends SpriteGroup implements Updatable {

    protected final Updatable[] updatables;
    /**
     * Counts only the entries in updatables, not all children.
     */
    protected short childCount;

    public ChildList( int maxChildren ) {
        super( maxChildren );
        updatables = new Updatable[ maxChildren ];
    }

    public void update( int delta ) {
        for ( short i = 0; i < childCount; ++i )
            updatables[ i ].update( delta );
    }

    public int add( ScreenNode node ) {
        final int index = super.add( node );
        if ( index >= 0 && node instanceof Updatable )
            updatables[ childCount++ ] = ( Updatable ) node;
        return index;
    }

    public ScreenNode remove( int index ) {
        final ScreenNode node = super.remove( index );
        if ( node instanceof Updatable ) {
            for ( short i = 0; i < childCount; ++i ) {
                if ( updatables[ i ] == node ) {
                    for ( int j = i; j < childCount - 1; ++j )
                        updatables[ j ] = updatables[ j + 1 ];
                    --childCount;
                    updatables[ childCount ] = null;
                    return node;
                }
            }
        }
        return node;
    }

}
