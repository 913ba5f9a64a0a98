package unnamed;

import javax.microedition.lcdui.Image;

//One laid out item of an HtmlPage
public class RenderItem {
	/**Kind: 1 text, 2 button, 3 checkbox, 4 input field, 5 image, 6 select list, 7 link text, 8 text area*/
	public int kind;
	/**Bounds, in page coordinates*/
	public int left;
	/**
	 * Each component field is read only for the kinds named on it; linkLabel serves kinds 1 and 7.
	 */
	public int top;
	public int right;
	public int bottom;
	/**1 when centered*/
	public int centered;
	/**Kind 5*/
	public Image image;
	/**Kinds 1 and 7*/
	public LinkLabel linkLabel;
	/**Kind 4*/
	public InputField inputField;
	/**Kind 6*/
	public ScrollList scrollList;
	/**Kind 2*/
	public GoButton goButton;
	/**Kind 8*/
	public WrapLabel wrapLabel;
	/**Kind 3*/
	public CheckBox checkBox;
}
