/*
 * A full-screen GameCanvas that runs the frame loop on its own thread, paints a background, the
 * current screen, any screen being switched to, and three slot nodes along the bottom edge, and
 * routes key and pointer input to the current screen. setNextScreen starts a switch, run advances
 * the transition values each frame, and swapScreens installs the new screen once they finish,
 * rebinding the key, pointer and input listeners to it. Raw key codes pass through keyMap, which
 * create fills per platform, so create must run before mapKey or the static screen sizes are used.
 * Paints and key events each hold their own busy flag, waited on through the canvas monitor.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable 
{
	/**
	 * Set by hideNotify and cleared by showNotify; run blocks in wait() while it is true.
	 */
	protected boolean hidden;
	protected boolean running;
	protected Thread thread;
	/**
	 * Milliseconds covered by the last frame, capped at maxFrameTime; totalTime is the sum of
	 * these capped values.
	 */
	protected int delta;
	protected int totalTime;

	protected Updatable currentLayer;
	protected KeyListener keyListener;
	protected Positionable pointerListener;
	protected InputListener inputListener;
	
	/**
	 * A negative color skips the fill when there is no background node, so nothing is cleared
	 * behind the screens.
	 */
	protected int backgroundColor = 0x0;
	protected ScreenNode background;
	protected Updatable backgroundLayer;
	
	/**
	 * 0 switches at once, 1 runs both screens' transitions together, 2 runs the current screen's
	 * transition and then the next screen's.
	 */
	protected byte mode;
	/**
	 * 0 means no switch is under way and key presses reach the listener; 1 is the first stage of a
	 * switch; 2 is the second stage of mode 2.
	 */
	protected byte phase;

	protected ScreenNode currentScreen, nextScreen;
	/**
	 * The code starts the next screen's value at 1 and the current screen's at 3, and treats a
	 * switch stage as finished when the current value reaches 0 and the next value reaches 2.
	 */
	protected ValueHolder currentTransition, nextTransition;
	protected Updatable pendingLayer;
	
	/**
	 * Bottom-left, bottom-centre and bottom-right nodes placed by setSlot and painted over
	 * everything else; slotLayers holds the same entries that are Updatable.
	 */
	protected final ScreenNode[] slots = new ScreenNode[ 3 ];
	protected final Updatable[] slotLayers = new Updatable[ 3 ];
	
	/**
	 * Caps delta, so the first frame after a long pause, such as a hide, advances by at most this
	 * many milliseconds.
	 */
	protected final int maxFrameTime;
	
	protected static int keyState;

	// maps raw key codes to the game's own key codes
	protected static final Hashtable keyMap = new Hashtable();
	/**
	 * On platform 5 each of these raw codes maps to 0, so mapKey returns 0 for them instead of
	 * asking getGameAction.
	 */
	private static final byte[] nullKeys =
	{
		-10, -12, -13, -14, -20, -21, -22, -23, -24, -25, -26, -27, -28, -34, -35, -36, -37
	};
	protected static GameScreen instance;
	
	/**
	 * Set by create, refreshed by the first five paints after each show and by sizeChanged.
	 */
	public static int screenWidth, halfWidth, screenHeight, halfHeight;
	
	private boolean paintBusy, keyBusy;
	
	private boolean useKeyMap = true;
	/**
	 * Number of remaining paints that re-read getWidth and getHeight, since the canvas size can
	 * change after it is shown and put into full-screen mode.
	 */
	private byte resizeCountdown = 5;
	
	protected GameScreen( boolean suppressKeyEvents, int maxFrameLength )
	{
		super( suppressKeyEvents );
		maxFrameTime = maxFrameLength;
		Display.getDisplay( BaseMidlet.getInstance() ).setCurrent( this );
	}

	/**
	 * Full-screen mode is set before the size is read, so the sizes cover the whole display.
	 * keyMap is static and never cleared, so a second call adds its entries on top of the first. A
	 * later put on the same raw code replaces an earlier one.
	 */
	public static final GameScreen create( int maxFrameLength )
	{
		instance = new GameScreen( false, maxFrameLength );
		instance.setFullScreenMode( true );
		screenWidth = instance.getWidth();
		halfWidth = screenWidth >> 1;
		screenHeight = instance.getHeight();
		halfHeight = screenHeight >> 1;
		
		keyMap.put( new Integer( 0 ), new Integer( 0 ) );
		// Codes 48 to 57 are the characters '0' to '9', which Canvas also defines as KEY_NUM0 to
		// KEY_NUM9; they map to themselves.
		for ( int i = 48; i <= 57; ++i )
		{
			keyMap.put( new Integer( i ), new Integer( i ) );
		}	
		keyMap.put( new Integer( 16711681 ), new Integer( 16711681 ) );
		keyMap.put( new Integer( 16711684 ), new Integer( 16711684 ) );
		keyMap.put( new Integer( 16711682 ), new Integer( 16711682 ) );
		
		// Example: on platform 1 a raw -6 becomes 16711681 and a raw -8 becomes 16711683. Any
		// platform number not listed gets the same entries as platform 3.
		switch ( BaseMidlet.getPlatform() )
		{
			case 1:
				keyMap.put( new Integer( -6 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -7 ), new Integer( 16711682 ) ); 
				keyMap.put( new Integer( 42 ), new Integer( 16711685 ) );
				keyMap.put( new Integer( -8 ), new Integer( 16711683 ) );
			break;

			case 2:
				keyMap.put( new Integer( -21 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( 21 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -23 ), new Integer( 16711684 ) );
				keyMap.put( new Integer( 23 ), new Integer( 16711684 ) );
				keyMap.put( new Integer( -22 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( 22 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( 42 ), new Integer( 16711685 ) );
				keyMap.put( new Integer( -8 ), new Integer( 16711683 ) );
			break;

			case 4:
				keyMap.put( new Integer( -6 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -202 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -7 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( -203 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( 42 ), new Integer( 16711685 ) );
				keyMap.put( new Integer( -16 ), new Integer( 16711683 ) );
				keyMap.put( new Integer( -204 ), new Integer( 16711683 ) );
			break;
			
			case 5:
				for ( byte i = 0; i < nullKeys.length; ++i )
				{
					keyMap.put( new Integer( nullKeys[ i ] ), new Integer( 0 ) );
				}
				keyMap.put( new Integer( -6 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -7 ), new Integer( 16711682 ) ); 
				keyMap.put( new Integer( 42 ), new Integer( 16711685 ) );
				keyMap.put( new Integer( -8 ), new Integer( 16711683 ) );
				keyMap.put( new Integer( -11 ), new Integer( 16711686 ) );
			break;
			
			case 6:
				keyMap.put( new Integer( -1 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( 105 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -4 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( 106 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( 42 ), new Integer( 16711685 ) );
				keyMap.put( new Integer( -12 ), new Integer( 16711683 ) );
				keyMap.put( new Integer( -12345 ), new Integer( 16711683 ) );
			break;
			
			case 7:
				keyMap.put( new Integer( 57345 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -57345 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( 57346 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( -57346 ), new Integer( 16711682 ) );
				keyMap.put( new Integer( -8 ), new Integer( 16711683 ) );
				keyMap.put( new Integer( 27 ), new Integer( 16711686 ) );
			break;
			
			case 8:
				keyMap.put( new Integer( 27 ), new Integer( 16711686 ) );
				keyMap.put( new Integer( 8 ), new Integer( 8 ) );
				keyMap.put( new Integer( 10 ), new Integer( 8 ) );
			break;
			
			case 10:
				keyMap.put( new Integer( -7 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -6 ), new Integer( 16711682 ) ); 
			break;
			
			case 3:
			default:
				keyMap.put( new Integer( -6 ), new Integer( 16711681 ) );
				keyMap.put( new Integer( -7 ), new Integer( 16711682 ) ); 
				keyMap.put( new Integer( 42 ), new Integer( 16711685 ) );
				keyMap.put( new Integer( -8 ), new Integer( 16711683 ) );
		}
		return instance;
	}
	
		
	/**
	 * An index outside 0 to 2 stores nothing and returns through the caught exception, and a null
	 * node just empties the slot. Example: a 40 by 20 node in slot 2 on a 240 by 320 screen gets
	 * offset (40, 20) and is placed at (240, 320).
	 */
	public void setSlot( int index, ScreenNode node )
	{
		try
		{
			slots[ index ] = node;
			if ( node instanceof Updatable )
			{
				slotLayers[ index ] = ( Updatable )node;
			}
			else
			{
				slotLayers[ index ] = null;
			}
		}
		catch ( ArrayIndexOutOfBoundsException e )
		{
			return;
		}
		
		if ( node != null )
		{
			Point size = node.getSize();
			switch ( index )
			{
				case 0:
					node.setOffset( 0, size.y );
					node.placeAt( 0, screenHeight );
				break;
				
				case 1:
					node.setOffset( size.x >> 1, size.y );
					node.placeAt( halfWidth, screenHeight );
				break; 

				case 2:
					node.setOffset( size.x, size.y );
					node.placeAt( screenWidth, screenHeight );
				break;
			}
			
		}
	}
	
	/**
	 * pendingLayer is only replaced when the new screen is Updatable. A mode other than 0, 1 or 2
	 * stores the screen and mode but leaves the phase unchanged, so no switch starts.
	 */
	public void setNextScreen( ScreenNode nextScreen, byte mode )
	{
		this.nextTransition = ( nextScreen instanceof ValueHolder ) ? ( ValueHolder )nextScreen : null;
		this.mode = mode;
		this.nextScreen = nextScreen;
		if ( nextScreen instanceof Updatable )
		{
			pendingLayer = ( Updatable )nextScreen;
		}
		switch ( mode )
		{
			case 0:
				currentTransition = nextScreen instanceof ValueHolder ? ( ValueHolder )nextScreen : null;
				// Mode 0 installs the new screen at once, so the next frame already paints and
				// updates it.
				swapScreens();
				phase = 0;
			break;
			
			case 1:
				// Mode 1 has no break: it sets the next screen's value to 1 and then runs mode 2's
				// steps as well.
				if ( nextTransition != null )
				{
					nextTransition.setValue( ( byte )1 );
				}
			case 2:
				if ( currentTransition != null )
				{
					currentTransition.setValue( ( byte )3 );
				}
				phase = 1;
			break;

			default:
		}
	}
	
	public void setBackgroundColor( int color )
	{
		backgroundColor = color;
	}

	
	/**
	 * Looks up the raw code in keyMap first. Otherwise it returns the canvas game action, or the
	 * raw code when that action is 0. Any exception, including the one thrown when create has not
	 * run and instance is null, yields 0. Example: an unmapped code that the device reports as a
	 * left key returns Canvas.LEFT.
	 */
	public static int mapKey( int keyCode )
	{
		final Integer mapped = ( Integer )keyMap.get( new Integer( keyCode ) );
		if ( mapped != null )
			return mapped.intValue();
		try
		{
			final int ga = instance.getGameAction( keyCode );
			return ga == 0 ? keyCode : ga;	
		}
		catch ( Exception ex )
		{
			return 0;	
		}
	}

	protected synchronized void showNotify()
	{
		resizeCountdown = 5;
		hidden = false;
		// Wakes the run thread if it is waiting in the hidden loop; startLoop only starts a thread
		// when none is running.
		notifyAll();
		startLoop();
		if ( inputListener != null ) inputListener.onShow();	
	}
	
	protected synchronized void hideNotify()
	{		
		hidden = true;
		// Sends the listener a release of code 0 and clears keyState, so no key stays held across
		// the hide. It skips the key lock: the host may hide the canvas from inside a key handler,
		// as MicroEmulator does when Exit destroys the MIDlet, and the lock would wait for ever.
		try
		{
			if ( keyListener != null ) keyListener.keyReleased( 0 );
		}
		catch ( Exception ex ) {}
		keyState = 0;
		SoundPlayer.stopPlayer();
		if ( inputListener != null ) inputListener.onHide();	
	}


	/**
	 * The paint lock is released even when a paint throws, so later paints do not wait for ever.
	 */
	public void paint( Graphics g )
	{
		beginPaint();
		try
		{
			paintFrame( g );
		}
		finally
		{
			endPaint();
		}
	}

	/**
	 * Draw order sets the stacking: background, then screens by phase with the next screen over
	 * the current one, then the slots on top.
	 */
	private void paintFrame( Graphics g )
	{
		ScreenNode.scratch.set( 0, 0 );
		if ( resizeCountdown > 0 )
		{
			resizeCountdown--;
			screenWidth = getWidth();
			halfWidth = screenWidth >> 1;
			screenHeight = getHeight();
			halfHeight = screenHeight >> 1;
		}
		setFullScreenMode( true );
		g.setClip( 0, 0, screenWidth, screenHeight );
		
		if ( background == null )
		{
			if ( backgroundColor >= 0 )
			{
				g.setColor( backgroundColor );
				g.fillRect( 0, 0, screenWidth, screenHeight );
			}
		}
		else
		{
			background.paint( g );
		}
		
		switch ( phase )
		{
			case 0:
				if ( currentScreen != null )
				{
					currentScreen.paint( g );
				}
			break;
			
			// In mode 1 both screens are drawn during the switch; in mode 2 only the current
			// screen is drawn until phase 2 begins.
			case 1:
				switch ( mode )
				{
					case 1:
						if ( currentScreen != null )
						{
							currentScreen.paint( g );
						}
						if ( nextScreen != null )
						{
							nextScreen.paint( g );
						}
					break;

					case 2:
						if ( currentScreen != null )
						{
							currentScreen.paint( g );
						}
					break;
				}
			break;
			
			case 2:
				if ( currentScreen != null )
				{
					currentScreen.paint( g );
				}
				if ( nextScreen != null )
				{
					nextScreen.paint( g );
				}
			break;
		}
		
		for ( int i = 0; i < slots.length; ++i )
		{
			if ( slots[ i ] != null ) 
			{
				slots[ i ].paint( g );
			}
		}
	}
	
	/**
	 * Only phase 0 delivers presses, so keys pressed during a switch are dropped. beginKey waits
	 * on this same monitor, which releases it while another key event is in progress.
	 */
	protected synchronized void keyPressed( int keyCode )
	{
		beginKey();
		switch ( phase )
		{
			case 0:
				if ( keyListener != null )
				{
					keyListener.keyPressed( useKeyMap ?  mapKey( keyCode ) : keyCode );
				}
			break;
		}
		endKey();
	}
	
	protected final synchronized void pointerDragged( int x, int y )
	{
		if ( pointerListener != null )
		{
			pointerListener.pointerDragged( x, y );
		}
	}


	/**
	 * The codes sent here go back through mapKey in keyPressed; create maps 16711681, 16711684 and
	 * 16711682 to themselves, so they arrive unchanged. A touch on a slot never reaches
	 * pointerListener.
	 */
	protected final synchronized void pointerPressed( int x, int y )
	{
		// a touch on a slot acts like the matching soft key
		for ( byte i = 0; i < slots.length; ++i )
		{
			if ( slots[ i ] != null && slots[ i ].contains( x, y ) )
			{
				switch ( i )
				{
					case 0:
						keyPressed( 16711681 );
					return;
					
					case 1:
						keyPressed( 16711684 );
					return;
					
					case 2:
						keyPressed( 16711682 );
					return;
				}
			}
		}
		if ( pointerListener != null )
		{
			pointerListener.pointerPressed( x, y );
		}
	}


	protected final synchronized void pointerReleased( int x, int y )
	{
		if ( pointerListener != null )
		{
			pointerListener.pointerReleased( x, y );
		}
	}


	/**
	 * Unlike keyPressed, releases are delivered in every phase, so a listener can get a release
	 * with no matching press.
	 */
	protected synchronized void keyReleased( int keyCode )
	{
		beginKey();
		if ( keyListener != null )
		{
			keyListener.keyReleased( useKeyMap ? mapKey( keyCode ) : keyCode );	
		}
		endKey();
	}
	
	/**
	 * Loops with no sleep: repaint and serviceRepaints wait for the paint, so the frame rate
	 * follows painting speed. time is not reset while hidden, so the first frame after a show sees
	 * a large gap. Example: a 500 ms gap with maxFrameTime 100 gives delta 100 and adds 100 to
	 * totalTime.
	 */
	public void run() 
	{
		delta = 0;
		long time = System.currentTimeMillis();
		
		while( running ) 
		{
			synchronized ( this )
			{
				while ( hidden )
				{
					try
					{
						wait();
					} 
					catch ( Exception ex ) {}
				}
				// A loop that stopLoop ended while it was hidden or mid-frame leaves the frames to the
				// thread that startLoop began since.
				if ( thread != Thread.currentThread() ) return;
			}
			
			final long now = System.currentTimeMillis();
			delta = ( int )( now - time );
			time = now;
			if ( delta > maxFrameTime ) delta = maxFrameTime;
			totalTime += delta;
			// When two frames fall in the same millisecond, delta is 0 and transitions and layers
			// are not updated, but the frame is still painted.
			if ( delta > 0 )
			{
				switch ( phase )
				{
					case 1:
						switch ( mode )
						{
							case 1:
								if ( currentTransition != null )
								{
									currentTransition.advance( delta );
								}
								if ( nextTransition != null )
								{
									nextTransition.advance( delta );
								}
								// A missing transition counts as finished. The values are pinned
								// to exactly 0 and 2 before the swap, so a value that has moved
								// past its target is reset.
								if ( ( currentTransition == null || currentTransition.getValue() == 0 ) && ( nextTransition == null || nextTransition.getValue() == 2 ) )
								{
									phase = 0;
									if ( currentTransition != null )
									{
										currentTransition.setValue( ( byte )0 );
									}
									if ( nextTransition != null )
									{
										nextTransition.setValue( ( byte )2 );
									}
									swapScreens();
								}
							break;

							case 2:
								if ( currentTransition != null )
								{
									currentTransition.advance( delta );
								}
								// Once the current screen's value reaches 0, phase 2 starts the
								// next screen's value at 1.
								if ( currentTransition == null || currentTransition.getValue() == 0  )
								{
									phase = 2;
									if ( currentTransition != null )
									{
										currentTransition.setValue( ( byte )0 );
									}
									if ( nextTransition != null )
									{
										nextTransition.setValue( ( byte )1 );
									}
								}
							break;
						}
					break;
					
					case 2:
						if ( nextTransition != null )
						{
							nextTransition.advance( delta );
						}
						if ( nextTransition == null || nextTransition.getValue() == 2 )
						{
							phase = 0;
							if ( nextTransition != null )
							{
								nextTransition.setValue( ( byte )2 );
							}
							swapScreens();
						}
					break;
				}
					
				// Layers are updated after the transition step, so a screen installed by
				// swapScreens in this frame is updated in the same frame.
				if ( backgroundLayer != null )
				{
					backgroundLayer.update( delta );
				}
				if ( currentLayer != null )
				{
					currentLayer.update( delta );
				}
				if ( pendingLayer != null )
				{
					pendingLayer.update( delta );
				}
				for ( int i = 0; i < slotLayers.length; ++i )
				{
					if ( slotLayers[ i ] != null ) 
					{
						slotLayers[ i ].update( delta );
					}
				}
			}
			repaint();
			serviceRepaints();
		}
	}
	
	/**
	 * References to the outgoing screen are dropped and a collection is requested before the next
	 * screen is installed. A screen that does not implement an interface leaves that listener
	 * null, so that kind of input is ignored.
	 */
	private final void swapScreens()
	{
		currentScreen = null;
		currentTransition = null;
		currentLayer = null;
		System.gc();

		currentScreen = nextScreen;
		currentTransition = nextTransition;
		currentLayer = pendingLayer;
		pendingLayer = null;

		nextScreen = null;
		nextTransition = null;

		keyListener = currentScreen instanceof KeyListener ? ( KeyListener )currentScreen : null;
		pointerListener = currentScreen instanceof Positionable ? ( Positionable )currentScreen : null;
		inputListener = currentScreen instanceof InputListener ? ( InputListener )currentScreen : null;
	}
	
	/**
	 * The background is updated each frame only when isLayer is true and the node is Updatable;
	 * otherwise it is only painted.
	 */
	public void setBackground( ScreenNode s, boolean isLayer )
	{
		background = s;
		if ( isLayer && s instanceof Updatable )
		{
			backgroundLayer = ( Updatable )s;
		}
		else backgroundLayer = null;
	}
	
	public static final GameScreen getInstance()
	{
		return instance;
	}

	public final synchronized void startLoop()
	{
		if ( !running )
		{
			running = true;
			thread = new Thread( this );
			thread.start();
		}
	}
	
	/**
	 * The old thread exits at its next check of running or of thread, not at once.
	 */
	public final void stopLoop()
	{
		running = false;
		thread = null;
	}
	
	/**
	 * paint is not synchronized, so this wait makes a second paint block until the first one calls
	 * endPaint.
	 */
	private final synchronized void beginPaint()
	{
		while ( paintBusy )
		{
			try
			{
				wait();
			} catch ( Exception e ) {}
		}
		paintBusy = true;
	}
	
	private final synchronized void endPaint()
	{
		paintBusy = false;
		notifyAll();
	}

	
	private final synchronized void beginKey()
	{
		while ( keyBusy )
		{
			try
			{
				wait();
			} catch ( Exception e ) {}
		}
		keyBusy = true;
	}
	
	private final synchronized void endKey()
	{
		keyBusy = false;
		notifyAll();
	}

	/**
	 * Sizes of zero or less are ignored. Calling setSlot with each slot's own node re-anchors the
	 * slots to the new edges.
	 */
	protected final void sizeChanged( int w, int h )
	{
		if ( w > 0 && h > 0 )
		{
			super.sizeChanged( w, h );
			screenWidth = w;
			halfWidth = screenWidth >> 1;
			screenHeight = h;
			halfHeight = screenHeight >> 1;
			for ( int i = 0; i <= 2; ++i )
			{
				setSlot( i, slots[ i ] );
			}
			if ( inputListener != null )
			{
				inputListener.onResize( w, h );
			}
		}
	}

	
	public final ScreenNode getCurrentScreen()
	{
		return currentScreen;
	}
	
}
