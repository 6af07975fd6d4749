package app.resources;

/**
 * Class contains Android resource id constants.
 *
 */
public abstract class FirstResIds {
	/**
	 * The values are not contiguous: resIdD skips three numbers past resIdC, so never step from
	 * one id to the next.
	 */
	public static int resIdA = 2131427402;
	
	public static int resIdB = 2131427403;
	
	public static int resIdC = 2131427404;
	
	public static int resIdD = 2131427408;
}
