/*
 * Shows a centred loading label that, once it is the current screen, starts a LoaderThread and
 * then animates zero to three trailing dots on each later tick.
 */
package unnamed;

import screens.GameMIDlet;

public final class LoadingScreen extends TextLabel implements Updatable {

    private long lastTickTime;
    private byte dotCount;
    private final GameMIDlet midlet;
    private Thread loaderThread;

    private LoadingScreen(GameMIDlet midlet) {
        super(GameMIDlet.getFont(), GameMIDlet.getString(25));
        this.midlet = midlet;
        setPos(
                (GameScreen.screenWidth-size.x)>>1,
                (GameScreen.screenHeight-size.y)>>1);
    }

    public LoadingScreen(GameMIDlet midlet, AccessTag tag) {
        this(midlet);
    }

    static GameMIDlet getMidlet(LoadingScreen screen) {
        return screen.midlet;
    }
    
    public final void update(int dt) {
        
        // lastTickTime starts at 0, so the first check passes at once; it is not advanced until
        // the thread exists, so the screen test repeats every update.
        if(System.currentTimeMillis() - lastTickTime >= 330) {
            
            if(loaderThread == null) {
                
                if(GameScreen.getInstance().getCurrentScreen() == this) {
                    loaderThread = new LoaderThread(this);
                    
                    if(!GameMIDlet.isLowMemory()) {
                        GameMIDlet.getScreenManager(midlet).setBackground(
                                GameMIDlet.getMenuSprite(), false);
                    }
                    
                    loaderThread.start();
                }
            } else {
                
                lastTickTime = System.currentTimeMillis();
                // Dots cycle 0, 1, 2, 3, 0, rebuilt from string 25 each time.
                dotCount = (byte)((dotCount+1) % 4);
                String str = GameMIDlet.getString(25);
                
                for(byte i=0;i<dotCount;i++) {
                    str += '.';
                }
                
                setText(str);
                
                // Blocks the caller of update for 330 ms on every tick while the loader runs.
                try { Thread.sleep(330); } catch(Exception e) { }
            }
        }
    }
}
