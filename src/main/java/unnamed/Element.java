/*
 * Game element sprites whose types and behaviour flags come from /elements.dat. Static state
 * shared by every instance holds the type table, the flag per type, the random source, the
 * difficulty and the right-hand edge referenceX. Constructors choose a mode and phase from the
 * type's flag, and update moves the sprite by phase until onReached fires: phase 0 counts down in
 * place, phase 1 moves left toward targetX, phase 2 moves right, and phase -1 stands still. Flag 3
 * elements are then removed through parent.removeItem; in mode 0 the sprite wraps, and in mode 1
 * the arrival passes to a SlopeGenerator.
 */
package unnamed;

import java.util.Vector;

import screens.GameMIDlet;

public final class Element extends AnimatedSprite {
	private byte mode;
	private final SlopeGenerator controller;
	private byte phase;
	private final Ticker motion = new Ticker();
	private int targetX;
	
	private static AnimatedSprite[] elementTypes;
	/**
	 * Two more types are read on screens at least 320 pixels tall.
	 */
	private static final byte typeCount = (byte) (GameScreen.screenHeight >= 320 ? 26 : 24);
	private static final byte[] typeFlags = new byte[Element.typeCount];
	private static byte lastIndex;
	private static int referenceX;
	private static short difficulty;
	private static final SeededRandom random = new SeededRandom();
	
	private final byte typeIndex;
	private final BalloonScene parent;
	private final ChildList column;
	
	
	/**
	 * Builds the type held in lastIndex, which the loader sets to the last entry flagged 3. It
	 * keeps the parent and column that onReached needs to remove the element.
	 */
	private Element(final BalloonScene parent, final ChildList column) {
		this(Element.lastIndex, false, parent, column);
	}
	
	private Element(final int index, final boolean init) {
		this(index, init, null, null);
	}

	private Element(final int index, final boolean init, final BalloonScene parent, final ChildList column) {
		super(Element.elementTypes[index]);
		setSize(Element.elementTypes[index].getSize());
		typeIndex = (byte) index;
		this.parent = parent;
		this.column = column;
		setOffset(size.x >> 1, size.y);

		if (init) {
			controller = null;
			
			if (Element.random.nextIndex(128) < 64)
				setFlip(2);
			
			setSequence(Element.random.nextIndex(100) % 3);
			mode = 3;
		} else {
			switch (Element.typeFlags[index]) {
			case 0:
			case 1:
				final int r1 = Element.random.nextIndex(128);

				// chooseSide puts the sprite just off the left or right edge and sets the phase
				// that walks it inward.
				chooseSide();
				
				// A draw below 30 out of 128 gives mode 0, which crosses to the far edge and wraps
				// back; other draws use a SlopeGenerator.
				if (r1 < 30) {
					mode = 0;
					
					if (getAnchorX() < 0) {
						setPhase((byte) 2);
						targetX = Element.referenceX + (size.x >> 1);
					} else {
						setPhase((byte) 1);
						targetX = -size.x >> 1;
					}

					controller = null;
					break;
				}
				
				mode = 1;

				if (getAnchorX() < 0)
					setPhase((byte) 2);
				else
					setPhase((byte) 1);

				// Mode 1 replaces the step that chooseSide drew with a fresh one for the same
				// direction.
				motion.setRatio(randomStep(phase));
				controller = new SlopeGenerator(this);
				break;
			case 2:
				// Flag 2 elements get phase -1, which update ignores, so they stay where they are
				// placed.
				setPhase((byte) -1);
				controller = null;
				break;
			case 3:
				final int r2 = Element.random.nextIndex(100);
				// A new element's phase is already 0, so without this setPhase(0) would skip its roll.
				phase = -1;
				
				if (r2 < 50) {
					setPhase((byte) 0);
					// In phase 0, targetX is a countdown rather than a position: sequence length
					// times frameDuration, reduced by deltaTime in update.
					targetX = currentSequence.length * frameDuration;
				} else if (r2 < 75) {
					setPhase((byte) 1);
					targetX = -size.x >> 1;
				} else {
					setPhase((byte) 2);
					targetX = parent.getSize().x + (size.x >> 1);
				}

				// The ratio is the sum of two random steps, so these elements move faster than a
				// single draw would give.
				motion.setRatio(randomStep(phase) + randomStep(phase));
				controller = null;
				break;
			default:
				controller = null;
			}
		}
	}

	private final void setPhase(final byte flag) {
		if (phase == flag)
			return;
		
		phase = flag;
		
		switch (phase) {
		case 0:
			// Draws below 32 out of 128 pick sequence 0; the others pick sequence 1.
			setSequence(Element.random.nextIndex(128) < 32 ? 0 : 1);
			break;
		case 1:
			setSequence(2);
			motion.setRatio(randomStep(flag));
			setAlignment(0);
			break;
		case 2:
			setSequence(2);
			motion.setRatio(randomStep(flag));
			setAlignment(2);
			break;
		}
	}


	public final static Element createOfType(final byte type) {
		int index;
		
		// At least one type must carry the flag, because the loop only ends on a match.
		do {
			index = Element.random.nextIndex(Element.typeCount);
		} while (Element.typeFlags[index] != type);
		
		return new Element(index, false);
	}

	public final static Element create(final BalloonScene parent, final ChildList column) {
		return new Element(parent, column);
	}

	public final static Element[] createAllOfType(final byte type) {
		final Vector instances = new Vector();
		
		for (byte i = 0; i < Element.typeCount; ++i) {
			if (Element.typeFlags[i] == type) {
				final Element e = new Element(i, true);
				e.setPhase((byte) 0);
				e.mode = 3;
				instances.addElement(e);
			}
		}

		final Element[] els = new Element[instances.size()];
		
		for (byte i = 0; i < els.length; ++i)
			els[i] = (Element) instances.elementAt(i);
		
		return els;
	}
	
	public final static Element createRandom() {
		int index;
		int count = 0;
		
		for (;;) {
			index = Element.random.nextIndex(Element.typeCount);
			
			// After eight misses the generator is reseeded and the table is scanned forward,
			// wrapping at typeCount, to the next flag 2 type, so one must exist.
			if (++count > 8) {
				Element.random.reseed();
				
				while (Element.typeFlags[index] != 2)
					index = (index + 1) % Element.typeCount;
				
				break;
			}
			
			if (Element.typeFlags[index] == 2)
				break;
		}
		
		return new Element(index, false);
	}
	

	public void update(final int deltaTime) {
		super.update(deltaTime);
		
		switch (phase) {
		case 0:
			targetX -= deltaTime;
			if (targetX <= 0)
				onReached();
			break;
		case 1:
			move(motion.advance(deltaTime), 0);
			// Phase 1 steps are negative, so the anchor falls until it reaches targetX.
			if (getAnchorX() <= targetX)
				onReached();
			break;
		case 2:
			move(motion.advance(deltaTime), 0);
			if (getAnchorX() >= targetX)
				onReached();
			break;
		}
	}
	
	public final byte getType() {
		return Element.typeFlags[typeIndex];
	}

	private final void onReached() {
		if (Element.typeFlags[typeIndex] == 3) {
			parent.removeItem(this, column);
			return;
		}
		
		switch (mode) { 
			case 0:
				switch (phase) {
					case 1:
						// Mode 0 wraps: leaving at the left puts the sprite back at referenceX,
						// leaving at the right puts it just off the left edge, and motion
						// continues.
						placeAt(Element.referenceX, getAnchorY());
						break;
					case 2:
						placeAt(-size.x >> 1, getAnchorY());
						break;
				}
				break;
			case 1:
				// Mode 1 passes the arrival to the SlopeGenerator built for this element.
				SlopeGenerator.advanceOf(controller);
				break;
		}
	}

	public final static void setDifficulty(final int value, final int width) {
		Element.difficulty = (short) value;
		Element.referenceX = width;
	}
	
	private final static short randomHoldTime() {
		// The random bound is 5023 at difficulty 0 and 1 at difficulty 13, so higher difficulty
		// keeps hold times near 906 ms.
		return (short) (906 + Element.random.nextIndex(1 + 5022 * (13 - Element.difficulty) / 13));
	}
	
	private final static int randomStep(final byte phase) {
		// The random bound grows with difficulty: 141 * 6 / 13 = 65 at difficulty 6 and 141 at 13.
		// The sign is positive only for phase 2.
		final int v = 27 + Element.random.nextIndex(141 * Element.difficulty / 13);
		return (phase == 2) ? v : -v;
	}
	
	public final void setSequence(final int seq) {
		super.setSequence(seq);

		switch (typeIndex) {
		case 5:
		case 23:
			switch (seq) {
			case 1:
				setAlignment(0);
				break;
			}
			
			break;
		}
	}
	
	private final void chooseSide() {
		if (new SeededRandom().nextIndex(128) < 64) {
			placeAt(-size.x >> 1, getAnchorY());
			setPhase((byte) 2);
		} else {
			placeAt(Element.referenceX + (size.x >> 1), getAnchorY());
			setPhase((byte) 1);
		}

		motion.setRatio(randomStep(phase));
	}

	public final static void loadTypes() {
		if (Element.elementTypes == null) {
			// The array exists before parsing because ElementLoader stores each built type into it
			// by index.
			Element.elementTypes = new AnimatedSprite[Element.typeCount];
			GameMIDlet.readResource("/elements.dat", new ElementLoader());
		}
	}

	// Package-level access to private state for the loader and helper classes.
	static byte[] getTypeFlags() {
		return Element.typeFlags;
	}

	static byte setLastIndex(final byte index) {
		Element.lastIndex = index;
		return index;
	}

	static AnimatedSprite[] getElementTypes() {
		return Element.elementTypes;
	}

	static byte getTypeCount() {
		return Element.typeCount;
	}

	static SeededRandom getRandom() {
		return Element.random;
	}

	static int getReferenceX() {
		return Element.referenceX;
	}

	static int setTargetX(final Element e, final int x) {
		e.targetX = x;
		return x;
	}

	static short nextHoldTime() {
		return randomHoldTime();
	}

	static int nextStep(final byte phase) {
		return randomStep(phase);
	}

	static Ticker getMotion(final Element e) {
		return e.motion;
	}

	static void setPhaseOf(final Element e, final byte phase) {
		e.setPhase(phase);
	}
}
