/**
 * Holds one loaded animation's frame tracks and per-frame boxes with their counts; clear nulls the
 * entries up to those counts but keeps both arrays.
 */
class AnimationData
{
    // sequence specifying frame numbers
    public int sequenceCount;
    public int boxCount;

    public ByteTrack[] sequences;
    public Hitbox[] boxes;

    public AnimationData()
    {
    }

    public void clear()
    {
        for (int index = 0; index < boxCount; index++)
        {
            boxes[index] = null;
        }
        for (int index = 0; index < sequenceCount; index++)
        {
            sequences[index] = null;
        }        
    }
}
