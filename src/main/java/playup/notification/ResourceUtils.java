/*
 * Each getter passes one fixed resource type to a shared lookup in the running package's
 * resources. A layout and an id with the same name are therefore found separately, and the names
 * must exist in that package.
 */
package playup.notification;

import android.content.Context;

/**
 * Looks the notification's resources up by name in the host app's package; 0 when missing.
 */
class ResourceUtils {

    static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    static int getColorId(Context context, String name) {
        return getIdentifier(context, name, "color");
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
