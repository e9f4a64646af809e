/*
 * Checks text layout, scrolling, menu selection and sprite flipping with a bitmap font and images
 * built in memory. The @BeforeClass method sets a 240 × 320 screen and five short strings in the
 * GameScreen and BaseMidlet statics that the views and menus read. The tests read slots 0, 1, 2, 4
 * and 5 of each lineLayout row as start, end, width, horizontal alignment and vertical alignment.
 * Events logs what a list or pane reports, so the order of moves and actions can be compared.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import game.Device;

/** The layout and selection rules of the text views and lists. */
public class ViewRulesTest
{
	/**
	 * The expected widths below fit 7 per letter and 5 per space, with rows 12 high.
	 */
	private static BitmapFont font;

	/** Records what a list or pane reports. */
	static final class Events implements ActionListener
	{
		final StringBuffer log = new StringBuffer();

		public void onAction(int id, int value)
		{
			// The log is compared by its ending, so entries keep the order of the calls.
			log.append("event " + id + " " + value + ";");
		}

		public void onSelectionChanged(int id, int value)
		{
			log.append("moved " + id + " " + value + ";");
		}
	}

	@BeforeClass
	public static void host()
	{
		Device.start();
		font = BitmapFont.load(Image.createImage(700, 12), "/font.dat");
		// The sizes are set directly because no canvas is shown.
		GameScreen.screenWidth = 240;
		GameScreen.halfWidth = 120;
		GameScreen.screenHeight = 320;
		GameScreen.halfHeight = 160;
		BaseMidlet.strings = new String[] { "a", "b", "c", "d", "e" };
	}

	private static short[] row(RichTextView v, int i)
	{
		return v.lineLayout[i];
	}

	@Test
	public void richTextWrapsAtWordsSplitsLongWordsAndBreaksAtNewlines()
	{
		RichTextView v = new RichTextView(font, "aaaa bbbb", 50, null);
		assertEquals(2, v.lineLayout.length);
		// "aaaa " is 4 × 7 + 5 = 33 wide and ends before index 5; adding "bbbb" would pass 50.
		assertEquals("the space stays on the first row", 5, row(v, 0)[1]);
		assertEquals(33, row(v, 0)[2]);
		// Two rows of 12 make 24.
		assertEquals(24, v.getSize().y);
		v = new RichTextView(font, "aaaaaaaaaa", 50, null);
		// Seven letters take 49 of the 50; an eighth would need 56.
		assertEquals("a word wider than the view is split", 7, row(v, 0)[1]);
		v = new RichTextView(font, "a\nb", 50, null);
		// The second row starts after the newline, at index 2.
		assertEquals(2, row(v, 1)[0]);
	}

	@Test
	public void richTextAlignmentTagsCarryOverAndImageTagsRaiseTheRow()
	{
		RichTextView v = new RichTextView(font, "<ALN_H>ab\ncd<ALN_B>", 100, null);
		assertEquals(Graphics.HCENTER, row(v, 0)[4]);
		assertEquals("carried to the next row", Graphics.HCENTER, row(v, 1)[4]);
		assertEquals(Graphics.BOTTOM, row(v, 1)[5]);
		FillPanel picture = new FillPanel(null);
		picture.setSizeXY(20, 30);
		v = new RichTextView(font, "x<IMG_0>y", 100, new ScreenNode[] { picture });
		// The picture is 20 wide and 30 tall, so the row is 7 + 20 + 7 = 34 and the text height
		// becomes 30.
		assertEquals(34, row(v, 0)[2]);
		assertEquals(30, v.getTextHeight());
		v = new RichTextView(font, "ab cd", 0, null);
		// A width of 0 sizes the view to its text: "ab cd" is 7 + 7 + 5 + 7 + 7 = 33.
		assertEquals("auto-size grows to the widest row", 33, v.getSize().x);
	}

	@Test
	public void scrollPaneStopsAtItsLimitsPagesAndLoopsWhenVertical()
	{
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; ++i)
			text.append("a\n");
		Events events = new Events();
		ScrollPane pane = new ScrollPane(events, 11, font, text.toString(), false, null);
		// The content is 40 rows × 12 = 480, taller than the 308 view, so offsets run from 308 −
		// 480 = −172 up to 0.
		assertEquals(308, pane.getSize().y);
		pane.scrollTo(-1000);
		assertEquals(308 - 480, pane.getScrollOffset());
		pane.scrollTo(50);
		assertEquals(0, pane.getScrollOffset());
		// Key 54 jumps to the lower limit, and key 52 goes back to the top.
		pane.keyPressed(54);
		assertEquals(308 - 480, pane.getScrollOffset());
		pane.keyPressed(52);
		assertEquals(0, pane.getScrollOffset());
		// Key 8 reports action 11 with value 0.
		pane.keyPressed(8);
		assertEquals("event 11 0;", events.log.toString());
		ScrollPane about = new ScrollPane(events, 9, font, text.toString(), true, null);
		assertEquals("starts below the view", 308, about.getScrollOffset());
		// −481 is one past the content height, which wraps the offset back to 308.
		about.scrollTo(-481);
		assertEquals("loops back below the view", 308, about.getScrollOffset());
	}

	@Test
	public void choiceMenuWrapsKeepsTheStartIndexFiresTheBackItemAndRemembers()
	{
		Events events = new Events();
		ChoiceMenu menu = new ChoiceMenu(events, 101, font, new int[] { 0, 1, 2, 3, 4 }, 0, 1, 4);
		assertEquals(1, menu.selected);
		menu.keyPressed(1);
		assertEquals("up from the start index wraps to the last", 4, menu.selected);
		menu.keyPressed(6);
		assertEquals("down from the last snaps to the start index", 1, menu.selected);
		// Key 56 moves down one, reported as a move, and key 53 then fires that item.
		menu.keyPressed(56);
		menu.keyPressed(53);
		assertTrue(events.log.toString().endsWith("moved 101 2;event 101 2;"));
		// A new menu with the same id opens on the item last fired.
		assertEquals(2, new ChoiceMenu(events, 101, font, new int[] { 0, 1, 2, 3, 4 }, 0, 1, 4).selected);
		menu.keyPressed(16711682);
		assertTrue("cancel fires the back item", events.log.toString().endsWith("event 101 4;"));
		assertEquals("a menu left by its back item opens on item 0", 0,
			new ChoiceMenu(events, 101, font, new int[] { 0, 1, 2, 3, 4 }, 0, 0, 4).selected);
	}

	@Test
	public void selectableListMovesOnATapAndFiresOnASecondTap()
	{
		Events events = new Events();
		ChoiceMenu menu = new ChoiceMenu(events, 102, font, new int[] { 0, 1, 2 });
		menu.setWrap(false);
		menu.keyPressed(1);
		assertEquals("no wrap: the first stays", 0, menu.selected);
		ScreenNode second = menu.get(1);
		// Item positions are relative to the menu, so the tap adds both positions and lands one
		// pixel inside.
		int x = menu.getPos().x + second.getPos().x + 1, y = menu.getPos().y + second.getPos().y + 1;
		menu.pointerPressed(x, y);
		assertEquals(1, menu.selected);
		menu.pointerPressed(x, y);
		assertTrue(events.log.toString().endsWith("event 102 1;"));
		menu.pointerPressed(-50, -50);
		assertEquals("a miss changes nothing", 1, menu.selected);
	}

	/** The colour of one pixel of an image. */
	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masks off the alpha byte so colours compare as 0xRRGGBB.
		return rgb[0] & 0xffffff;
	}

	@Test
	public void flippedSpritesDrawMirroredInTheirOwnPlace()
	{
		// Red on the left half and blue on the right, so a mirrored copy swaps them.
		Image art = Image.createImage(4, 2);
		Graphics a = art.getGraphics();
		a.setColor(0xff0000);
		a.fillRect(0, 0, 2, 2);
		a.setColor(0x0000ff);
		a.fillRect(2, 0, 2, 2);
		Image screen = Image.createImage(40, 20);
		ImageSprite image = new ImageSprite(art);
		image.setFlip(2);
		image.setPos(10, 5);
		image.paint(screen.getGraphics());
		// Flip 2 mirrors left and right while keeping the top-left at (10, 5): blue appears at the
		// left edge and red at x 13.
		assertEquals(0x0000ff, pixel(screen, 10, 5));
		assertEquals(0xff0000, pixel(screen, 13, 6));
		// One image, one sequence of frame 0, with a delay of 0.
		AnimatedSprite frames = new AnimatedSprite(new Image[] { art }, new byte[][] { { 0 } }, new short[][] { { 0 } });
		frames.setFlip(2);
		frames.setPos(20, 12);
		frames.paint(screen.getGraphics());
		assertEquals(0x0000ff, pixel(screen, 20, 12));
		assertEquals(0xff0000, pixel(screen, 23, 13));
	}
}
