/*
 * An abstract BroadcastReceiver that holds the PbService it was built with in a final field;
 * subclasses supply onReceive.
 */
package be.mirenia.powertorch;

import android.content.BroadcastReceiver;

/**
 * PbService's power menu receiver; it keeps the service that owns it, so SendBroadcastTask can
 * send from that service.
 */
abstract class PowerButtonReceiver extends BroadcastReceiver {

    final PbService service;

    PowerButtonReceiver(PbService service) {
        this.service = service;
    }
}
