/*
 * Converts between JSON text and Java strings and lists with org.json. Each method catches its own
 * exceptions and returns a fallback instead of throwing. The static mPrintTrace flag stays false
 * until setPrintTrace(true) is called, and it decides whether those caught exceptions print a
 * stack trace.
 */
package app.json;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
    private static boolean mPrintTrace;

    // JSON에서 해당 문자가 있는지 확인
    public static boolean IsContainKeyword(String json, String target) {
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(json);

            for (int i = 0; i < jsonArray.length(); i++) {
                // getString coerces each element, so the array [1,"a"] contains the target "1". A
                // null or unparsable json string ends in the catch and gives false.
                if(jsonArray.getString(i).equals(target))
                    return true;
            }
        } catch (Exception e) {
            if(mPrintTrace)
            e.printStackTrace();
        }
        return false;
    }

    // JSON 읽기
    public static String read(String json, String key) {
        String data;
        JSONObject jsonObj;
        try {

            if (json != null) {
                jsonObj = new JSONObject(json);
                // isNull is true both for a missing key and for an explicit JSON null, and either
                // case yields the empty string.
                if (!jsonObj.isNull(key)) {
                    data = jsonObj.getString(key);
                    if (data != null)
                        return data;
                }
            }
        } catch (Exception e) {
            if(mPrintTrace)
            e.printStackTrace();
        }
        return "";
    }

    // json배열형식으로 되어있을때 String 배열값을 리턴
    public static ArrayList<String> readArray(String jsonData) {
        JSONArray jArray;
        ArrayList<String> outputs;

        outputs = new ArrayList<String>();
        try {
            jArray = new JSONArray(jsonData);

            for (int counter = 0; counter < jArray.length(); counter++){
                outputs.add(jArray.getString(counter));
            }

        } catch (Exception e) {
            if(mPrintTrace)
            e.printStackTrace();
        }

        return outputs;
    }

    // JSON 읽기
    public static int readInteger(String key, String json) {
        JSONObject jsonObj;
        try {
            jsonObj = new JSONObject(json);
            if(jsonObj.isNull(key))
                return 0;
            else
                return jsonObj.getInt(key);
        } catch (Exception e) {
            if(mPrintTrace)
            e.printStackTrace();
            return -1;
        }

    }

    public static void setPrintTrace(boolean printTrace) {
        mPrintTrace = printTrace;
    }

    // JSON 쓰기 ($key, $value)
    public static String write(ArrayList<String[]> data) {
        JSONObject jobject;
        jobject = new JSONObject();
        for(String[] arrays : data) {
            try {
                // Later pairs with the same key overwrite earlier ones. A null key or an array
                // shorter than two elements throws, and then the whole result becomes the empty
                // string.
                jobject.put(arrays[0], arrays[1]);
            } catch (Exception e) {
                if(mPrintTrace)
                e.printStackTrace();
                
                return "";
            }
        }
        return jobject.toString();
    }

    // JSON에 배열형식으로 쓰기 (key, Strings[i])
    public static String writeArray(String arrayKey, ArrayList<String> data) {
        JSONObject jobject;
        jobject = new JSONObject();
        try {
            JSONArray jArray = new JSONArray();
            for(int i=0; i<data.size(); i++) {
                if(data.get(i) != null)
                    jArray.put(data.get(i));
            }
            // With a null arrayKey the bare array is returned, e.g. ["a","b"]; otherwise it is
            // wrapped as {"key":["a","b"]}. Null elements were already skipped above.
            if(arrayKey == null)
                return jArray.toString();
            else
                jobject.put(arrayKey, jArray);
        } catch (Exception e) {
            if(mPrintTrace)
            e.printStackTrace();
        }
        return jobject.toString();
    }

    // JSON에서 배열안에 쓰기 ({$key, $value})
    public static String writeArrayNoKey(ArrayList<String[]> items){
        JSONArray jArray = new JSONArray();
        try {
            for (int i = 0; i < items.size(); i++) {
                final String[] item = items.get(i);
                // Each pair becomes its own one-key object, e.g. [{"k1":"v1"},{"k2":"v2"}]. If an
                // item fails, the objects added before it are still returned.
                JSONObject subJObject = new JSONObject();
                subJObject.put(item[0], item[1]);
                jArray.put(subJObject);
            }
        } catch (Exception e) {
            if(mPrintTrace)
            e.printStackTrace();
        }
        return jArray.toString();
    }
}
