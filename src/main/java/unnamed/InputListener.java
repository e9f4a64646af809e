/*
 * Callbacks for the display being hidden, shown or resized to a width and height.
 */
package unnamed;

public interface InputListener
{

    public void onHide();

    public void onShow();

    public void onResize( int width, int height );
}
