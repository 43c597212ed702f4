/*
 * Thin wrappers over Resources that convert between resource ids and names or types. The two
 * id-to-text lookups log and return null for an unknown id. The name lookup returns 0 when no
 * resource matches.
 */
package cn.ralbelio.ResourceUtils;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class ResourceUtils {
    public static String getResourceNameById(Context context, int resourceId) {
        try {
            // Returns the fully qualified name, in the form "package:type/entry".
            return context.getResources().getResourceName(resourceId);
        } catch (Resources.NotFoundException e) {
            Log.e("TAG", "捕获异常", e);
            return null;
        }
    }

    public static String getResourceTypeById(Context context, int resourceId) {
        try {
            return context.getResources().getResourceTypeName(resourceId);
        } catch (Resources.NotFoundException e) {
            Log.e("TAG", "捕获异常", e);
            return null;
        }
    }

    public static int getResourceIdByName(Context context, String resultBgName, String resultBgType) {
        // For example ("white", "color") finds R.color.white in the app package; getIdentifier
        // returns 0 when nothing matches.
        return context.getResources().getIdentifier(resultBgName, resultBgType, context.getPackageName());
    }
}
