/*
 * Runs BLE GATT commands one at a time. Each enqueued Runnable waits in a FIFO queue and is posted
 * to the handler's looper only when no earlier command is in flight. The head command stays in the
 * queue while it runs. Code reacting to the GATT result must call completedCommand to drop it and
 * start the next, or retryCommand to run it again. nrTries counts attempts for the head command
 * and is raised from outside (DeviceWrapper.incrementTries and incrementWriteTries); once it
 * reaches MAX_TRIES, retryCommand discards the command.
 */
package com.jalberen.Models;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.jalberen.Services.BluetoothService;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BLEHandler {

    // Bluetooth Internals
    private boolean commandQueueBusy  = false;
    /**
     * The head of this queue is the command now running: nextCommand only peeks, so the command is
     * removed only by completedCommand or by retryCommand once the try limit is reached.
     */
    private Queue<Runnable> commandQueue = new ConcurrentLinkedQueue<>();

    // Exception tracking
    int nrTries = 0;
    int MAX_TRIES = 5;
    /**
     * Set while the head command is being re-run, so nextCommand keeps nrTries instead of
     * resetting it to zero.
     */
    boolean isRetrying = false;

    // Handler running commands on the given looper
    private Handler handler;

    // GATT reference
    private BluetoothGatt gatt;

    /**
     * The gatt given here is kept for the handler's whole life; if it is null, every nextCommand
     * call clears the queue instead of running anything.
     */
    public BLEHandler(Looper looper, BluetoothGatt gatt) {
        this.handler = new Handler(looper);
        this.gatt = gatt;
    }



    // Handle the command queue
    private void nextCommand() {

        // Handle abort conditions
        if (this.commandQueueBusy) {
            // Only one command may be in flight; the waiting head is started later when
            // completedCommand or retryCommand clears the flag and calls back in here.
            Log.d("BLE-OTA-TURBO-MODULE", "\tCommand Queue busy!");
            return;
        }

        // Make sure GATT is available
        if (gatt == null) {
            // Without a GATT nothing can run, so all pending commands are discarded unrun and the
            // queue is left idle.
            BluetoothService.shared.bluetoothLog("ERROR: GATT is 'null' for peripheral '%s', clearing command queue");
            commandQueue.clear();
            commandQueueBusy = false;
            return;
        }

        if (commandQueue.size() > 0) {
            // Peek, not poll: the command must stay at the head so retryCommand can post the same
            // Runnable again.
            final Runnable bluetoothCommand = commandQueue.peek();
            commandQueueBusy = true;
            // A new command starts from zero tries; a retry keeps the running count so MAX_TRIES
            // is reached.
            if (!isRetrying) nrTries = 0;

            // The command runs later on the handler's looper thread, not on the caller's thread;
            // nextCommand returns before it runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        bluetoothCommand.run();
                    } catch (Exception e) {
                        // A command that throws counts as finished, so the busy flag is cleared
                        // and the queue moves on instead of stalling.
                        BluetoothService.shared.bluetoothLog("\tERROR: Command exception for device '%s'", e);
                        completedCommand();
                    }
                }
            });
        }
    }

    /**
     * Call once per finished command: it drops the head and starts the next one. Calling it with
     * nothing running would drop a waiting command unrun.
     */
    public void completedCommand() {
        commandQueueBusy = false;
        isRetrying = false;
        commandQueue.poll();
        nextCommand();
    }

    /**
     * Clears busy so nextCommand can repost the head. Example: MAX_TRIES is 5, so after five
     * increments nrTries is 5, the head is dropped, and the next command starts with nrTries reset
     * to 0 because isRetrying is false.
     */
    public void retryCommand() {
        commandQueueBusy = false;
        Runnable currentCommand = commandQueue.peek();
        if (currentCommand != null) {
            if (nrTries >= MAX_TRIES) {
                // Max retries reached, give up on this one and proceed
                BluetoothService.shared.bluetoothLog("Max number of tries reached");
                isRetrying = false;
                commandQueue.poll();
            } else {
                isRetrying = true;
            }
        }
        nextCommand();
    }

    /**
     * Returns the queue's add result; when the queue was idle the new command starts at once,
     * otherwise it waits behind the current head.
     */
    public boolean enqueue(Runnable command) {
        boolean result = commandQueue.add(command);
        if (result) {
            nextCommand();
        } else {
            BluetoothService.shared.bluetoothLog("Could not enqueue command");
        }
        return result;
    }


}
