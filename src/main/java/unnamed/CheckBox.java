package unnamed;

import javax.microedition.lcdui.Graphics;

//Check box of a page form (12x12 icon)
public class CheckBox {
	/**Field name*/
	public String name;
	/**Ticked*/
	public boolean checked;

	/**
	 * New check box
	 * @param name
	 * @param checked
	 */
	public CheckBox(String name, boolean checked) {
		this.name = name;
		this.checked = checked;
	}

	/**
	 * Draw the box, centered on the line
	 * @param g
	 * @param x
	 * @param y
	 * @param focused
	 */
	public void paint(Graphics g, int x, int y, boolean focused) {
		int icon = focused ? (checked ? 4 : 3) : (checked ? 2 : 1);
		g.drawRGB(ChatCanvas.getCachedIcon(icon), 0, 12,
				x, y + (HtmlPage.lineSpacing - 12) / 2, 12, 12, true);
	}
}
