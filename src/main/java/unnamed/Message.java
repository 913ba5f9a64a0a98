/*
 * Holds the data of one list entry, and kind records which constructor built it: 1 sets a display
 * name, number, status and hidden byte; 0 sets a title, number, collapsed flag and member count; 4
 * and 3 set nothing else. Other fields are filled afterwards by setProperty, keyed by numeric
 * codes, and read back through the getters.
 */
package unnamed;

public class Message {

	/**
	 * Status and hidden are cast to byte, so values outside -128..127 wrap, for example 200
	 * becomes -56.
	 */
	public Message(String name, int inStatus, int inNumber, int inHidden) {
		displayName = name;
		number = inNumber;
		this.status = (byte) inStatus;
		this.hidden = (byte) inHidden;
		kind = 1;
	}

	public Message(String inLabel, int inNumber, boolean inCollapsed, int inMemberCount) {
		title = inLabel;
		collapsed = inCollapsed;
		number = inNumber;
		memberCount = inMemberCount;
		kind = 0;
	}

	/**
	 * The argument is not stored; only kind 4 is set.
	 */
	public Message(String newValue) {
		kind = 4;
	}
	
	public Message() {
		kind = 3;
	}
	
	/**
	 * Unknown codes are ignored. Numeric codes go through Integer.parseInt, which throws
	 * NumberFormatException on null or non-numeric text and leaves the field unchanged; the byte
	 * cases keep only the low 8 bits.
	 */
	public void setProperty(int property, String newValue) {
		switch(property)
		{
			case 1 : mobileNumber = newValue; break;
			case 4 : displayName = newValue; break;
			case 53 : id = Integer.parseInt(newValue); break;
			case 54 : number = Integer.parseInt(newValue); break;
			case 55 : title = newValue; break;
			case 57 : username = newValue; break;
			case 58 : presence = (byte)Integer.parseInt(newValue); break;
			case 59 : msnUsername = newValue; break;
			case 60 : msnPresence = (byte)Integer.parseInt(newValue); break;
			case 69 : status = (byte)Integer.parseInt(newValue); break;
			case 70 : hidden = (byte)Integer.parseInt(newValue); break;
			case 75 : yahooId = newValue; break;
			case 76 : yahooPresence = (byte)Integer.parseInt(newValue); break;
			case 77 : aimUsername = newValue; break;
			case 78 : aimPresence = (byte)Integer.parseInt(newValue); break;
			default : break;
		}
	}
	
	public void setCollapsed(boolean inCollapsed) {
		collapsed = inCollapsed;
	}
	
	public int getKind() {
		return kind;
	}
	
	public int getId() {
		return id;
	}
	
	public int getNumber() {
		return number;
	}

	public String getDisplayName() {
		return displayName;
	}
	
	public String getMobileNumber() {
		return mobileNumber;
	}
	
	public String getUsername() {
		return username;
	}
	
	public int getPresence() {
		return presence;
	}
	
	public String getMsnUsername() {
		return msnUsername;
	}
	
	public String getAimUsername() {
		return aimUsername;
	}
	
	public String getYahooId() {
		return yahooId;
	}
	
	public int getMsnPresence() {
		return msnPresence;
	}
	
	public int getYahooPresence() {
		return yahooPresence;
	}
	
	public int getAimPresence() {
		return aimPresence;
	}
	
	public int getStatus() {
		return status;
	}
	
	public int getHidden() {
		return hidden;
	}
	
	public String getTitle() {
		return title;
	}

	public int getMemberCount() {
		return memberCount;
	}
	
	public boolean isCollapsed() {
		return collapsed;
	}

	// mode 0 adds the amount to the member count, any other mode subtracts it
	public void adjustMemberCount(int mode, int amount) {
		if (mode == 0)
			memberCount = memberCount + amount;
		else
			memberCount = memberCount - amount;
	}

	/**
	 * An empty string counts as set, since only null is tested.
	 */
	public boolean hasStatus() {
		return (getUsername() != null ||
				getMsnUsername() != null ||
				getYahooId() != null ||
				getAimUsername() != null);
	}

	private String displayName; // the name shown
	private String mobileNumber;
	private String username;
	private String msnUsername;
	private String yahooId;
	private String aimUsername;
	private String title;
	
	private byte msnPresence;
	private byte yahooPresence;
	private byte aimPresence;
	private byte presence;
	private byte status; // the presence shown: it picks the icon
	private byte hidden; // the id of the color

	private int number; 
	private int kind; // kind of message, set by the constructor used
	private int id; // id, -1 if not set
	private int memberCount; // changed by adjustMemberCount
	
	
	private boolean collapsed; // is the group collapsed
	
	{
		// The instance initializer runs before each constructor body, so every instance starts
		// with id -1 until setProperty code 53 replaces it.
		id = -1;
	}
}
