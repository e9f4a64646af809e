package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite that adds support for frame animation and image transformations.
 */
public class AnimatedSprite extends ScreenNode implements Updatable {
    
    /** frame indeces for each sequence */
    protected final byte[][] frameSequences;
        
    /** duration of each frame, indexed by sequence and frame number */
    protected final short[][] frameDelays;
    
    /** Frame images. */
    protected final Image[] frames;
    
    /** Drawing offset of each frame. */
    protected final Point[] frameOffsets;
    
    /** index of the current sequence */
    protected byte sequenceIndex;
    
    /** index of the current frame within the current sequence */
    protected byte frameIndex;
            
    /** index of current frame in this animation's frame arra */
    protected byte frameNumber;
        
    /** time spent on the current frame */
    protected short elapsed;
    
    /**
     * Image for frameNumber, cached by setFrame together with frameIndex, frameNumber and
     * frameDuration, which must stay in step.
     */
    protected Image currentImage;

    /** duration of the current frame */
    protected short frameDuration;

    /**
     * Equals frameSequences[sequenceIndex] and is refreshed by setSequence.
     */
    protected byte[] currentSequence;
    
    /**
     * Called with listenerArg and the sequence index each time the current sequence wraps back to
     * frame 0.
     */
    protected GameListener listener;
    protected int listenerArg;
            
    /**
     * Loads an animation from the given file.
     *
     * @param fileName the name of the animation file.
     */
    public AnimatedSprite(String fileName) {
        this(new AnimationLoader(fileName, null));
    }
    
    /**
     * Used to present a loaded animation from a source
     *
     * @param source
     */
    private AnimatedSprite(AnimationLoader source) {
        this(AnimationLoader.imagesOf(source),
                AnimationLoader.pointsOf(source),
                AnimationLoader.sequencesOf(source),
                AnimationLoader.delaysOf(source));
    }
    
    /**
     * Clones an existing AnimatedSprite. 
     * Transformations made to the source do NOT affect the clone!
     * @param source
     */
    public AnimatedSprite(AnimatedSprite source) {
        // The frames, sequences and delay arrays are shared with the source, not copied. Only the
        // offsets get new Point objects, so later flips of the source, which change its Points in
        // place, do not reach the clone.
        this(source.frames, source.frameSequences,source.frameDelays);
        
        // The source's flags are saved here and restored after the copy, so the source ends with
        // the flags it started with.
        final int oldFlags = source.getFlags();
        source.setAlignment(0);
        
        for(int i=0;i<frameOffsets.length;i++) {
            frameOffsets[i] = new Point(source.frameOffsets[i]);
        }
        
        source.setAlignment(oldFlags);
    }
    
    /**
     * Minimal constructor. Frame ofsets are assumed to be zeros
     *
     */
    public AnimatedSprite(Image[] frames, byte[][] frameSequences,
            short delays[])
    {
        // The delay rows here are one-element placeholders. They let the setSequence(0) in the
        // full constructor read frame 0 before initDelays builds the real rows. The constructor
        // called here gives every frame a zero offset.
        this(frames,
             frameSequences,
             new short[frameSequences.length][1]);
        
        // Needs at least one delay per sequence. Each delay is copied to every frame of its
        // sequence.
        initDelays(delays);
        // Runs again so frameDuration comes from the real delays, not the placeholder 0.
        setSequence(0);
    }
    
    /**
     * Constructor for predefined animations with mixed frame durations.
     * 
     * @param frames an array of image frames
     * @param frameSequences the frame indexes of each frame sequence
     * @param delays the duration of each frame of each sequence
     */
    public AnimatedSprite(Image[] frames, byte[][] frameSequences,
            short delays[][]) {
        this(frames, new Point[frames.length], frameSequences, delays);
        
        // The full constructor leaves this array full of nulls; every frame gets a zero offset
        // here.
        for(int i=0;i<frameOffsets.length;i++) {
            frameOffsets[i] = new Point();
        }
    }
    
    /**
     * Constructor for predefined animations with mixed frame durations (with all parameters):
     * @param frames an array of image frames
     * @param frameOffsets an array whose values must correspond with the frames array AND which
     * indicates the drawing offset of each frame
     * @param frameSequences the frame indexes of each frame sequence
     * @param delays the duration of each frame of each sequence
     */
    public AnimatedSprite(Image[] frames, 
            Point[] frameOffsets,
            byte[][] frameSequences,
            short[][] delays) {
        this.frames = frames;
        this.frameOffsets = frameOffsets;
        this.frameSequences = frameSequences;
        this.frameDelays = delays;
        
        // Requires sequence 0 and its delay row to have at least one entry.
        setSequence(0);
        
        // get the perceived size of the sprite
        
        for(byte i=0;i<frames.length;i++) {
            // The size is the widest and tallest frame. For example, frames of 16x24 and 20x10
            // give 20x24.
            Image img = frames[i];
            if(img.getWidth() > size.x)  { size.x = img.getWidth(); }
            if(img.getHeight() > size.y) { size.y = img.getHeight(); }
        }
        
        setSize(size);
    }
    
    /**
     * Frame offsets are added to the draw position on both paths. Any flag set routes the draw
     * through drawRegion with a transform.
     */
    protected void paintContent(Graphics g) {
        if(flags == 0) {
            g.drawImage(currentImage,
                        scratch.x+frameOffsets[frameNumber].x,
                        scratch.y+frameOffsets[frameNumber].y, 0);
        } else {
            // draw region can use any valid xform on an image to rotate it on
            // a Graphics object
            g.drawRegion(currentImage, 0, 0, currentImage.getWidth(),
                    currentImage.getHeight(), transform,
                    scratch.x+frameOffsets[frameNumber].x,
                    scratch.y+frameOffsets[frameNumber].y, 0);
        }
    }

    public void update(int dt) {

        // A duration of zero or less holds the current frame until the frame or sequence is
        // changed.
        if (frameDuration > 0) {
        
            elapsed += dt;

            // At most one frame advances per call, and the overshoot carries over. With a duration
            // of 100, elapsed 90 and dt 30, elapsed becomes 120, then 20, and the next frame is
            // shown.
            if (elapsed >= frameDuration) {
    
                elapsed -= frameDuration;
    
                nextFrame();
          
                // notify the listener if a sequence ended
                
                if(frameIndex == 0 && listener != null) {
                    listener.onSequenceEnd(listenerArg, sequenceIndex);
                }
            }
        }
    }

    
    public void nextFrame() {
        if (frameIndex < currentSequence.length - 1) {
            setFrame(frameIndex + 1);
        }
        else {
            setFrame(0);
        }
    }

    /**
     * Sets the frame.
     * @param frameNum the frame in the current sequence to jump to.
     */
    public void setFrame(int frameNum) {
        // frameNum is not range-checked and must index the current sequence. frameNumber is the
        // index into frames and frameOffsets.
        frameIndex = (byte)frameNum;
        frameNumber = currentSequence[frameIndex];
        currentImage = frames[frameNumber];
        frameDuration = frameDelays[sequenceIndex][frameIndex];
    }

    /** Changes the current frame sequence. */
    public void setSequence(int sequence) {
        sequenceIndex = (byte)sequence;

        currentSequence = frameSequences[sequenceIndex];

        // make sure the frame is valid for the new sequence
        setFrame(0);
        
        // A new sequence always starts on frame 0 with no time spent.
        elapsed = 0;
    }

    /**
     * Gets the image in the current position of the animation.
     * @return the current image or frame used by this sprite in its animation.
     */
    public final Image getCurrentImage() {
        return currentImage;
    }

    /**
     * Sets a listener to receive notification when specific sequences end.
     * One listener per image.
     *
     * @param listener
     * @param arg
     */
    public final void setListener(GameListener listener, int arg) {
        this.listener = listener;
        this.listenerArg = arg;
    }
            
    public boolean setFlip(int flip) {
        
        // bit 1: horizontal flip, bit 0: vertical flip
        int newFlags = flags & 3;
        // The flip is XORed with the current flip bits, so applying the same flip twice undoes it.
        newFlags ^= flip & 3;
        
        // Only axes whose flip bit changes are mirrored.
        if((newFlags & 2) != (flags & 2)) {
            // horizontal flip: must negate both x and the offset
            
            setOffset(size.x - offset.x, offset.y);
            
            for(int i=0;i<frameOffsets.length;i++) {
                // Mirrors the frame inside the sprite box. With size.x 40, a frame 20 wide at x 5
                // moves to 15, and a second flip returns it to 5.
                frameOffsets[i].x = (size.x - frameOffsets[i].x) - frames[i].getWidth();
            }
        }

        if((newFlags & 1) != (flags & 1)) {
            // vertical flip: must negate both y and the offset
            
            setOffset(offset.x, size.y - offset.y);
            
            for(int i=0;i<frameOffsets.length;i++) {
                frameOffsets[i].y = (size.y - frameOffsets[i].y) - frames[i].getHeight();
            }
        }
        
        flags &= 0x1c; // keep the rotation bits, replace the flip bits
        flags |= newFlags;
        updateTransform();
        return true;
    }

    public boolean rotate(int rot) {
        
        // rotation bits: 4 = 90, 8 = 180, 16 = 270 degrees
        rot &= 0x1c;
        
        final Point screenPos = new Point(getAnchorPos());
        
        switch(rot) {
            case 4:
                
                // A quarter turn moves the pivot and swaps width and height.
                setOffset(size.y - offset.y, offset.x);
                setSizeXY(size.y, size.x);
                break;
            case 8:
                setOffset(size.x - offset.x, size.y - offset.y);
                break;
            case 16:
                setOffset(offset.y, size.x - offset.x);
                setSizeXY(size.y, size.x);
                break;
            // A zero or combined rotation value changes nothing but still reports success.
            default:
                // ignore clear /  invalid transforms
                return true;
        }
        
        // Rotations add as quarter turns modulo four, where 4 is one turn, 8 two and 16 three. For
        // example, 8 plus 16 gives 4.
        int newFlags = flags & 0x1c;
        
        switch(newFlags) {
            case 0:
                newFlags = rot;
                break;
            case 4:
                switch(rot) {
                    case 4:
                        newFlags = 8;
                        break;
                    case 8:
                        newFlags = 16;
                        break;
                    case 16:
                        newFlags = 0;
                        break;
                }
                break;
            case 8: 
                switch(rot) {
                    case 4:
                        newFlags = 16;
                        break;
                    case 8:
                        newFlags = 0;
                        break;
                    case 16:
                        newFlags = 4;
                        break;
                }
                break;
            case 16: {
                switch(rot) {
                    case 4:
                        newFlags = 0;
                        break;
                    case 8:
                        newFlags = 4;
                        break;
                    case 16:
                        newFlags = 8;
                        break;
                }
                break;
            }
            default:
                return false;
        }
        
        // Re-placing the sprite from the anchor position taken before the change, minus the new
        // offset.
        setPos(screenPos.x - offset.x,
               screenPos.y - offset.y);
        
        flags &= 3; // keep the flip bits, replace the rotation bits
        flags |= newFlags;
        updateTransform();
        return true;
    }
    
    private final void initDelays(short[] delays) {
        for(int i=0;i<frameDelays.length;i++) {
            // delays must have at least as many entries as there are sequences.
            frameDelays[i] = new short[frameSequences[i].length];
                    
            for(int j=0, delay = delays[i];j<frameDelays[i].length;j++) {
                frameDelays[i][j] = (short)delay;
            }
        }
    }
}
