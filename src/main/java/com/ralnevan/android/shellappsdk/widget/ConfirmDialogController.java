/*
 * Shows one-button and two-button alert dialogs on an Activity's UI thread and routes button
 * presses and cancels to a listener. The public show methods wrap the listener in a cancel
 * listener and call the post methods, which use runOnUiThread to reach the protected builders, so
 * subclasses can override the builders. Every dialog is a ConfirmAlertDialog, which cancels itself
 * when its positive button looks unshown, so that failure also reaches the cancel listener. A null
 * listener only produces a debug log.
 */
package com.ralnevan.android.shellappsdk.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.KeyEvent;
import android.widget.Button;

import com.ralnevan.android.shellappsdk.util.Logger;

/**
 * A controller class for giving OK/Cancel dialog interface.
 */
public class ConfirmDialogController {

    /**
     * Listener which triggers when pressing OK or Cancel.
     */
    public interface SingleConfirmListener {
        /**
         * Called when pressing Ok.
         */
        void onConfirm();
    }

    /**
     * Listener which triggers when pressing OK or Cancel.
     */
    public interface DualConfirmListener {
        /**
         * Called when pressing Ok.
         */
        void onConfirm();

        /**
         * Called when pressing Cancel.
         */
        void onCancel();
    }

    public void showConfirm(Activity activity, String title, String message, String btnTxt,
                            final SingleConfirmListener listener) {
		// In the single-button case a cancel counts as confirmation, so the back key, the search
		// key and the failed-show check all end in listener.onConfirm().
		postConfirm(activity, title, message, btnTxt, listener, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
                if(listener != null) {
                    listener.onConfirm();
                } else {
                    Logger.debug("ConfirmDialogController", "Listener is not set.");
                }
			}
		});
    }

    public void postConfirm(final Activity activity, final String title, final String message,
    		final String btnTxt, final SingleConfirmListener listener, final DialogInterface.OnCancelListener cancelListener) {
		// Dialogs must be built and shown on the UI thread, so this method can be called from any
		// thread; the activity must not be null.
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showConfirmDialog(activity, title, message, btnTxt, listener, cancelListener);
            }
        });
    }

    /**
     * Protected builder for the one-button dialog; it expects to run on the UI thread, which
     * postConfirm ensures.
     */
    protected void showConfirmDialog(Activity activity, String title, String message, String btnTxt,
                                     final SingleConfirmListener listener, DialogInterface.OnCancelListener cancelListener) {
        Logger.debug("ConfirmDialogController", title + " : " + message);
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        // Touching outside does not dismiss, so the dialog closes through its button or through a
        // cancel.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, btnTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if(listener != null) {
                    listener.onConfirm();
                } else {
                    Logger.debug("ConfirmDialogController", "Listener is not set.");
                }
            }
        });
        // If cancelListener is null, a cancel closes the dialog with no callback.
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // A search-key release becomes a cancel and is consumed; every other key returns
                // false and gets default dialog handling, where back also cancels.
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    dialogInterface.cancel();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    public void showDualConfirm(Activity activity, String title, String message, String confirmTxt, String cancelTxt,
                            final DualConfirmListener listener) {
		// In the two-button case a cancel maps to listener.onCancel(), so the negative button and
		// any cancel report the same outcome.
		postDualConfirm(activity, title, message, confirmTxt, cancelTxt, listener, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialogInterface) {
				if(listener != null) {
					listener.onCancel();
				} else {
					Logger.debug("ConfirmDialogController", "Listener is not set.");
				}
			}
		});
    }

    public void postDualConfirm(final Activity activity, final String title, final String message, final String confirmTxt, final String cancelTxt,
    		final DualConfirmListener listener, final DialogInterface.OnCancelListener cancelListener) {
		activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	showDualConfirmDialog(activity, title, message, confirmTxt, cancelTxt, listener, cancelListener);
            }
        });
    }

    protected void showDualConfirmDialog(Activity activity, String title, String message, String confirmTxt, String cancelTxt,
                                     final DualConfirmListener listener, DialogInterface.OnCancelListener cancelListener) {
        Logger.debug("ConfirmDialogController", title + " : " + message);
        final ConfirmAlertDialog dialog = new ConfirmAlertDialog(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if(listener != null) {
                    listener.onConfirm();
                } else {
                    Logger.debug("ConfirmDialogController", "Listener is not set.");
                }
            }
        });
        // Pressing the negative button dismisses rather than cancels, so onCancel is reached here
        // and not a second time through cancelListener.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelTxt, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                if(listener != null) {
                    listener.onCancel();
                } else {
                    Logger.debug("ConfirmDialogController", "Listener is not set.");
                }
            }
        });
        dialog.setOnCancelListener(cancelListener);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
                    dialogInterface.cancel();
                    return true;
                }
                return false;
            }
        });
        dialog.show();
    }

    /**
     * An inner class that is not static, so each instance holds a reference to its controller; a
     * new one is created for every dialog shown.
     */
    public class ConfirmAlertDialog extends AlertDialog {

        public ConfirmAlertDialog(Context context) {
            super(context);

            // Install
            installShowCheck();
        }

        /**
         * Cancel dialog if it failed to show
         */
        private void installShowCheck() {
            // Set OnShowListener
            this.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface di) {
                    ConfirmAlertDialog dialog = (ConfirmAlertDialog) di;

                    // Get Button View
                    Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    // A positive button that is missing or has zero height at show time is taken
                    // as a failed show; the cancel then runs the cancel listener, giving onConfirm
                    // for showConfirm and onCancel for showDualConfirm.
                    if (button == null || button.getHeight() == 0) {
                        // If null or height is zero, then seems that failed to show dialog
                        Logger.warn("ConfirmDialogController", "Seems to failed showing AlertDialog, mostly because Activity is currently going to paused/stopped state; canceling dialog");
                        di.cancel();
                    }
                }
            });
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Returning true marks the event as handled, so the dialog's own key handling never
            // sees it.
            if (shouldSuppressKeyEvent(event)) { return true; }
            return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Compares Build.MODEL exactly with one model string and, for that model only, flags menu-key
     * events that carry FLAG_LONG_PRESS; every other event and every other model returns false.
     */
    private static boolean shouldSuppressKeyEvent(KeyEvent event) {
        String model = Build.MODEL;
        // SC-03D suppress
        if (model.equals("SC-03D")) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
                // Suppress this event
                Logger.debug("ConfirmDialogController", model + ":Suppressing LONG PRESS MENU key event.");
                return true;
            }
        }
        return false;
    }
}
