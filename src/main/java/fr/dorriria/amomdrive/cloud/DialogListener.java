/*
 * Receives the button choice from BaseActivity's confirm and choice dialogs.
 */
package fr.dorriria.amomdrive.cloud;

public interface DialogListener {
    void onPositive();
    void onNegative();
}
