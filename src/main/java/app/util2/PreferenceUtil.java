/*
 * Reads, writes and removes SharedPreferences values in a file named after the app's package. Each
 * overload without a mode passes 0, which is Context.MODE_PRIVATE. write picks the typed put
 * method from the runtime type of the value. Missing keys read as false, 0, 0L, 0f, an empty
 * string or a null set.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PreferenceUtil {
    // 불린 불러오기
    public static Boolean readBoolean(Context context, String key) {
        return readBoolean(context, key, 0);
    }

    public static Boolean readBoolean(Context context, String key, int SharedPreferencesType) {
        // Reading a key stored as another type throws ClassCastException. For example,
        // write(context, "n", 5) stores an int, so readLong(context, "n") then fails.
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        return pref.getBoolean(key, false);
    }

    // 실수 불러오기
    public static Float readFloat(Context context, String key) {
        return readFloat(context, key, 0);
    }

    public static Float readFloat(Context context, String key, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        return pref.getFloat(key, 0);
    }

    // 정수 불러오기
    public static Integer readInteger(Context context, String key) {
        return readInteger(context, key, 0);
    }

    public static Integer readInteger(Context context, String key, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        return pref.getInt(key, 0);
    }

    // 롱 불러오기
    public static Long readLong(Context context, String key) {
        return readLong(context, key, 0);
    }

    public static Long readLong(Context context, String key, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        return pref.getLong(key, 0);
    }

    // 문자열 불러오기
    public static String readString(Context context, String key) {
        return readString(context, key, 0);
    }

    public static String readString(Context context, String key, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);

        return pref.getString(key, "");
    }

    // 문자열 집합 불러오기
    public static Set<String> readStringSet(Context context, String key) {
        return readStringSet(context, key, 0);
    }

    public static Set<String> readStringSet(Context context, String key, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        // Unlike the other readers, the default here is null rather than an empty value, so
        // callers must check for null before iterating.
        return pref.getStringSet(key, null);
    }

    // 기록 삭제
    public static boolean remove(Context context, String key) {
        return remove(context, key, 0);
    }

    public static boolean remove(Context context, String key, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        // commit writes synchronously, and its boolean says whether the change reached storage.
        return editor.commit();
    }

    public static void write(Context context, String key, Object data) {
        write(context, key, data, 0);
    }

    // 아무거나 쓰기
    public static void write(Context context, String key, Object data, int SharedPreferencesType) {
        SharedPreferences pref = context.getSharedPreferences(context.getPackageName(), SharedPreferencesType);
        SharedPreferences.Editor editor = pref.edit();
        // Only String, Integer, Long, Boolean, Float and HashSet values are stored; any other
        // type, such as a Double or a TreeSet, puts nothing, but commit still runs. A HashSet is
        // assumed to hold only Strings.
        if (data instanceof String) {
            editor.putString(key, (String) data);
        } else if (data instanceof Integer) {
            editor.putInt(key, (Integer) data);
        } else if (data instanceof Long) {
            editor.putLong(key, (Long) data);
        } else if (data instanceof Boolean) {
            editor.putBoolean(key, (Boolean) data);
        } else if (data instanceof Float) {
            editor.putFloat(key, (Float) data);
        } else if (data instanceof HashSet<?>) {
            editor.putStringSet(key, (HashSet<String>) data);
        }
        // write returns nothing, unlike remove, which returns the commit result.
        editor.commit();
    }
}
