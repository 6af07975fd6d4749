/*
 * Keeps integer resource ids as public static fields, read through the class name such as
 * MiscResIds.resIdA; being static but not final, they are read at run time and any code may
 * reassign them.
 */
package app.resources;

/**
 * Class contains Android resource id constants.
 *
 */
public abstract class MiscResIds {
	/**
	 * Its value is above every lettered id below, whose values rise from resIdA to resIdZ.
	 */
	public static int resIdUpperA = 2131230998;
	
	public static int resIdA = 2131230820;
	
	public static int resIdB = 2131230852;
	
	public static int resIdC = 2131230853;
	
	public static int resIdD = 2131230854;
	
	public static int resIdE = 2131230855;
	
	public static int resIdF = 2131230856;
	
	public static int resIdG = 2131230860;
	
	public static int resIdH = 2131230861;
	
	public static int resIdI = 2131230862;
	
	public static int resIdJ = 2131230873;
	
	public static int resIdK = 2131230874;
	
	public static int resIdL = 2131230902;
	
	public static int resIdM = 2131230906;
	
	public static int resIdN = 2131230937;
	
	public static int resIdO = 2131230938;
	
	public static int resIdP = 2131230939;
	
	public static int resIdQ = 2131230962;
	
	public static int resIdR = 2131230963;
	
	public static int resIdS = 2131230964;
	
	public static int resIdT = 2131230969;
	
	public static int resIdU = 2131230970;
	
	public static int resIdV = 2131230979;
	
	public static int resIdW = 2131230980;
	
	public static int resIdX = 2131230981;
	
	public static int resIdY = 2131230986;
	
	/**
	 * Largest of the lettered ids; no two fields here share a value.
	 */
	public static int resIdZ = 2131230997;
}
