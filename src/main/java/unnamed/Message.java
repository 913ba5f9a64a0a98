package unnamed;

public class Message {

	public Message(String name, int inIconId, int inNumber, int inColorId) {
		sender = name;
		number = inNumber;
		this.iconId = (byte) inIconId;
		this.colorId = (byte) inColorId;
		kind = 1;
	}

	public Message(String inLabel, int inNumber, boolean inRead, int inScore) {
		title = inLabel;
		read = inRead;
		number = inNumber;
		score = inScore;
		kind = 0;
	}

	public Message(String newValue) {
		kind = 4;
	}
	
	public Message() {
		kind = 3;
	}
	
	public void setProperty(int property, String newValue) {
		switch(property)
		{
			case 1 : subject = newValue; break;
			case 4 : sender = newValue; break;
			case 53 : id = Integer.parseInt(newValue); break;
			case 54 : number = Integer.parseInt(newValue); break;
			case 55 : title = newValue; break;
			case 57 : body = newValue; break;
			case 58 : flags = (byte)Integer.parseInt(newValue); break;
			case 59 : summary = newValue; break;
			case 60 : priority = (byte)Integer.parseInt(newValue); break;
			case 69 : iconId = (byte)Integer.parseInt(newValue); break;
			case 70 : colorId = (byte)Integer.parseInt(newValue); break;
			case 75 : group = newValue; break;
			case 76 : level = (byte)Integer.parseInt(newValue); break;
			case 77 : extra = newValue; break;
			case 78 : rank = (byte)Integer.parseInt(newValue); break;
			default : break;
		}
	}
	
	public void setRead(boolean inRead) {
		read = inRead;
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

	public String getSender() {
		return sender;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public String getBody() {
		return body;
	}
	
	public int getFlags() {
		return flags;
	}
	
	public String getSummary() {
		return summary;
	}
	
	public String getExtra() {
		return extra;
	}
	
	public String getGroup() {
		return group;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public int getLevel() {
		return level;
	}
	
	public int getRank() {
		return rank;
	}
	
	public int getIconId() {
		return iconId;
	}
	
	public int getColorId() {
		return colorId;
	}
	
	public String getTitle() {
		return title;
	}

	public int getScore() {
		return score;
	}
	
	public boolean isRead() {
		return read;
	}

	// mode 0 adds the amount to the score, any other mode subtracts it
	public void adjustScore(int mode, int amount) {
		if (mode == 0)
			score = score + amount;
		else
			score = score - amount;
	}

	public boolean hasContent() {
		return (getBody() != null ||
				getSummary() != null ||
				getGroup() != null ||
				getExtra() != null);
	}

	private String sender; // the sender of this message
	private String subject; // the subject of this message
	private String body;
	private String summary;
	private String group;
	private String extra;
	private String title;
	
	private byte priority;
	private byte level;
	private byte rank;
	private byte flags;
	private byte iconId; // the id of the icon
	private byte colorId; // the id of the color

	private int number; 
	private int kind; // kind of message, set by the constructor used
	private int id; // id, -1 if not set
	private int score; // score changed by adjustScore
	
	
	private boolean read; // is the message read
	
	{
		id = -1;
	}
}
