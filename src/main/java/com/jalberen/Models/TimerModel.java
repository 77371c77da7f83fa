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

    // Runs every interval ms after a delay of delay ms
    public void addTask(TimerTask task, int delay, int interval) {
        this.hasTask = true;
        this.scheduleAtFixedRate(task, delay, interval);
    }

    public void stopOperations() {
        this.hasTask = false;
        this.cancel();
    }


}
