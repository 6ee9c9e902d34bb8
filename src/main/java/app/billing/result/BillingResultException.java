/*
 * A checked exception that carries a BillingResult, either built from a response code and message
 * or passed in directly. Every constructor ends in the last one, which takes its message from the
 * result and keeps the result for getResult.
 */
package app.billing.result;

public class BillingResultException extends Exception {
	BillingResult mResult;
	
	public BillingResultException(int response, String message) {
		this(new BillingResult(response, message));
	}
    
	public BillingResultException(int response, String message, Exception cause) {
		this(new BillingResult(response, message), cause);
	}
    
	public BillingResultException(BillingResult r) {
		this(r, null);
	}
    
	public BillingResultException(BillingResult r, Exception cause) {
		super(r.getMessage(), cause);
		mResult = r;
	}
    
	public BillingResult getResult() { return mResult; }
}
