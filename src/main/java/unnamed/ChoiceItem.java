package unnamed;

//Row of the file browser: icon id, path and shown name
public class ChoiceItem {
	/** Icon id */
	public int id;
	/** Full name (path) */
	public String name;
	/** Shown name */
	public String hint;

	public ChoiceItem(int id, int unused, String name, String hint) {
		this.id = id;
		this.name = name;
		this.hint = hint;
	}
}
