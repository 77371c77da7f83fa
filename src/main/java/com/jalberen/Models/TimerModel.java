package com.jalberen.Models;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Timers control loops
 */
public class TimerModel extends Timer {

    public boolean hasTask = false;

    public TimerModel() {
        super();
    }

    // Always runs every 10 seconds after a 10 second delay; the arguments are not used
    public void addTask(TimerTask task, int delay, int interval) {
        this.hasTask = true;
        this.scheduleAtFixedRate(task, 10000L, 10000L);
    }

    public void stopOperations() {
        this.hasTask = false;
        this.cancel();
    }


}
