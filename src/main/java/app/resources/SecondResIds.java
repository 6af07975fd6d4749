package app.resources;

/**
 * Class contains Android resource id constants.
 *
 */
public abstract class SecondResIds {
	/**
	 * The values are not contiguous: resIdD skips one number past resIdC, so never step from one
	 * id to the next.
	 */
	public static int resIdA = 2131689559;
	
	public static int resIdB = 2131689560;
	
	public static int resIdC = 2131689561;
	
	public static int resIdD = 2131689563;
}
