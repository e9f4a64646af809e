/*
 * Runs one play session as a state machine (title, countdown, running, paused, game over,
 * entering, level complete, leaving) that update(time) advances each frame while key and pointer
 * events feed it. Direction keys set bits in inputFlags, updateAccel turns them into per-axis
 * accelerations, and updateMovement integrates those through Tickers into a pointer position that
 * aimAt turns into crosshair placement and view tilt. Firing passes the position to the level
 * view, and its result code changes combo, multiplier, score and power. Power rising to 10000 ends
 * the game. pressDirection, releaseDirection and reset wrap their changes to inputFlags and the
 * movement Tickers in lock/unlock.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import screens.GameMIDlet;

public final class GameScene extends ChildList implements InputListener,
														  KeyListener,
														  Positionable
{
	/** Game state constants. */
	private static final byte STATE_TITLE = 0;
	private static final byte STATE_STARTING = 1;
	private static final byte STATE_RUNNING = 2;
	private static final byte STATE_PAUSED = 3;
	private static final byte STATE_GAME_OVER = 4;
	private static final byte STATE_ENTERING = 5;
	private static final byte STATE_LEVEL_COMPLETE = 6;
	private static final byte STATE_LEAVING = 7;
	
	/** Direction key flags. */
	private static final int DIR_RIGHT = 1;
	private static final int DIR_LEFT = 2;
	private static final int DIR_UP = 4;
	private static final int DIR_DOWN = 8;
	private static final int DIR_UP_RIGHT = DIR_UP | DIR_RIGHT;
	private static final int DIR_UP_LEFT = DIR_UP | DIR_LEFT;
	private static final int DIR_DOWN_RIGHT = DIR_DOWN | DIR_RIGHT;
	private static final int DIR_DOWN_LEFT = DIR_DOWN | DIR_LEFT;
	
	/** Movement tuning. */
	private static final int MAX_ACCEL = 480;
	private static final int MAX_SPEED = 160;
	private static final int MIN_DEACCEL = 18;
	
	/** HUD frames. */
	private static final byte HUD_NORMAL = 0;
	private static final byte HUD_LEFT = 1;
	private static final byte HUD_RIGHT = 2;
	
	/** Current game state */
	private byte state;
	/** State prior to pause. */
	private byte prevState;
	
	/**
	 * Counts down by update's time argument; set to 1500 for the countdown and to 3313 whenever a
	 * level label is shown.
	 */
	private short timer;
	private short level;
	
	
	private int score;
	/**
	 * Chases score through scoreAnim so the label counts up rather than jumping.
	 */
	private int displayedScore;
	private final Ticker scoreAnim = new Ticker();
	
	private final RichTextView scoreLabel;
	private final RichTextView levelLabel;
	
	private final Ticker gaugeAnim = new Ticker();
	private final Ticker powerAnim = new Ticker();
	
	/**
	 * Kept between 1 and 99 by setMultiplier; every change also zeroes combo.
	 */
	private byte multiplier;
	/**
	 * Hits since the multiplier last changed; at multiplier 3 the sixth such hit raises it to 4.
	 */
	private short combo;
	
	/** Gauge value. */
	private short power;
	/** Displayed gauge value. */
	private short shownPower;
	private final ProgressBar meter;
	
	/**
	 * Time of the last accepted pause, also stamped when the countdown starts.
	 */
	private long lastPauseTime;
	
	/** Level view. */
	private final BalloonScene levelView;
	
	/** Aiming crosshair. */
	private final ImageSprite crosshair;
	
	/** Menu elements. */
	private final Hand hud;
	
	private final Ticker scrollAnim;
	
	/** Pointer position in game area. */
	private final Point position = new Point();
	
	/** Direction key flags. */
	private byte inputFlags;
	
	/** Horizontal limits beyond which the view tilts. */
	private final int leftBound;
	private final int rightBound;
	
	private final Ticker tiltAnim = new Ticker();
	
	/** Movement animators: velocities, accelerations and speed limits. */
	private final Ticker velX = new Ticker();
	private final Ticker velY = new Ticker();
	private final Ticker accelX = new Ticker();
	private final Ticker accelY = new Ticker();
	/**
	 * Per-axis speed cap; zero marks an axis with no direction held, which brakes to rest.
	 */
	private final Point maxSpeed = new Point();
	/**
	 * Level width and scene height, set by startLevel; the aimed point is clamped to this box.
	 */
	private final Point bounds = new Point();
	
	/**
	 * Set while a lock holder changes the movement state; other callers wait in lock until unlock
	 * clears it.
	 */
	private boolean busy;
	
	/** Touch input. */
	private byte touchState;
	private final Point touchPoint = new Point();
	private long touchTime;
	
	public final short getLevel()
	{
		return level;
	}
	
	public final synchronized void keyPressed(int key) {
		switch (state) {
		
		case STATE_GAME_OVER:
			// Input is ignored until the game-over label's 3313 countdown has run out, so a held
			// key cannot skip the result.
			if (timer <= 0) {
				setState(STATE_TITLE);
				GameMIDlet.submitScore(score);
			}
			break;
		
		case STATE_RUNNING:
		case STATE_STARTING:
			switch (key) {
				
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				pressDirection(DIR_UP);
				break;
				
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				pressDirection(DIR_LEFT);
				break;
				
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				pressDirection(DIR_RIGHT);
				break;
				
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				pressDirection(DIR_DOWN);
				break;
				
			case Canvas.FIRE:
			case Canvas.KEY_NUM5:
				// Integer result codes from the level view choose the combo, score and power
				// effects below.
				switch (levelView.handleTap(position)) {
				
				// Hit
				case 1:
					// Update combo
					++combo;
					if (combo >= multiplier << 1) {
						setMultiplier(multiplier + 1);
					}
					// Add score and power
					addScore(10 * multiplier);
					// Hits lower power more as the multiplier grows: multiplier 1 gives -1000*4/4
					// = -1000, multiplier 2 gives -5000/4 = -1250.
					addPower(-1000 * (3 + multiplier) / 4);
					break;
					
				// Drop combo
				case 0:
				case 3:
				case 5:
					setMultiplier(1);
					break;
					
				case 2: // Power penalty and combo drop
					addPower(1666);
					setMultiplier(1);
					break;
					
				}
				break;
				
			case Canvas.KEY_NUM1:
				pressDirection(DIR_UP_LEFT);
				break;
				
			case Canvas.KEY_NUM3:
				pressDirection(DIR_UP_RIGHT);
				break;
				
			case Canvas.KEY_NUM7:
				pressDirection(DIR_DOWN_LEFT);
				break;
				
			case Canvas.KEY_NUM9:
				pressDirection(DIR_DOWN_RIGHT);
				break;
				
			// Pause
			case 16711682:
			case 16711683:
			case 16711686:
				// lastPauseTime is also set on entering STATE_STARTING, so pause is ignored for the
				// first 1.4 s of every countdown.
				if (System.currentTimeMillis() - lastPauseTime > 1400L) {
					lastPauseTime = System.currentTimeMillis();
					setState(STATE_PAUSED);
				}
				break;
			}
			break;
			
		}
	}
	
	public final synchronized void keyReleased(int key) {
		// On platforms 4 and 7 any release clears every direction bit; elsewhere only the bits of
		// the released key are cleared.
		switch (GameMIDlet.getPlatform()) {
			
		case 4:
		case 7:
			releaseDirection(DIR_UP | DIR_LEFT | DIR_RIGHT | DIR_DOWN);
			break;
		
		default:
			switch (key) {
				
			case Canvas.UP:
			case Canvas.KEY_NUM2:
				releaseDirection(DIR_UP);
				break;
				
			case Canvas.LEFT:
			case Canvas.KEY_NUM4:
				releaseDirection(DIR_LEFT);
				break;
				
			case Canvas.RIGHT:
			case Canvas.KEY_NUM6:
				releaseDirection(DIR_RIGHT);
				break;
				
			case Canvas.DOWN:
			case Canvas.KEY_NUM8:
				releaseDirection(DIR_DOWN);
				break;
				
			case Canvas.KEY_NUM1:
				releaseDirection(DIR_UP_LEFT);
				break;
				
			case Canvas.KEY_NUM3:
				releaseDirection(DIR_UP_RIGHT);
				break;
				
			case Canvas.KEY_NUM7:
				releaseDirection(DIR_DOWN_LEFT);
				break;
				
			case Canvas.KEY_NUM9:
				releaseDirection(DIR_DOWN_RIGHT);
				break;
			}
			break;
		}
	}
	
	/**
	 * Pauses only while a session exists, and drops any touch so a drag does not carry over after
	 * returning.
	 */
	public final void onHide() {
		if (GameMIDlet.hasSession()) {
			setState(STATE_PAUSED);
		}
		touchState = NO_TOUCH;
	}
	
	public final void onShow() {
	}
	
	
	// Resize event
	public final void onResize(int width, int height) {
		setSizeXY(width, height);
	}
	
	/**
	 * Sets the bits and recomputes acceleration inside lock so it cannot interleave with reset or
	 * a release.
	 */
	private final synchronized void pressDirection(int flag) {
		lock();
		inputFlags |= flag;
		updateAccel();
		unlock();
	}
	
	/**
	 * Clamps power to 0..10000; positive amounts push it toward the top, where the game ends and
	 * the score label snaps to the final score. powerAnim is then aimed at the gap between power
	 * and the shown value.
	 */
	private final void addPower(int power) {
		this.power += power;
		if (this.power < 0) {
			this.power = 0;
		} else if (this.power >= 10000) {
			this.power = 10000;
			setState(STATE_GAME_OVER);
			animateScore(0, true);
		}
		powerAnim.setRatio(this.power - shownPower, false);
	}
	
	/**
	 * Past leftBound or rightBound the HUD frame turns and tiltAnim gets a rate proportional to
	 * the overshoot. With leftBound 80 and x 30 the rate is (50<<9)/100 = 256; the right side
	 * gives a negative rate.
	 */
	private final void aimAt(Point pointerPos) {
		// Set crosshair position
		crosshair.placeAt(pointerPos);
		// Tilt view.
		if (pointerPos.x < leftBound) {
			setHudState(HUD_LEFT);
			tiltAnim.setRatio(((leftBound - pointerPos.x) << 9) / 100, false);
		} else if (pointerPos.x > rightBound) {
			setHudState(HUD_RIGHT);
			tiltAnim.setRatio(((rightBound - pointerPos.x) << 9) / 100, false);
		} else {
			setHudState(HUD_NORMAL);
			tiltAnim.setRatio(0);
		}
	}
	
	/**
	 * With now the meter snaps to power; otherwise the shown value advances by powerAnim and,
	 * whenever the result lies above power, is set to power and powerAnim stops.
	 */
	private final void updateShownPower(int time, boolean now) {
		if (shownPower != power) {
			if (now) {
				shownPower = power;
			} else {
				shownPower += powerAnim.advance(time);
				if (shownPower > power) {
					shownPower = power;
					powerAnim.setRatio(0);
				}
			}
			meter.setValue(shownPower);
		}
	}
	
	private final synchronized void releaseDirection(int flag) {
		lock();
		// Clears only the bits of flag that are set: flags 5 (up|right) released with 6 (up|left)
		// gives 5^(5&6) = 1, leaving right held.
		inputFlags ^= (inputFlags & flag);
		updateAccel();
		unlock();
	}
	
	private final void setMultiplier(int mul) {
		if (mul > 99) {
			multiplier = 99;
		} else {
			multiplier = (byte) mul;
		}
		combo = 0;
		refreshScoreLabel();
	}
	
	/**
	 * For each axis, exactly one held direction gives full acceleration toward it and a MAX_SPEED
	 * cap. None or both held (for example 3 for left+right) keep the previous acceleration's
	 * magnitude but point it against the current velocity, with a cap of 0.
	 */
	private final void updateAccel() {
		
		switch (inputFlags & (DIR_LEFT | DIR_RIGHT)) {
			
		case DIR_RIGHT:
			accelX.setRatio(MAX_ACCEL, false);
			maxSpeed.x = MAX_SPEED;
			break;
			
		case DIR_LEFT:
			accelX.setRatio(-MAX_ACCEL, false);
			maxSpeed.x = MAX_SPEED;
			break;
			
		default:
			accelX.setRatio(velX.getRatio() >= 0 ? -Math.abs(accelX.getRatio())
											   : Math.abs(accelX.getRatio()), false);
			maxSpeed.x = 0;
			break;
		}
		
		switch (inputFlags & (DIR_UP | DIR_DOWN)) {
			
		case DIR_UP:
			accelY.setRatio(-MAX_ACCEL, false);
			maxSpeed.y = MAX_SPEED;
			break;
			
		case DIR_DOWN:
			accelY.setRatio(MAX_ACCEL, false);
			maxSpeed.y = MAX_SPEED;
			break;
			
		default:
			accelY.setRatio(velY.getRatio() >= 0 ? -Math.abs(accelY.getRatio()) :
											     Math.abs(accelY.getRatio()), false);
			maxSpeed.y = 0;
			break;
		}
	}
	
	/**
	 * While a touch drags, the crosshair follows the finger and position shifts by the same delta;
	 * otherwise velocity is integrated from acceleration on each axis.
	 */
	private final void updateMovement(int time) {
		
		switch(touchState) {
			
		case TOUCHED:
			// Crosshair follows pointer.
			Point oldPos = new Point(crosshair.getAnchorPos());
			aimAt(touchPoint);
			position.add(touchPoint.x - oldPos.x, touchPoint.y - oldPos.y);
			break;
			
		default:
			// Move horizontally.
			int vel = velX.getRatio() + accelX.advance(time);
			int absVel = vel > 0 ? vel : -vel;
			// Control deacceleration.
			if ((inputFlags & (DIR_LEFT | DIR_RIGHT)) == 0) {
				maxSpeed.x = 0;
				if (vel > 0) {
					if (accelX.getRatio() > 0) {
						accelX.setRatio(-accelX.getRatio(), false);
					}
				} else if (accelX.getRatio() < 0) {
					accelX.setRatio(-accelX.getRatio(), false);
				}
			}
			// Control max velocity.
			if (absVel >= maxSpeed.x) {
				if (maxSpeed.x == 0) {
					// Suspend movement if moving slowly enough.
					if (absVel <= MIN_DEACCEL) {
						vel = 0;
						accelX.setRatio(0);
					}
				} else {
					vel = (vel < 0)? -maxSpeed.x : maxSpeed.x;
				}
			}
			velX.setRatio(vel, false);
			// Move vertically.
			vel = velY.getRatio() + accelY.advance(time);
			absVel = vel > 0 ? vel : -vel;
			// Control movement suspension.
			if ((inputFlags & (DIR_UP | DIR_DOWN)) == 0) {
				maxSpeed.y = 0;
				if (vel > 0) {
					if (accelY.getRatio() > 0) {
						accelY.setRatio(-accelY.getRatio(), false);
					}
				} else if (accelY.getRatio() < 0) {
					accelY.setRatio(-accelY.getRatio(), false);
				}
			}
			// Control max velocity.
			if (absVel >= maxSpeed.y) {
				if (maxSpeed.y == 0) {
					// Suspend movement if moving slowly enough.
					if (absVel <= MIN_DEACCEL) {
						vel = 0;
						accelY.setRatio(0);
					}
				} else {
					vel = (vel < 0)? -maxSpeed.y : maxSpeed.y;
				}
			}
			velY.setRatio(vel, false);
			// Update position and clamp to borders.
			position.add(velX.advance(time), velY.advance(time));
			if (position.x < 0) {
				position.x = 0;
			} else if (position.x > levelView.getSize().x) {
				position.x = levelView.getSize().x;
			}
			if (position.y < 0) {
				position.y = 0;
			} else if (position.y > size.y) {
				position.y = size.y;
			}
			break;
		}
		
		// Clamp pointer position to level bounds.
		Point clampedPos = new Point(position);
		if (clampedPos.x < 0) {
			clampedPos.x = 0;
		} else if (clampedPos.x > bounds.x) {
			clampedPos.x = bounds.x;
		}
		if (clampedPos.y < 0) {
			clampedPos.y = 0;
		} else if (clampedPos.y > bounds.y) {
			clampedPos.y = bounds.y;
		}
		// Move view.
		levelView.move(tiltAnim.advance(time), 0);
		clampedPos.add(levelView.getPos());
		// Move crosshair and HUD.
		aimAt(clampedPos);
	}
	
	/**
	 * After a frame change the HUD is re-anchored at its bottom centre and pinned to the bottom
	 * centre of the scene.
	 */
	private final void setHudState(byte state) {
		hud.setFrame(state);
		hud.setOffset(hud.getSize().x >> 1, hud.getSize().y);
		hud.placeAt(size.x >> 1, size.y);
	}
	
	/**
	 * Zeroes held directions, caps, accelerations and velocities; setState calls it first, so
	 * every state change stops motion.
	 */
	private final synchronized void reset() {
		lock();
		inputFlags = 0;
		maxSpeed.set(0, 0);
		accelX.setRatio(0);
		accelY.setRatio(0);
		velX.setRatio(0);
		velY.setRatio(0);
		unlock();
	}
	
	/**
	 * Levels above 13 reuse level 13 for loading and gauge rate while level keeps the real count.
	 * The gauge fills at 227 + 439*clamped/13, giving 260 at level 1 and 666 at level 13. A failed
	 * load exits the app.
	 */
	private final void startLevel(int level) {
		
		int clamped = Math.min(level, 13);
		
		// Update game state
		this.level = (short) level;
		
		// Load level.
		try {
			levelView.startLevel(clamped);
		} catch (Exception e) {
			GameMIDlet.exitApp();
		}
		
		// Update boundaries
		bounds.set(levelView.getSize().x, size.y);
		
		// Center pointer
		position.set(levelView.getSize().x>>1, size.y>>1);
		
		// Center level
		levelView.setPos(((size.x - levelView.getSize().x)>>1),
					  levelView.getPos().y);
		
		// Move crosshair to pointer position
		crosshair.placeAt(position);
		// placeAt works in level coordinates, so the crosshair is then offset by the level view's
		// position.
		crosshair.getPos().add(levelView.getPos());
		
		// Update meter
		if (clamped <= 1) {
			setMultiplier(1);
			power = 0;
			resetScore();
		} else {
			addPower(-2300);
			updateShownPower(0, true);
		}
		gaugeAnim.setRatio(227 + 439 * clamped / 13);
		
		// Update elements
		animateScore(0, true);
	}
	
	public final void nextLevel() {
		startLevel(level + 1);
	}
	
	/**
	 * LEAVING and PAUSED return early; every other value, including TITLE, is stored at the end.
	 * PAUSED is taken only from states that can resume and records prevState, so a second pause
	 * keeps the first.
	 */
	public final synchronized void setState(int state) {
		reset();
		
		switch (state) {
		
		// Game over
		case STATE_GAME_OVER:
			
			// Play sound.
			SoundPlayer.play(1, 1);
			
			levelView.fillColumns();
			
			// HUD and crosshair start sliding down off screen; update keeps moving them while
			// either is still visible.
			scrollAnim.setRatio(hud.getSize().y);
			velY.setRatio(size.y >> 1);
			showLevelLabel(39);
			
			GameMIDlet.setLayer((byte) 0, null, true, 0);
			GameMIDlet.setLayer((byte) 2, null, true, 0);
			break;
			
		// Bring HUD and crosshair in from below
		case STATE_ENTERING:
			showLevelLabel(-1);
			// Set initial status.
			setHudState(HUD_NORMAL);
			// HUD and crosshair start below the screen and scroll up until update sees them in
			// place.
			hud.placeAt(size.x >> 1, size.y + hud.getSize().y);
			crosshair.placeAt(crosshair.getAnchorX(), size.y * 3 >> 1);
			scrollAnim.setRatio(-hud.getSize().y >> 1);
			velY.setRatio(-size.y >> 1);
			break;
		
		// Move HUD and crosshair out downwards
		case STATE_LEVEL_COMPLETE:
			scrollAnim.setRatio(hud.getSize().y);
			velY.setRatio(size.y >> 1);
			GameMIDlet.setLayer((byte) 0, null, true, 0);
			GameMIDlet.setLayer((byte) 2, null, true, 0);
			// The label sets timer to 3313. update moves to STATE_LEAVING when it runs out.
			showLevelLabel(49);
			break;
		
		case STATE_STARTING:
			touchState = NO_TOUCH;
			showLevelLabel(-1);
			timer = 1500;
			GameMIDlet.setLayer((byte) 0, meter, true, 0);
			GameMIDlet.showLayerText((byte) 2, 5);
			lastPauseTime = System.currentTimeMillis();
			break;
		
		case STATE_RUNNING:
			GameMIDlet.setLayer((byte) 2, scoreLabel, false, 0);
			if (!SoundPlayer.isPlaying()) {
				SoundPlayer.play(2, -1);
			}
			break;
			
		case STATE_LEAVING:
			this.state = (byte) state;
			GameMIDlet.showScreen((byte) 16);
			return;
			
		case STATE_PAUSED:
			if (this.state != STATE_PAUSED
			 && this.state != STATE_GAME_OVER
			 && this.state != STATE_LEVEL_COMPLETE
			 && this.state != STATE_LEAVING) {
				prevState = this.state;
				GameMIDlet.showScreen((byte) 17);
				this.state = (byte) state;
			}
			return;
			
		}
		
		this.state = (byte) state;
	}
	
	/**
	 * From title or leaving play re-enters; from countdown or running the crosshair is pulled back
	 * on screen and the countdown restarts; from entering the state is restored directly. Any
	 * other prevState is ignored and left unchanged.
	 */
	public final void resume() {
		switch (prevState) {
		case STATE_TITLE:
		case STATE_LEAVING:
			setState(STATE_ENTERING);
			break;
		case STATE_STARTING:
		case STATE_RUNNING: {
			// Move crosshair to safe position.
			Point pos = new Point(size.x - (crosshair.getSize().x >> 1),
								   size.y - (crosshair.getSize().y >> 1));
			Point offset = new Point(crosshair.getAnchorPos().x - pos.x,
									  crosshair.getAnchorPos().y - pos.y);
			// Offset is positive on both axes only when the crosshair sits past the safe point;
			// position moves back by the same amount so the aim stays consistent.
			if (offset.x > 0 && offset.y > 0) {
				position.subtract(offset);
				aimAt(pos);
			}
			setState(STATE_STARTING);
			break;
		}
		case STATE_ENTERING:
			state = prevState;
			break;
		default:
			return;
		}
		prevState = STATE_TITLE;
	}
	
	public final void update(int time) {
		
		switch (state) {
		
		// No break: countdown frames also run the movement, score and power updates below.
		case STATE_STARTING:
			timer -= time;
			if (timer <= 0)
				setState(STATE_RUNNING);
		
		case STATE_RUNNING:
			updateMovement(time);
			animateScore(time, false);
			// Update power meter.
			addPower(gaugeAnim.advance(time));
			updateShownPower(time, false);
			break;
			
		case STATE_PAUSED:
			// Returns before super.update, so children freeze too.
			return;
			
		// No break: falls into the game-over code so HUD and crosshair keep sliding out.
		case STATE_LEVEL_COMPLETE:
			timer -= time;
			if (timer <= 0) {
				setState(STATE_LEAVING);
			}
		
		case STATE_GAME_OVER:
			// Stops decrementing once negative, so the short does not keep shrinking.
			if (timer >= 0) {
				timer -= time;
			}
			// Done when the menu is no longer visible.
			if (hud.getPos().y < size.y
			 || crosshair.getPos().y < size.y) {
				moveTargets(time);
				break;
			}
			break;
		
		case STATE_ENTERING:
			moveTargets(time);
			// Keep moving while the crosshair is below the center
			// and the menu is not yet visible.
			if (crosshair.getAnchorY() > size.y >> 1
			 && hud.getAnchorY() > size.y) {
				break;
			}
			
			// Center crosshair.
			crosshair.placeAt(crosshair.getAnchorX(), size.y >> 1);
			velY.setRatio(0);
			
			setHudState(HUD_NORMAL);
			setState(STATE_STARTING);
			break;
		}
		
		super.update(time);
	}
	
	/**
	 * scoreAnim's rate is set to the remaining gap so the label catches up over time.
	 */
	private final void addScore(int amount) {
		score += amount;
		scoreAnim.setRatio(score - displayedScore, false);
	}
	
	/**
	 * velY doubles as the crosshair's vertical speed during transitions; the states that use it
	 * set it after reset.
	 */
	private final void moveTargets(int time) {
		int amount = scrollAnim.advance(time);
		hud.move(0, amount);
		crosshair.move(0, velY.advance(time));
	}
	
	/**
	 * Counts only upward; with now the label snaps to score. When it catches up, the shown value
	 * is capped at 999999.
	 */
	private final void animateScore(int time, boolean now) {
		if (displayedScore < score) {
			if (now) {
				displayedScore = score;
			} else {
				displayedScore += scoreAnim.advance(time);
				if (displayedScore >= score) {
					displayedScore = score;
					if (displayedScore > 999999) {
						displayedScore = 999999;
					}
				}
			}
			refreshScoreLabel();
		}
	}
	
	/**
	 * Right-aligned two-line text such as "3X\n1200".
	 */
	private final void refreshScoreLabel() {
		scoreLabel.setText(new StringBuffer().append("<ALN_R>")
											  .append(multiplier).append("X\n")
											  .append(displayedScore).toString());
	}
	
	private final void showLevelLabel(int textId) {
		// A negative textId hides the label. Showing one restarts timer at 3313.
		if (textId >= 0) {
			levelLabel.setText(GameMIDlet.getString(textId));
			levelLabel.setVisible(true);
			timer = 3313;
		} else {
			levelLabel.setVisible(false);
		}
	}
	
	/**
	 * Waits on this object's monitor, which wait releases, until busy clears; exceptions from wait
	 * are swallowed and the loop checks again.
	 */
	private final synchronized void lock() {
		while (busy) {
			try {
				wait();
			} catch (Exception e) {
			}
		}
		busy = true;
	}
	
	/**
	 * notifyAll wakes every waiter, and each one rechecks busy in lock.
	 */
	private final synchronized void unlock() {
		busy = false;
		notifyAll();
	}

	public final int getScore()
    {
        return score;
    }

	public final void resetScore()
    {
        score = 0;
        displayedScore = 0;
    }

	/**
	 * A drag begins tracking only if it starts on the crosshair; once TOUCHED it follows the
	 * pointer anywhere.
	 */
	public final void pointerDragged(int x, int y) {
		switch (state) {
		case STATE_STARTING:
		case STATE_RUNNING:
			if (touchState == NO_TOUCH) {
				if (!crosshair.contains(x, y)) {
					break;
				}
			}
			touchState = TOUCHED;
			touchPoint.set(x, y);
			break;
		}
	}
	
	/**
	 * A press on the crosshair arms a tap and stamps its time; during game over any press acts as
	 * fire.
	 */
	public final void pointerPressed(int x, int y) {
		switch (state) {
		case STATE_STARTING:
		case STATE_RUNNING:
			if (crosshair.contains(x, y)) {
				touchTime = System.currentTimeMillis();
				touchState = TAPPED;
				touchPoint.set(x, y);
			}
			break;
		case STATE_GAME_OVER:
			keyPressed(Canvas.FIRE);
			break;
		}
	}
	
	/**
	 * Fires when release comes within 120 ms of the last crosshair press, or when an undragged tap
	 * ends on the crosshair. Touch is cleared in every state.
	 */
	public final void pointerReleased(int x, int y) {
		switch (state) {
		case STATE_STARTING:
		case STATE_RUNNING:
			if (System.currentTimeMillis() - touchTime < 120L
			 || touchState == TAPPED && crosshair.contains(x, y)) {
				keyPressed(Canvas.FIRE);
			}
			break;
		}
		touchState = NO_TOUCH;
	}
	
	private static final byte NO_TOUCH = 0;
	private static final byte TAPPED = 1;
	private static final byte TOUCHED = 2;
	
	public GameScene() {
		super(15);
		
		setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
		// For a 240-pixel width: 240*67/100 = 160, halved to 80, so tilt starts left of 80 and
		// right of 160.
		int boundsWidth = size.x * 67 / 100 >> 1;
		leftBound = boundsWidth;
		rightBound = size.x - boundsWidth;
		
		// Level view
		
		add(levelView = new BalloonScene(this));
		
		// Crosshair
		
		add(crosshair = new ImageSprite("/crosshair.png"));
		// The anchor is the image centre, so placeAt positions the crosshair's middle.
		crosshair.setOffset(crosshair.getSize().x >> 1, crosshair.getSize().y >> 1);
		
		// Menu
		
		add(hud = Hand.create());
		
		scrollAnim = new Ticker();
		
		// Gauge
		meter = new ProgressBar(false);
		
		BitmapFont font = BitmapFont.load("/font.png", "/font.dat");
		
		// Score label
		
		int preferredWidth = font.measure(String.valueOf(999999));
		scoreLabel = new RichTextView(font, "<ALN_R>1X\n0",
		  							  preferredWidth, null);
		scoreLabel.setSizeXY(preferredWidth, font.getImage().getHeight() << 1);
		
		// Level label
		preferredWidth = size.x * 9 / 10;
		levelLabel = new RichTextView(font, null, preferredWidth, null);
		levelLabel.setSizeXY(levelLabel.getSize().x,
							  font.getImage().getHeight() << 1);
		levelLabel.setOffset(levelLabel.getSize().x >> 1,
							  levelLabel.getSize().y >> 1);
		levelLabel.placeAt(size.x >> 1, size.y >> 1);
		add(levelLabel);
	}
}
