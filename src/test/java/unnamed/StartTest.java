package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: first start shows the welcome screen, then the connection choice. */
public class StartTest {
	@Test
	public void firstStartOffersTcpHttpAndManual() throws Exception {
		ChatCanvas canvas = Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		StringBuffer labels = new StringBuffer();
		for (int i = 0; i < canvas.currentForm.getItemCount(); i++)
			if (canvas.currentForm.getItemLabel(i) != null)
				labels.append(canvas.currentForm.getItemLabel(i)).append('|');
		assertTrue(labels.toString(), labels.toString().endsWith("|TCP|HTTP|Manual|"));
	}
}
