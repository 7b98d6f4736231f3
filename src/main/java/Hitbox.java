/**
 * Four signed bytes: a frame's offset from its anchor and its size.
 */
class Hitbox
{
    byte x;
    byte y;
    byte width;
    byte height;

    public Hitbox()
    {
    }
}
