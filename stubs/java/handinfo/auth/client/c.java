package handinfo.auth.client;

/**
 * STAND-IN for the billing client's result: a() is 0 verified, -1 wrong code, anything else failed.
 */
public final class c {
	private final int result;

	c(int result) {
		this.result = result;
	}

	public int a() {
		return result;
	}
}
