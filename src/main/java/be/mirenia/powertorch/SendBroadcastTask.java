package be.mirenia.powertorch;

import android.content.Intent;

// sends the intent from the service that owns the receiver
final class SendBroadcastTask implements Runnable {

    private final PowerButtonReceiver outer;
    private final Intent intent;

    SendBroadcastTask(PowerButtonReceiver outer, Intent intent) {
        this.outer = outer;
        this.intent = intent;
    }

    @Override
    public void run() {
        // outer.service is read when run() executes, not at construction, so it must be set by
        // then.
        this.outer.service.sendBroadcast(this.intent);
    }
}
