import java.util.TimerTask;

class TrickTimerTask extends TimerTask
{
    public TrickTimerTask()
    {
    }

    /**
     * Nothing happens while roundState is 5. Single sessions and trick challenges count
     * roundTimeLeft down by one each tick.
     */
    public void run()
    {
        int trickIndex;

        if (THPS4.roundState != 5)
        {
            switch (THPS4.phase)
            {
                case THPS4.PHASE_SINGLE_SESSION:
                    THPS4.roundTimeLeft--;
                    break;

                case THPS4.PHASE_TRICK_CHALLENGE:
                    THPS4.roundTimeLeft--;

                    if ( ! THPS4.tutorialMode || (THPS4.tutorialMode && THPS4.trickSlotCount < 4))
                    {
                        // Java's % keeps the sign, so this also fires at 0 and at negative
                        // multiples of 5.
                        if ((THPS4.roundTimeLeft % 5) == 0)
                        {
                            // Gives a trick number from 1 to 9.
                            trickIndex = Math.abs(THPS4.random.nextInt()) % 9 + 1;

                            // Moves the list up one slot, newest first. With trickSlotCount at 3 this
                            // writes trickSlots[3], so the array needs at least four slots.
                            for (int index = THPS4.trickSlotCount - 1; index >= 0; index--)
                            {
                                THPS4.trickSlots[index + 1] = THPS4.trickSlots[index];
                            }

                            THPS4.trickSlotCount++;

                            // The shift runs before this cap, so the oldest entry is left in slot
                            // 3 but no longer counted.
                            if (THPS4.trickSlotCount > 3)
                            {
                                THPS4.trickSlotCount = 3;
                            }

                            THPS4.trickSlots[0] = trickIndex;
                        }
                    }
                    break;
            }
        }
    }
}
