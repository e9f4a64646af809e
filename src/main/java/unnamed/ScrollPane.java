/*
 * Scrolls a block of rich text in one of two modes chosen by the vertical flag. With vertical set,
 * the text drifts upward on its own at a fixed speed, starting just below the view and jumping
 * back there once it has fully passed the top; fire keys and touches only notify the listener.
 * Otherwise the user moves it with up/down velocity keys, left/right paging and pointer drags,
 * clamped between minOffset and 0. In both modes update feeds the ticker's output into scrollTo.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public class ScrollPane extends RichTextView implements Positionable {
   private final short step;
   private int minOffset;
   private int maxOffset;
   private final Ticker kinetics;
   private final boolean vertical;
   private int lastPointerY;
   private final ActionListener listener;
   private final int commandCode;

   public ScrollPane(ActionListener listener, int commandCode, BitmapFont font, int textId, boolean vertical) {
      this(listener, commandCode, font, textId, vertical, null);
   }

   public ScrollPane(ActionListener listener, int commandCode, BitmapFont font, int textId, boolean vertical, ScreenNode[] children) {
      this(listener, commandCode, font, BaseMidlet.getString(textId), vertical, children);
   }

   public ScrollPane(ActionListener listener, int commandCode, BitmapFont font, String text, boolean vertical, ScreenNode[] children) {
      super(font, text, GameScreen.screenWidth, children);
      this.kinetics = new Ticker();
      this.listener = listener;
      this.commandCode = commandCode;
      this.vertical = vertical;
      if(vertical) {
         // Step is 1.5 font image heights, e.g. 18 for a 12-pixel font; a minOffset of minus the
         // text height is the point where the whole text has left the top.
         this.step = (short)(font.getImage().getHeight() * 3 >> 1);
         this.minOffset = -this.getTextHeight();
      } else {
         // Non-vertical panes step 6.5 font image heights, 78 for a 12-pixel font.
         this.step = (short)(font.getImage().getHeight() * 13 >> 1);
         this.maxOffset = 0;
      }

      this.setSizeXY(this.size.x, GameScreen.screenHeight - font.getImage().getHeight());
      // Starts a vertical pane moving straight away; a non-vertical one stays still.
      this.setVelocity(0);
   }

   public void keyPressed(int key) {
      switch(key) {
         case Canvas.UP:
         case Canvas.KEY_NUM2:
            this.setVelocity(Math.abs(this.step));
            return;
         case Canvas.LEFT:
         case Canvas.KEY_NUM4:
            if(!this.vertical) {
               // Pages by one pane height; scrollTo clamps the result to the allowed range.
               this.scrollTo(this.scrollOffset + this.size.y);
            }
            break;
         case Canvas.RIGHT:
         case Canvas.KEY_NUM6:
            if(!this.vertical) {
               this.scrollTo(this.scrollOffset - this.size.y);
            }
            break;
         case Canvas.DOWN:
         case Canvas.KEY_NUM8:
            this.setVelocity(-Math.abs(this.step));
            return;
         case Canvas.FIRE:
         case Canvas.KEY_NUM5:
         case 16711681:
         case 16711682:
         case 16711683:
         case 16711686:
            this.setVelocity(0);
            this.listener.onAction(this.commandCode, 0);
            return;
         default:
            this.setVelocity(0);
      }

   }

   public void keyReleased(int key) {
      this.setVelocity(0);
   }

   public void update(int elapsed) {
      super.update(elapsed);
      // Nothing moves while the ticker's ratio is zero; otherwise its advance gives the offset
      // change for the elapsed time.
      if(this.kinetics.getRatio() != 0) {
         int delta = this.kinetics.advance(elapsed);
         if(delta != 0) {
            this.scrollTo(this.getScrollOffset() + delta);
         }
      }

   }

   public void pointerDragged(int x, int y) {
      if(!this.vertical) {
         // Moves the text by the pointer's vertical travel since the press or the previous drag.
         this.scrollTo(this.scrollOffset + y - this.lastPointerY);
         this.lastPointerY = y;
      }

   }

   public void pointerPressed(int x, int y) {
      this.lastPointerY = y;
      if(this.vertical) {
         this.keyPressed(Canvas.FIRE);
      }

   }

   public void pointerReleased(int x, int y) {
   }

   // A vertical pane always scrolls upwards at a fixed speed.
   private void setVelocity(int velocity) {
      if(this.vertical) {
         this.kinetics.setRatio(-Math.abs(this.step));
      } else {
         this.kinetics.setRatio(velocity);
      }

   }

   public void scrollTo(int offset) {
      if(offset > this.maxOffset) {
         offset = this.maxOffset;
      } else if(offset < this.minOffset) {
         // Vertical panes wrap so the text restarts below the view; non-vertical ones stop at the
         // end and lose their velocity.
         if(this.vertical) {
            offset = this.maxOffset;
         } else {
            offset = this.minOffset;
            this.setVelocity(0);
         }
      }

      super.scrollTo(offset);
   }

   public void setSizeXY(int width, int height) {
      super.setSizeXY(width, height);
      if(this.vertical) {
         this.maxOffset = this.size.y;
         this.scrollTo(this.maxOffset);
      } else {
         // minOffset is the view height minus the text height, but never above 0: 500-pixel text
         // in a 300-pixel pane gives -200, while shorter text gives 0 so nothing scrolls.
         this.minOffset = -this.getTextHeight() + this.size.y >= 0?0:-this.getTextHeight() + this.size.y;
      }

   }
}
