package unnamed;

/**
 * Represents an item in menu. Menu item has status (enabled/disabled),
 * string label, hint and index.
 */
public class FormItem
{
	/**
	 * If <b>true</b> then MenuItem is enabled
	 */
	public boolean enabled;
	/**
	 * Menu item checked state
	 */
	public boolean checked;
	/**
	 * Visual label - text for menu item
	 */
	public String value;
	/**
	 * Hint for menu item
	 */
	public String label;
	/**
	 * Index of menu item
	 */
	public int type;

	/** 
	* Creates Menu item with label, index and hint
	*/
	public FormItem(boolean enabled, String value, int type, String label) {
		this.enabled = enabled;
		this.value = value;
		this.type = type;
		this.label = label;
	}
	
	/**
	* Creates Menu item with label, checked status, index and hint
	*/
	public FormItem(boolean enabled, boolean checked, String value, int type, String label) {
		this.enabled = enabled;
		this.value = value;
		this.type = type;
		this.label = label;
		this.checked = checked;
	}
}
