/*
 * Runs the game's data loading off the UI thread, then marks the midlet loaded and switches to
 * screen 14; any exception during this exits the application.
 */
package unnamed;

import screens.GameMIDlet;

final class LoaderThread extends Thread {

   private final LoadingScreen screen;


   LoaderThread(LoadingScreen screen) {
      this.screen = screen;
   }

   public final void run() {
      try {
         BalloonScene.loadBoom();
         Element.loadTypes();
         GameMIDlet.setLoaded(LoadingScreen.getMidlet(this.screen), true);
         GameMIDlet.showScreen((byte)14);
      } catch (Exception e) {
         BaseMidlet.exitApp();
      }

   }
}
