package unnamed;

final class SnowFlake extends AnimatedSprite implements Updatable
{

    private final Ticker drift;
    private final BalloonScene parent;

    /**
     * Other classes create flakes through the package-private constructor taking an AccessTag.
     */
    private SnowFlake( BalloonScene parent )
    {
        super( BalloonScene.getCloudSprite() );
        drift = new Ticker();
        this.parent = parent;
        reset( false );
    }

    public final void update( int delta )
    {
        // The ratio is always between -1 and -29, so flakes drift left and respawn once fully past
        // the left edge.
        move( drift.advance( delta ), 0 );
        if ( pos.x <= -size.x )
            reset( false );
    }

    public final void reset( boolean anywhere )
    {
        SeededRandom rng = new SeededRandom();
        final int range = 29;
        drift.setRatio( -1 - rng.nextIndex( range ) );
        setFrame( rng.nextIndex( 4 ) );
        setOffset( 0, size.y >> 1 );
        // anywhere places a flake anywhere across the parent. Otherwise it starts up to one
        // screen width past the right edge. The vertical offset centers it on a random row of the
        // sky layer.
        placeAt(
                anywhere
                ? rng.nextIndex( parent.getSize().x )
                : parent.getSize().x + rng.nextIndex( GameScreen.screenWidth ),
                rng.nextIndex( BalloonScene.getSkyLayer( parent ).getSize().y ) );
    }

    SnowFlake( BalloonScene parent, AccessTag tag )
    {
        this( parent );
    }
}
