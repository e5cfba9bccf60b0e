/*
 * Callbacks for the two dialog buttons, each receiving the dialog itself.
 */
package com.rentarix;

import android.app.Dialog;

/**
 * 弹框监听
 *
 */

public interface RentaRixDialogListener {

    public void onGrant(Dialog dialog);

    public void onLater(Dialog dialog);
}
