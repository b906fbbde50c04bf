/**
 * A script variable, defined by command 7 and read by name.
 */
public class Variable {
	public String name;
	/**
	 * The value that assignments such as "8m=m*3" and conditions such as "tb<6" work on.
	 */
	public int value;
}
