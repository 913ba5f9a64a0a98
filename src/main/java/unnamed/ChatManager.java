/*
 * Keeps the open chats as a strip of tabs drawn across the top of the screen. It tracks a small
 * visible window (firstVisible..lastVisible) and a selected index. Index -1 stands for a fixed
 * Contacts tab to the left of every chat, so the selection runs from -1 to size-1. addMessage and
 * updateStatus find or create the matching ChatView and mark tabs the user is not viewing as
 * dirty, raising the canvas busy count. Selecting a tab in upsertContact or moveSelection clears
 * the flag and lowers the count. paint draws the bar and the scroll arrows, then layoutEntries
 * places the tabs; methods lock this, the entries vector or both.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatManager {
	/**
	 * First visible item index
	 */
	private int firstVisible;
	/**
	 * Last visible item index
	 */
	private int lastVisible;
	/**
	 * Selected item index
	 */
	private int selected;
	/**
	 * Width of the tab bar
	 */
	public static int width = ChatCanvas.screenWidth;
	/**
	 * Row height of the tab bar
	 */
	public static int rowHeight = ChatCanvas.contentTop;
	/**
	 * Application canvas
	 */
	private ChatCanvas canvas;
	/**
	 * Contact roster
	 */
	private Roster roster;
	/**
	 * Entries
	 */
	private Vector entries;
	/**
	 * The open chats, a tab each.
	 */
	public ChatManager(ChatCanvas canvas,Roster roster) {
		// All three start at -1: nothing is selected beyond the Contacts tab, and no chat tab is
		// in the window yet.
		this.firstVisible=-1;
		this.lastVisible=-1;
		this.selected=-1;
		this.canvas=canvas;
		this.roster=roster;
		this.entries=new Vector();
	}
	/**
	 * Get selected item index
	 * @return
	 */
	public int getSelected(){
		return this.selected;
	}
	/**
	 * Get item
	 * @param index
	 * @return
	 */
	public ChatView getEntry(int index){
		return (ChatView)this.entries.elementAt(index);
	}
	/**
	 * Update status
	 */
	public void updateStatus(int contactId, int presence) {
		synchronized(this.entries){
		// Finds the tab whose contact id matches; tabs with id -1, which have no roster contact,
		// are never matched.
		int index=-1;
		for (int i = 0; i < this.entries.size(); i++) {
			if (((ChatView)this.entries.elementAt(i)).getId()!=-1&&((ChatView)this.entries.elementAt(i)).getId()== contactId) {
				index=i;
				break;
			}
		}
		// Acts only when the presence differs from the tab's stored status. Presence 1 reads
		// online, 3 busy and 4 away; any other value reads offline. The text goes in as an Info
		// line with colour 3.
		if (index!=-1&&((ChatView)this.entries.elementAt(index)).getStatus()!= presence) {
			((ChatView)this.entries.elementAt(index)).addMessage(3,"Info",(((ChatView)this.entries.elementAt(index)).getDisplayName()+(presence== 1?" is online":(presence== 3?" is busy":(presence== 4?" is away":" is offline")))).trim());
			// A tab is marked dirty only once, so each unseen tab adds at most one to the busy
			// count, however many updates arrive.
			if(this.getSelected()!=index&&!((ChatView)this.entries.elementAt(index)).isDirty()){
				((ChatView)this.entries.elementAt(index)).setDirty(true);
				this.canvas.beginBusy();
			}
			// Setting 2 equal to 1 enables the alert sound.
			if (ChatCanvas.loadSetting(2) == 1)
				AlertType.INFO.playSound(this.canvas.display);
		}
	}
}
	/**
	 * Remove selected item.
	 */
	public void removeSelected(){
		synchronized(this){
			synchronized(this.entries) {
				// With selection -1 (the Contacts tab) nothing is removed, and only the screen
				// code is refreshed.
				if(this.selected!=-1){
					this.entries.removeElementAt(this.selected);
					if(this.selected==this.lastVisible){ 
						// Shifts the window left when the removed tab was the last visible one and
						// that index is now past the end. Example: three tabs, first=1, last=2,
						// selected=2; after removal the size is 2, so selected=1, last=1 and
						// first=0.
						if((this.entries.size()<=0||this.lastVisible!=0) && this.lastVisible>this.entries.size()-1){
							// When the only tab is removed, selection and lastVisible drop to -1,
							// back on the Contacts tab.
							if(this.entries.size()==0&&this.lastVisible==0){
								this.selected-=1;
								this.lastVisible-=1;
							}else{
								this.selected-=1;
								this.lastVisible-=1;
								this.firstVisible-=1;
							}
						}
					}else if(this.selected==this.firstVisible){
						this.selected-=1;
						this.firstVisible-=1;
						this.lastVisible-=1;
					}
				}
			}// synchronized
			// Screen code 10 is used when the Contacts tab is selected, and 6 otherwise.
			ChatCanvas.currentScreen = this.getSelected() == -1 ? 10:6;
		}// synchronized
	}
	/**
	 * Insert or update a contact
	 * @param contact
	 * @param type
	 */
	public void upsertContact(Message contact, int type,int chatType) {
		synchronized(this){
		synchronized(this.entries){
			int index = -1;
			for (int i = 0; i < this.entries.size(); i++) {
				// A tab matches on either its username or its MSN username; the match also
				// receives the new contact message.
				if ((((ChatView)this.entries.elementAt(i)).getUsername()!=null
						&&((ChatView)this.entries.elementAt(i)).getUsername().equals(contact.getUsername()))||(((ChatView)this.entries.elementAt(i)).getMsnUsername()!=null&&((ChatView)this.entries.elementAt(i)).getMsnUsername().equals(contact.getMsnUsername()))) {
					index =i;
					((ChatView)this.entries.elementAt(i)).setMessage(contact);
					 break;
				}
			}
			if (index!=-1) {
				((ChatView)this.entries.elementAt(index)).setType(type);
				this.setSelected(index);
				// Opening a dirty tab clears its flag and lowers the busy count directly.
				// ChatCanvas.busy is cleared once the count reaches zero.
				if (((ChatView)this.entries.elementAt(index)).isDirty()) {
					((ChatView)this.entries.elementAt(index)).setDirty(false);
					this.canvas.busyCount--;
					if (this.canvas.busyCount <= 0)
						ChatCanvas.busy = false;
				}
			} else {
				// Insert a new one
				ChatView node =new ChatView(contact,type, null,chatType);
				this.entries.addElement(node);
				// A new tab goes at the end and becomes selected, with the window on the last two
				// entries. Example: after the add the size is 3, so first=1, last=2 and
				// selected=2. With one tab, first is -1, so the Contacts tab shows beside it.
				firstVisible = this.entries.size() - 2;
				lastVisible = this.entries.size() - 1;
				selected     = lastVisible;
				
			}
		}// synchronized
		// Runs after the entries lock is released but still under this lock.
		this.canvas.setCommandState(0);
		ChatCanvas.currentScreen = 6;
 }// synchronized
	}
	
	/**
	 * Make a chat the group chat.
	 * @param groupChatId
	 * @param username
	 */
	public void makeGroupChat(String groupChatId,String username) {
		synchronized (this) {
			int index = -1;
			// Looks the chat up by username. A null username converts the selected tab instead; if
			// that is -1, nothing changes.
			if (username != null) {
				for (int i = 0; i <this.entries.size(); i++) {
					if (username.equals(((ChatView)this.entries.elementAt(i)).getUsername())) {
						index = i;
						break;
					}
				}
			} else
				index=this.selected;
			if (index != -1) {
				ChatView node=(ChatView)this.entries.elementAt(index);
				// The group id becomes the label that addMessage matches group messages on. The
				// contact message is dropped and the chat type is set to 2.
				node.setLabel(groupChatId);
				node.setMessage(null);
				node.setChatType(2);
			}
		}
	}
	/**
	 * Add message
	 */
	public void addMessage(int colorId, int id, String body,int type,String subId,String sender,int chatType,String label) {
		synchronized(this){
			synchronized(this.entries){
				int index = -1;
				ChatView node=null;
				for (int i = 0; i < this.entries.size(); i++) {
					node = ((ChatView)this.entries.elementAt(i));
					// Types 1, 4, 6 and 5 each match subId against a different account field.
					// Group chat types 2 and 3 match on the label instead. The loop breaks on the
					// match, so node is left pointing at it.
					if (subId!= null&&type==1&&node.getUsername()!=null&&node.getUsername().equals(subId)) {
						index = i;
						break;
					} else if (subId != null&&type==4&&node.getMsnUsername()!=null&&node.getMsnUsername().equals(subId)) {
						index = i;
						break;
					} else if (subId != null&&type==6&&node.getYahooId()!=null&&node.getYahooId().equals(subId)) {
						index = i;
						break;
					} else if (subId != null&&type==5&&node.getAimUsername()!=null&&node.getAimUsername().equals(subId)) {
						index = i;
						break;
					} else if ((chatType==3||chatType==2)&&node.getLabel()!=null&&node.getLabel().equals(label)) {
						index = i;
						break;
					}
				}
				if (index != -1) {
					if(chatType==3||chatType==2){
						// In a group, a message whose sender equals the group label uses colour 3.
						// For type 2 it is shown under the name Group Chat.
						if(label.equals(sender))
							colorId=3;
						((ChatView)this.entries.elementAt(index)).addMessage(colorId,(colorId==3&&chatType==2?"Group Chat":sender),body.trim());
					}else{
						// A one-to-one message from the contact itself is labelled with the tab's
						// display name rather than the raw id.
						if(subId.equals(sender)) sender=node.getDisplayName();
						((ChatView)this.entries.elementAt(index)).addMessage(colorId,sender,body.trim());
					}
				} else {
					if(chatType==3||chatType==2){
						node=new ChatView(null,type,label,chatType);
						if(label.equals(sender))
							colorId=3;
					}else{
						// Unknown senders get a tab built from the roster entry when an id is
						// given. Otherwise a bare Message is built from subId, with property 57
						// also set to subId.
						if(id!=-1){
							node=new ChatView(this.roster.getItem(this.roster.indexOfContact(id)),type,null,chatType);
						}else{
							Message contact=new Message(subId,-1,-1,0);
							contact.setProperty(57,subId);
							node=new ChatView(contact,type,null,chatType);
						}
					}
					this.entries.addElement(node);
					index=this.entries.size()-1;
					// Widens the window to the new tab only while the window is a single position
					// wide.
					if(this.lastVisible==this.firstVisible)
					   this.lastVisible = index ;
						((ChatView)this.entries.elementAt(index)).addMessage(colorId, node.getDisplayName()!=null?node.getDisplayName():(colorId==3&&node.getChatType()==2?"Group Chat":label), body.trim());
						// Only a new chat of type 3 takes the selection and switches to screen 6;
						// other new tabs just become dirty below.
						if(chatType==3){
							this.setSelected(index);
							ChatCanvas.currentScreen = 6;
						}
				}
				// Works for both found and new tabs, since index is set in both branches.
				if(this.getSelected()!=index&&!((ChatView)this.entries.elementAt(index)).isDirty()){
					((ChatView)this.entries.elementAt(index)).setDirty(true);
					this.canvas.beginBusy();
				}
			}// synchronized
			if (ChatCanvas.loadSetting(2) == 1)
				AlertType.INFO.playSound(this.canvas.display);
	}
	}
	/**
	 * Paint
	 * @param g
	 */
	public void paint(Graphics g){
		synchronized (this) {
			synchronized (this.entries) {
				boolean hasPrevEvent = false;
				int[] rgb;
				// Background
				for (int i = 0; i < rowHeight - 1; i++) {
					rgb = interpolateColor(197, 218, 247, 243, 248,
							254, i, 0, rowHeight - 2);
					g.setColor(rgb[0], rgb[1], rgb[2]);
					g.drawLine(0, i, width, i);
				}
				g.setColor(59, 97, 156);
				g.drawLine(0, rowHeight - 1, width, rowHeight - 1);
				// Draw preceding entries animation
				if (this.firstVisible > -1) {
					for (int i = 0; i < this.firstVisible; i++) {
						if (((ChatView)this.entries.elementAt(i)).isDirty()) {
							hasPrevEvent = true;
							break;
						}
					}
					int y = rowHeight / 2 + 3;
					// Preceding entries arrow
					g.setColor(0, 0, 0);
					g.drawLine(1, y - 4, 5, y - 8);
					g.drawLine(5, y - 8, 5, y);
					g.drawLine(5, y, 1, y - 4);
					// Animation
					if (hasPrevEvent && this.canvas.cursorBlink) {
						g.setColor(255, 128, 0);
						g.drawLine(2, y - 4, 2, y - 4);
						g.drawLine(3, y - 5, 3, y - 3);
						g.drawLine(4, y - 6, 4, y - 2);
					}
				}
				// Draw following entries animation
				boolean hasNextEvent = false;
				// The right arrow appears only when tabs exist past lastVisible. It blinks when
				// one of those is dirty.
				if (this.lastVisible < this.entries.size() - 1) {
					for (int i = this.entries.size() - 1; i > this.lastVisible; i--) {
						if (((ChatView)this.entries.elementAt(i)).isDirty()) {
							hasNextEvent = true;
							break;
						}
					}
					int y = rowHeight / 2 + 3;
					// Following entries arrow
					g.setColor(0, 0, 0);
					g.drawLine(width - 2, y - 4, width - 6, y - 8);
					g.drawLine(width - 6, y - 8, width - 6, y);
					g.drawLine(width - 6, y, width - 2, y - 4);
					// Animation
					if (hasNextEvent && this.canvas.cursorBlink) {
						g.setColor(255, 128, 0);
						g.drawLine(width - 5, y - 6, width - 5, y - 2);
						g.drawLine(width - 4, y - 5, width - 4, y - 3);
						g.drawLine(width - 3, y - 4, width - 3, y - 4);
					}
				}
				// Entries
				this.layoutEntries(g);
			}// synchronized
		}// synchronized
		
	}
	/**
	 * Draw entry
	 * @param x
	 * @param i
	 * @param selected
	 * @param g
	 */
	public int drawEntry(int x ,int i, boolean selected,Graphics g) {
		// Example: width 176 gives (176-12)/2 = 82 pixels per tab.
		int entryWidth = (width - 12) / 2; // Width of entry
		int[] rgb;
		// Entry border
		g.setColor(59, 97, 156);
		// The left edge is a 45-degree slant from the bottom-left corner up to x+rowHeight-1. The
		// background rows below follow it, each starting at x+rowHeight+1-j.
		g.drawLine(x, rowHeight - 1, x + rowHeight - 1, 0);
		g.drawLine(x + rowHeight - 1, 0, x + entryWidth, 0);
		g.drawLine(x + entryWidth, 0, x + entryWidth, rowHeight - 1);
		// Top outside border
		g.setColor(255, 255, 255);
		g.drawLine(x + 2 , rowHeight - 2, x + rowHeight - 1, 1);
		g.drawLine(x + rowHeight - 1, 1, x + entryWidth - 1, 1);
		g.drawLine(x + entryWidth - 1, 2, x + entryWidth - 1, selected ? rowHeight - 1: rowHeight - 2);
		// Entry background
		for (int j = 2; j <= rowHeight - 2; j++) {
			if (selected) {
				rgb = interpolateColor(213, 230, 251, 142, 179,
						231, j, 3, rowHeight - 1);
			} else {
				// The selected tab uses a blue gradient. An unselected dirty tab alternates orange
				// with cursorBlink. The i bounds check keeps the -1 Contacts tab away from
				// elementAt.
				if (i < this.entries.size() && (i != -1) && ((ChatView)this.entries.elementAt(i)).isDirty() && this.canvas.cursorBlink) {
					rgb = interpolateColor(245, 194, 88, 255, 128, 0,
							j, 3, rowHeight - 2);
				} else {
					rgb = interpolateColor(228, 238, 252, 192, 216,
							249, j, 3, rowHeight - 2);
				}
			}
			g.setColor(rgb[0], rgb[1], rgb[2]);
			g.drawLine(x + rowHeight + 1 - j, j, x + entryWidth - 2, j);
		}
		// Bottom outside border
		if (selected) {
			g.setColor(142, 179, 231);
			g.drawLine(x + 2, rowHeight - 1, x + entryWidth - 1, rowHeight - 1);
			g.setColor(255, 255, 255);
			g.drawLine(x + 1, rowHeight - 1, x + 1, rowHeight - 1);
			g.drawLine(x + entryWidth - 1, rowHeight - 1, x + entryWidth - 1,
					rowHeight - 1);
		}
		g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN,Font.SIZE_SMALL));
		// Index -1 draws the Contacts tab. Type 2 shows Group Chat, type 3 its label, and any
		// other type the contact's display name.
		String senderName = "Contacts";
		if (i != -1) {
			if(((ChatView)this.entries.elementAt(i)).getChatType()==2){
				senderName = "Group Chat";
			}else if(((ChatView)this.entries.elementAt(i)).getChatType()==3){
			    senderName = ((ChatView)this.entries.elementAt(i)).getLabel(); // Group chat name
			}else{
			senderName = ((ChatView)this.entries.elementAt(i)).getDisplayName(); // Sender's
			}
		}
		// The name is cut to fit the width right of the slant, then centred in that area.
		senderName = ChatCanvas.truncateText(senderName, entryWidth - rowHeight, g);
		g.setColor(0, 0, 0);
		g.drawString(
				senderName,
				x+rowHeight + ((entryWidth - rowHeight) / 2 - (g
						.getFont().stringWidth(senderName) / 2)),
				2, Graphics.LEFT | Graphics.TOP);
		return entryWidth;
	}
	/**
	 * layout entries
	 * @param g
	 */
	private void layoutEntries(Graphics g) {
		// x ends at the left edge of lastVisible. Each tab steps right by its width minus half a
		// row, so neighbours overlap. Example: width 176 and rowHeight 20 give a step of 82-10 =
		// 72, so with first=1 and last=2, tab 2 sits at 80 and tab 1 at 8.
		int x=8,y=8;
		// Measure width of visible entries
		for (int i = this.firstVisible; i < this.lastVisible; i++) {
			x += (ChatManager.width - 12) / 2 - ChatManager.rowHeight / 2;
		}
		// Draw unselected entries
		for (int i = this.lastVisible; i >= this.firstVisible; i--) {
			if (i == this.selected) {
				y = x;
				x -= (ChatManager.width - 12) / 2 - ChatManager.rowHeight / 2;
			} else {
				x -= this.drawEntry(x, i, false,g) - ChatManager.rowHeight / 2;
			}
		}
		// Draw selected entry
		this.drawEntry(y, this.entries.size() == 0 ? -1: this.selected, true,g);
	}
	/**
	 * Set selected
	 */
	public void setSelected(int selected) {
		synchronized (this) {
			this.selected = selected;
			// Selecting a tab shows it with its left neighbour. Selecting -1 shows Contacts plus
			// tab 0 when any chat exists.
			if (selected != -1) {
				firstVisible = selected - 1;
				lastVisible = selected;
			} else {
				firstVisible = -1;
				lastVisible = (this.entries.size() > 0 ? selected + 1 : -1);
			}
		}
	}
	/**
	 * Interpolate
	 * @param r1
	 * @param g1
	 * @param b1
	 * @param r2
	 * @param g2
	 * @param b2
	 * @param x
	 * @param x1
	 * @param x2
	 * @return
	 */
	public static int[] interpolateColor(int r1, int g1, int b1, int r2,
			int g2, int b2, int x, int x1, int x2) {
		// Per-channel linear blend with integer division; x=x1 gives the first colour and x=x2 the
		// second. Example: red 197 to 243 over 0..18 at x=9 gives (197*9+243*9)/18 = 220. Equal x1
		// and x2 divide by zero.
		return new int[] { (r1 * (x2 - x) + r2 * (x - x1)) / (x2 - x1),
				(g1 * (x2 - x) + g2 * (x - x1)) / (x2 - x1),
				(b1 * (x2 - x) + b2 * (x - x1)) / (x2 - x1), };
	}
	/**
	 * Move selection 
	 * @param direction
	 */
	public void moveSelection(int direction) {
		synchronized (this) {
			// Direction 1 moves left and stops at -1, the Contacts tab. The window slides by one
			// once the selection passes its edge.
			if (direction == 1) {
				if (this.selected > -1) {
					this.selected--;
					if (this.selected < this.firstVisible) {
						this.firstVisible--;
						this.lastVisible--;
					}
				}
			} else if (direction == 2) {
				// Direction 2 moves right and stops at the last chat.
				if (this.selected < this.entries.size() - 1) {
					this.selected++;
					if (this.selected > this.lastVisible) {
						this.firstVisible++;
						this.lastVisible++;
					}
				}
			}
			// Landing on a chat clears its dirty flag through endBusy and shows screen 6. Contacts
			// shows screen 10.
			if (this.getSelected() == -1) {
				ChatCanvas.currentScreen = 10;
			} else {
				// Reset dirty flag
				if (((ChatView)this.entries.elementAt(this.getSelected())).isDirty()) {
					((ChatView)this.entries.elementAt(this.selected)).setDirty(false);
					this.canvas.endBusy();
				}
				ChatCanvas.currentScreen = 6;
			}
		}
	}
	
}
