/*
 * Draws one rectangle of an image strip to the screen and later restores what it covered. draw
 * clips to the rectangle, shifts the strip left by frameIndex frame widths, and saves the drawn
 * area in the clip fields; erase repaints exactly that area from a background image, or fills it
 * white when the given image is null. drawn is false after a draw and true once the area has been
 * erased.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Cell
{
    public int x;
    public int y;
    public int width;
    public int height;
    public int frameOffsetX;
    public int frameOffsetY;
    /**
     * Frame stride set by init; draw steps through the strip with it rather than width, so
     * applyFrame can resize width without changing which frame shows.
     */
    public int originalWidth;
    public int originalHeight;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int prevOffsetX;
    public int prevOffsetY;
    public int frameIndex;
    public Image image;
    public boolean visible;
    public boolean drawn;
    public int flipMode;
    public int rotation;
    public int speed;

    public Cell()
    {
    }

    public Cell(String imageName, int width, int height, boolean visible)
    {
        try
        {
            // If loading fails, image stays null, and erase then fills white instead of
            // restoring the background.
            image = Image.createImage("/" + imageName + ".png");
        }
        catch (Exception exception)
        {
        }

        init(image, 0, 0, width, height, 0, visible);
    }

    public final void init(Image image, int x, int y, int width, int height, int frameIndex, boolean visible)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        frameOffsetX = 0;
        frameOffsetY = 0;
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        prevOffsetX = 0;
        prevOffsetY = 0;
        this.frameIndex = frameIndex;
        this.image = image;
        originalWidth = width;
        originalHeight = height;
        this.visible = visible;

        // A hidden cell starts marked as erased, so CellList.drawAll does not erase an area that
        // was never drawn.
        if ( ! visible)
        {
            drawn = true;
        }
    }

    public final void erase(Graphics graphics, Image image)
    {
        if (image != null)
        {
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            graphics.drawImage(image, THPS4.offsetX, THPS4.offsetY, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            graphics.setColor(0xff, 0xff, 0xff);
            graphics.fillRect(clipX, clipY, clipWidth, clipHeight);
        }

        drawn = true;
    }

    public final void draw(Graphics graphics)
    {
        int startX = x;
        int clipLeft = 0;

        // A design-size cell is drawn whole at the screen offset, ignoring its position, clipping
        // and frameIndex.
        if ((width == THPS4.DESIGN_WIDTH) && (height == THPS4.DESIGN_HEIGHT))
        {
            graphics.drawImage(image, THPS4.offsetX, THPS4.offsetY, Graphics.TOP|Graphics.LEFT);
        }
        else
        {
            // Example: x = -5 and width 25 give clipLeft 5, a 20-wide clip starting at 0, and the
            // strip drawn 5 further left, so the same columns show.
            if (x < 0)
            {
                clipLeft = -x;
                startX = 0;
            }

            graphics.setClip(startX, y, width - clipLeft, height);
            graphics.drawImage(image, startX - frameIndex * originalWidth - clipLeft, y, Graphics.TOP|Graphics.LEFT);
        }

        // Records the drawn rectangle so the next erase covers exactly it.
        clipX = startX;
        clipY = y;
        clipWidth = width - clipLeft;
        clipHeight = height;
        prevOffsetX = frameOffsetX;
        prevOffsetY = frameOffsetY;

        drawn = false;
    }
}
