/*
 * Builds a sideways-scrolling scene of stacked layers (sky, cloud foreground, island, ocean and
 * sand) over six rows of tappable elements, and moves one balloon across the sky. startLevel must
 * run before update, because it creates that balloon; it also sizes the scene from the level,
 * empties the rows and fills them through spawnBalloons. handleTap finds the tapped element, puts
 * the single shared cursor into its row and reports the element's type as a code. removeItem and
 * dropHeldBalloon edit rows while keeping selectedColumn and selectedSlot pointing at the cursor.
 * setPos clamps scrolling and offsets each layer by its own fraction.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import screens.GameMIDlet;

public final class BalloonScene extends ChildList implements GameListener
{
  private final ImageSprite island;
  private final ActorSprite cursor;

  private static AnimatedSprite boomSprite;

  /**
   * Index of the cursor inside selectedColumn, or -1 when nothing is selected; removeItem and
   * dropHeldBalloon keep it matching the cursor's real index.
   */
  private int selectedSlot = -1;
  private ChildList selectedColumn;
  /**
   * The type 0 or type 1 element tapped last; dropHeldBalloon replaces it with a fresh element at
   * the same anchor.
   */
  private Element pendingBalloon;

  private byte spawnRate;
  /**
   * Number of type 0 elements in the rows; spawnBalloons raises it and handleTap lowers it, and
   * rightPlaced does the same for type 1.
   */
  private short leftPlaced;
  private short rightPlaced;

  private final ChildList[] columns = new ChildList[6];
  /**
   * Y coordinate at which each row's elements are placed.
   */
  private final int[] columnY = new int[6];
  private byte balloonsLeft;
  private ImageSprite balloon;
  private final Ticker ticker = new Ticker();
  private final FillPanel oceanLayer;
  private final FillPanel sandLayer;

  /**
   * Percentage of rightPlaced to leftPlaced that spawnBalloons fills up to; level 13 gives 56 +
   * 101 = 157.
   */
  private short targetRatio;

  private final FillPanel skyLayer;
  private final SnowFlake[] clouds = new SnowFlake[7];
  private final ChildList foreground;

  private static AnimatedSprite cloudSprite;

  private byte themeIndex;
  /**
   * Ocean image folder for each theme, so themes 0 and 1 both load the ocean from folder 0.
   */
  private static final byte[] themeMap = {0, 0, 2, 3};
  
  private static boolean boomLoaded;
  
  /**
   * Most negative x that setPos allows, so the scene's right edge never comes inside the screen.
   */
  private int minScrollX;

  private final GameScene game;

  public BalloonScene(GameScene game)
  {
    super(11);
    this.game = game;
    
    final ImageSprite skyTile = new ImageSprite("/bkg/0/sky.png");
    skyLayer = new FillPanel(skyTile);
    // Width stays 0 until setSizeXY gives the layers the scene width.
    skyLayer.setSizeXY(0, skyTile.getSize().y);
    add(skyLayer);

    foreground = new ChildList(8);
    foreground.setSizeXY(0, skyLayer.getSize().y);
    add(foreground);

    island = new ImageSprite("/island.png");
    island.setPos(0, skyLayer.getSize().y - island.getSize().y);
    add(island);

    // With little memory a still ocean tile replaces the three-image animation; themeIndex is
    // still 0 here.
    if (GameMIDlet.isLowMemory())
    {
      final ImageSprite oceanTile = new ImageSprite("/bkg/0/ocean_0.png");
      oceanLayer = new FillPanel(oceanTile);
      oceanLayer.setSizeXY(0, oceanTile.getSize().y);
    } 
    else
    {
      final AnimatedSprite ocean = buildOceanSprite(themeIndex);
      oceanLayer = new AnimLayer(ocean);
      oceanLayer.setSizeXY(0, ocean.getSize().y);
    }
    
    oceanLayer.setPos(0, skyLayer.getSize().y);
    add(oceanLayer);

    sandLayer = new FillPanel(null);

    // Height of one row: 31 on screens at least 320 tall, 17 otherwise.
    final int elementHeight = GameScreen.screenHeight >= 320 ? 31 : 17; //lets make sure sand is always near the bottom
    
    {
      // Space left under six rows plus one leading gap; for a 240 high screen whose ocean ends at
      // 150 with 17-pixel rows, 240 - (150 + 119) = -29, so sky, island and ocean all move up 29.
      final int overflow = GameScreen.screenHeight 
                        - (oceanLayer.getPos().y + oceanLayer.getSize().y + elementHeight * 7);
      
      if (overflow < 0) //and fit all the content.
      {
        skyLayer.setSizeXY(0, skyLayer.getSize().y + overflow);
        island.move(0, overflow);
        oceanLayer.move(0, overflow);
        foreground.setSizeXY(0, foreground.getSize().y + overflow);
      }
    }

    // Sand fills everything from the ocean's bottom edge to the screen's bottom.
    sandLayer.setSizeXY(0, (GameScreen.screenHeight - oceanLayer.getPos().y) - oceanLayer.getSize().y);
    sandLayer.setPos(0, oceanLayer.getPos().y + oceanLayer.getSize().y);
    add(sandLayer);
    
    int y = sandLayer.getPos().y + elementHeight; //first row starts one element below the top of the sand

    for (byte i = 0; i < columns.length; i++)
    {
      final ChildList list = new ChildList(12);
      columns[i] = list;
      columnY[i] = y;

      list.setSizeXY(0, GameScreen.screenHeight);
      add(list);
      
      y += elementHeight;
    }

    // One cursor for the whole scene; it is added to whichever row holds the selection.
    cursor = new ActorSprite(this, null);
    
    // Loads only the sand, plus the clouds while the game level is at most 1.
    loadTheme(false);
  }

  public final void update(int delta)
  {
    super.update(delta);

    // Horizontal step for this frame, taken from the ticker's current ratio.
    final int i = ticker.advance(delta); //calculate the balloon position

    //note that normally you shouldn't just poke around the balloon's pos
    balloon.move(i, 0);

    // Once fully past the right edge, the balloon restarts left of the screen with a new speed and
    // height.
    if (balloon.getPos().x >= size.x)
    {
      final SeededRandom rnd = new SeededRandom();

      //update the offset somewhere within the range (29px)
      ticker.setRatio(1 + rnd.nextIndex(29));

      //put the balloon off the screen, at a random location from top
      balloon.setPos(-balloon.getSize().x, rnd.nextIndex(skyLayer.getSize().y - balloon.getSize().y));
    }
  }

  /**
   * Returns 4 when a selection already exists, 1 for a type 0 element, 2 for type 1, 3 for type 2,
   * 5 for type 3, and 0 when only a row or nothing was picked.
   */
  public final byte handleTap(Point point)
  {
    final int y = point.y;
    // Every row shares the x offset that setPos gives row 0, so one subtraction converts the tap
    // for all rows.
    final Point local = new Point(point.x - columns[0].getPos().x, y); //calculate the local position 
    
    if (selectedSlot < 0)
    {
      ChildList column = null;

      // Rows are scanned bottom to top, and the scan stops at the first row above the tap; with
      // rows at 100, 117, 134... a tap at y 120 leaves the row at 134 as the chosen one.
      for (byte i = (byte) (columns.length - 1); i >= 0; i--)
      {
        final ChildList list = columns[i];
        final int count = list.size();

        for (byte j = 0; j < count; j++)
        {
          final ScreenNode node = list.get(j);

          if (node.containsPoint(local))
          {
            final Element el = (Element) node;
            clearSelection();

            selectedColumn = list;
            selectedSlot = list.add(cursor);
            
            // The cursor sits at the element's anchor x and its vertical middle.
            cursor.placeAt(el.getAnchorX(), el.getPos().y + (el.getSize().y >> 1));
            cursor.setFrame(0);

            switch (el.getType())
            {
              case 0:
                SoundPlayer.vibrate(250);
                
                // The game switches to state 6 once the last balloon of the level is tapped.
                balloonsLeft--;
                leftPlaced--;
                
                if (balloonsLeft <= 0)
                  game.setState(6);

                this.pendingBalloon = el;
                return 1;

              case 1:
                rightPlaced--;
                this.pendingBalloon = el;
                return 2;

              case 2:
                return 3;

              case 3:
                return 5;
            }
          }
        }

        if (columnY[i] < local.y)
          break;

        column = list;
      }

      // A tap on empty space puts the cursor at the tap point in the nearest row at or below it.
      if (column != null)
      {
        selectedColumn = column;
        selectedSlot = column.add(cursor);
        
        cursor.placeAt(local);        
        cursor.setFrame(0);
      }
      
    }
    else
    {
      return 4;
    }

    return 0;
  }

  /**
   * forward is true on a level change: it then moves to the next theme above level 1 and drops the
   * sky, ocean and cloud images before loading new ones.
   */
  private final void loadTheme(boolean forward)
  {
    if (forward && game.getLevel() > 1)
      themeIndex = (byte) ((themeIndex + 1) % 4); //remember that we have only four themes

    if (forward)
    {
      skyLayer.setTile(null);
      oceanLayer.setTile(null);
      cloudSprite = null;
    }

    sandLayer.setTile(null);

    final String path = "/bkg/" + themeIndex + "/";

    sandLayer.setTile(new ImageSprite(path + "sand.png"));

    //just drop the current foreground
    while (foreground.size() > 0)
      foreground.remove(0);

    // Each gc call lets the dropped images be reclaimed before the next image is loaded.
    System.gc();

    if (forward)
    {
      System.gc();

      skyLayer.setTile(new ImageSprite(path + "sky.png"));

      System.gc();

      // Unlike the constructor, the ocean folder here goes through themeMap.
      oceanLayer.setTile(buildOceanSprite(themeMap[themeIndex]));
    }

    // Clouds are rebuilt into the foreground, which was just emptied, so each of the seven
    // SnowFlakes is new.
    if (forward || game.getLevel() <= 1)
    {
      if (themeIndex != 3) //no clouds in the last theme
      {
        final Image[] images = new Image[4];
        final byte[][] frames = new byte[1][4];

        for (byte i = 0; i < 4; i++)
        {
          images[i] = ImageLoader.loadImage(path + "cloud_" + i + ".png");
          frames[0][i] = i;
        }
        
        // Four frames, one per cloud image, each with zero delay.
        cloudSprite = new AnimatedSprite(images, frames, new short[]{0, 0, 0, 0}); //no delay
        
        for (byte i = 0; i < clouds.length; i++)
        {
          clouds[i] = new SnowFlake(this, null);
          foreground.add(clouds[i]);
        }
      }
    }
  }

  private final void clearSelection()
  {
    if (selectedColumn != null)
    {
      // Removal by index, so this relies on selectedSlot still naming the cursor.
      selectedColumn.remove(selectedSlot);

      selectedColumn = null;
      selectedSlot = -1;
    }
  }

  private final AnimatedSprite buildOceanSprite(int theme)
  {
    // One sequence of five frames over three images, with a single 750 entry in the delay array.
    final byte[][] frames =
    {
      {0, 0, 1, 2, 1},
    };
    
    final Image[] img = new Image[3];
    for (byte i = 0; i < img.length; i++)
      img[i] = ImageLoader.loadImage("/bkg/" + theme + "/ocean_" + i + ".png");
    return new AnimatedSprite(img, frames, new short[]{750});
  }

  public final void startLevel(int level)
  {
    //increase the screen between certain limits
    setSizeXY(360 + (200 * level / 13), GameScreen.screenHeight);
    Element.setDifficulty(level, size.x);

    for (byte i = 0; i < columns.length; i++)
      columns[i].setSizeXY(size.x, columns[i].getSize().y);
    
    // Level 13 gives 30 balloons and a spawn rate of 4.
    balloonsLeft = (byte) (5 + (25 * level / 13));
    spawnRate    = (byte) (2 + (2 * level / 13));
    
    targetRatio = (short) (56 + (101 * level / 13));
    leftPlaced = rightPlaced = 0;

    // The selection is cleared before the rows are emptied, because it removes by index.
    clearSelection();

    for (int i = 0; i < columns.length; i++)
    {
      final ChildList column = columns[i];

      while (column.size() > 0)
        column.remove(column.size() - 1);
    }

    spawnBalloons(true);
    
    // Every fourth level moves to the next theme, after the rows are refilled.
    if (game.getLevel() % 4 == 0)
      loadTheme(true);

    if (balloon != null)
    {
      balloon = null;
      
      //drop the old balloon
      for (byte i = 0; i < foreground.size(); i++)
      {
        if (!(foreground.get(i) instanceof SnowFlake))
          foreground.remove(i);
      }
    }

    // Odd levels load balloon_4, even levels balloon_3.
    balloon = new ImageSprite("/balloon_" + (3 + (game.getLevel() & 1)) + ".png");
    
    // Starting at size.x puts the balloon on the wrap condition in update.
    balloon.setPos(size.x, 0);
    foreground.add(balloon);
  }

  /**
   * For a new level, rows 1, 3 and 5 get evenly spaced random elements and then up to five type 0
   * elements are added; otherwise it tops up by spawnRate, limited by the balloons still owed.
   * Type 0 goes to even rows, with no more added once leftPlaced reaches 4; type 1 goes to odd
   * rows until the right-to-left percentage reaches targetRatio.
   */
  private final void spawnBalloons(boolean newLevel)
  {
    final SeededRandom rnd = new SeededRandom();
    byte itemTries; //how many items do we want to put in each column

    if (newLevel)
    {
      // Level 5 gives 8 * 5 / 13 = 3, so each odd row gets 1 + nextIndex(1) items.
      itemTries = (byte) (8 * Math.min(game.getLevel(), 13) / 13); //scale the items over the range
      
      if (itemTries > 0)
      {
        for (byte i = 1; i < columns.length; i += 2)
        {
          final ChildList column = columns[i];

          byte items = itemTries <= 1 ? (byte) 1 : (byte) ((itemTries >> 1) + rnd.nextIndex(itemTries >> 1));
          
          if (items > 0)
          {
            // The row is split into equal slots, and x starts at the middle of the first slot: 452
            // wide with 3 items gives 150-pixel slots and x = 75.
            final int itemOffset = size.x / items;
            int x = itemOffset >> 1;

            for (byte j = 0; j < items; j++)
            {
              final Element el = Element.createRandom();

              //64/128 chance to change the item's alignment
              if (rnd.nextIndex(128) < 64)
                el.setAlignment(2);
              
              // Spare width in the slot: a 40-wide element in a 150 slot at x 75 lands at 20 +
              // nextIndex(110).
              final int free = itemOffset - el.getSize().x;
              el.placeAt((x - (free >> 1)) + rnd.nextIndex(free), columnY[i]);

              column.add(el);
              
              x += itemOffset;
            }
          }
        }
      }
      
      itemTries = 5; //lets make sure that we have some initial amount of balloons to pop
    } 
    else if (balloonsLeft <= 0)
    {
      return;
    } 
    else //generate X or leftplaced balloons at random columns
    {
      itemTries = (byte) Math.min(spawnRate, balloonsLeft - leftPlaced);
    }

    while (leftPlaced < 4 && itemTries-- > 0)
    {
      //a random column
      byte i = (byte) (rnd.nextIndex(3) << 1); //a random column
      // The search starts at the next even row and moves two rows at a time past crowded rows,
      // stopping if it returns to i.
      byte j = (byte) ((i + 2) % columns.length); //next column

      while (columns[j].size() > leftPlaced >> 1 && leftPlaced > 2 && j != i) //try to find a column that doesn't have too many balloons
        j = (byte) ((j + 2) % columns.length);

      placeItem(j, Element.createOfType((byte) 0));
      leftPlaced++;
    }

    // Percentage of type 1 to type 0 elements: 3 right and 4 left gives 75.
    int rightQuota = (rightPlaced * 100) / leftPlaced;

    while (rightQuota < targetRatio)
    {
      // Shifting by one makes this an odd row, where type 1 elements go.
      byte i = (byte) ((rnd.nextIndex(3) << 1) + 1); //a random column
      byte j = (byte) ((i + 2) % columns.length); //next column

      while (columns[j].size() > rightPlaced >> 1 && rightPlaced > 2 && j != i) //try to find a column that doesn't have too many items
        j = (byte) ((j + 2) % columns.length);

      placeItem(j, Element.createOfType((byte) 1));
      rightPlaced++;
      
      rightQuota = (rightPlaced * 100) / leftPlaced;
    }
  }

  private final void placeItem(int i, Element el)
  {
    columns[i].add(el);
    // Keeps the element's anchor x and sets its y to the row's line.
    el.placeAt(el.getAnchorX(), columnY[i]);
  }

  public final void setSizeXY(int x, int y)
  {
    super.setSizeXY(x, y);

    // A 452-wide scene on a 240-wide screen can scroll to x -212.
    minScrollX = -size.x + GameScreen.screenWidth;

    skyLayer.setSizeXY(x, skyLayer.getSize().y);
    oceanLayer.setSizeXY(x, oceanLayer.getSize().y);
    sandLayer.setSizeXY(x, sandLayer.getSize().y);

    foreground.setSizeXY(x, foreground.getSize().y);

    if (cloudSprite != null)
    {
      for (byte i = 0; i < clouds.length; i++)
        clouds[i].reset(true);
    }
  }

  public final void setPos(int x, int y)
  {
    if (x < minScrollX)
      x = minScrollX;
    else if (x > 0)
      x = 0;

    super.setPos(x, y);

    // Each layer is offset against the scroll by its percentage; with the scene at x -100, the sky
    // sits at 92 and the sand and rows sit at 20.
    skyLayer.setPos(-this.pos.x * 92 / 100, skyLayer.getPos().y);
    foreground.setPos(-this.pos.x * 80 / 100, foreground.getPos().y);
    island.setPos(-this.pos.x * 70 / 100, island.getPos().y);
    oceanLayer.setPos(-this.pos.x * 40 / 100, oceanLayer.getPos().y);

    int p = -this.pos.x * 20 / 100;
    sandLayer.setPos(p, sandLayer.getPos().y);

    //move each column the same amount that the sand moves
    for (byte i = 0; i < columns.length; i++)
      columns[i].setPos(p, columns[i].getPos().y);
  }

  //the boom animation is loaded only once, on first request
  public static final void loadBoom()
  {
    if (!boomLoaded)
    {
      boomSprite = new AnimatedSprite("/boom");
      boomLoaded = true;
    }
  }

  public final void onSequenceEnd(int arg, int sequence)
  {
    // The boom cursor goes once its animation has played.
    clearSelection();
  }

  public final void removeItem(Element el, ChildList list)
  {
    final int size = list.size();
    
    for (int i = 0; i < size; i++)
    {
      if (list.get(i) == el)
      {
        // Removing an element before the cursor in the same row moves the cursor one index down.
        if (selectedColumn == list && selectedSlot > i) //decrease selected index if needed
          selectedSlot--;
        
        list.remove(i);

        //generate some more balloons if needed
        if (leftPlaced <= 0)
          spawnBalloons(false);
        
        break;
      }
    }
  }

  // Package-level access for the boom cursor and the clouds.
  static AnimatedSprite getBoomSprite()
  {
    return boomSprite;
  }

  static void triggerDrop(BalloonScene scene)
  {
    scene.dropHeldBalloon();
  }

  static AnimatedSprite getCloudSprite()
  {
    return cloudSprite;
  }

  static FillPanel getSkyLayer(BalloonScene scene)
  {
    return scene.skyLayer;
  }

  /**
   * Fills every row with type 0 elements until it holds eight children; leftPlaced is left
   * unchanged.
   */
  public final void fillColumns()
  {
    for (byte c = 0; c < columns.length; c++)
    {
      final ChildList col = columns[c];

      while (col.size() < 8)
        placeItem(c, Element.createOfType((byte) 0));
    }
  }

  //This could be somehow combined with cursor handler.
  //cursor should actually select the tapped element, so this would not be needed.
  private final void dropHeldBalloon()
  {
    //drop held balloon, because it is actually screen element.
    if (pendingBalloon != null)
    {
      // pendingBalloon is set only in handleTap, together with selectedColumn, so the row is known
      // here.
      final Point abs = pendingBalloon.getAnchorPos();

      for (byte i = 0; i < selectedColumn.size(); i++)
      {
        if (selectedColumn.get(i) == pendingBalloon)
        {
          selectedColumn.remove(i);
          break;
        }
      }

      pendingBalloon = null;

      // The cursor's index is looked up again because the removal above may have moved it.
      for (byte i = 0; i < selectedColumn.size(); i++)
      {
        if (selectedColumn.get(i) == cursor)
        {
          selectedSlot = i;
          break;
        }
      }

      final Element el = Element.create(this, selectedColumn);
      el.placeAt(abs);

      final int s = selectedColumn.add(el);
      // The new element is moved using the cursor's slot and its own index s, and selectedSlot
      // then takes s.
      selectedColumn.moveChild(selectedSlot, s);
      selectedSlot = s;
    }
  }
}
