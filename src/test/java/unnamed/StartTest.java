package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** First start shows the welcome screen, then the connection choice. */
public class StartTest {
	@Test
	public void firstStartOffersTcpHttpAndManual() throws Exception {
		Phone.start();
		Phone.waitScreen(49);
		Phone.command("Continue");
		Phone.waitScreen(42);
		String labels = Phone.labels(Phone.formOf(42));
		// Labels are joined with '|' after each one, so TCP, HTTP and Manual must be the last
		// three items.
		assertTrue(labels, labels.endsWith("|TCP|HTTP|Manual|"));
	}
}
