package handinfo.auth;

/**
 * STAND-IN for the billing client's credentials type (the real billing client cannot be had here).
 * The caller fills in a() provider, b() application id, c() application secret, d() the purchase
 * code the player typed.
 */
public abstract class a {
	public abstract String a();

	public abstract String b();

	public abstract String c();

	public abstract String d();
}
