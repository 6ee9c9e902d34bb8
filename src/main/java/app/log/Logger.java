/*
 * Wraps android.util.Log so that every message can be switched off at once with
 * setPrintLog(false); the methods then log nothing and return 0. Tags come from a class or from a
 * Context's class, and a null message is logged as "@NULL".
 */
package app.log;

import android.content.Context;
import android.util.Log;

public class Logger {
    private static boolean PRINT_LOG = true;
    private static String NULL = "@NULL";

    private static String getTag(Object objectTagData) {
        Class<?> tag = Logger.class;
        if(objectTagData instanceof Class)
            tag = (Class<?>) objectTagData;
        else if(objectTagData instanceof Context)
            tag = ((Context)objectTagData).getClass();

        // Cutting the package name off the full class name keeps the leading dot, so
        // app.ui.MainActivity gives the tag "★.MainActivity". Any tag object that is neither a
        // Class nor a Context falls back to Logger and gives "★.Logger".
        String packageName = tag.getPackage().getName().toString();
        int packageNameLength = packageName.length();
        String tagName = tag.getName().substring(packageNameLength, tag.getName().length()).toString();

        return '\u2605'+tagName;
    }

    /**debug 레벨의 로그 메시지 출력*/
    public static int d(Object objectTagData, Object message) {
        if(PRINT_LOG) {
            String tag = getTag(objectTagData);
            return Log.d(tag, (message == null)? NULL : message.toString());
        }
        return 0;
    }

    public static int e(Object message) {
        // This overload takes no tag object and always logs under the fixed tag CLOG.
        String tag = "CLOG";

        if(PRINT_LOG) {
            return Log.e(tag, (message == null)? NULL : message.toString());
        }
        return 0;
    }

    /**error 레벨의 로그 메시지 출력*/
    public static int e(Object objectTagData, Object message) {
        if(PRINT_LOG) {
            String tag = getTag(objectTagData);
            return Log.e(tag, (message == null)? NULL : message.toString());
        }
        return 0;
    }

    /**info 레벨의 로그 메시지 출력*/
    public static int i(Object objectTagData, Object message) {
        if(PRINT_LOG) {
            String tag = getTag(objectTagData);
            return Log.i(tag, (message == null) ? NULL : message.toString());
        }
        return 0;
    }

    public static void setPrintLog(boolean printLog) {
        PRINT_LOG = printLog;
    }

    /**warn 레벨의 로그 메시지 출력*/
    public static int w(Object objectTagData, Object message) {
        if(PRINT_LOG) {
            String tag = getTag(objectTagData);
            return Log.w(tag, (message == null)? NULL : message.toString());
        }
        return 0;
    }

}
