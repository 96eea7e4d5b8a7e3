/*
 * Times one event over two runs of about 5 ms each and checks how Timer adds the runs up and
 * prints an event.
 */
package com.lanvebex.federated_search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TimerTest {

    @Test
    void runsOfAnEventAddUp() throws InterruptedException {
        Timer timer = new Timer("CVServlet");
        // Stopping an event that was never started gives 0.
        assertEquals(0, timer.stop(Timer.Event.PROCESS_HIT));
        long sum = 0;
        for (int i = 0; i < 2; i++) {
            timer.start(Timer.Event.PROCESS_HIT);
            Thread.sleep(5);
            sum += timer.stop(Timer.Event.PROCESS_HIT);
        }
        assertTrue(sum >= 10);
        assertTrue(timer.getAccumulativeValueMillis(Timer.Event.PROCESS_HIT) >= sum);
        // The elapsed value stays below the sum of both runs, while the accumulated value holds at
        // least that sum.
        assertTrue(timer.getElapsedTimeMillis(Timer.Event.PROCESS_HIT) < sum);
        // An event that never ran prints 0 ms, with the number given and the timer's name in
        // brackets.
        assertEquals("##### [42][TIMER][CVServlet][RECENT_CONTENT][0][ms] #####", timer.toString(42, Timer.Event.RECENT_CONTENT));
    }
}
