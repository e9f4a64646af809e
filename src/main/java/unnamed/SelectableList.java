/*
 * A list whose children are its items, with one selected index moved by the up and down keys,
 * number keys 2 and 8, taps and drags. A change of selection is reported through
 * onSelectionChanged. Fire, key 5 or a tap on the selected item sends onAction with the index. An
 * optional marker node is placed against the selected child by Graphics anchor flags, painted
 * above or below the children, and updated along with the Updatable children.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SelectableList extends ChildList implements KeyListener, Positionable
{
   
    /**
     * Starts at 0 without a callback; select ignores the current index, so reselecting item 0
     * reports nothing.
     */
    protected int selected;
    protected boolean wrap;
    protected final ActionListener listener;
    protected final int id;
    protected ScreenNode selectedItem;
    protected Updatable updatableItem;
    protected byte align;
    protected int alignFlags;
    
    public SelectableList( ActionListener listener, int id, int maxChildren )
    {
        super( maxChildren );
        
        this.listener = listener;
        this.id = id;
        
    }
    
    public void selectNext()
    {
        if ( selected < count - 1 )
            select( selected + 1 );
        else if ( wrap )
            select( 0 );
    }
    
    public void selectPrev()
    {
        if ( selected > 0 )
            select( selected - 1 );
        else if ( wrap )
            select( count - 1 );
    }
    
    public void select( int index )
    {
        // Out-of-range indexes and the current one are ignored, so an empty list never changes
        // selection and indexAt's -1 does nothing.
        if ( index != selected && index >= 0 && index < count )
        {
            selected = index;
            
            if ( listener != null )
                listener.onSelectionChanged( id, selected );
            
            layoutItem();
        }
    }
    
    public void setWrap( boolean b )
    {
        wrap = b;
    }
    
    public void setItem( ScreenNode item, byte align, int flags )
    {
        selectedItem = item;
        if ( selectedItem instanceof Updatable )
            updatableItem = ( Updatable ) selectedItem;
        else
            updatableItem = null;
        switch ( align )
        {
            case 0:
            case 1:
                this.align = align;
                break;
            default:
                this.align = 0;
        }
        this.align = align;
        alignFlags = flags;
    
        layoutItem();
    }
    
    public void keyPressed( int code )
    {
        switch( code )
        {
            case Canvas.UP:
            case Canvas.KEY_NUM2:
                selectPrev();
                break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
                selectNext();
                break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
                if ( listener != null )
                    listener.onAction( id, selected );
                break;
        }
        
    }

    public void keyReleased( int code )
    {
    }
    
    public void update( int delta )
    {
        super.update( delta );
        if ( updatableItem != null )
            updatableItem.update( delta );
    }
    
    /**
     * Places the marker's anchor on a point of the selected child: the TOP, VCENTER or else bottom
     * edge, then the LEFT, HCENTER or else right edge. A child at 40,60 sized 30 by 20 with
     * VCENTER and HCENTER gives 55,70.
     */
    protected void layoutItem()
    {
        if ( selectedItem != null )
        {
            final ScreenNode selectedListItem = children[ selected ];
            final Point pos = new Point();

            if ( ( alignFlags & Graphics.TOP ) != 0 )
                pos.y = selectedListItem.getPos().y;
            else if ( ( alignFlags & Graphics.VCENTER ) != 0 )
                pos.y = selectedListItem.getPos().y + ( selectedListItem.getSize().y >> 1 );
            else
                pos.y = selectedListItem.getPos().y + selectedListItem.getSize().y;

            if ( ( alignFlags & Graphics.LEFT ) != 0 )
                pos.x = selectedListItem.getPos().x;
            else if ( ( alignFlags & Graphics.HCENTER ) != 0 )
                pos.x = selectedListItem.getPos().x + ( selectedListItem.getSize().x >> 1 );
            else
                pos.x = selectedListItem.getPos().x + selectedListItem.getSize().x;
            selectedItem.placeAt( pos );
        }
    }
    
    protected void paintContent( Graphics g )
    {
        if ( selectedItem != null && visible  )
        {
            // Align 0 paints the children, then the marker on top. Align 1 paints the marker and
            // falls through to the children over it. Other values paint only the children.
            switch ( align )
            {
                case 0:
                    super.paintContent( g );
                    selectedItem.paint( g );
                    return;
                case 1:
                    selectedItem.paint( g );
            }
        }

        
        super.paintContent( g );
    }
    

    public void pointerDragged( int x, int y )
    {
        // Dragging selects whatever item is under the pointer but never fires.
        final int index = indexAt( x, y );
        if ( index >= 0 )
            select( index );
    }

    public void pointerPressed( int x, int y )
    {
        // A tap on the already selected item acts as fire
        final int index = indexAt( x, y );
        if ( selected == index )
            keyPressed( Canvas.FIRE );
        else
            select( index );
    }

    public void pointerReleased( int x, int y )
    {
    }
    
    protected final int indexAt( int x, int y )
    {
        // Children are positioned relative to the list, so the pointer is shifted into list-local
        // coordinates.
        x -= pos.x;
        y -= pos.y;
        for ( byte i = 0; i < count; ++i )
        {
            if ( children[ i ].contains( x, y ) )
                return i;
        }
        
        return -1;
    }

}
