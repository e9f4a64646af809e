/*
 * Shows one child node that slides up from the bottom edge, holds at the top, then slides back
 * down and hides. activate queues a node, begin installs it as the only child, setState sets
 * position and speed for each state, and update moves it until an edge is crossed. A node queued
 * while another is showing starts when the old one reaches the bottom.
 */
package unnamed;

public final class Actor extends ChildList {
	private static final byte S_IDLE = 0;
	private static final byte S_HIGH = 2;
	private static final byte S_HIDE = 3;

	private byte state;
	private ScreenNode target;
	private short duration;
	private short timer;
	
	private final Ticker motion = new Ticker();
	
	private final byte slot;
	
	private boolean paused;


	public Actor(final byte slot) {
		super(1);
		this.slot = slot;
	}


	public final synchronized void activate(final ScreenNode child, final int maxTime, final boolean forceReset) {
		target = child;
		duration = (short) maxTime;

		switch (state) {
		case S_IDLE:
			begin();
			break;
		case 1:
		case S_HIGH:
		case S_HIDE:
			// Without forceReset, a timer at or below zero, which update treats as hold for ever,
			// becomes 3000 so the current node sinks later and the queued one follows.
			if (forceReset)
				setState(S_HIDE);
			else
				if (timer <= 0)
					timer = 3000;
			break;
		}
	}

	/**
	 * The rising and sinking rate is size.y * 3 >> 1, e.g. 480 for a height of 320.
	 */
	public final void update(final int delta) {
		super.update(delta);

		final ScreenNode target = get(0);

		switch (state) {
		case 1:
			if (paused)
				return;
			target.move(0, motion.advance(delta));
			if (target.getPos().y <= 0)
				setState(S_HIGH);
			break;
		case S_HIGH:
			// A non-positive timer keeps the node at the top until activate sets a timer or forces
			// the node to sink.
			if (timer <= 0)
				return;
			timer -= delta;
			if (timer <= 0)
				setState(S_HIDE);
			break;
		case S_HIDE:
			target.move(0, motion.advance(delta));
			if (target.getPos().y >= size.y)
				setState(S_IDLE);
			break;
		}
	}

	private final void begin() {
		remove(0);
		
		if (target == null)
			setState(S_IDLE);
		else {
			timer = duration;
			setSize(target.getSize());
			GameScreen.getInstance().setSlot(slot, this);
			add(target);
			target = null;
			setState((byte) 1);
		}
	}
	
	private final void setState(final byte state) {
		if (count > 0) {
			final ScreenNode target = get(0);

			switch (state) {
			case S_IDLE:
				if (this.target != null) {
					begin();
					return;
				}
				
				setVisible(false);
				break;
			case 1:
				setVisible(!paused);
				motion.setRatio(-size.y * 3 >> 1);
				target.setPos(0, size.y);
				break;
			case S_HIGH:
				target.setPos(0, 0);
				break;
			case S_HIDE:
				motion.setRatio(size.y * 3 >> 1);
				break;
			}
		}

		this.state = state;
	}

	public final void setPaused(final boolean paused) {
		this.paused = paused;
		setVisible(!paused && (state != S_IDLE));
	}
}
