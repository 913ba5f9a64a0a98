package unnamed;

//List row
public class ListRow {
	/**
	 * Text on the line
	 */
	public String text;
	/**
	 * Sender label, on a message's first line
	 */
	public String sender;
	/**
	 * Width of the sender label
	 */
	public int senderWidth;
	/**
	 * Colour of the sender label
	 */
	public int colorId;
}
