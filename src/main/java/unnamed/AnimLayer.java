package unnamed;

/**
 * A FillPanel whose tile is animated: each update moves the shared tile on.
 */
public class AnimLayer extends FillPanel implements Updatable
{
	public AnimLayer( ScreenNode tile )
	{
		super( tile );
	}

	public void update( int delta )
	{
		if ( tile instanceof Updatable )
			( ( Updatable )tile ).update( delta );
	}
}
