package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import chatserver.GatewayServer;

/** My Profile (910/3) paged with 9 / 3 and its form posted; mig33 Community (910/5) searched (GET), a link followed. */
public class WebPagesTest {
	@Test
	public void profileFormCommunitySearchAndLink() throws Exception {
		GatewayServer server = Phone.startServer();
		Phone.user(server, "amy", "6101");
		Phone.user(server, "bob", "6102");
		Phone.loginAs("amy", "pw");
		Phone.menu("My Profile");
		assertEquals("My Profile: amy Online 0 contacts, 0 photos, activated Name: Gender: About me: Show my mobile number Scrapbook",
				Phone.pageText());
		// The first item on the page is the profile picture, which must have been fetched.
		assertNotNull("the picture fetched (999)", ((RenderItem) HtmlPage.items.elementAt(0)).image);
		// 9 scrolls the page down and 3 takes it back to the top.
		Phone.press(Canvas.KEY_NUM9);
		assertTrue(Phone.pageTop() > 0);
		Phone.press(Canvas.KEY_NUM3);
		assertEquals(0, Phone.pageTop());

		Phone.pageFill(4, "Amy Lee"); // Name
		// One DOWN in the list chooses Female, as the profile shows at the end.
		Phone.pageChoose(6); // Gender: the list opens
		Phone.key(Canvas.DOWN);
		Phone.command("Select");
		Phone.pageFill(8, "Likes cricket"); // About me
		Phone.pageChoose(3); // Show my mobile number
		Phone.pageChoose(2); // Save: POST
		assertTrue(Phone.pageText().startsWith("My Profile: Your profile has been saved. amy Online"));
		Phone.menu("Close Window");
		Phone.waitScreen(10);

		Phone.menu("mig33 Community");
		Phone.pageText();
		// Searching for "am" finds amy only; bob does not match.
		Phone.pageFill(4, "am");
		Phone.pageChoose(2); // Find: GET community?q=am
		assertEquals("mig33 Community: Find people and rooms: People (1) amy (online) Chat rooms (0)", Phone.pageText());
		// Others see amy's mobile number because Show my mobile number was ticked above.
		Phone.pageChoose(7); // amy, as others see her
		assertEquals("amy: amy Online 0 contacts, 0 photos, activated Name: Amy Lee Gender: Female Mobile: 6101 About: "
				+ "Likes cricket Scrapbook", Phone.pageText());
	}
}
