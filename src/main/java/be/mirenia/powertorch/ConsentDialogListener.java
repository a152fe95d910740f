/*
 * Records strobe consent through PtPreferences when its dialog button is clicked, ignoring which
 * button; one stateless shared instance serves every dialog.
 */
package be.mirenia.powertorch;

import android.content.DialogInterface;

final class ConsentDialogListener implements DialogInterface.OnClickListener {

    static final DialogInterface.OnClickListener instance = new ConsentDialogListener();

    private ConsentDialogListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PtPreferences.grantStrobeConsent();
    }
}
