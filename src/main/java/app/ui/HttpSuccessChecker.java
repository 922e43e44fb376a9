package app.ui;

/**
 * Iface method to determine the success of an online API invocation.
 */
public final class HttpSuccessChecker implements HttpFetcher.RequestBody {
	/**
	 * Checks the status code.
	 * 
	 * @param status  HTTP status.
	 * @param mime    Response's MIME type. Ignored.
	 * @return        True if the status is a 2xx success.
	 */
	public boolean isSuccess(int status, String mime) {
		// Integer division makes any 200-299 status pass; for example, 204 / 100 is 2.
		return status == 200 || status / 100 == 2;
	}
}
