/*
 * Builds a screen-wide menu of centred text labels, one per string id, and centres the menu on the
 * screen. The selection is stored per menu id in a static table shared by all instances, so a menu
 * rebuilt with the same id reopens at that item, unless that item was the back item. Some platform
 * key codes map onto the list's fire key.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public class ChoiceMenu extends SelectableList {
    
    protected final byte backIndex;
        
    /** Starting index: selections at or below it snap back to it.
     */
    protected final byte startIndex;

    protected static final Hashtable savedSelections = new Hashtable();
    
    public ChoiceMenu(
            final ActionListener listener,
            final int id,
            final BitmapFont font,
            final int[] strings,
            final int vgap,
            final int startIndex,
            final int backIndex) {

        super(listener, id, strings.length);
        
        this.backIndex = (byte)backIndex;
        this.startIndex = (byte)startIndex;
        
        TextLabel tmp;
        
        int y = 0;
        
        // Height is 0 for now, but the width lets size.x give the labels' centre column; the real
        // height is set after the loop has summed the rows.
        setSizeXY(GameScreen.screenWidth, y);
        
        final int rowHeight = font.getImage().getHeight();
            
        for(int i=0;i<strings.length;i++) {
            // add to the background
            tmp = new TextLabel(font, BaseMidlet.getString(strings[i]));
            add(tmp);
            tmp.setOffset(tmp.getSize().x >> 1, 0);
            tmp.placeAt(size.x >> 1, y);
            // Each row adds the font height plus vgap, so three rows of height 10 with vgap 2
            // leave y at 36, including one trailing gap.
            y += rowHeight + vgap;
        }
        
        setWrap(true);
        
        Integer savedSelection = (Integer)savedSelections.get(new Integer(id));
        
        if(savedSelection == null) {
            select(startIndex);
        } else {
            final int past = savedSelection.intValue();

            if(past == backIndex)                       { select(0);    }
            else                                        { select(past); }
        }
        
        setSizeXY(GameScreen.screenWidth, y);
        setOffset(GameScreen.halfWidth, size.y >> 1);
        placeAt(GameScreen.halfWidth, GameScreen.halfHeight);
        layoutItem();
    }
    
    public ChoiceMenu(ActionListener listener,
                      final int id,
                      final BitmapFont font,
                      final int[] strings) {
        // Defaults: items start at 0, rows have no extra gap, and the last string acts as the back
        // item.
        this(listener, id, font, strings, 0, 0, strings.length-1);
    }
    
    public void keyPressed(int code) {
        switch(code) {
            // Passed on as KEY_NUM5, the same code the cancel branch uses to fire the back item.
            case 16711681:
                super.keyPressed(Canvas.KEY_NUM5);
                break;
            case 16711682:
            case 16711683:
            case 16711686:
                
                // cancel: select the back item and fire it
                
                if(backIndex >= 0) {
                    select(backIndex);
                    super.keyPressed(Canvas.KEY_NUM5);
                }
                break;
                
            default:
                super.keyPressed(code);
        }
    }
    
    public final void select(int selected) {
        
        final int oldSelection = this.selected;
        
        super.select(selected);
        
        // Example with startIndex 1, five items and wrap on: moving from 1 to 0 selects 4, while
        // arriving at or below 1 from 0 or from 4 selects 1; other moves into that range stay
        // where they land.
        if(this.selected <= startIndex) {
            
            if(oldSelection < startIndex || oldSelection == count-1) {
                super.select(startIndex);
            } else if(oldSelection == startIndex) {
                if(startIndex == 0) {
                    super.select(0);
                } else super.select(wrap ? count-1 : startIndex);
            }
        }
        
        // Every selection, including the one made while constructing, overwrites the entry for
        // this id.
        savedSelections.put(new Integer(id), new Integer(this.selected));
    }
}
