package app.resources;

/**
 * Class contains Android resource id constants.
 *
 */
public abstract class DimenResIds {
	/**
	 * Plain int fields, not final, so each use reads the field's current value instead of a copy
	 * fixed at compile time.
	 */
	public static int firstDimenRes = 2131165339;
	
	public static int secondDimenRes = 2131165340;
}
