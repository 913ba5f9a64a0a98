/*
 * Turns a page that arrives already split, one tag or one text run per entry of the static lines
 * vector, into a flat vector of positioned RenderItem objects, then draws, scrolls and navigates
 * them on a small screen. layout walks lines once, keeping a pen (x, y, width, height), the
 * current font and colour inside the Graphics, and centring and float state, and appends text,
 * image and form-control items while recording each focusable range as a PageLink in links. Image
 * URLs are queued in imageRefs; layout passes the first one to loader.sendNumber and onImageLoaded
 * stores each result and requests the next, reusing images whose URL repeats. paint draws the
 * items between scrollTop and scrollLimit one title line down, the scroll methods move that window
 * and selectedLink, and activate, confirmSelection and setFieldValue act on the selected link's
 * first item. Most page state is static, so constructing an HtmlPage resets data that other
 * classes read through the class.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runnable only for the one-second animation loop in run; layout and navigation run on the
 * caller's thread, locking the items vector and this object.
 */
public class HtmlPage implements Runnable{

	
	public final int MODE_OFF = 0;
	public final int MODE_ON = 1;
	public final int MODE_AUTO = 2;

	// item kinds: 1 text, 2 button, 3 checkbox, 4 input field, 5 image, 6 select list, 7 link text, 8 text area
	public static Vector items;
	/**
	 * Request built from the latest <form> tag; hidden inputs add parameters and each visible
	 * control adds its item index. It stays null on a page without a form, and controls are then
	 * laid out but not registered anywhere.
	 */
	public static HttpRequest form;
	
	/**
	 * Copied from ChatCanvas when this class is first initialised, so later changes to the
	 * ChatCanvas values are not seen here.
	 */
	public static int screenWidth = ChatCanvas.screenWidth;
	public static int screenHeight = ChatCanvas.screenHeight;

	/**
	 * Largest image width seen by layout; it drives horizontal scrolling, the right arrow, and
	 * whether one line is taken from the window for the arrow row.
	 */
	private static int maxContentWidth;
	/**
	 * Height of one text line including two pixels of gap; paint shifts all page content down by
	 * this much to leave room for the title bar.
	 */
	public int lineHeight;
	/**
	 * Width text may fill, the screen width less 13 pixels; for a 240-pixel screen this is 227.
	 */
	public static int contentWidth;
	/**
	 * Page step for scrollPageUp and scrollPageDown: the screen less the title and status lines.
	 */
	public static int viewHeight;
	public static int visibleRows;
	

	

	public static String title = "";
	/**
	 * Text drawn on the bottom line; paint sets it to "Go!" when a focused image is drawn and
	 * vertical scrolling clears it.
	 */
	public static String statusText;

	/**
	 * Visible window in page coordinates: paint skips items ending above scrollTop and stops at
	 * the first item starting below scrollLimit.
	 */
	public int scrollTop = 0;	// scroll window
	public int scrollLimit = 0;	// scroll window
	
	/**
	 * Horizontal offset subtracted from every item's left edge; it moves in steps of 20 and stays
	 * within 0 and maxContentWidth - contentWidth.
	 */
	public int scrollX = 0;
	

	public static Vector lines;	//raw input vector
	public static Vector links;	//reference link's position in the vector 'items', store the first and last item index
	
	
	/**
	 * Page height used as the lower scroll bound; it is updated at explicit breaks (</p>, <br>, a
	 * finished select, a text, password, submit or reset input), not by wrapped text.
	 */
	private int contentHeight = 0;
	private int bgColor = 0x00ffffff;
	/**
	 * Filled by onImageLoaded for a queue entry whose item index is -1, the entry made for a body
	 * background attribute.
	 */
	private Image bgImage;
	private boolean bgStretched = false;
	/**
	 * Each entry is a RecordSet with entry 1 holding the URL and entry 2 the item index; the queue
	 * order is the order images are requested, tracked by ChatCanvas.loadedImages.
	 */
	private Vector imageRefs;	// image url and target item index per image (-1 for the background)
	
	/**
	 * Default font of the shared measuring Graphics; it sets lineHeight and measures the pieces of
	 * over-long words.
	 */
	public static Font font = ChatCanvas.measureGraphics.getFont();
	/**
	 * Set to two fifths and three fifths of the view height; scrollUp and scrollDown move the
	 * selection without scrolling while the target link lies beyond these marks in the window.
	 */
	private static int upThreshold;
	private static int downThreshold;
	
	/**
	 * Index into links of the focused entry, or -1 when nothing is selected.
	 */
	public static int selectedLink;
	
	public static int lineSpacing;
	
	public static ValueList pageState;
	
	/**
	 * Base against which link hrefs and form actions are resolved through Utils.resolveUrl.
	 */
	public static String baseUrl;

	/**
	 * host is asked for repaints and text input; loader receives each image URL and item index
	 * through sendNumber.
	 */
	private ChatCanvas host;
	private MessageDispatcher loader;
	
	/**
	 * volatile so that run sees the null or replacement written by stopAnimation and
	 * startAnimation from another thread.
	 */
	private volatile Thread animThread = null;
	/**
	 * Index of the icon drawn by paint while animating; run cycles it through 46, 47, 48, 49 and
	 * back to 46.
	 */
	private int animFrame = 46;
	private boolean animating = false;

	
	/**
	 * Resets the static page state and derives sizes from the font. Both thresholds divide by 5
	 * before multiplying, so a 200-pixel view gives 200 / 5 * 3 = 120 and 200 / 5 * 2 = 80.
	 */
	public HtmlPage(ChatCanvas host, MessageDispatcher loader){
		this.host = host;
		this.loader = loader;
		lines = new Vector();
		links = new Vector();
		imageRefs = new Vector();
		lineHeight = font.getHeight() + 2;
		
		pageState = null;
		selectedLink = -1;
		form = null;
		
		items = new Vector();
		
		contentWidth = screenWidth - 11 - 2;
		viewHeight = screenHeight - 2 * lineHeight;

		lineSpacing = font.getHeight() + 2;
		downThreshold = (screenHeight - 2 * lineHeight) / 5 * 3;
		upThreshold = (screenHeight - 2 * lineHeight) / 5 * 2;
		// Rows of text that fit between the title bar and two bottom lines.
		visibleRows = (screenHeight - 3 * lineHeight) / lineSpacing;
		title = "";
	}
	
	/**
	 * Splits a tag line into tokens on spaces, joining pieces until the running quote count is
	 * even so a quoted value with spaces stays whole. For <input value="a b"> the pieces are
	 * input, value="a (one quote, held) and b" (two quotes, emitted), giving input and value="a
	 * b". A trailing piece left with an odd count is not added.
	 */
	public Vector parseAttributes(String attlist) {
		Vector tokens = new Vector(1);
		// normalize
		attlist = Utils.replace(attlist, "= ", "=");
		attlist = Utils.replace(attlist, "<", "");
		attlist = Utils.replace(attlist, "/>", ">");
		attlist = Utils.replace(attlist, ">", "");
		String s = "";
		int amt = 0;
		int pos = 1;
		String pair;
		// Fields are fetched by increasing position until splitField returns null.
		while ((pair = Utils.splitField(attlist, pos++, ' ', true)) != null) {
			amt += Utils.countQuotes(pair);
			if (s.length() > 0) {
				s = s + " " + pair;
			} else {
				s = pair;
			}
			// A token closes only when the total of quotes seen so far is even.
			if ((amt % 2) == 0) {
				tokens.addElement(s);
				s = "";
			}// end if ((amt%2) == 0)
		}
		return tokens;
	}
	
	
	
	

	
	/**
	 * Rebuilds items and appends to links and imageRefs from the lines vector, consuming it, then
	 * sets the scroll window and selection and asks the loader for the first image. Locks are
	 * taken in the order items then this, the same items-first order as onImageLoaded. Tags that
	 * open a structure end with continue; formatting tags and line breaks fall through the whole
	 * if chain.
	 */
	public void layout(Graphics g) throws Exception {
		synchronized(items){
			// Pen state: x is where the next item starts, width is the used width of the current
			// line counted from the left origin, y is the current line's top and height its
			// tallest item.
			int x = 2, y = 0, height = 0;
			boolean inSelect = false;
			int center = 0;
			PageLink link = null;
			maxContentWidth = 0;
			int imageWidth = 0;
			int imageHeight = 0;
			// floatRight is the bottom of a floating image and floatRightWidth its width plus both
			// margins; lines whose top is above floatRight start at floatRightWidth instead of the
			// origin.
			int floatRight = 0;
			int floatRightWidth = 0;
			bgColor = 0x00ffffff; // white
			
			
			// Counters start at zero while parsing; the real total and first position are set
			// after the loop.
			ChatCanvas.totalImages = 0;
			ChatCanvas.loadedImages = 0;

			items = new Vector();	
			String text = "";	
	
			String linkHref = null;
			String tagId = null;
			int tagType = 0;
			
			selectedLink = -1;
			
			form = null;
			ScrollList currentScroll = null;
			KeyValue option = null;
			
			
			int originLeft = 2;
			int width = originLeft;
			
			boolean inLink = false;
			

			WrapLabel currWrapLabel = null;

			
			
			// Text style lives in g's font and colour: the tags below change them and every text
			// item is measured with whatever font g holds at that moment.
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			int color = 0x00;
			// Set by <html> so the next tag-like line that reaches the skip check is dropped,
			// after which it clears.
			boolean bodyskip = false;
			boolean title_tag = false;	// also set inside a textarea, whose content is captured the same way
			// Holds only the last text line seen while capturing, since each line overwrites it.
			String capturedText = null;
			
		
			
			synchronized(this){
				for(int i=0; i< lines.size(); i++){
					String line = (String)lines.elementAt(i);
					// Each entry is released once read, so lines must be refilled before layout
					// can run again.
					lines.setElementAt(null, i);	// gc it
					
					line = line.trim();
					
					
					// Empty lines and document structure tags are handled first and skip all later
					// checks.
					if(line.length() == 0){
						continue;
					} else if(line.endsWith("</html>") || 
							  line.equals("</head>") || 
							  line.equals("</body>") ){
							  bodyskip = false;
							  continue;
					} else if(line.equals("<html>")){
						bodyskip = true;
						continue;
					} else if(line.equals("<title>")){
						title_tag = true;
						continue;
					} else if(line.equals("</title>")){
					
						// Title becomes the last captured line, or null if the title element held
						// no text.
						title = capturedText;
						capturedText = null;
						title_tag = false;
						continue;
					} else if(line.equals("</textarea>")){
					
						// The text area becomes one item at the left margin, maxLines rows tall;
						// its link and form index were registered at the opening tag with
						// items.size(), which matches this item's index when nothing was appended
						// in between.
						currWrapLabel.text = capturedText;
						capturedText = null;
						title_tag = false;
						if(currWrapLabel.hint == null)
							currWrapLabel.hint = currWrapLabel.name;
						items.addElement(createTextAreaItem(2, y, currWrapLabel.lineWidth, currWrapLabel.maxLines*lineSpacing, currWrapLabel));
						y += currWrapLabel.maxLines*lineSpacing;
						currWrapLabel = null;
						continue;
					 }

					
					// Style tags change g's font and fall through without continue; they are not
					// nested.
					if( line.equals("<b>") 	  ||
						line.equals("<strong>") ||
				   		line.equals("<em>") ) { 	// bold
				   			
			   			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
					}  else if(line.equals("<big>")){
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
					} else if(line.equals("<u>")) {	// underline
					
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, Font.SIZE_SMALL));
					} else if( line.equals("</u>")		||
							   line.equals("</i>")		||
							   line.equals("</b>")		||
							   line.equals("</big>") 	||
							   line.equals("</small>")  ||
							   line.equals("<small>")	||
							   line.equals("</strong>") ||
							   line.equals("</em>")     
							 ){
					
						// Every closing style tag, and <small>, resets to plain small black text,
						// so in <b><i>x</i>y</b> the word y is already plain.
						g.setColor(0x00000000);
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
					} else if(line.equals("<i>")) {
					
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_ITALIC, Font.SIZE_SMALL));
					} else if(line.equals("<center>")){
					
						center = 1;
						
					} else if(line.equals("</center>")){
						int xx;
						// Walks back over text and link items on the current row, shifting each
						// right by half the free width: with contentWidth 227 and width 127 each
						// moves 50 pixels.
						for(xx=items.size()-1; center != 0 &&
							                    xx >= 0 &&
							                    (((RenderItem)items.elementAt(xx)).kind == 1 || ((RenderItem)items.elementAt(xx)).kind == 7) &&
							                     ((RenderItem)items.elementAt(xx)).top == y;
							                     	xx--){
							
							
							((RenderItem)items.elementAt(xx)).centered = 1;
							((RenderItem)items.elementAt(xx)).left += (contentWidth - width)/2;
						
						}
						center = 0;
						
					} else if (line.equals("</form>")){
					
						continue;
					} else if(line.equals("</p>")){
						
						// A paragraph end starts a new line at the left origin below both the
						// current line and any floating image.
						x = originLeft;
						width = originLeft;
						// With y 40, height 14 and floatRight 80 the next line starts at 80; with
						// floatRight 0 it starts at 54.
						y = floatRight > 0 && floatRight > y + height ? floatRight : y + height;
						contentHeight = y;
						
						// The new line starts with the current font's height so a following line
						// break still advances.
						height = g.getFont().getHeight();
						
						imageHeight = 0;
						floatRight = 0;
						
					} else if(line.equals("</a>")){	// close link
						

						// Link styling is dropped but the font size kept, and the colour returns
						// to the one saved by the last <p>.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(color);
						
						
						// The link covers the items appended since its opening tag; if none were
						// appended, lastItem ends one below firstItem.
						link.lastItem = items.size()-1;
						links.addElement(link);
						link = null;
						linkHref = null;
						inLink = false;
					
					} else if(line.equals("</tag>")){	// close link
						

						// Same as </a> but for links opened by <tag>, which carry an id and a type
						// instead of a URL.
						g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, g.getFont().getSize()));
						g.setColor(color);
						
						
						link.lastItem = items.size()-1;
						links.addElement(link);
						link = null;
						tagId = null;
						tagType = 0;
						inLink = false;
					
					}else if(bodyskip){		//skip other tags if skip=true
						
					
						// Consumes the single tag skipped after <html>.
						bodyskip = false;
						continue;
					
					}else if(title_tag){
					
						// While capturing for a title or text area, any remaining line becomes the
						// captured text instead of page content.
						capturedText = line;
					} else if(line.equals("<br>")){
						
						// A line break still beside a floating image starts the next line to its
						// right.
						if(y + height < floatRight){
							
							x = floatRightWidth;
							width = floatRightWidth;
							
						}
						else {
						
							x = originLeft;
							width = originLeft;
						}
						
						y += height; 
						height = g.getFont().getHeight();
						
						contentHeight = y;
						
						
						
					} else if(line.startsWith("</")){	
						
						
						if(line.equals("</option>")){
						
						// The option collected since <option> joins the list; its label was set by
						// the text line that followed.
						currentScroll.items.addElement(option);
						option = null;
						continue;
						
						}
						else if(line.equals("</select>")){
							
						// The list becomes a single focusable item at the pen with its own link
						// and form index, followed by a line break.
						inSelect = false;
						currentScroll.resetToSelected();
						link = new PageLink(items.size(), items.size());
							links.addElement(link);
							
							if(form != null)
								form.addFieldIndex(items.size());
							
							items.addElement(createSelectItem(currentScroll,
								 x,
								 y,
								 currentScroll.width,
								 lineSpacing));
					
							currentScroll = null;
					
							width = originLeft;
							x = 0;
							y = y + lineSpacing;
							contentHeight = y;
							height = g.getFont().getHeight();
							imageHeight = 0;
							floatRight = 0;
							continue;
						
						}
						

					} else if(line.startsWith("<")){
					
					
					
					
						String atlist = ""; 	// get the attributes list ArrayList()
						Vector v = parseAttributes(line);
						// A text area defers its item until </textarea> and turns capture on so
						// its body text becomes the initial value.
						if(line.startsWith("<textarea")){
							currWrapLabel = new WrapLabel();
							title_tag = true;
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("name=")){
									// Values are cut out between the quotes: name="msg" gives
									// substring(6, length - 1), which is msg.
									currWrapLabel.name = atlist.substring(6, atlist.length()-1);
								
								} else if(atlist.toLowerCase().startsWith("rows=")){
								
									currWrapLabel.maxLines = Integer.parseInt(
											atlist.substring(6,atlist.length()-1));
									
								}  else if(atlist.toLowerCase().startsWith("cols=")){
									
									int colWidth = Integer.parseInt(
											atlist.substring(6,atlist.length()-1));
									// Only 5, 7 and 10 columns set a width; with contentWidth 227
									// they give 113, 168 and 223, and other values keep
									// WrapLabel's own lineWidth.
									if(colWidth == 5)
										currWrapLabel.lineWidth = contentWidth / 2;
									else if(colWidth == 7)
										currWrapLabel.lineWidth = contentWidth / 4 * 3;
									else if(colWidth == 10)
										currWrapLabel.lineWidth = contentWidth  - 4;
								} else if(atlist.toLowerCase().startsWith("alt=")){
								
									currWrapLabel.hint = atlist.substring(5,atlist.length()-1);
								}
							}
							
							// Registered now with the index the text area item will take when it
							// is appended.
							if(form != null)
								form.addFieldIndex(items.size());
							link = new PageLink(items.size(), items.size());
							links.addElement(link);
							
							continue;
						
						}
						
						
						

						 // Body attributes set the page background; the text colour starts again
						 // at black.
						 if(line.startsWith("<body")){

						 	bodyskip = false;
							color = 0;
							// get attributes
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("bgcolor=")){
								
									bgColor = Utils.parseColor(atlist.substring(9, atlist.length()-1));
								 
								}
								else if(atlist.toLowerCase().startsWith("background=")){
									
									// A background URL is queued with item index -1 so
									// onImageLoaded stores it in bgImage rather than on an item.
									RecordSet imgReference =  new RecordSet((short)999);
									imgReference.addEntry(new TypedValue((short)1, atlist.substring(12, atlist.length()-1)));//url of the image
									imgReference.addEntry(new TypedValue((short)2, -1));		// html items vector index
									imageRefs.addElement(imgReference);
									ChatCanvas.totalImages++;
								
								} else if(atlist.toLowerCase().equals("stretched")){
								
									bgStretched = true;
								}
							}
						 	continue;	

						} else if(line.startsWith("<p")){

							// The paragraph colour is kept in color so closing a link can restore
							// it; style="color:#f00" yields #f00 via substring(13, length - 1).
							color = 0x00;
							
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("style=\"color:")){
								
									color = Utils.parseColor(atlist.substring(13, atlist.length()-1));
								}
							}
							g.setColor(color);
							continue;
						} else if(line.startsWith("<a")){
					
							// Link text is drawn blue and underlined in the current size and
							// produces kind 7 items until the link closes.
							inLink = true;
						
							g.setColor(0x00,0x00,0xff);
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
							
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("href=")){
								
									linkHref = Utils.resolveUrl(atlist.substring(6, atlist.length()-1), baseUrl);
								}
							}
							
							
							// The link starts at the index of the next item and is only added to
							// links when </a> closes it.
							link = new PageLink(items.size(), items.size());
							link.url = linkHref;
							continue;
						} else if(line.startsWith("<tag")){
					
							inLink = true;
						
							g.setColor(0x00,0x00,0xff);
							g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_UNDERLINED, g.getFont().getSize()));
							
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("id=")){
								
									tagId = atlist.substring(4, atlist.length()-1);
								}else if(atlist.toLowerCase().startsWith("type=")){
								
									// type defaults to 0; activate returns an id for type 2 and
									// only the type for other non-zero values.
									tagType = Integer.parseInt(atlist.substring(6, atlist.length()-1));
								}
							}
							
							
							link = new PageLink(items.size(), items.size());
							link.type = tagType;
							link.id = tagId;
							continue;
						}  else if(line.startsWith("<img")){
							
							// Size and spacing default to 0; the pen's height is zeroed because
							// the image advances y itself.
							String imgUrl = "";
							boolean floating = false;
							int align = 0;
							int hspace = 0;
							int vspace = 0;
							height = 0;
							imageWidth = 0;
							imageHeight = 0;
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("src=")){
									imgUrl = atlist.substring(5,atlist.length()-1);
								} else if(!(center!=0) && atlist.toLowerCase().startsWith("style=\"float:")){	
									floating = true;
									if(atlist.toLowerCase().indexOf("right") != -1)
										align = 2;
								} else if(atlist.toLowerCase().startsWith("hspace=")){	
									hspace = Integer.parseInt(atlist.substring(8,atlist.length()-1));
								} 
								else if(atlist.toLowerCase().startsWith("vspace=")){	
									vspace = Integer.parseInt(atlist.substring(8,atlist.length()-1));
								} 
								else if(atlist.toLowerCase().startsWith("width=")){	
									imageWidth = Integer.parseInt(atlist.substring(7,atlist.length()-1));
								} 
								else if(atlist.toLowerCase().startsWith("height=")){	
									imageHeight = Integer.parseInt(atlist.substring(8,atlist.length()-1));
								} 
							}
							// When the image alone is wider than the current maximum, the maximum
							// becomes its width plus both horizontal margins.
							if(imageWidth > maxContentWidth)
								maxContentWidth = imageWidth + 2 * hspace;
							 
							
							// Queued with the index of the image item appended just below, so the
							// loaded picture lands on that item.
							RecordSet imgReference =  new RecordSet((short)999);
							imgReference.addEntry(new TypedValue((short)1, imgUrl));//url of the image
							imgReference.addEntry(new TypedValue((short)2, items.size()));		// html items vector index
							imageRefs.addElement(imgReference);
							
								
							// Three placements: wider than the content area goes on its own rows
							// at hspace, wider than half or centred goes on its own rows with its
							// alignment, and anything smaller may float beside text.
							if(imageWidth > contentWidth){
								
								items.addElement(createImageItem(null,
									hspace,
									y + vspace, 
									0,
									imageWidth,
									imageHeight));
								y = y +  imageHeight + 2 * vspace;
				
							} else if(imageWidth > contentWidth / 2 || center!= 0){
								items.addElement(createImageItem(null,
									hspace,
									y + vspace, 
									center != 0 ? 1 : align,
									imageWidth,
									imageHeight));
								
								y = y +  imageHeight + 2 * vspace;
							} else {
						
							
								items.addElement(createImageItem(null,
									hspace,
									y + vspace, 
									center != 0 ? 1 : align,
									imageWidth,
									imageHeight));
								
								
								// A floating image leaves y unchanged and moves the pen past it,
								// so following text runs beside it until its bottom.
								if(floating){
									// text flows beside the image until its bottom edge
									floatRight = y + imageHeight + 2 * vspace;
									
									// A 40-pixel image with hspace 3 reserves 46 pixels on the
									// left.
									floatRightWidth = imageWidth + 2 * hspace;
									x = floatRightWidth;
									width = floatRightWidth;									
								
								}
								else{
									y = y + imageHeight + 2 * vspace;
								}
							}
							
							
							// The final total is reset from the queue size after the loop.
							ChatCanvas.totalImages++;
							
							continue;
						
						} else if(line.startsWith("<form")){
							// The method defaults to get and is lower-cased; the action is
							// resolved against baseUrl before the request object is created.
							String method = "get";
							String action = "";
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("method=")){
									method = atlist.substring(8,atlist.length()-1).toLowerCase();
								} else if(atlist.toLowerCase().startsWith("action=")){	
									action = atlist.substring(8,atlist.length()-1);
									action = Utils.resolveUrl(action, baseUrl);
								}
							}
							form = new HttpRequest(method, action);
							continue;
						} else if(line.startsWith("<input")){
							String type = "";
							String name = "";
							String value ="";
							String alt = "";
							// size defaults to 5, the value mapped to half the content width.
							int size = 5;
							boolean check = false;
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("type=")){
									type = atlist.substring(6,atlist.length()-1);
								} else if(atlist.toLowerCase().startsWith("name=")){
									name = atlist.substring(6,atlist.length()-1);

								} else if(atlist.toLowerCase().startsWith("value=")){	
									value = atlist.substring(7,atlist.length()-1);
								} else if(atlist.toLowerCase().equals("checked")){	
									check = true;
								} else if(atlist.toLowerCase().startsWith("alt=")){	
									alt = atlist.substring(5,atlist.length()-1);
								} else if(atlist.toLowerCase().startsWith("size=")){	
									size = Integer.parseInt(atlist.substring(6,atlist.length()-1));
								}
							}

							if(type.length()==0){
								type = "text";
							}
							// Hidden inputs only add a name/value parameter to the open form and
							// create no item.
							if(type.equals("hidden")){
								
								if(form != null)
									form.addParam(new KeyValue(name, value));
								continue;
							}

							if(type.equals("text") || type.equals("password")){
							
								boolean masked = false;
								if(type.equals("password")){
									masked = true;
								}
								int fieldWidth;
								
								
								// Same width mapping as text areas except that any size other than
								// 5 or 7 gives the full width less 4.
								if(size == 5)
									fieldWidth = contentWidth / 2;
								else if(size == 7)
									fieldWidth = contentWidth / 4 * 3;
								else 
									fieldWidth = contentWidth  - 4;
								
								
								// Each field gets a one-item link so keypad navigation can reach
								// it.
								link = new PageLink(items.size(), items.size());
								links.addElement(link);
								
								if(form != null)
									form.addFieldIndex(items.size());						
								items.addElement(createInputItem(name,
									 value,
									 alt,
									 masked,
									 x,
									 y,
									 fieldWidth,
									 lineSpacing));
										
							} else if(type.equals("submit") || type.equals("reset") ){
						
							

								link = new PageLink(items.size(), items.size());
								if(type.equals("submit"))	// a reset button is drawn, but is no link: Continue on it would submit
									links.addElement(link);
								
								
								if(form != null)
									form.addFieldIndex(items.size());
								// A button is as wide as its label in the current font and one
								// line tall.
								items.addElement(createButtonItem(value,
									x,
									y,
									g.getFont().stringWidth(value),	 
									lineSpacing));

							} else {
								// A checkbox stays on the current line and other unknown input
								// types add nothing.
								if(type.equals("checkbox")){
							
								

									link = new PageLink(items.size(), items.size());
									links.addElement(link);
									
									
									if(form != null)
										form.addFieldIndex(items.size());
									items.addElement(createCheckBoxItem(name,
										 check,
										 x + 2,
										 y,
										12,
										 lineSpacing));
									// Text after the box starts at 18 pixels and the line is at
									// least 12 pixels tall, the box height.
									floatRightWidth = 12 + 6;
									x = floatRightWidth;
									width = floatRightWidth;
									height = g.getFont().getHeight() > 12 ? g.getFont().getHeight() : 12;
								
								}
								continue;
							}
							 

							// Text, password, submit and reset inputs end the line, moving y down
							// one line.
							x = originLeft;
							width = originLeft;
							
							y += lineSpacing;
							contentHeight = y;
							height = g.getFont().getHeight();
							continue;
					
						} else if(line.startsWith("<select")){

							// The list's width follows the size attribute like text inputs;
							// options fill currentScroll.items until </select>.
							inSelect = true;
							int selectWidth;
							int rows = 5;
							String selectName = "";
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("name=")){
									selectName = atlist.substring(6,atlist.length()-1);
								} else if(atlist.toLowerCase().startsWith("size=")){
									rows = Integer.parseInt(atlist.substring(6,atlist.length()-1));
								} 
							}
							
							
							
							if(rows == 5)
								selectWidth = contentWidth / 2;
							else if(rows == 7)
								selectWidth = contentWidth / 4 * 3;
							else 
								
								selectWidth = contentWidth  - 4;
							
							
							currentScroll = new ScrollList(selectName, 
									x,
									y,
									0,
									selectWidth,
									null);
							
			
							
							currentScroll.items = new Vector();
							continue;
					

						} else if(line.startsWith("<option")){

							String val = "";
							for(int xx=0; xx<v.size(); xx++){
								atlist = (String)v.elementAt(xx);
								if(atlist.toLowerCase().startsWith("value=")){
									val = atlist.substring(7,atlist.length()-1);
								} else if(atlist.toLowerCase().equals("selected")){
									// Marks the option as selected by the index it will take when
									// </option> appends it.
									currentScroll.selected = currentScroll.items.size();

								} 
							}

							// Only the value is known here; the key is set from the option's text
							// line.
							option = new KeyValue(null, val);
							continue;
					
							
						}
					} else if(!inSelect){ // text outside a select list

						// Numeric references such as &#233; become a single '*': "a&#233;b" gives
						// "a*b". Without a following ';' the loop stops and the rest is kept as
						// written.
						if(line.indexOf('&') >= 0){
						// replace numeric character references with '*'
							int refStart;
								
							while((refStart = line.indexOf("&#")) != -1){	
							
								int refEnd = refStart;
								int len = line.length();
									
								for(int xx=refStart; xx < len; xx++){
									if(line.charAt(xx) == ';'){
										refEnd = xx;
										break;
									} 
								}
								if(refEnd == refStart) break;
								
								line = line.substring(0, refStart) + "*" + line.substring(refEnd + 1);
								
							}
							
							line = Utils.replace(line, "&copy;","(c)");
							line = Utils.replace(line, "&amp;","&");
							line = Utils.replace(line, "&lt;","<");
							line = Utils.replace(line, "&gt;",">");
							line = Utils.replace(line, "&nbsp;"," ");		

						}				
					   	
						
						// cut collects the words of this run; once the last word is added the
						// words are placed and the loop ends.
						Vector cut = new Vector();
						int len = line.length();
						
						int pos = 0;
						int spacePos = 0;
						while(true){
							// A space after pos ends one word; when none remains the final word is
							// added and layout of the run begins.
							if((spacePos = line.indexOf(" ", pos)) > 0){
								
								cut.addElement(line.substring(pos, spacePos));
							
							} else {if(spacePos != 0) {
								
								if(spacePos == -1 && pos >= 0)
									cut.addElement(line.substring(pos, len));
									
								// The line's height grows to at least the current font height.
								int h = g.getFont().getHeight();
								height = height > h ? height : h;
								
								
								
								for(int xx=0; xx < cut.size(); xx++){
								
									int strWidth = g.getFont().stringWidth(cut.elementAt(xx).toString());
									
									
									
									// A word that fits after a space joins the pending text: with
									// contentWidth 227, width 200, a 3-pixel space and a 20-pixel
									// word, 23 is at most 27, so it fits.
									if(text.length() > 0 && g.getFont().stringWidth(" ") + strWidth <= contentWidth - width){
							
										text = text.concat(" " + cut.elementAt(xx));
										width += g.getFont().stringWidth(" ") + strWidth ;
								
									} else if(text.length() == 0 && 
											g.getFont().stringWidth(cut.elementAt(xx).toString()) <= contentWidth - width){
								
								
										text = cut.elementAt(xx).toString();
										width += strWidth;
									} 
									else if(g.getFont().stringWidth(cut.elementAt(xx).toString()) > contentWidth - floatRightWidth){
								
										// word wider than the line: break it over several lines
										int z = 0;
										String wp = cut.elementAt(xx).toString();
										
										while(true){
									
											z = 0;
											// z counts how many characters still fit, measured
											// with the page's default font together with any
											// pending text.
											while(true){
												if(wp.length() < z + 1)
													break;

												if(text.length() > 0 && font.stringWidth(text + " " + wp.substring(0,z+1)) 
													<= contentWidth - floatRightWidth)
													z++;
												else if(text.length() == 0 && font.stringWidth(wp.substring(0,z+1))
													<= contentWidth - floatRightWidth){
													z++;
												}
												else break;
						
											
											}
											
											

											// Emits the pending text plus the fitting prefix as
											// one item on the current row.
											if(text.length() > 0)
												items.addElement(createTextItem((new String(text + " " + wp.substring(0,z))), 
													g, 
													x, 
													y, 
													0,
													g.getFont().getSize(),
													inLink ? 7 : 1));
											else
												items.addElement(createTextItem((new String(wp.substring(0,z))), 
													g, 
													x, 
													y, 
													0,
													g.getFont().getSize(),
													inLink ? 7 : 1));
											
											
											// The remainder moves to a new line, beside a float if
											// one is still active; the loop repeats until the
											// remainder fits.
											text = "";
											wp = wp.substring(z, wp.length());
											
											y += height;
											
											height = g.getFont().getHeight();
											if(y < floatRight){
												x = floatRightWidth;
												width = g.getFont().stringWidth(wp) + floatRightWidth;
											} else{
												x = originLeft;
												width = g.getFont().stringWidth(wp) + originLeft;
												
												floatRightWidth = 0;
												imageHeight = 0;
											}
								
										
										
								
											if(font.stringWidth(wp) <= contentWidth - floatRightWidth) break;
									
										}
										// The final remainder becomes pending text and is placed
										// by the end-of-run check below.
										text = wp;
										
									} else {
										// A word that does not fit ends the line: pending text is
										// emitted first, which cannot happen for the first word
										// since text is empty at the start of a run.
										if(xx != 0){
										
												
											
											items.addElement(createTextItem(text, 
												g, 
												x, 
												y, 
												0,
												g.getFont().getSize(),
												inLink ? 7 : 1));
												
											// Extends an open href link so it covers the item just
											// emitted.
											if(linkHref != null)
												link.lastItem = items.size() - 1;
											
											
											
										}
										
								// center the finished line
										for(int cc=items.size()-1; center != 0 &&
								                    			   cc >= 0 &&
								                    			  (((RenderItem)items.elementAt(cc)).kind == 1 || ((RenderItem)items.elementAt(cc)).kind == 7) &&
								                   				   ((RenderItem)items.elementAt(cc)).top == y;
								                    					cc--){
								
								
											((RenderItem)items.elementAt(cc)).centered = 1;
											((RenderItem)items.elementAt(cc)).left += (contentWidth - width)/2;
							
										}
// start a new line
										text = cut.elementAt(xx).toString();
										// Starts the next line with the word that did not fit as
										// its pending text.
										y += height;
										height = g.getFont().getHeight();
										
										// The new line starts beside the float while it lasts;
										// once below it, the float is forgotten.
										if(y < floatRight){
											x = floatRightWidth;
											width = strWidth + floatRightWidth;
										} else{
											x = originLeft;
											width = strWidth + originLeft;
											floatRightWidth = 0;
											imageHeight = 0;
										}
									}
									
								// After the last word the pending text is emitted and x moves past
								// it plus a space, so the next run, for example after </b>,
								// continues on the same line.
								if(!(text == null || text.length() == 0) && xx == cut.size()-1)
										{
											items.addElement(createTextItem(text, 
												g, 
												x, 
												y, 
												0,
												g.getFont().getSize(),
												inLink ? 7 : 1));
											width += g.getFont().stringWidth(" ");
											x = width;

											text = "";
											if(linkHref != null)
												link.lastItem = items.size() - 1;
								
										}
									}
								
								// Only this branch leaves the loop, after the final word has been
								// placed.
								break;
							}
							cut.addElement(" ");	// leading space
							}
											
						// The next search starts just after the space found.
						pos = spacePos+1;
						}		// end while
					} else {
						// text inside a select list is the option's label
						option.key = line;
					}
				
				}// end for
				
			
				// Sets only the window's lower edge; a wide page loses one more line to the
				// horizontal arrow row.
				if(maxContentWidth > contentWidth){
					scrollLimit = screenHeight - 3 * lineHeight;
				
				} else {
					scrollLimit = screenHeight - 2 * lineHeight;
				}
					
				
				// set the first link as selected
				if(links.size() > 0){ 
						
					// The first registered link gets focus.
					selectedLink = 0;
				
				}
					
				if(imageRefs.size() > 0){
					
					// loadedImages is a one-based position in the queue; 1 marks the first entry
					// as requested.
					ChatCanvas.totalImages = imageRefs.size();
					
					ChatCanvas.loadedImages = 1;
					
				}
				if(imageRefs.size() > 0){
					
					// Requests the first queued image; later requests come from onImageLoaded.
					loader.sendNumber(((RecordSet)imageRefs.elementAt(ChatCanvas.loadedImages -1)).getStringEntry((short)1),
							((RecordSet)imageRefs.elementAt(ChatCanvas.loadedImages -1)).getIntEntry((short)2).intValue());
				}
			} //end for
		} //end synchronized
  	}

	/**
	 * Builds a text or link item whose box spans the text width and the current font height at (x,
	 * y).
	 */
	public RenderItem createTextItem(String text, Graphics g, int x, int y, int center, 
							int fontSize, int kind){
		RenderItem item = new RenderItem();


		item.kind = kind;

		
		item.centered = center;


		item.linkLabel = new LinkLabel(g, text);



		item.left = x;
		item.top = y;
		item.right = item.left + g.getFont().stringWidth(text);
		item.bottom = item.top + g.getFont().getHeight();
		return item;
	}
	
	
	/**
	 * With center 1 the image is centred in the content width, so a 100-pixel image with
	 * contentWidth 227 starts at 113 - 50 = 63; other values use x. The picture is attached later.
	 */
	public RenderItem createImageItem(Image img, int x, int y, int center, int imgWidth, int imgHeight){
		RenderItem item = new RenderItem();
		item.kind = 5;
		
		item.centered = center;
		if(center == 1)
			item.left = contentWidth / 2 - imgWidth / 2;
		else
			item.left = x;
		item.top = y;
		item.right = item.left + imgWidth;
		item.bottom = y + imgHeight;
			
		item.image = img;
		
		return item;
	}
	
	
	/**
	 * Builds an input field item with a w by h box at (x, y).
	 */
	public RenderItem createInputItem(String name, String value, String alt, boolean masked,
							int x, int y, int w, int h){
		RenderItem item = new RenderItem();
		item.inputField = new InputField(name, value, alt, masked);
		
		item.kind = 4;

		item.left = x;
		item.top = y;

		item.right = x+w;
		item.bottom = y+h;
		
		return item;
	}
	
	
	/**
	 * Wraps a finished option list as a one-line item of width w.
	 */
	public RenderItem createSelectItem(ScrollList scrollList, 
							int x, int y, int w, int h){
		RenderItem item = new RenderItem();
		item.scrollList = scrollList;
		item.kind = 6;


		item.left = x;
		item.top = y;

		item.right = x + w;
		item.bottom = y + h;
		
		return item;
	}
	

	/**
	 * Builds a button item labelled with the input's value.
	 */
	public RenderItem createButtonItem(String label,
							int x, int y, int w, int h){
		RenderItem item = new RenderItem();
		item.goButton = new GoButton(label);
		item.kind = 2;
		
		
		item.left = x;
		item.top = y;

		item.right = item.left + w;
		item.bottom = item.top + h;
		
		return item;
	}
	
	
	/**
	 * Builds a text area item whose box holds the WrapLabel's rows.
	 */
	public RenderItem createTextAreaItem(int x, int y, int w, int h, WrapLabel label){
		RenderItem item = new RenderItem();
		item.wrapLabel = label;
		item.kind = 8;
		
		
		item.left = x;
		item.top = y;

		item.right = item.left + w;
		item.bottom = item.top + h;
		
		return item;
	}
	
	
	/**
	 * Builds a checkbox item with a fixed-size box.
	 */
	public RenderItem createCheckBoxItem(String title,
							boolean checked,
							int x, int y, int w, int h){
		RenderItem item = new RenderItem();
		item.checkBox = new CheckBox(title, checked);
		item.kind = 3;
		
		
		item.left = x;
		item.top = y;

		item.right = item.left + w;
		item.bottom = item.top + h;
		
		return item;
	}
	

	
	
	
	/**
	 * Stores one image result and then walks the queue, reusing earlier images with the same URL
	 * and requesting the next unseen one. Null data still counts as done, so the queue moves on.
	 * With URLs a, b, a, the third entry copies the picture from the first without a request.
	 */
	public void onImageLoaded(byte[] imgData, int htmlItemIndex, int code){
		
		if(imageRefs.size() <= 0) return;
			
		synchronized(items){
			

			Image img = null;
			
			if(imgData != null){
				img = Image.createImage(imgData, 0, imgData.length);
				
				if(htmlItemIndex != -1)
					((RenderItem)items.elementAt(htmlItemIndex)).image = img;
				else {
					
					bgImage = img;
				
				}
			}
			// After the increment, loadedImages - 1 is the queue index of the next entry to
			// resolve.
			ChatCanvas.loadedImages++;
				
			img = null;	// reset the img = null
			
			// Stops once every queued entry has been resolved.
			while(ChatCanvas.loadedImages <= ChatCanvas.totalImages){
				
			
				String imgUrl = ((RecordSet)imageRefs.elementAt(ChatCanvas.loadedImages-1)).getStringEntry((short)1);
				int itemIndex = ((RecordSet)imageRefs.elementAt(ChatCanvas.loadedImages-1)).getIntEntry((short)2).intValue();
	

				// reuse an image already loaded from the same url
				for(int i=0; i<=ChatCanvas.loadedImages-1; i++){
				
					// Searches from the start, including the entry itself, so the earliest entry
					// with this URL supplies the image; if that entry has no picture the image is
					// requested.
					if(!((RecordSet)imageRefs.elementAt(i)).getStringEntry((short)1).equals(imgUrl))
						continue;
					
					int cachedItemIndex = ((RecordSet)imageRefs.elementAt(i)).getIntEntry((short)2).intValue();


					if(cachedItemIndex != -1)
						img = ((RenderItem)items.elementAt(cachedItemIndex)).image;
					else {
						img = bgImage;
					}
					break;

				}
				

				// A reused picture is attached at once and the walk continues with the next entry.
				if(img != null){

					((RenderItem)items.elementAt(itemIndex)).image = img;
					ChatCanvas.loadedImages++;
					
				}
				else {
				
					
					// Requests the image and leaves; the next result arrives through another call
					// to this method.
					loader.sendNumber(((RecordSet)imageRefs.elementAt(ChatCanvas.loadedImages -1)).getStringEntry((short)1),
							((RecordSet)imageRefs.elementAt(ChatCanvas.loadedImages -1)).getIntEntry((short)2).intValue());
					

						break;
				}
			}
			
		}
		
	}
	
	//-------------------

	public boolean paint(Graphics g){

		// Draws the background, the items in the window, overlays and arrows, and returns true
		// when any item of the selected link was reached, even one above the window.
		int firstIdx = -1;
		int lastIdx = -1;
		
		boolean linkShown = false;
		
		int scroll;
		scroll = 0;

		// Clears the whole screen with the page background colour first.
		g.setColor(bgColor);
		g.fillRect(0, 0, screenWidth, screenHeight);
		
		
		if (bgImage != null){
			// The background image is stretched to the screen or centred on the content area.
			if(bgStretched)
				g.drawImage(Utils.scaleImage(bgImage, screenWidth, screenHeight),0,0,Graphics.LEFT|Graphics.TOP);
			
			else
				g.drawImage(bgImage, contentWidth/2, screenHeight/2, Graphics.VCENTER | Graphics.HCENTER);
			}


		if(selectedLink != -1){
			firstIdx = ((PageLink)links.elementAt(selectedLink)).firstItem;
			lastIdx = ((PageLink)links.elementAt(selectedLink)).lastItem;
		
		}

		for(int i=0; i <= items.size()-1; i++){

			
			RenderItem item = (RenderItem)items.elementAt(i);
			
			// Items are appended in increasing top order, so the first item below the window ends
			// drawing.
			if(item.top > scrollLimit)	break;

			boolean focused = selectedLink == -1 ? false : i >= firstIdx && i <= lastIdx;

			if(focused)
				linkShown = true;

			if(item.bottom < scrollTop) continue;

	

			if(item.kind == 1  || item.kind == 7){

				// Page coordinates become screen coordinates by subtracting the scroll offsets and
				// adding the title line: top 300 with scrollTop 260 and lineHeight 16 draws at 56.
				item.linkLabel.paint(g, item.left - scrollX, item.top - scrollTop + lineHeight, focused);

			} else if(item.kind == 5){
				
				if(item.image != null){
				
					
					g.drawImage(item.image, 
								item.left - scrollX, 
								item.top - scrollTop + lineHeight, 
								Graphics.LEFT | Graphics.TOP);
					if(focused){
						g.setColor(0xfbca6a);
						g.drawRect(item.left - scrollX,
								   item.top - scrollTop + lineHeight + 1,
								   item.right - item.left,
								   item.bottom - item.top - 2);
						
						// A focused image puts a prompt on the status line.
						statusText = "Go!";
					}
				}

				else {
				
					// placeholder icon while the image is missing
					g.drawRGB(ChatCanvas.loadedImages < ChatCanvas.totalImages ? ChatCanvas.getCachedIcon(41) : ChatCanvas.getCachedIcon(45), 
								0, 12,
								item.left + (item.right - item.left) / 2 - scrollX,
								item.top + (item.bottom - item.top) / 2 - scrollTop + lineHeight,
								12, 12, true);
				}

			} else if(item.kind == 4){

			
				item.inputField.paint(g,
										  item.left - scrollX, 
										  item.top - scrollTop + lineHeight, 
										  item.right - scrollX, 
										  item.bottom - scrollTop + lineHeight,
										  focused);
			
								  
			} else if(item.kind == 2){

			
				item.goButton.paint(g, 
									item.left - scrollX, 
									item.top - scrollTop + lineHeight, 
									item.right - scrollX, 
									item.bottom - scrollTop + lineHeight,
									focused);
				
			} else if(item.kind == 6){
				item.scrollList.drawItem(g, 
										 item.left - scrollX, 
										 item.top - scrollTop + lineHeight, 
										 item.right - scrollX, 
										 item.bottom - scrollTop + lineHeight,
										 focused);
			} else if(item.kind == 8){

			
					item.wrapLabel.draw(g,
										item.left - scrollX, 
										item.top - scrollTop + lineHeight, 
										item.right - scrollX, 
										item.bottom - scrollTop + lineHeight, 
										focused);
												
			} else if(item.kind == 3){

			
				item.checkBox.paint(g, 
									item.left - scrollX, 
									item.top - scrollTop + lineHeight, 
									focused);
								  
			}
		}
		
		
		

	
		

		// The current animation frame is drawn at the right edge of the content area above the
		// bottom lines.
		if(animating){
		int yy = ChatCanvas.screenHeight - 2 * lineHeight;
		g.drawRGB(ChatCanvas.getCachedIcon(animFrame),0,12,contentWidth, yy ,12,12,true);
		}
		

		Utils.drawTitleBar(g,  title, lineHeight, true);
		
		if(statusText != null)
			g.drawString(ChatCanvas.truncateText(statusText, screenWidth - lineHeight, g), 2, screenHeight - lineHeight, Graphics.TOP | Graphics.LEFT);
		
		

		// In busy mode the selected option list draws its open form on top of the page.
		if(ChatCanvas.busyMode)
			((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem)).scrollList.paint(g);

		// Up and down arrows show when content lies above scrollTop or below scrollLimit.
		if(scrollTop > 0){

			ChatCanvas.drawUpArrow(g, screenWidth - lineHeight / 2, lineHeight + 4);
		}
		if(scrollLimit < contentHeight){

			
			ChatCanvas.drawDownArrow(g, screenWidth - lineHeight / 2, screenHeight - 2 * lineHeight);

		}
			
		if(scrollX > 0){
			
			ChatCanvas.drawLeftArrow(g, 2, screenHeight - 2 * lineHeight + 6);
		
		}
		// The right arrow shows while content remains to the right of the window.
		if(maxContentWidth > contentWidth && (maxContentWidth - scrollX - contentWidth) > 0){
			

			ChatCanvas.drawRightArrow(g, screenWidth - lineHeight, screenHeight - 2 * lineHeight +6 );
		}
		
		return linkShown;
	}

	/**
	 * Acts on the selected link's first item. Links and images return {type, url or id, null}, for
	 * example {"2", "x", null} for a type 2 tag with id x; a button returns the form's request;
	 * other controls change state and return null.
	 */
	public String[] activate(){
		synchronized(this){
			RenderItem item = (RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem);
			if(item.kind == 7 ||
			   item.kind == 5){
			   	
				String[] action = new String[3];
				if(((PageLink)HtmlPage.links.elementAt(selectedLink)).type == 0){
					action[0] = "0";
				
					action[1] = ((PageLink)HtmlPage.links.elementAt(selectedLink)).url;
				} else if(((PageLink)HtmlPage.links.elementAt(selectedLink)).type == 2){
					
					
					action[0] = "2";
					action[1] = ((PageLink)HtmlPage.links.elementAt(selectedLink)).id;
					
					
				} else{
					action[0] = ((PageLink)HtmlPage.links.elementAt(selectedLink)).type + "";
				}
				return action;
			} else if(item.kind == 2){

					// Any button builds the form's request.
					return form.buildRequest();
			} else if(item.kind == 6){
			
				// Busy mode makes scrollUp and scrollDown move inside this list instead of the
				// page.
				ChatCanvas.busyMode = true;
			} else if(item.kind == 3){
				item.checkBox.checked = !item.checkBox.checked;
			} else if(item.kind == 4){
				// Sets the pending action and opens the host's text input with the field's label
				// and current value.
				ChatCanvas.pendingAction = 47;
				host.showTextInput(item.inputField.displayName, item.inputField.value, 320, TextField.ANY);

				
			} else if(item.kind == 8){
				// Text areas open the same input using their hint and current text.
				ChatCanvas.pendingAction = 47;
				host.showTextInput(item.wrapLabel.hint, item.wrapLabel.text, 320, TextField.ANY);
			}
		}
		return null;
	}
	
	/**
	 * Passes the confirm key to the selected option list; other items ignore it.
	 */
	public void confirmSelection(){
		synchronized(this){
			RenderItem item = (RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem);
			if(item.kind == 6){
				item.scrollList.confirmSelection();
			}
		}
	}
	
	
	
	/**
	 * Writes entered text into the selected input field or text area; other kinds are left
	 * unchanged.
	 */
	public void setFieldValue(String val){
		synchronized(this){
			RenderItem item = (RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem);
			if(item.kind == 4){
				item.inputField.value =  val;
			
			} else if(item.kind == 8){
				item.wrapLabel.text = val;
			}
		}
	}


	/**
	 * Moves the window up one page, then selects the first link from index 1 whose row starts
	 * below the new scrollTop if it lies inside the window, or the link before it otherwise.
	 */
	public void scrollPageUp(){
			// busy mode check
		synchronized(this){
			if(ChatCanvas.busyMode)	{
				return;
				}

				
			else if(scrollTop == 0)	{	//already at the top
			
				return;
			}
			
			// With viewHeight 200 and scrollTop 500, the window becomes 300 to 500.
			if(scrollTop - viewHeight > 0){
				scrollLimit = scrollTop;
				scrollTop = scrollTop - viewHeight;
			} else {
	
				scrollTop = 0;
				// Near the top the window resets to the first page, or to the whole page when it
				// is shorter.
				scrollLimit = contentHeight > viewHeight ? viewHeight : contentHeight;
			}
			
			int nextLink = 0;
			boolean selChanged = false;

			// With link tops 10, 50, 120 and 300, scrollTop 100 and scrollLimit 280, link 1 is
			// skipped at 50 and link 2 at 120 is selected.
			for(int i=0;i + 1 <= links.size()-1; i++){
				PageLink lk = (PageLink)links.elementAt(i+1);
				
				nextLink = i;
				int top = ((RenderItem)items.elementAt(lk.firstItem)).top;
				
				if(top <= scrollTop) continue;
				
				if(top < scrollLimit) {
				
					nextLink = i+1;
					selChanged = true;
				}
				break;
			}

			// Whenever any link exists the result replaces the selection, so link 0 is chosen when
			// no later link starts below scrollTop.
			if(selChanged || links.size() > 0)
				selectedLink = nextLink;
		}
	}

	/**
	 * Moves the window down one page and picks the selection the same way as scrollPageUp.
	 */
	public void scrollPageDown(){
			// busy mode check
		synchronized(this){
			if(ChatCanvas.busyMode)	{
				return;
			}
			
			
			else if(scrollLimit == contentHeight) {	//already at the end
				
				return;
			}
			
			
			// With scrollLimit 400, viewHeight 200 and contentHeight 500, the page end is passed,
			// so the window becomes 300 to 500.
			if(scrollLimit + viewHeight <= contentHeight){
				scrollTop = scrollLimit;
				scrollLimit = scrollLimit + viewHeight;
			} else{
			
				scrollLimit = contentHeight;
				scrollTop = contentHeight <= viewHeight ? 0 : contentHeight - viewHeight;
			}
			
			int nextLink = 0;
			boolean selChanged = false;

			for(int i=0;i + 1 <= links.size()-1; i++){
				PageLink lk = (PageLink)links.elementAt(i+1);
				
				nextLink = i;
				int top = ((RenderItem)items.elementAt(lk.firstItem)).top;
				
				if(top <= scrollTop) continue;
				
				if(top < scrollLimit) {
				
					nextLink = i+1;
					selChanged = true;
				}
				break;
			}

			if(selChanged || links.size() > 0)
				selectedLink = nextLink;
		}
			
	}
	
	
	

	/**
	 * Moves focus to the next link on a different row when that row sits above the down threshold;
	 * otherwise scrolls 20 pixels. In busy mode the key moves within the open list.
	 */
	public void scrollDown(){
			// busy mode check
		synchronized(this){
			// if in busy mode, move down the list 
			if(ChatCanvas.busyMode)	{
				
				((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem)).scrollList.moveDown();
				
				return;
			
			}
	
			
			if(selectedLink != -1 && selectedLink < links.size()-1){


				boolean selChanged = false;
				int i = selectedLink;
				
				int y0 = ((RenderItem)items.elementAt(((PageLink)links.elementAt(i)).firstItem)).top;
								
				int top = 0;
				
				// Links sharing the current row's top are skipped; i ends on the first link of a
				// lower row.
				for(;i + 1 <= links.size()-1;){
					PageLink lk = (PageLink)links.elementAt(i+1);
					top = ((RenderItem)items.elementAt(lk.firstItem)).top;
					
					
					if(top != y0) {
						i++;
						selChanged = true;
						break;
					}
					i++;
				}
				

				
				if(selChanged){
					// The selection moves if the page cannot scroll further or the target is above
					// the threshold; with downThreshold 120, scrollTop 0 and target top 150 it
					// stays and the page scrolls.
					if(scrollLimit >= contentHeight || top < downThreshold + scrollTop)
						selectedLink = i;
				
					if(top < downThreshold + scrollTop)
						return;
						
				}
			}
			
			if(scrollLimit < contentHeight){
				
				// Scrolls 20 pixels, or just the remaining distance to the page end.
				if(contentHeight - scrollLimit > 20){
					scrollTop += 20;
					scrollLimit += 20;		
				} else {
					scrollTop += contentHeight - scrollLimit;
					scrollLimit = contentHeight;
				}
				
			}
			
			// With nothing selected, the first link is selected once it is above the threshold.
			if(selectedLink == -1 && 
				links.size() > 0 && 
				((RenderItem)items.elementAt(((PageLink)links.elementAt(0)).firstItem)).top < scrollTop + downThreshold){
				selectedLink = 0;
			}
			
			statusText = null;
		}
	}
	


	/**
	 * Mirror of scrollDown: moves focus to the nearest earlier link on another row when it lies
	 * below the up threshold, otherwise scrolls up 20 pixels.
	 */
	public void scrollUp(){
			// busy mode check
		synchronized(this){
// if in busy mode, move up the list 
			if(ChatCanvas.busyMode)	{
							
				((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem)).scrollList.moveUp();

				return;
			
			}
				
			

			if(selectedLink > 0){


				boolean selChanged = false;
				int i = selectedLink;
				
				int y0 = ((RenderItem)items.elementAt(((PageLink)links.elementAt(i)).firstItem)).top;
								
				// i steps back until a link starts on a different row; if none does, the loop ends
				// at 0 with no change.
				for(; i - 1 >= 0; i--){
	
					int top = ((RenderItem)items.elementAt(((PageLink)links.elementAt(i-1)).firstItem)).top;
							
					if(top != y0){
						i--;
						selChanged = true;
						break;
					}
					
				}	
				
					

				
				if(selChanged){
					if(scrollTop == 0 || ((RenderItem)items.elementAt(((PageLink)links.elementAt(i)).firstItem)).top > upThreshold + scrollTop)
						selectedLink = i;
						
					if(((RenderItem)items.elementAt(((PageLink)links.elementAt(i)).firstItem)).top > upThreshold + scrollTop)
						return;
				}
				
			}
		
			// At the top no scrolling is left after any selection change.
			if(scrollTop == 0) return;

			if(scrollTop > 20){
				scrollTop -= 20;
				scrollLimit -= 20;		
			} else {
				scrollLimit -= scrollTop;
				scrollTop = 0;
			}
			statusText = null;
		}
	}
	

	
	/**
	 * Selects the previous link only when it shares the current row and starts right of scrollX,
	 * then shifts the view left 20 pixels, stopping at 0.
	 */
	public void scrollLeft(){
			// busy mode check
		synchronized(this){
			if(ChatCanvas.busyMode)	return;
			
			if(selectedLink > 0){
				
				int y0 = ((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem)).top;
				int top = ((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink - 1)).firstItem)).top;
				// A previous link on another row ends the call without any horizontal scroll.
				if(top != y0) return;

					
				if(scrollX < ((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink - 1)).firstItem)).left){
		
					selectedLink--;
				}
			}	
			
			if(scrollX > 0){

				if(scrollX - 20 > 0)
					scrollX -= 20;
				else
					scrollX = 0;
			}

		}
	}
	
	/**
	 * Selects the next link on the same row when its last item ends inside the view, then scrolls
	 * right by up to 20 pixels.
	 */
	public void scrollRight(){

			// busy mode check
		synchronized(this){
			if(ChatCanvas.busyMode)	return;
		
		
			if(selectedLink < links.size()-1){
	
				int y0 = ((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink)).firstItem)).top;
				int top = ((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink + 1)).firstItem)).top;
				// A next link on another row ends the call without any horizontal scroll.
				if(top != y0) return;
				
					
	
				
				if(scrollX + contentWidth > ((RenderItem)items.elementAt(((PageLink)links.elementAt(selectedLink + 1)).lastItem)).right){
					
					selectedLink++;
					
				}
			
			}	
			
			if(maxContentWidth > contentWidth){
				
				// With maxContentWidth 300, contentWidth 227 and scrollX 60, delta is 13, so
				// scrollX becomes 73.
				int delta = maxContentWidth - scrollX - contentWidth;
	
				if(20 < delta){
					scrollX = 20 + scrollX;
				} else {
					
					if(delta == 0) return;
					scrollX = delta + scrollX;
				}

			}
		}
	}

	/**
	 * A new thread replaces animThread, so any earlier animation thread sees the change and exits
	 * its loop.
	 */
	public synchronized void startAnimation() {
	
		animating = true;
		animThread = new Thread(this);
		animThread.start();
		
	}
	/**
	 * Clearing the reference ends run's loop after its current sleep.
	 */
	public synchronized void stopAnimation() {
	
		animating = false;
		animThread = null;
	}
	
	

		
	/**
	 * Steps the animation frame once a second and repaints only the icon area while this thread is
	 * still the current animThread; any exception, such as an interruption during sleep, ends the
	 * loop quietly.
	 */
	public void run()
	{
		Thread thisThread = Thread.currentThread();
		try
		{
			while (thisThread == animThread)
			{
				// After frame 49 the cycle restarts at 46.
				if(animFrame == 49)	animFrame = 46;
				else animFrame++;
				host.repaint(contentWidth, ChatCanvas.screenHeight - 2 * lineHeight, contentWidth + 12, ChatCanvas.screenHeight - 2 * lineHeight + 12);

				Thread.sleep(1000);		// update every second
				
			}
		}
	
		catch (Exception e)
		{
		
		}
		

	}
}
