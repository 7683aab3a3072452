/*
 * Launches the app once through OutputActivityTest's start and page helpers, taking the output and
 * plot from the output and plot system properties, which default to empty.
 */
package com.solnelin.rprogrammingcompiler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start command alone runs it: it starts the app through MainActivity and prints what the screen shows.
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        OutputActivity output = OutputActivityTest.start(System.getProperty("output", ""), System.getProperty("plot", ""), false);
        System.out.println("Title: " + output.getTitle());
        System.out.println("Page: " + OutputActivityTest.page(output));
        // This reads false when the plot property is empty, because the button is then INVISIBLE.
        System.out.println("Plot button shows: " + output.findViewById(R.id.fab).isShown());
    }
}
