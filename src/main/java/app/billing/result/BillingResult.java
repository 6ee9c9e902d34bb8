/*
 * Wraps a response code and a message for every listener callback. Codes 0 and up come from the
 * store; negative codes mark failures found on this side, such as bad answers, failed signatures
 * or cancelled screens. Success means the code is exactly 0.
 */
package app.billing.result;

/**
 * Outcome of a billing operation: a store response code (0 is OK) or one of the helper's own
 * negative codes, with a message.
 */
public class BillingResult {
    // the store's response codes
    public static final int RESPONSE_OK = 0;
    /**
     * The store's own cancel code; a cancelled purchase screen is reported as
     * HELPER_USER_CANCELLED instead.
     */
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    // the helper's own codes
    public static final int HELPER_REMOTE_EXCEPTION = -1001;
    public static final int HELPER_BAD_RESPONSE = -1002;
    public static final int HELPER_VERIFICATION_FAILED = -1003;
    public static final int HELPER_SEND_INTENT_FAILED = -1004;
    public static final int HELPER_USER_CANCELLED = -1005;
    public static final int HELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int HELPER_UNKNOWN_ERROR = -1008;

    private final int mResponse;
    private final String mMessage;

    public BillingResult(int response, String message) {
        mResponse = response;
        // The code is appended to the message: "Setup successful." with 0 becomes "Setup
        // successful. (response: 0)".
        mMessage = message + " (response: " + response + ")";
    }

    public int getResponse() { return mResponse; }

    public String getMessage() { return mMessage; }

    /**
     * Only code 0 is success; every store error and every negative helper code is a failure.
     */
    public boolean isSuccess() { return mResponse == RESPONSE_OK; }

    public boolean isFailure() { return !isSuccess(); }

    @Override
    public String toString() { return "BillingResult: " + mMessage; }
}
