/*
 * Plays a television-style transition between screens using a lamp panel, a row of colour bars and
 * an animated set sprite, all sized to the screen. setNextScreen records where to go and makes the
 * host show this screen; state changes then arrive through setValue while update counts down
 * timers. State 1 waits a random time and moves to 2; state 2 waits again and either shows the
 * bars with a tone before handing over or hands over directly. State 3 flashes the lamp for one
 * update, blanks everything and after a 333 countdown enters state 0, which hides the layers.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import screens.GameMIDlet;

public final class TvScreen extends ChildList implements ValueHolder {
   private ScreenNode nextScreen;
   private final GameScreen host;
   private final FillPanel lamp;
   private final AnimLayer tvSet;
   private final SpriteGroup bars;
   /**
    * One colour per bar, left to right; the count also sets each bar's width.
    */
   private static final int[] COLORS = new int[]{16777215, 16776960, 65535, 65280, 16776960, 16711680, 255, 0};
   private final SeededRandom random;
   private boolean busy;
   private boolean showBars;
   private byte state;
   private byte phase;
   private short timer;

   public TvScreen(GameScreen host) {
      super(5);
      this.random = new SeededRandom();
      this.host = host;
      this.lamp = new FillPanel(null);
      this.add(this.lamp);
      Image[] frames = new Image[3];

      int index;
      for(index = 0; index < 3; ++index) {
         frames[index] = ImageLoader.loadImage("/tv_" + index + ".png");
      }

      short[] durations = new short[]{81};
      byte[][] sequences = new byte[][]{{0, 1, 2}};
      AnimatedSprite sprite = new AnimatedSprite(frames, sequences, durations);
      this.bars = new SpriteGroup(COLORS.length);
      this.add(this.bars);
      // Each bar gets an equal share and the last also takes the remainder, e.g. width 250 gives
      // seven bars of 31 and a last one of 33.
      int barWidth = GameScreen.screenWidth / COLORS.length;
      int barX = 0;

      FillPanel bar;
      for(index = 0; index < COLORS.length; ++index) {
         bar = new FillPanel(null);
         bar.setColor(COLORS[index]);
         if(index < COLORS.length - 1) {
            bar.setSizeXY(barWidth, GameScreen.screenHeight);
         } else {
            bar.setSizeXY(barWidth + GameScreen.screenWidth % COLORS.length, GameScreen.screenHeight);
         }

         bar.setPos(barX, 0);
         this.bars.add(bar);
         barX += barWidth;
      }

      this.tvSet = new AnimLayer(sprite);
      this.add(this.tvSet);
      this.setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
   }

   /**
    * withBars makes the colour-bar stage play before the hand-over to screen.
    */
   public final synchronized void setNextScreen(ScreenNode screen, boolean withBars) {
      this.nextScreen = screen;
      this.showBars = withBars;
      this.host.setNextScreen(this, (byte)1);
   }

   public final synchronized void setValue(byte value) {
      // Waits on the busy flag so state changes are applied one at a time.
      this.waitForTurn();
      switch(value) {
         case 0:
            GameMIDlet.setLayersVisible(false);
            break;
         case 1:
            this.tvSet.setVisible(true);
            this.lamp.setVisible(false);
            this.timer = (short)this.random.nextIndex(333);
            // Bars are also forced on when the random wait draws above 309.
            this.showBars = this.showBars || this.timer > 309;
            break;
         case 2:
            this.tvSet.setVisible(true);
            this.lamp.setVisible(true);
            this.timer = (short)this.random.nextIndex(333);
            break;
         case 3:
            this.enterPhase(0);
            // Counted down in phase 1 by update; at zero the screen moves to state 0.
            this.timer = 333;
      }

      this.state = value;
      this.releaseTurn();
   }

   public final void advance(int delta) {
   }

   public void update(int elapsed) {
      super.update(elapsed);
      switch(this.state) {
         case 1:
         case 2:
            this.timer = (short)(this.timer - elapsed);
            if(this.timer <= 0) {
               if(this.state == 1) {
                  this.setValue((byte)(this.state + 1));
               } else if(this.showBars) {
                  if(!SoundPlayer.isPlaying()) {
                     SoundPlayer.playTone(70, 1700, 100);
                  }

                  this.bars.setVisible(true);
                  GameMIDlet.setLayersVisible(true);
                  this.timer = 1700;
                  this.lamp.setVisible(false);
                  this.tvSet.setVisible(false);
                  this.showBars = false;
               } else {
                  this.host.setNextScreen(this.nextScreen, (byte)1);
                  this.nextScreen = null;
               }
            }
            break;
         case 3:
            switch(this.phase) {
               case 0:
                  // Phase 0 with its white lamp lasts a single update before everything is hidden.
                  this.enterPhase(this.phase + 1);
                  break;
               case 1:
                  this.timer = (short)(this.timer - elapsed);
                  if(this.timer <= 0) {
                     this.setValue((byte)0);
                  }
            }
      }

   }

   private final void enterPhase(int newPhase) {
      switch(newPhase) {
         case 0:
            this.tvSet.setVisible(true);
            this.lamp.setVisible(true);
            this.lamp.setColor(16777215);
            break;
         case 1:
            this.bars.setVisible(false);
            this.lamp.setVisible(false);
            this.tvSet.setVisible(false);
      }

      this.phase = (byte)newPhase;
   }

   public final byte getValue() {
      return this.state;
   }

   public final void setSizeXY(int width, int height) {
      super.setSizeXY(width, height);
      // Lamp, set sprite and bar group all follow the new size; the bars keep their widths and
      // only take the new height.
      this.lamp.setSize(this.size);
      this.tvSet.setSize(this.size);
      this.bars.setSize(this.size);

      for(byte i = 0; i < this.bars.size(); ++i) {
         ScreenNode bar = this.bars.get(i);
         bar.setSizeXY(bar.getSize().x, this.size.y);
      }

   }

   private final synchronized void waitForTurn() {
      // wait releases the monitor, so another thread's releaseTurn can clear busy; an interrupted
      // wait just loops and checks again.
      while(this.busy) {
         try {
            this.wait();
         } catch (Exception e) {
            ;
         }
      }

      this.busy = true;
   }

   private final synchronized void releaseTurn() {
      this.busy = false;
      this.notifyAll();
   }
}
