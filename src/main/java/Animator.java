/*
 * Reads an animation from two resources, name.seq with frame tracks and name.box with one box per
 * frame, then steps a frame index through the chosen track and copies that frame's box into a
 * Cell. load must come first, since release, and the stepping methods and applyFrame while the
 * primary set is active, use primaryData without a null check. Every stepping method and
 * applyFrame pick the data set by the same THPS4.direction test, so a direction change keeps
 * frameIndex but reads it from the other set.
 */
import java.io.InputStream;

/**
 * Steps through frame tracks and places a cell from the per-frame boxes. When an other data set is
 * loaded and THPS4.direction is nonzero, that set and otherSprite are used instead.
 */
class Animator
{
    private Cell sprite;
    private Cell otherSprite;
    private AnimationData primaryData;
    private AnimationData otherData;
    /**
     * Kept within 0..length-1 of the active track by the stepping methods.
     */
    private int frameIndex;
    private int sequenceIndex;
    /**
     * When false, stepping past either end stays on the end frame and returns false.
     */
    private boolean looping;

    public Animator()
    {
        otherSprite = null;
    }

    public void release()
    {
        primaryData.clear();
        primaryData = null;

        if (otherData != null)
        {
            otherData.clear();
            otherData = null;
        }

        sprite = null;
        otherSprite = null;
    }

    /**
     * Starts a fresh primary set at track 0, frame 0, not looping; the other set and its cell stay
     * as they were.
     */
    public void load(String name, Cell target)
    {
        primaryData = new AnimationData();
        readSequence(name, primaryData);
        sprite = target;
        sequenceIndex = 0;
        frameIndex = 0;
        looping = false;
    }

    public void setSprite(Cell target)
    {
        sprite = target;
    }

    public void setOtherSprite(Cell target)
    {
        otherSprite = target;
    }

    public void loadOther(String name, Cell target)
    {
        otherData = new AnimationData();
        readSequence(name, otherData);
        otherSprite = target;
    }

    /**
     * Any exception, including a missing resource that leaves stream null, is swallowed, so a
     * failed read leaves data partly filled.
     */
    private void readSequence(String sequenceName, AnimationData data)
    {
        try
        {
            InputStream stream = getClass().getResourceAsStream(sequenceName + ".seq");
            byte previousLength;
            byte trackLength;

            data.sequenceCount = stream.read();
            data.sequences = new ByteTrack[data.sequenceCount];
            previousLength = (byte)stream.read();

            // track lengths are stored as running offsets; the last one repeats the previous length
            for (int trackIndex = 0; trackIndex < data.sequenceCount; trackIndex++)
            {
                // Example: count 3, start 0, then 4 and 10 give tracks of 4 and 6 bytes; the last
                // takes 10 plus 6, so it is also 6 long.
                if ((trackIndex + 1) == data.sequenceCount)
                {
                    trackLength = (byte)(previousLength + data.sequences[trackIndex - 1].length);
                }
                else
                {
                    trackLength = (byte)stream.read();
                }

                // The arithmetic is in bytes: offsets 0 and 200 read as 0 and -56, giving length
                // -56, and allocating the track then throws into the catch.
                data.sequences[trackIndex] = new ByteTrack((byte)(trackLength - previousLength));
                previousLength = trackLength;
            }

            for (int trackIndex = 0; trackIndex < data.sequenceCount; trackIndex++)
            {
                for (int byteIndex = 0; byteIndex < data.sequences[trackIndex].length; byteIndex++)
                {
                    data.sequences[trackIndex].data[byteIndex] = (byte)stream.read();
                }
            }

            stream.close();

            stream = getClass().getResourceAsStream(sequenceName + ".box");

            data.boxCount = stream.read();
            data.boxes = new Hitbox[data.boxCount];

            for (int boxIndex = 0; boxIndex < data.boxCount; boxIndex++)
            {
                data.boxes[boxIndex] = new Hitbox();
                // Signed bytes let a box offset run from -128 to 127, so a frame may sit left of
                // or above the anchor.
                data.boxes[boxIndex].x = (byte)stream.read();
                data.boxes[boxIndex].y = (byte)stream.read();
                data.boxes[boxIndex].width = (byte)stream.read();
                data.boxes[boxIndex].height = (byte)stream.read();
            }

            stream.close();
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * seqIndex is unchecked; it must be below the active set's sequenceCount before the next step
     * or applyFrame.
     */
    public void setSequence(int seqIndex, boolean isLooped)
    {
        sequenceIndex = seqIndex;
        frameIndex = 0;
        looping = isLooped;
    }

    public void centerFrame()
    {
        byte sequenceLength;

        if ((otherData != null) && (THPS4.direction != 0))
        {
            sequenceLength = otherData.sequences[sequenceIndex].length;
        }
        else
        {
            sequenceLength = primaryData.sequences[sequenceIndex].length;
        }

        // Example: 7 frames give frame 3; 6 frames give 2, the lower of the two middle frames.
        frameIndex = (sequenceLength - 1) / 2;
    }

    public boolean nextFrame()
    {
        byte sequenceLength;

        if ((otherData != null) && (THPS4.direction != 0))
        {
            sequenceLength = otherData.sequences[sequenceIndex].length;
        }
        else
        {
            sequenceLength = primaryData.sequences[sequenceIndex].length;
        }

        frameIndex++;

        // Example: on a 4-frame track, frame 3 steps to 4; looping wraps to 0, otherwise it stays
        // at 3 and returns false.
        if (frameIndex >= sequenceLength)
        {
            if ( ! looping)
            {
                frameIndex--;
                return false;
            }
            frameIndex = 0;
        }

        return true;
    }

    public boolean prevFrame()
    {
        byte sequenceLength;

        if ((otherData != null) && (THPS4.direction != 0))
        {
            sequenceLength = otherData.sequences[sequenceIndex].length;
        }
        else
        {
            sequenceLength = primaryData.sequences[sequenceIndex].length;
        }

        frameIndex--;

        if (frameIndex < 0)
        {
            if ( ! looping)
            {
                frameIndex++;
                return false;
            }
            frameIndex = sequenceLength - 1;
        }

        return true;
    }

    /**
     * The track byte at frameIndex picks a box and also becomes the cell's frameIndex, which
     * Cell.draw uses to choose a frame from the strip; the box offset is added to the given
     * position, and the box size replaces the cell's size.
     */
    void applyFrame(int xOffset, int yOffset)
    {
        Cell target;
        AnimationData data;

        if ((otherData == null) || (THPS4.direction == 0))
        {
            // Visibility is switched only when the other cell exists, so a one-cell animator
            // leaves sprite.visible as the caller set it.
            if (otherSprite != null)
            {
                otherSprite.visible = false;
                sprite.visible = true;
            }
            target = sprite;
            data = primaryData;
        }
        else
        {
            if (sprite != null)
            {
                sprite.visible = false;
                otherSprite.visible = true;
            }
            target = otherSprite;
            data = otherData;
        }

        target.frameIndex = data.sequences[sequenceIndex].data[frameIndex];
        target.x = xOffset + data.boxes[target.frameIndex].x;
        target.y = yOffset + data.boxes[target.frameIndex].y;
        target.width = data.boxes[target.frameIndex].width;
        target.height = data.boxes[target.frameIndex].height;
        target.frameOffsetX = data.boxes[target.frameIndex].x;
        target.frameOffsetY = data.boxes[target.frameIndex].y;
    }
}
