package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The roster's rules: groups by title, contacts online first then by name; Collapse hides; selection skips hidden. */
public class ContactListRulesTest {
	Roster list;

	@Test
	public void orderCollapseAndSelection() throws Exception {
		ChatCanvas canvas = Phone.start();
		Phone.waitScreen(49);
		list = canvas.contactList;
		// Friends is inserted after Work but lists first, because groups sort by title.
		list.insertItem(new Message("Work", 2, false, 0), false, false);
		list.insertItem(new Message("Friends", 1, false, 0), false, false);
		add(10, "zed", 1, 1);
		add(11, "amy", 1, 99);
		add(12, "Bob", 1, 4);
		add(13, "carl", 1, 99);
		add(14, "eve", 2, 1);
		// Any presence other than 99 lists first. Each part is sorted by name ignoring case, so
		// amy, Bob, zed come first, then amy and carl.
		assertEquals("Friends: Bob(4) zed(1) amy(99) carl(99) Work: eve(1)", Phone.contacts(canvas));
		list.updateStatus(11, 1, -1, -1, -1); // 404: amy is online
		assertEquals("Friends: amy(1) Bob(4) zed(1) carl(99) Work: eve(1)", Phone.contacts(canvas));
		add(12, "Bob", 1, 4); // Bob again (402 of a contact listed): replaced, Friends still counts four (Collapse, Delete Group)
		assertEquals("Friends: amy(1) Bob(4) zed(1) carl(99) Work: eve(1)", Phone.contacts(canvas));
		// Row 0 is Chat Rooms, so Friends is item 1. A repeated contact must not raise its count.
		assertEquals(4, list.getItem(1).getMemberCount());

		list.setSelected(1);
		list.setItemState(true, 1); // Collapse Friends
		assertEquals("Friends+: Work: eve(1)", Phone.contacts(canvas));
		list.selectNext();
		assertEquals("Work", Phone.selected(canvas));
		list.selectPrevious();
		assertEquals("Friends", Phone.selected(canvas));
		add(15, "dan", 1, 1); // a contact added to a collapsed group opens it
		assertEquals("Friends: amy(1) Bob(4) dan(1) zed(1) carl(99) Work: eve(1)", Phone.contacts(canvas));

		// Row 7 is Work: Chat Rooms, Friends, five contacts, then Work.
		list.setSelected(7);
		list.setItemState(true, 7); // Collapse Work, the last group: the bottom is the group, then the top
		list.scrollToBottom();
		assertEquals("Work", Phone.selected(canvas));
		list.selectNext();
		// Moving next from the last row wraps to the top.
		assertEquals("Chat Rooms", Phone.selected(canvas));
	}

	/** A contact as MessageDispatcher makes it from 402. */
	void add(int id, String name, int group, int presence) {
		// As add fills them: 53 holds the id, 54 the group, 4 and 57 the name, 58 and 69 the
		// presence.
		Message m = new Message(null, 99, -1, 0);
		m.setProperty(53, "" + id);
		m.setProperty(54, "" + group);
		m.setProperty(4, name);
		m.setProperty(57, name);
		m.setProperty(58, "" + presence);
		m.setProperty(69, "" + presence);
		list.insertItem(m, false, false);
	}
}
