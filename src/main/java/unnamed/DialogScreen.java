/*
 * Shows a message above two text buttons as a list of three children: the message is added first,
 * then the left and right buttons, and the right button starts selected. Left and right keys are
 * turned into the list's vertical keys so the buttons can be reached sideways. Every update calls
 * layout, which only recomputes positions after the screen size changes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

public final class DialogScreen extends SelectableList {

   private final RichTextView label;
   private final TextLabel leftButton;
   private final TextLabel rightButton;
   private final String text;

   public DialogScreen(ActionListener listener, int id, BitmapFont font, ScreenNode item, int textId, int leftTextId, int rightTextId) {
      super(listener, id, 5);
      this.label = new RichTextView(font, "", GameScreen.screenWidth * 9 / 10, null);
      this.add(this.label);
      this.text = BaseMidlet.getString(textId);
      this.leftButton = new TextLabel(font, BaseMidlet.getString(leftTextId));
      this.add(this.leftButton);
      this.rightButton = new TextLabel(font, BaseMidlet.getString(rightTextId));
      this.add(this.rightButton);
      this.setItem(item, (byte)1, 6);
      this.layout();
      this.select(2);
   }

   /**
    * Index 0 is never kept as the selection; by add order it is the message, so the request moves
    * to the left button instead.
    */
   public final void select(int index) {
      if(index == 0) {
         index = 1;
      }

      super.select(index);
   }

   public final void keyPressed(int key) {
      switch(key) {
         // The list moves its selection with the digit keys 2 and 8, so horizontal keys are
         // remapped onto them.
         case Canvas.LEFT:
         case Canvas.KEY_NUM4:
            super.keyPressed(Canvas.KEY_NUM2);
            break;
         case Canvas.RIGHT:
         case Canvas.KEY_NUM6:
            super.keyPressed(Canvas.KEY_NUM8);
            break;
         case 16711681:
            super.keyPressed(Canvas.KEY_NUM5);
            break;
         default:
            super.keyPressed(key);
      }

   }

   public final void update(int elapsed) {
      this.layout();
      super.update(elapsed);
   }

   // Re-lays out the dialog whenever the screen size has changed.
   private final void layout() {
      if(this.size.x != GameScreen.screenWidth || this.size.y != GameScreen.screenHeight) {
         this.setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
         this.setOffset(this.size.x >> 1, this.size.y >> 1);
         this.label.setText(this.text);
         this.label.setSizeXY(this.label.getSize().x, this.label.getTextHeight());
         // Buttons sit two button heights below the screen's half height unless the message spills
         // above the top.
         int buttonY = GameScreen.halfHeight + (this.rightButton.getSize().y << 1);
         this.label.setOffset(this.label.getSize().x >> 1, this.label.getSize().y);
         this.label.placeAt(GameScreen.halfWidth, GameScreen.halfHeight);
         // The message hangs upward from the centre; if its top would be above y 0 it is pinned
         // there and the buttons move down by the overflow, e.g. a top at -20 pushes buttonY 20
         // pixels lower.
         if(this.label.getPos().y < 0) {
            buttonY -= this.label.getPos().y;
            this.label.setPos(this.label.getPos().x, 0);
         }

         // The left button's right edge sits at 40% of the width and the right button starts at
         // 60%, so on a 240-wide screen they end at 96 and begin at 144.
         this.leftButton.setOffset(this.leftButton.getSize().x, 0);
         this.leftButton.placeAt((this.size.x << 2) / 10, buttonY);
         this.rightButton.setPos(this.size.x * 6 / 10, buttonY);
         this.layoutItem();
      }
   }
}
