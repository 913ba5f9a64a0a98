/*
 * Records a first and last item index with a url, an id and a type that starts at 0.
 */
package unnamed;

public class PageLink {
	public int firstItem;
	public int lastItem;
	public String url;
	public String id;
	public int type = 0;

	public PageLink(int firstItem, int lastItem) {
		this.firstItem = firstItem;
		this.lastItem = lastItem;
	}
}
