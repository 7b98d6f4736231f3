/*
 * Keeps a fixed pool of Cells whose first count entries are live, and repaints them in two passes.
 * drawAll first erases, from last to first, every visible cell and every hidden one not yet
 * erased, then draws the visible ones from first to last, so later cells paint over earlier ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class CellList
{
    public int count;
    public Cell[] cells;

    public CellList(int capacity)
    {
        int index;

        cells = new Cell[capacity];

        for (index = 0; index < capacity; index++)
        {
            cells[index] = new Cell();
        }

        count = 0;
    }

    /**
     * Fresh cells replace the live ones, so their last drawn areas are dropped, not erased.
     */
    public void reset()
    {
        for (int index = 0; index < count; index++)
        {
            cells[index] = new Cell();
        }

        count = 0;
    }

    /**
     * Reinitialises a cell but points its erase area at its old position and size, so the next
     * drawAll clears where it was, not where it moves to.
     */
    public final void setCell(Cell source, int x, int y, int frameIndex, int cellIndex, boolean visible)
    {
        int clipX = cells[cellIndex].x;
        int clipY = cells[cellIndex].y;
        int clipWidth = cells[cellIndex].width;
        int clipHeight = cells[cellIndex].height;
        int prevOffsetX = cells[cellIndex].frameOffsetX;
        int prevOffsetY = cells[cellIndex].frameOffsetY;

        cells[cellIndex].init(source.image, x, y, source.width, source.height, frameIndex, visible);
        cells[cellIndex].clipX = clipX;
        cells[cellIndex].clipY = clipY;
        cells[cellIndex].clipWidth = clipWidth;
        cells[cellIndex].clipHeight = clipHeight;
        cells[cellIndex].prevOffsetX = prevOffsetX;
        cells[cellIndex].prevOffsetY = prevOffsetY;
    }

    /**
     * No capacity check: adding past the constructor's capacity throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void addCell(Cell source, int x, int y, int frameIndex, boolean visible)
    {
        cells[count].init(source.image, x, y, source.width, source.height, frameIndex, visible);
        count++;
    }

    public final Cell getCell(int index)
    {
        return cells[index];
    }

    public final void drawAll(Graphics graphics, Image image)
    {
        for (int index = count - 1; index >= 0; index--)
        {
            if (cells[index].visible)
            {
                cells[index].erase(graphics, image);
            }
            else if ( ! cells[index].drawn)
            {
                cells[index].erase(graphics, image);
            }
        }

        for (int index = 0; index < count; index++)
        {
            if (cells[index].visible)
            {
                cells[index].draw(graphics);
            }
        }
    }
}
