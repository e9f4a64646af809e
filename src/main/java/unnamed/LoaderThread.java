package unnamed;

import screens.GameMIDlet;

final class LoaderThread extends Thread {

   private final LoadingScreen game;


   LoaderThread(LoadingScreen game) {
      this.game = game;
   }

   /**
    * Any failure while loading or starting the session exits the application.
    */
   public final void run() {
      try {
         BalloonScene.loadBoom();
         Element.loadTypes();
         GameMIDlet.setSessionActive(LoadingScreen.getMidlet(this.game), true);
         GameMIDlet.showScreen((byte)14);
      } catch (Exception e) {
         BaseMidlet.exitApp();
      }

   }
}
