/*
 * A checked exception that carries only an optional message, with no cause constructor.
 */
package app.billing.result;

public class BillingException extends Exception{
	private static final long serialVersionUID = 1L;
	
	public BillingException() {}
	public BillingException(String message) {
		super(message);
	}
}
