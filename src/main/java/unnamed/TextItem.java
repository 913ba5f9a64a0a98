package unnamed;

public class TextItem {
	public int width;
	public int height;
	public String caption;
	public String hint;
	public int selected = 0;

	public TextItem(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
