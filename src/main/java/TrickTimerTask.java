import java.util.TimerTask;

class TrickTimerTask extends TimerTask
{
    public TrickTimerTask()
    {
    }

    /**
     * Nothing happens while runState is 5. States 10 and 12 count timerCounter down by one each
     * tick.
     */
    public void run()
    {
        int trickIndex;

        if (THPS4.runState != 5)
        {
            switch (THPS4.currentState)
            {
                case 10:
                    THPS4.timerCounter--;
                    break;

                case 12:
                    THPS4.timerCounter--;

                    if ( ! THPS4.comboActive || (THPS4.comboActive && THPS4.trickCount < 4))
                    {
                        // Java's % keeps the sign, so this also fires at 0 and at negative
                        // multiples of 5.
                        if ((THPS4.timerCounter % 5) == 0)
                        {
                            // Gives a trick number from 1 to 9.
                            trickIndex = Math.abs(THPS4.random.nextInt()) % 9 + 1;

                            // Moves the list up one slot, newest first. With trickCount at 3 this
                            // writes trickSlots[3], so the array needs at least four slots.
                            for (int index = THPS4.trickCount - 1; index >= 0; index--)
                            {
                                THPS4.trickSlots[index + 1] = THPS4.trickSlots[index];
                            }

                            THPS4.trickCount++;

                            // The shift runs before this cap, so the oldest entry is left in slot
                            // 3 but no longer counted.
                            if (THPS4.trickCount > 3)
                            {
                                THPS4.trickCount = 3;
                            }

                            THPS4.trickSlots[0] = trickIndex;
                        }
                    }
                    break;
            }
        }
    }
}
