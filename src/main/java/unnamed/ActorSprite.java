/*
 * Plays the boom animation for a BalloonScene, anchored at its centre. The scene hears each
 * sequence end under argument 0, and gets triggerDrop whenever the fourth frame of a sequence is
 * shown.
 */
package unnamed;

final class ActorSprite extends AnimatedSprite {

    private final BalloonScene owner;

    private ActorSprite(BalloonScene owner) {
        super(BalloonScene.getBoomSprite());
        this.owner = owner;
        setListener(owner, 0);
        setOffset(size.x >> 1, size.y >> 1);
    }

    ActorSprite(BalloonScene owner, AccessTag tag) {
        this(owner);
    }
    
    public final void setFrame(int frameNum) {
        super.setFrame(frameNum);
        if(frameIndex == 3) {
            BalloonScene.triggerDrop(owner);
        }
    }
}
