package unnamed;

//List row
public class ListRow {
	/**
	 * Name
	 */
	public String name;
	/**
	 * Value
	 */
	public String value;
	/**
	 * Row kind
	 */
	public int kind;
	/**
	 * Row flag
	 */
	public int flags;
}
