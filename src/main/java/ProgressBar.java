/*
 * Draws a framed white bar whose left filledWidth pixels take fillColor; advance grows the fill by
 * a percentage of width, and fill makes it full.
 */
import javax.microedition.lcdui.Graphics;

class ProgressBar
{
    int x;
    int y;
    int width;
    int height;
    int fillColor;
    int filledWidth;

    public ProgressBar(int x, int y, int width, int height, int fillColor)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fillColor = fillColor;
        this.filledWidth = 0;
    }

    public final void draw(Graphics graphics)
    {
        graphics.setColor(0xa3a3a3);
        graphics.drawRect(x-2,y-2,width+3,height+3);

        graphics.setColor(0xffffff);
        graphics.fillRect(x,y,width,height);

        graphics.setColor(fillColor);
        graphics.fillRect(x,y,filledWidth,height);
    }

    public final void advance(int value)
    {
        // Integer division happens on each step: 3 percent adds 3 on width 100 but only 1 on width
        // 50, and repeated steps are not capped at width.
        filledWidth += value * width / 100;
    }

    public final void fill()
    {
        filledWidth = width;
    }
}
