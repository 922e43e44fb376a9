/*
 * Stand-in: result of an in-app billing call (the billing stand-in; see BillingHelper).
 * response 0 is success; any other value is a failure.
 */
package app.billing;

public class BillingResult {
    public final int response;
    public final String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isFailure() {
        return response != 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response " + response + ")";
    }
}
