package handinfo.auth.client;

/**
 * STAND-IN for the billing client (the real one and its billing server cannot be had here). It
 * always answers unpaid: a purchase code that is not 12 digits is a wrong code (-1); a well-formed
 * one cannot be checked, because no billing server is reachable, so verification fails (1). Only a
 * test may make it answer otherwise, through answerForTest.
 */
public final class a {
	private static Integer testAnswer = null;
	private String url;
	private int mode;

	private a() {
	}

	/** Gives the client. */
	public static a a() {
		return new a();
	}

	/** For tests only: every later verification answers result; null restores the unpaid answers. */
	public static void answerForTest(Integer result) {
		testAnswer = result;
	}

	/** The verification server's address. */
	public void a(String url) {
		this.url = url;
	}

	/** The connection mode. */
	public void a(int mode) {
		this.mode = mode;
	}

	/** Verifies the code in credentials.d(). */
	public c a(handinfo.auth.a credentials) {
		if (testAnswer != null)
			return new c(testAnswer.intValue());
		String code = credentials.d();
		if (code == null || !code.matches("[0-9]{12}"))
			return new c(-1);
		System.out.println("billing stand-in: no billing server at " + url + " (mode " + mode + ")");
		return new c(1);
	}
}
