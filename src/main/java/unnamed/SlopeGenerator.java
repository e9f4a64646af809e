/*
 * Builds a random path for an element as a list of steps, each either a pause or a move to a new
 * x, then plays it back and forth. The constructor fills targets and velocities together: a pause
 * stores a hold time with velocity 0, a move stores the destination x with a step speed. advance
 * walks the index to the end and back, flipping the velocity sign on the way back and updating the
 * element's motion ratio, phase and target.
 */
package unnamed;

final class SlopeGenerator {
   private final short[] targets;
   private final int[] velocities;
   private byte index;
   private boolean ascending = true;
   private final Element host;


   public SlopeGenerator(Element element) {
      this.host = element;
      int width = this.host.getSize().x;
      int step = width << 3;
      byte count = (byte)(3 + Element.getRandom().nextIndex(7));
      this.targets = new short[count];
      this.velocities = new int[count];

      // Retry until the path contains at least two moves.
      int moves;
      do {
         moves = 0;
         int x = (Element.getReferenceX() >> 1) - (width << 1) + Element.getRandom().nextIndex(width << 2);
         Element.setTargetX(this.host, x);
         int maxX = Element.getReferenceX() - (width << 1);
         int minX = width >> 1;

         for(byte i = 0; i < count; ++i) {
            if(Element.getRandom().nextIndex(100) < 56) {
               this.targets[i] = Element.nextHoldTime();
               this.velocities[i] = 0;
            } else if(x < maxX && (x <= minX || Element.getRandom().nextIndex(128) >= x * 128 / Element.getReferenceX())) {
               ++moves;
               this.velocities[i] = Element.nextStep((byte)2);
               x += step + Element.getRandom().nextIndex(Element.getReferenceX() - x);
               if(x > maxX) {
                  x = maxX;
               }

               this.targets[i] = (short)x;
            } else {
               ++moves;
               this.velocities[i] = Element.nextStep((byte)1);
               x -= step + Element.getRandom().nextIndex(x);
               if(x < minX) {
                  x = minX;
               }

               this.targets[i] = (short)x;
            }
         }
      } while(moves < 2);

   }

   private final void advance() {
      if(this.ascending) {
         // At either end the index stays put and only the direction flips, so the end step replays
         // reversed: with three steps the index runs 1, 2, 2, 1, 0, 0, 1.
         if(this.index + 1 < this.targets.length) {
            ++this.index;
         } else {
            this.ascending = false;
         }
      } else if(this.index > 0) {
         --this.index;
      } else {
         this.ascending = true;
      }

      Element.getMotion(this.host).setRatio(this.ascending?this.velocities[this.index]:-this.velocities[this.index]);
      if(Element.getMotion(this.host).getRatio() == 0) {
         Element.setPhaseOf(this.host, (byte)0);
      } else if(Element.getMotion(this.host).getRatio() > 0) {
         Element.setPhaseOf(this.host, (byte)2);
      } else {
         Element.setPhaseOf(this.host, (byte)1);
      }

      Element.setTargetX(this.host, this.targets[this.index]);
   }

   static void advanceOf(SlopeGenerator generator) {
      generator.advance();
   }
}
