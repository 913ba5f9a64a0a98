package unnamed;

/**
 * Represents an item in menu. Menu item has status (enabled/disabled),
 * label, value and type.
 */
public class FormItem
{
	/**
	 * If <b>true</b> then FormItem is enabled
	 */
	public boolean enabled;
	/**
	 * Menu item checked state
	 */
	public boolean checked;
	/**
	 * Value - the text entered, or the key of a toggle
	 */
	public String value;
	/**
	 * Visual label - text for menu item
	 */
	public String label;
	/**
	 * Type: 0 text field, 1 password, 2 label, 4 spacer, 5 button, 6 toggle
	 */
	public int type;

	/** 
	* Creates Menu item with label, index and hint
	*/
	public FormItem(boolean enabled, String value, int type, String label) {
		// checked stays false with this constructor.
		this.enabled = enabled;
		this.value = value;
		this.type = type;
		this.label = label;
	}
	
	/**
	* Creates Menu item with label, checked status, index and hint
	*/
	public FormItem(boolean enabled, boolean checked, String value, int type, String label) {
		// Only this constructor sets checked, which toggle items read.
		this.enabled = enabled;
		this.value = value;
		this.type = type;
		this.label = label;
		this.checked = checked;
	}
}
