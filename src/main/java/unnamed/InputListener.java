package unnamed;

public interface InputListener
{

    public void start();

    public void stop();

    public void handleInput( int id, int action );
}
