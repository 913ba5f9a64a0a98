/*
 * Holds one menu row: icon id, text (null draws a separator), kind (2 greys it), right-aligned
 * hint and an integer value.
 */
package unnamed;

public class ListMenuItem {
	public int id;
	public String text;
	public byte kind;
	public String hint;
	public int value;
	public final ListMenu menu;

	public ListMenuItem(final ListMenu menu, final int id, final String text,
			final byte kind, final String hint, final int value) {
		this.menu = menu;
		this.id = id;
		this.text = text;
		this.kind = kind;
		this.hint = hint;
		this.value = value;
	}
}
