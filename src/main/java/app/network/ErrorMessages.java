/*
 * Turns a server error code into text for the user; the code may be bare or wrapped in a JSON
 * object with a "Message" field. Codes matching a known key map to string resources, and a
 * "msg_custom" prefix marks server-supplied text that is shown as is. With a non-null Context, any
 * other non-empty code gets the generic unknown-error string. Without a Context no lookup happens
 * and the code itself comes back.
 */
package app.network;

import android.content.Context;

import app.json.JsonUtil;
import app.util2.PreferenceUtil;
import app.util2.StringUtils;

import com.dalnolin.postcard.R;

public class ErrorMessages {

    /**
     * Returns "" for empty input. With a non-null context the result is a resource string or
     * custom text; with a null context it is the unwrapped code. Callers pass either a whole error
     * body or an already extracted message, and both reach the same switch.
     */
    public static String get(Context context, String msg) {

        if (StringUtils.isNotEmpty(msg)) {
            // json 형식으로 들어와 메시지가 없으면 원본
            String message = JsonUtil.read(msg, "Message");
            if (StringUtils.isNotEmpty(message))
                msg = message;

            if (context != null) {

                // The prefix is ten characters, so substring(10) drops exactly it: "msg_customTry
                // later" yields "Try later". This runs before the switch, so custom text never
                // falls to the unknown-error default.
                if (msg.startsWith("msg_custom"))
                    return msg.substring(10, msg.length());


                // Matching is exact and case-sensitive; "invalid_customer" and "login_failed"
                // share one resource.
                switch (msg) {
                    case "customer_load_failed":
                        return context.getString(R.string.error_customer_load_failed);

                    case "invalid_param":
                        return context.getString(R.string.error_invalid_param);

                    case "invalid_uid":
                        return context.getString(R.string.error_invalid_uid);

                    case "invalid_customer":
                        return context.getString(R.string.error_login_failed);

                    case "key_expired":
                        return context.getString(R.string.error_key_expired);

                    case "exist_data":
                        return context.getString(R.string.error_exist_data);

                    case "save_block_failed":
                        return context.getString(R.string.error_save_block_failed);

                    case "customer_block":
                        return context.getString(R.string.error_customer_block);

                    case "reported_block":
                        return context.getString(R.string.error_report_block);

                    case "login_info_wrong":
                        return context.getString(R.string.error_login_info_wrong);

                    case "join_block_block_customer":
                        return context.getString(R.string.error_join_block_block_customer);

                    case "join_block_resign_customer":
                        return context.getString(R.string.error_join_block_resign_customer);

                    case "customer_resign":
                        return context.getString(R.string.error_customer_resign);

                    case "join_block_exist_customer":
                        return context.getString(R.string.error_join_block_exist_customer);

                    case "join_block":
                        return context.getString(R.string.error_join_block);

                    case "exist_nick":
                        return context.getString(R.string.error_exist_nick);

                    case "save_max":
                        // Both sides of the fraction use the same stored limit, telling the user
                        // they are at the cap. With a limit of 20 the result is the resource text,
                        // a newline, then "( 20 / 20 )".
                        int stampMax = PreferenceUtil.readInteger(context, "SETTING_STAMP_MAX");

                        StringBuilder msgBuilder = new StringBuilder()
                                .append(context.getString(R.string.error_save_max))
                                .append("\n( ")
                                .append(stampMax)
                                .append(" / ")
                                .append(stampMax)
                                .append(" )");
                        return msgBuilder.toString();

                    case "block_customer_target":
                        return context.getString(R.string.error_block_customer_target);

                    case "request_failed_1":
                        return context.getString(R.string.error_request_failed_1);

                    case "request_failed_2":
                        return context.getString(R.string.error_request_failed_2);

                    case "exist_purchase":
                        return context.getString(R.string.error_exist_purchase);

                    case "invalid_purchase":
                        return context.getString(R.string.error_invalid_purchase);

                    case "save_fail_purchase":
                        return context.getString(R.string.error_save_fail_purchase);

                    case "exist_postcard":
                        return context.getString(R.string.error_exist_postcard);

                    case "reported_postcard":
                        return context.getString(R.string.error_reported_postcard);

                    case "not_enough_s_bird":
                        return context.getString(R.string.error_special_bird_lack);

                    case "no_have_coconut":
                        return context.getString(R.string.error_no_have_coconut);

                    case "process_failed":
                        return context.getString(R.string.error_process_failed);

                    case "set_refuse":
                        return context.getString(R.string.error_set_refuse);

                    case "admin_order_block":
                        return context.getString(R.string.error_admin_order_block);

                    case "login_failed":
                        return context.getString(R.string.error_login_failed);

                    // Any unlisted code, including a bare server message that is not a known key,
                    // is replaced by the generic text rather than shown raw.
                    default:
                        return context.getString(R.string.error_unkown);
                }
            }
        } else {
            // Reached for empty input, so the caller gets an empty string and ResponseCallback
            // then skips its toast.
            msg = "";
        }

        // Reached only when context is null: the code, unwrapped from JSON when it had a
        // "Message", is returned untranslated.
        return msg;
    }

}
