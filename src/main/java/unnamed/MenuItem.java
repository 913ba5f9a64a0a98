package unnamed;

/**
 * Represents an item in menu. Menu item has status (enabled/disabled),
 * string label, hint and index.
 */
public class MenuItem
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
	public String label;
	/**
	 * Hint for menu item
	 */
	public String hint;
	/**
	 * Index of menu item
	 */
	public int index;

	/** 
	* Creates Menu item with label, index and hint
	*/
	public MenuItem(boolean enabled, String label, int index, String hint) {
		this.enabled = enabled;
		this.label = label;
		this.index = index;
		this.hint = hint;
	}
	
	/**
	* Creates Menu item with label, checked status, index and hint
	*/
	public MenuItem(boolean enabled, boolean checked, String label, int index, String hint) {
		this.enabled = enabled;
		this.label = label;
		this.index = index;
		this.hint = hint;
		this.checked = checked;
	}
}
