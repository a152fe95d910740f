package be.mirenia.powertorch;

import android.content.Intent;

// sends the intent from the service that owns the receiver
final class SendBroadcastTask implements Runnable {

    private final PowerButtonReceiver receiver;
    private final Intent intent;

    SendBroadcastTask(PowerButtonReceiver receiver, Intent intent) {
        this.receiver = receiver;
        this.intent = intent;
    }

    @Override
    public void run() {
        // receiver.service is read when run() executes, not at construction, so it must be set by
        // then.
        this.receiver.service.sendBroadcast(this.intent);
    }
}
