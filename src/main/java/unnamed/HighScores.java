/*
 * Keeps the five best scores in record "NANO" slot 2 and shows them as a centered list. The single
 * instance comes from open, which builds it and loads the scores on first call; addScore needs
 * that instance. addScore inserts a score, marks its rank so that update blinks that label, and
 * saves the table. A confirm key stops the blinking and shows screen 7. writeTo and readFrom store
 * five ints in rank order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;

import screens.GameMIDlet;

public final class HighScores extends SelectableList implements Persistable
{
  /**
   * Kept in descending order, with the best score at index 0.
   */
  private static final int[] scores = new int[5];
  private final TextLabel[] scoreLabels = new TextLabel[scores.length];
  private final TextLabel titleLabel;

  /* SINGLETON */
  private static HighScores instance;

  /**
   * Rank of the newest score, or -1 when no label blinks.
   */
  private byte newEntryIndex = -1;

  private final short blinkPeriod;
  private int blinkTimer;

  private HighScores(BitmapFont font)
  {
    super(null, 0, 6);

    blinkPeriod = 388;

    final int padding = 3;
    int y = padding;

    titleLabel = new TextLabel(font, null);
    add(titleLabel);

    // Title height plus padding above and below it starts the score rows.
    y += titleLabel.getSize().y + (padding << 1);

    for (int i = 0; i < scoreLabels.length; i++)
    {
      scoreLabels[i] = new TextLabel(font, null);

      final TextLabel label = scoreLabels[i];
      // Offsetting by half the width makes placeAt center the label on the screen.
      label.setOffset(label.getSize().x >> 1, 0); //center the label
      label.placeAt(GameScreen.halfWidth, y);
      y += label.getSize().y + padding;

      add(scoreLabels[i]);
    }

    setSizeXY(GameScreen.screenWidth, y);
    setOffset(size.x >> 1, size.y >> 1);
    placeAt(GameScreen.halfWidth, GameScreen.halfHeight);
  }

  public static final HighScores open(BitmapFont font)
  {
    if (instance == null)
    {
      instance = new HighScores(font); //Lets make sure that we get the menu only once.
      loadScores();
    }

    instance.refreshLabels();
    return instance;
  }

  /**
   * Scores of 2500, 2000, 1500, 1000 and 500 with a new 1800 insert it at index 2 and drop the
   * 500; a score equal to an existing one goes below it.
   */
  public static final boolean addScore(int score)
  {
    for (int i = 0; i < scores.length; i++)
    {
      if (score > scores[i])
      {
        for (int j = scores.length - 1; j > i; j--)
          scores[j] = scores[j - 1];

        instance.newEntryIndex = (byte) i; //we don't want to set visible here!
        instance.blinkTimer = 0;
        scores[i] = score;

        try
        {
          GameMIDlet.writeRecord("NANO", 2, instance);
        } 
        catch (final Exception e)
        {
        }
        
        return true;
      }
    }

    return false;
  }

  public final void keyPressed(int keyCode)
  {
    switch (keyCode)
    {
      case Canvas.FIRE:

      case Canvas.KEY_NUM5:

      case 16711681:
      case 16711682:
      case 16711683:
      case 16711686:

        clearBlink();
        GameMIDlet.showScreen((byte) 7);
    }
  }

  public final void writeTo(DataOutputStream out)
    throws IOException
  {
    for (int i = 0; i < scores.length; i++)
      out.writeInt(scores[i]);
  }

  public final void readFrom(DataInputStream in)
  {
    try
    {
      for (int i = 0; i < scores.length; i++)
      {
        scores[i] = in.readInt();
      }
    }
    catch (final IOException e)
    {
      // Rethrown unchecked; an empty record ends here, and loadScores then writes the defaults.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T
  {
    throw (T) thrown;
  }

  private final void refreshLabels()
  {
    //center titlelabel
    titleLabel.setText(GameMIDlet.getString(40));
    titleLabel.setOffset(titleLabel.getSize().x >> 1, 0);
    titleLabel.placeAt(GameScreen.halfWidth, titleLabel.getAnchorY());

    for (int i = 0; i < scoreLabels.length; i++)
    {
      final TextLabel label = scoreLabels[i];
      label.setText((i + 1) + ". " + scores[i]);
      label.setOffset(label.getSize().x >> 1, 0);
      label.placeAt(GameScreen.halfWidth, label.getAnchorY());
    }
  }

  public final void update(int delta)
  {
    super.update(delta);

    if (newEntryIndex >= 0)
    {
      blinkTimer += delta;
      
      if (blinkTimer >= blinkPeriod)
      {
        // The remainder carries over, so a timer of 400 keeps 12 ms toward the next toggle.
        blinkTimer %= blinkPeriod;
        scoreLabels[newEntryIndex].setVisible(!scoreLabels[newEntryIndex].isVisible());
      }
    }
  }

  private final void clearBlink() //really, this could be separate class.
  {
    if (newEntryIndex >= 0)
      scoreLabels[newEntryIndex].setVisible(true);

    newEntryIndex = -1;
  }

  public static final void clearRecords()
  {
    try
    {
      GameMIDlet.clearRecord("NANO", 2);
    }
    catch (final Exception e)
    {
    }

    // After the clear, the failing read falls into the defaults path of loadScores.
    loadScores();
  }

  private static final void loadScores()
  {
    try
    {
      GameMIDlet.readRecord("NANO", 2, instance);
    } 
    catch (final Exception e)
    {
      // Default table is 2500, 2000, 1500, 1000 and 500.
      for (int i = 0; i < scores.length; i++)
        scores[i] = (scores.length - i) * 500;

      try
      {
        GameMIDlet.writeRecord("NANO", 2, instance);
      } 
      catch (final Exception e1)
      {
      }
    }
  }

}
