/*
 * Runs a timed splash: a black screen with a logo, two more images, credits text at the bottom and
 * a full-screen transparency layer. After an idle delay the light image slides right along the
 * logo's row, then back left, then the screen holds and shows the next screen. update drives a
 * small state machine whose states advance by adding one, so their numeric order is the order they
 * play in; setState also restarts the state clock.
 */
package unnamed;

import screens.GameMIDlet;

public final class PublisherSplash extends ChildList {
    
    private final int backgroundColor = 0x1a9dba;
    
    /**
     * Carries the thousandths of a pixel left over between frames of a slide, so the speed holds
     * even when dt is small.
     */
    private int slideRemainder;
    
    /** Speed of the slide, in pixels per second. */
    private final int scrollSpeed = 157;
    
    private final int gap = 8;
    
    private final int leftLimit;
    private final int rightLimit;
    
    private final short offsetX = 65;
    private final short offsetY = 25;
    
    private final short turtleOffsetX = 59;
    private final short turtleOffsetY = -69;
    
    private final ImageSprite logoImage;
    private final ImageSprite lightImage;
    private final ImageSprite gamesImage;
    private final ImageSprite turtleImage;

    private final BitmapFont creditsFont;

    private final FillPanel transparencyLayer;
    private final FillPanel lightLayer;
    private final FillPanel titleLayer;
    private final FillPanel creditsLayer;

    private final byte stateIdle = 0;
    private final byte stateSlideIn = 1;
    private final byte stateSlideBack = 2;
    private final byte stateHold = 3;
    private final byte stateExit = 4;
    
    /**
     * slideDelay is idle time before the slide starts. holdDelay is the wait in stateHold
     * before exit.
     */
    private final short slideDelay = 600;
    private final short holdDelay = 2100;

    private final byte nextScreen;
    private final byte soundId;

    private byte state;
    
    private int stateTime;
    
    public PublisherSplash(final String path,
                         final String credits,
                         final byte nextScreen,
                         final byte soundId) {
        super(10);
        
        setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);

        FillPanel background = new FillPanel(null);
        background.setSize(size);
        background.setColor(0);
        add(background);
        
        this.nextScreen = nextScreen;
        this.soundId = soundId;

        logoImage = new ImageSprite(path + "nano.png");
        logoImage.setOffset(logoImage.getSize().x >> 1, 0);
        logoImage.placeAt(GameScreen.halfWidth, GameScreen.halfHeight);
        
        // The light slides between leftLimit, eight pixels inside the logo's left edge, and
        // rightLimit, the logo's right edge.
        leftLimit = logoImage.getPos().x + gap;
        rightLimit = logoImage.getPos().x + logoImage.getSize().x;
        
        lightImage = new ImageSprite(path + "light.png");        
        // Starts with its right edge against the logo's left edge.
        lightImage.setPos(
                logoImage.getPos().x - lightImage.getSize().x,
                logoImage.getPos().y);

        /* ---------------------------------------------------- */

        lightLayer = new FillPanel(null);
        // Covers exactly the logo's box in backgroundColor.
        lightLayer.setColor(backgroundColor);
        lightLayer.setSize(logoImage.getSize());
        lightLayer.setPosition(logoImage.getPos());
        
        /* ---------------------------------------------------- */

        titleLayer = new FillPanel(null);
        titleLayer.setColor(0);
        // Black band on the logo's rows from the screen's left edge up to the logo.
        titleLayer.setSizeXY(logoImage.getPos().x, logoImage.getSize().y);
        titleLayer.setPos(0, logoImage.getPos().y);
       
        /* ---------------------------------------------------- */

        creditsLayer = new FillPanel(null);
        creditsLayer.setColor(0);
        // Black band on the logo's rows from rightLimit to the screen's right edge: an offset
        // equal to its width, placed at screenWidth, puts its left edge at rightLimit.
        creditsLayer.setSizeXY(
                GameScreen.screenWidth - rightLimit, logoImage.getSize().y);        
        creditsLayer.setOffset(creditsLayer.getSize().x, 0);
        creditsLayer.placeAt(GameScreen.screenWidth, logoImage.getPos().y);
        
        /* ---------------------------------------------------- */

        add(lightLayer);
        add(lightImage);
        add(titleLayer);
        add(creditsLayer);
        add(logoImage);
        
        gamesImage = new ImageSprite(path + "games.png");
        gamesImage.setPos(
                logoImage.getPos().x + offsetX,
                logoImage.getPos().y + offsetY);
        add(gamesImage);
            
        turtleImage = new ImageSprite(path + "turtle.png");
        turtleImage.setPos(
                logoImage.getPos().x + turtleOffsetX,
                logoImage.getPos().y + turtleOffsetY);
        add(turtleImage);
        
        creditsFont = BitmapFont.load(path + "font_credits.png", path + "font_credits.dat");
        
        RichTextView creditsString;
        
        creditsString = new RichTextView(
            creditsFont, credits, size.x * 3 / 4, null);
        
        // Anchored at its bottom centre, so the credits, wrapped to three quarters of the width,
        // sit centred against the bottom of the screen.
        creditsString.setOffset(creditsString.getSize().x >> 1, creditsString.getSize().y);
        creditsString.placeAt(size.x >> 1, size.y);
        add(creditsString);
        
        transparencyLayer = new FillPanel(
            new ImageSprite(path + "transparency.png"));
        
        transparencyLayer.setSizeXY(GameScreen.screenWidth, GameScreen.screenHeight);
        transparencyLayer.setOffset(GameScreen.halfWidth, GameScreen.halfHeight);
        transparencyLayer.placeAt(GameScreen.halfWidth, GameScreen.halfHeight);
        add(transparencyLayer);        
        
        setState(stateIdle);
    }
    
    private final void setState(int st) {
        
        switch(st) {
        // Values outside 0 to 4 return below without touching the state or its clock.
        case stateIdle: case stateSlideBack:
        case stateHold: case stateExit:
            break;
        case stateSlideIn:
            SoundPlayer.play(soundId, 1);                
            transparencyLayer.setVisible(false);
            break;
        default:
            return;
        }
        
        state = (byte)st;
        // Each state times from zero, and the remainder of one slide never carries into the next.
        slideRemainder = stateTime = 0;
    }
    
    public final void update(final int dt) {
        
        super.update(dt);
        
        stateTime += dt;
        
        switch(state) {
        
        case stateIdle:
            
            if(stateTime >= slideDelay) {
                // Time past the 600 ms delay is dropped when setState clears stateTime.
                setState(state + 1);
            }
            break;
            
        case stateSlideIn: {
            // slide the light to the right
            
            final int dx = slideRemainder + (scrollSpeed * dt);
            // Example at dt 50: 157 * 50 = 7850, a step of 7 with 850 kept; the next 50 ms gives
            // 8700, a step of 8 with 700 kept.
            final int step = dx / 1000;

            slideRemainder = (dx % 1000);
            
            lightImage.move(step, 0);
            
            if(lightImage.getPos().x >= rightLimit) {
                // Clamped so an overshoot never leaves the light past the logo's right edge.
                lightImage.setPos(rightLimit, lightImage.getPos().y);
                setState(state + 1);
            }
            break;
        }
        
        case stateSlideBack: {
            // slide the light back to the left
            final int dx = slideRemainder - (scrollSpeed * dt);
            final int step = dx / 1000;

            slideRemainder = (dx % 1000);
            
            lightImage.move(step, 0);
            
            if(lightImage.getPos().x <= leftLimit) {
                // Clamped so the light rests eight pixels inside the logo's left edge.
                lightImage.setPos(leftLimit, lightImage.getPos().y);
                setState(state + 1);
            }
            break;
        }
        
        case stateHold:

            if(stateTime >= holdDelay) {
                // The state moves to stateExit before the screen switch, so later updates change
                // nothing more.
                setState(state + 1);
                
                GameMIDlet.showScreen(nextScreen);
            }
            break;
        
        case stateExit:
            break;
        }
    }
}
