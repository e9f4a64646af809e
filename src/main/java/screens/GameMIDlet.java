/*
 * Drives the game's screen flow: initGame loads the font, the optional menu backdrop, the TV-style
 * transition and the sounds, then opens screen 3. After that, each widget reports a choice through
 * onAction, which turns an event id and a selected value into the next showScreen call. showScreen
 * builds the next ScreenNode for a screen id, sets the two text layers, the channel caption and
 * the background, and hands the node either to the transition or straight to the canvas. The
 * shared state (current screen id, game session, font, timers) lives in static fields, reached
 * through the object held in BaseMidlet.instance.
 */
package screens;

import unnamed.ActionListener;
import unnamed.Actor;
import unnamed.BaseMidlet;
import unnamed.BitmapFont;
import unnamed.ChoiceMenu;
import unnamed.CreditsScreen;
import unnamed.Cursor;
import unnamed.DialogScreen;
import unnamed.Element;
import unnamed.GameScene;
import unnamed.GameScreen;
import unnamed.HighScores;
import unnamed.ImageSprite;
import unnamed.LoadingScreen;
import unnamed.ProgressBar;
import unnamed.PublisherSplash;
import unnamed.ScreenNode;
import unnamed.ScrollPane;
import unnamed.SeededRandom;
import unnamed.SplashScreen;
import unnamed.SoundPlayer;
import unnamed.TextLabel;
import unnamed.TiledScroller;
import unnamed.ToggleOption;
import unnamed.TvScreen;
import unnamed.TvTextLabel;

public final class GameMIDlet extends BaseMidlet implements ActionListener {
	/**
	 * Id of the screen last handed out by showScreen. It starts at -1 so the first request always
	 * differs. Requests for 14 are stored as 23, and requests for 15 and 16 are stored as 14, so
	 * 14 here means the game is on screen.
	 */
	private static byte screenId;
	/**
	 * The menu and front layers sit in canvas slots 0 and 2 and are filled through showLayerText
	 * and setLayer.
	 */
	private final Actor menuLayer = new Actor((byte) 0);
	private final Actor frontLayer = new Actor((byte) 2);
	private final Cursor cursor;
	/**
	 * Created on a request for screen 14 and dropped on screen 7 and in destroyApp; screens 15 and
	 * 16 and the score paths dereference it.
	 */
	private static GameScene session;
	private static BitmapFont font;
	private static TiledScroller menuSprite;
	private static TvScreen transitions;
	private static TvTextLabel channelLabel;
	private boolean loaded;
	/**
	 * Set only on platforms other than 1, 5 and 6, when the total heap is under 900000 bytes; when
	 * it is true menuSprite is never created, so each use of menuSprite checks isLowMemory first.
	 */
	private static boolean lowMemory;
	private static long lastSwitchTime;
	/**
	 * Start time of the intro on screen 23. It is set to Long.MAX_VALUE once the intro moves on,
	 * so the elapsed time goes negative and the check in onAction stays false.
	 */
	private static long stateTimer;
	private static long lastBackPressTime;
	/**
	 * True while a screen switch is running; read and written only under this object's monitor.
	 */
	private boolean busy;

	public GameMIDlet() {
		cursor = new Cursor(null);
		// Places the cursor at its own width and at half its own height.
		cursor.setPos(cursor.getSize().x, cursor.getSize().y >> 1);
		screenId = -1;
		loadResource(71, "/pt.dat");
	}

	protected final void destroyApp(boolean unconditional) {
		if (session != null) {
			// Banks the running session's score before the session is dropped.
			HighScores.addScore(session.getScore());
			session = null;
		}
		super.destroyApp(unconditional);
	}

	protected final void initGame() {
		switch (getPlatform()) {
		case 1:
		case 5:
		case 6:
			break;
		default:
			lowMemory = Runtime.getRuntime().totalMemory() < 900000L;
		}
		resetRecordStore("NANO", 3);
		font = BitmapFont.load("/font.png", "/font.dat");
		font.setSpacing(-1);
		if (!isLowMemory())
			menuSprite = new TiledScroller(new ImageSprite("/menu.png"), 10, 10);
		transitions = new TvScreen(canvas);
		// Stretches the transition to 13/10 of its height, for example 320 becomes 416.
		transitions.setSizeXY(transitions.getSize().x, transitions.getSize().y * 13 / 10);
		channelLabel = new TvTextLabel();
		String[] sounds = new String[3];
		for (byte index = 0; index < sounds.length; ++index)
			sounds[index] = new StringBuffer().append("/").append(index).append(".mid").toString();
		SoundPlayer.init("NANO", 1, sounds);
		canvas.setSlot(0, menuLayer);
		canvas.setSlot(2, frontLayer);
		// Clears busy before the first switch, so that acquireLock in showScreen does not block.
		releaseLock();
		showScreen((byte) 3);
	}

	// Switches are kept apart by acquireLock alone: a class lock taken around it would wait in the
	// opposite order to onAction, which holds the instance's monitor when it asks for a switch.
	public static final void showScreen(byte screen) {
		final GameMIDlet instance = (GameMIDlet) BaseMidlet.instance;
		instance.acquireLock();
		// Switches requested less than 300 ms apart are delayed by a fixed 300 ms sleep. The sleep
		// happens while busy is held, so any other caller waits as well.
		if (System.currentTimeMillis() - lastSwitchTime < 300L)
			try {
				Thread.sleep(300L);
			} catch (final InterruptedException ex) {
			}
		lastSwitchTime = System.currentTimeMillis();
		// A request for the screen already shown changes nothing except lastSwitchTime.
		if (screen != screenId) {
			ScreenNode next = null;
			// Defaults: background mode 1 is the menu backdrop, a text index of -1 clears its
			// layer and -2 leaves it untouched. The caption is string 57 followed by the id, so id
			// 7 gives string 57 plus "7".
			int backgroundMode = 1;
			int frontIndex = -1;
			int menuIndex = -1;
			String channelText = new StringBuffer().append(getString(57)).append(String.valueOf(screen)).toString();
			boolean useTransition = true;
			try {
				switch (screen) {
				case 11:
				case 12:
				case 13:
					// Screens 11 to 13 show texts 12 to 14, and only screen 11 gets a progress
					// bar.
					next = new ScrollPane(instance, screen, font, 12 + (screen - 11), false, screen == 11 ? new ScreenNode[] { new ProgressBar(true) } : null);
					frontIndex = 1;
					break;
				case 14:
					// This path returns early, so it must release the lock itself; the release at
					// the end is skipped.
					if (screenId == 23) {
						instance.releaseLock();
						return;
					}
					session = new GameScene();
					// The new session is shown as screen 23, falling into its setup below.
					screen = 23;
					// falls through
				case 23:
					Element[] elements = Element.createAllOfType((byte) 0);
					// Builds text 64 only while it is shorter than 10 characters, then stores it
					// in strings[64] so later visits skip the rebuild. With three elements the
					// text is string 61, then string 62, "0", string 63, then the same with "1"
					// and "2".
					if (getString(64).length() < 10) {
						StringBuffer buffer = new StringBuffer();
						buffer.append(getString(61));
						for (byte i = 0; i < elements.length; ++i) {
							buffer.append(getString(62));
							buffer.append(i);
							buffer.append(getString(63));
						}
						strings[64] = buffer.toString();
					}
					next = new ScrollPane(instance, screen, font, 64, true, elements);
					menuIndex = 0;
					// onAction's event 23 moves on to screen 16 once 1800 ms have passed since
					// this time.
					stateTimer = System.currentTimeMillis();
					break;
				case 16:
					// Screen 16 advances the level and then shows the game the same way screen 15
					// does.
					session.nextLevel();
					// falls through
				case 15:
					next = session;
					// Arriving from the intro stops the music and clears both layers; arriving
					// from anywhere else leaves both layers as they are (-2).
					if (screenId == 23) {
						SoundPlayer.stopPlayer();
						menuIndex = -1;
						frontIndex = -1;
					} else {
						menuIndex = -2;
						frontIndex = -2;
					}
					backgroundMode = 0;
					session.resume();
					channelText = new StringBuffer().append(getString(58)).append(session.getLevel()).toString();
					// Returning from the pause screen 17 skips the transition and hands the node
					// straight to the canvas.
					if (screenId == 17)
						useTransition = false;
					screen = 14;
					break;
				case 3:
					DialogScreen dialog = new DialogScreen(instance, screen, font, getCursor(), 26, 27, 28);
					// The dialog starts with item 1 selected unless sound is paused.
					if (!SoundPlayer.isPaused())
						dialog.select(1);
					next = dialog;
					menuIndex = 0;
					refreshLayout();
					break;
				case 6:
					next = new SplashScreen(font);
					break;
				case 4:
					refreshLayout();
					HighScores.open(font);
					backgroundMode = 0;
					next = new PublisherSplash("/splash/", getString(23), (byte) 5, (byte) 0);
					break;
				case 5:
					backgroundMode = 0;
					next = new CreditsScreen(instance, screen, 0, "/splash/", "/logo_3.png", 24);
					break;
				case 22:
					next = new LoadingScreen(instance, null);
					break;
				case 7:
					session = null;
					// Leaving for the main menu drops the session and asks for garbage collection.
					System.gc();
					// onAction's event 7 branch handles six values, 0 to 5, one for each of these
					// six items.
					next = createSelection(screen, new int[] { 2, 4, 40, 8, 6, 3 });
					menuIndex = 0;
					frontIndex = 3;
					break;
				case 10:
					next = createSelection(screen, new int[] { 9, 10, 11, 1 });
					menuIndex = 0;
					frontIndex = 1;
					break;
				case 21:
					next = HighScores.open(font);
					frontIndex = 1;
					break;
				case 9:
					next = new ScrollPane(instance, screen, font, 7, true);
					frontIndex = 1;
					break;
				case 8:
					if (SoundPlayer.isSoundEnabled()) {
						// Without sound the item 19 entry is left out, so onAction's event 8
						// branch expects values one lower (1 and 2 instead of 2 and 3).
						next = new ToggleOption(instance, font, screen, new int[] { 17, 19, 41, 1 }, 3, 0, 16, 1, 18);
					} else {
						next = new ToggleOption(instance, font, screen, new int[] { 17, 41, 1 }, 2, 0, 16, -1, -1);
					}
					((ToggleOption) next).setItem(getCursor(), (byte) 0, 6);
					menuIndex = 0;
					frontIndex = 1;
					break;
				case 17:
					if (SoundPlayer.isSoundEnabled()) {
						// The same holds here: without item 19, onAction's event 17 branch shifts
						// from 3 and 4 to 2 and 3.
						next = new ToggleOption(instance, font, screen, new int[] { 22, 17, 19, 29, 31 }, 0, 1, 16, 2, 18);
					} else {
						next = new ToggleOption(instance, font, screen, new int[] { 22, 17, 29, 31 }, 0, 1, 16, -1, -1);
					}
					((ToggleOption) next).setItem(getCursor(), (byte) 0, 6);
					menuIndex = 0;
					frontIndex = 22;
					break;
				case 18:
					next = new DialogScreen(instance, screen, font, getCursor(), 30, 27, 28);
					menuIndex = 0;
					break;
				case 19:
					int dialogId = 32 + new SeededRandom().nextIndex(5);
					next = new DialogScreen(instance, screen, font, getCursor(), dialogId, 27, 28);
					menuIndex = 0;
					break;
				case 20:
					next = new DialogScreen(instance, screen, font, getCursor(), 42, 27, 28);
					menuIndex = 0;
					break;
				}
				if (menuIndex != -2)
					showLayerText((byte) 0, menuIndex);
				if (frontIndex != -2)
					showLayerText((byte) 2, frontIndex);
				channelLabel.setText(channelText);
			} catch (final Exception ex) {
				// Any exception while building the screen exits the application.
				exitApp();
			}
			// An id with no case leaves next null. The layers have still been cleared and the
			// caption set, but screenId and the background stay unchanged.
			if (next != null) {
				screenId = screen;
				updateBackground((byte) backgroundMode);
				if (useTransition)
					transitions.setNextScreen(next, screenId == 4);
				else
					instance.canvas.setNextScreen(next, (byte) 0);
			}
		}
		instance.releaseLock();
	}

	/**
	 * Mode 0 removes the backdrop and sets colour -1. Mode 1 shows the scrolling menu sprite, or a
	 * flat colour when memory is low. Any other mode does nothing.
	 */
	private static final void updateBackground(final byte mode) {
		final GameMIDlet instance = (GameMIDlet) BaseMidlet.instance;
		switch (mode) {
		case 0:
			instance.canvas.setBackground(null, false);
			instance.canvas.setBackgroundColor(-1);
			break;
		case 1:
			if (isLowMemory()) {
				instance.canvas.setBackgroundColor(40960);
				break;
			}
			menuSprite.setMode((byte) -1);
			instance.canvas.setBackground(menuSprite, true);
			break;
		default:
			break;
		}
	}

	private static final ChoiceMenu createSelection(int id, int[] items) {
		ChoiceMenu widget = new ChoiceMenu((GameMIDlet) BaseMidlet.instance, id, font, items);
		widget.setItem(getCursor(), (byte) 0, 6);
		return widget;
	}

	/**
	 * A negative id clears the layer. An exception from getString or TextLabel is swallowed, and
	 * the layer keeps its old content.
	 */
	public static final void showLayerText(final byte layer, final int textId) {
		if (textId < 0)
			setLayer(layer, null, true, 0);
		else
			try {
				setLayer(layer, new TextLabel(font, getString(textId)), true, 0);
			} catch (final Exception ex) {
			}

	}

	/**
	 * Layers 0 and 2 go through their Actors, which take maxTime and forceReset; layer 1 sets
	 * canvas slot 1 directly; any other layer is ignored.
	 */
	public static final void setLayer(final byte layer, final ScreenNode node, final boolean forceReset, final int maxTime) {
		final GameMIDlet instance = (GameMIDlet) BaseMidlet.instance;
		switch (layer) {
		case 0:
			instance.menuLayer.activate(node, maxTime, forceReset);
			break;
		case 2:
			instance.frontLayer.activate(node, maxTime, forceReset);
			break;
		case 1:
			instance.canvas.setSlot(layer, node);
			break;
		default:
			break;
		}
	}

	public static final ScreenNode getCursor() {
		return ((GameMIDlet) BaseMidlet.instance).cursor;
	}

	private static final void handleBack() {
		// Ignores a second back press within 500 ms, then resumes the game through screen 15.
		if (System.currentTimeMillis() - lastBackPressTime > 500L) {
			lastBackPressTime = System.currentTimeMillis();
			showScreen((byte) 15);
		}
	}

	/**
	 * Each event id is the id of the screen whose widget sent it, and value is the chosen item.
	 * The method is synchronized, which is why showScreen avoids a class lock.
	 */
	public final synchronized void onAction(int event, int value) {
		switch (event) {
		case 3:
			SoundPlayer.setPaused(value == 2);
			showScreen((byte) 4);
			break;
		case 5:
			// Event 5 opens screen 6 and then falls into default's break.
			showScreen((byte) 6);
		default:
			break;
		case 7:
			switch (value) {
			case 0:
				// Once loaded is set, the game starts directly with a fresh intro timer; otherwise
				// the loading screen 22 comes first.
				if (loaded) {
					stateTimer = System.currentTimeMillis();
					showScreen((byte) 14);
				} else {
					showScreen((byte) 22);
				}
				break;
			case 1:
				showScreen((byte) 8);
				break;
			case 2:
				showScreen((byte) 21);
				break;
			case 3:
				showScreen((byte) 10);
				break;
			case 4:
				showScreen((byte) 9);
				break;
			case 5:
				exitApp();
			}
			break;
		case 11:
		case 12:
		case 13:
			showScreen((byte) 10);
			break;
		case 9:
			showScreen((byte) 7);
			break;
		case 10:
			switch (value) {
			case 0:
				showScreen((byte) 11);
				break;
			case 1:
				showScreen((byte) 12);
				break;
			case 2:
				showScreen((byte) 13);
				break;
			case 3:
				showScreen((byte) 7);
			}
			break;
		case 8:
			if (SoundPlayer.isSoundEnabled()) {
				switch (value) {
				case 2:
					showScreen((byte) 20);
					break;
				case 3:
					showScreen((byte) 7);
				}
			} else {
				switch (value) {
				case 1:
					showScreen((byte) 20);
					break;
				case 2:
					showScreen((byte) 7);
				}
			}
			break;
		case 17:
			if (SoundPlayer.isSoundEnabled()) {
				switch (value) {
				case 0:
					handleBack();
					break;
				case 3:
					showScreen((byte) 18);
					break;
				case 4:
					showScreen((byte) 19);
				}
			} else {
				switch (value) {
				case 0:
					handleBack();
					break;
				case 2:
					showScreen((byte) 18);
					break;
				case 3:
					showScreen((byte) 19);
				}
			}
			break;
		case 18:
			switch (value) {
			case 1:
				// Banks the score and resets it before returning to the main menu, so the same
				// score is not added twice.
				HighScores.addScore(session.getScore());
				session.resetScore();
				showScreen((byte) 7);
				break;
			case 2:
				showScreen((byte) 17);
			}
			break;
		case 19:
			switch (value) {
			case 1:
				exitApp();
				break;
			case 2:
				showScreen((byte) 17);
			}
			break;
		case 20:
			switch (value) {
			case 1:
				// Clearing the records falls through to reopen screen 8.
				HighScores.clearRecords();
			case 2:
				showScreen((byte) 8);
			}
			break;
		case 23:
			// Moves on only once, after 1800 ms on the intro and only while the level is 0 or
			// below; the Long.MAX_VALUE stamp blocks later events.
			if (System.currentTimeMillis() - stateTimer > 1800L && session.getLevel() <= 0) {
				stateTimer = Long.MAX_VALUE;
				showScreen((byte) 16);
			}
			break;
		}

	}

	public final void onSelectionChanged(final int event, final int value) {
	}

	public static final void submitScore(final int score) {
		// A score that enters the table is reset in the session and the table is shown; otherwise
		// the main menu is shown.
		if (HighScores.addScore(score)) {
			session.resetScore();
			showScreen((byte) 21);
		} else
			showScreen((byte) 7);
	}

	public static final boolean hasSession() {
		return session != null;
	}

	/**
	 * Resizes the backdrop, transition and caption to the current screen size; it is called when
	 * opening screens 3 and 4.
	 */
	private static final void refreshLayout() {
		if (!isLowMemory())
			menuSprite.setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
		transitions.setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
		channelLabel.setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
	}

	public static final void setLayersVisible(final boolean visible) {
		final GameMIDlet instance = (GameMIDlet) BaseMidlet.instance;
		instance.menuLayer.setPaused(visible);
		instance.frontLayer.setPaused(visible);
	}

	public static final boolean isLowMemory() {
		return lowMemory;
	}

	// Blocks until no other screen switch is in progress.
	private final synchronized void acquireLock() {
		// Waits on this object's monitor until releaseLock clears busy; an exception from wait
		// just loops back to the check.
		while (busy)
			try {
				wait();
			} catch (final Exception ex) {
			}
		busy = true;
	}

	private final synchronized void releaseLock() {
		busy = false;
		// Wakes every waiter; each one rechecks busy, and only the first through sets it again.
		notifyAll();
	}

	public static BitmapFont getFont() {
		return font;
	}

	/**
	 * Returns the value it was given.
	 */
	public static boolean setLoaded(GameMIDlet midlet, boolean loaded) {
		midlet.loaded = loaded;
		return loaded;
	}

	public static TiledScroller getMenuSprite() {
		return menuSprite;
	}

	public static GameScreen getScreenManager(GameMIDlet midlet) {
		return midlet.canvas;
	}
}
