/*
 * The items secret is derived from the package name: for package "a.b" it is "a.b/notify_items".
 */
package com.daldato.library.notify.keys;

import com.daldato.library.notify.AppContext;

public class NotifyKeys {

    /**
     * The secret of the encrypted store that keeps notify items and their downloads.
     */
    public static String getItemsKey() {
        return AppContext.getContext().getPackageName() + "/notify_items";
    }
}
