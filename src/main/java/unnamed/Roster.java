/*
 * Keeps a flat, ordered list of Message rows (groups of kind 0, each followed by its member
 * contacts of kind 1, plus header rows of other kinds) and pages, selects and paints it as a
 * contact list. A group's member count tells how many following rows belong to it, and a contact's
 * hidden property marks rows under a collapsed group; navigation and painting skip those rows. The
 * list, the selection and the first visible row are static and shared by all instances. Methods
 * that change the list or the view hold the list's lock, and after a move or edit ensureVisible
 * recomputes the last visible row (scrollBottom) from scrollTop.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Roster{

   private ChatCanvas chatCanvas;

   /**
    * Row pitch in pixels, set on each construction from the canvas font height.
    */
   public static int rowHeight;
   public static int margin = 2;
   public static int indent = 3;
   public static int iconSize = 10;
   /**
    * Computed once at class initialisation, so later changes to ChatCanvas.contentHeight or
    * screenWidth are not seen here.
    */
   public static int listHeight = ChatCanvas.contentHeight - 2 * margin;
   public static int listWidth = ChatCanvas.screenWidth - 2 * margin;

   public static int iconGap = 4;

   /**
    * Index of the last row that fits on screen; unlike scrollTop it is per instance, and
    * ensureVisible, scrollToBottom and the page moves keep it in step.
    */
   public int scrollBottom = 0; //the bottom item

   /**
    * Index of the first visible row, shared by all instances.
    */
   public static int scrollTop = 0;

   /**
    * paint keeps this between calls, so a selection in mid-page keeps the last drawing direction.
    */
   private static int scrollDirection = 0;  //0 down,1 up
   private static int textOffset = 12;

   /**
    * Set when the view jumps; the next paint clears it and draws top-down from scrollTop.
    */
   private static boolean dirty = false;

   /**
    * Static, so constructing a second Roster replaces the list every instance sees.
    */
   private static Vector items;

   private static int selectedIndex;

   public Roster(ChatCanvas canvas){

      this.chatCanvas = canvas;
      items = new Vector();
      selectedIndex = 0;

      // Row height is font height plus 6 but at least 13 (textOffset + 1): a 12-pixel font gives
      // 18, a 5-pixel font gives 13.
      rowHeight = chatCanvas.fontHeight + 6;
      if(rowHeight < textOffset + 1)rowHeight = textOffset + 1;

      // The list starts with a default Message, and a "Mail" entry follows when a mail URL is set;
      // reset rebuilds the same rows.
      items.addElement( new Message());

      if(ChatCanvas.mailUrl != null)items.addElement( new Message("Mail"));
   }

   public void setDirty(boolean s){

      dirty = s;

   }

   public int getItemCount(){

      return items.size();
   }

   /**
    * If the last row is a hidden contact, steps back over the whole contact run to the row before
    * it, then selects that row and makes it scrollBottom.
    */
   public void scrollToBottom(){
      synchronized(items){
         int i2;
         int i = items.size() - 1;
         if(getItem(i).getKind() == 1 && getItem(i).getHidden() == 1){
            do i--;
            while(getItem(i).getKind() == 1);
         }
         scrollBottom = i;
         selectedIndex = i;
         // Each pass spends one rowHeight and moves one row up, skipping a hidden contact run
         // within the same pass; it makes listHeight / rowHeight + 1 passes, so with 100 and 20
         // there are six and scrollTop ends five rows above the selection.
         for(i2 = listHeight;i2 >= 0 && i >= 0;i2 -= rowHeight,i--)if(getItem(i).getKind() == 1 && getItem(i).getHidden() == 1){
               do i--;
               while(getItem(i).getKind() == 1);
            }
         // i has gone one past the first row that fits, hence + 1.
         scrollTop = i + 1;
      }

   }

   /**
    * Page down in two presses: the first moves the selection to the bottom visible row, the next
    * makes that row the new top and walks a page down from it.
    */
   public void scrollDown(){
      synchronized(items){
         int i2;
         if(getSelectedIndex() != scrollBottom)selectedIndex = scrollBottom;
         else{
            int h;
            scrollTop = scrollBottom;
            int y = 0;
            // Counts rows from the new top, jumping over the members of a collapsed group so they
            // use no height; y reaches listHeight only when a full page exists.
            for(i2 = scrollTop;y < listHeight && i2 <= items.size() - 1;y += rowHeight,i2++)if(getItem(i2).getKind() == 0 && getItem(i2).isCollapsed()){
                  i2 += getItem(i2).getMemberCount();
               }
            // Less than a page remains below, so it settles on the end of the list instead.
            if(y < listHeight)scrollToBottom();
            else{
               // i2 is one past the last row counted, which becomes both the selection and the new
               // bottom.
               h = i2 - 1;
               selectedIndex = h;
               scrollBottom = h;
            }

         }
      }

   }

   /**
    * ensureVisible then recomputes scrollBottom for the page starting at row 0.
    */
   public void scrollToTop(){
      synchronized(items){
         scrollTop = 0;
         selectedIndex = 0;
         ensureVisible(scrollTop);
      }

   }

   /**
    * Page up, mirroring scrollDown: the first press selects the top row, the next walks back a
    * page from it.
    */
   public void scrollUp(){
      synchronized(items){
         int i2;
         if(getSelectedIndex() != scrollTop)selectedIndex = scrollTop;
         else{
            int h;
            scrollBottom = scrollTop;
            int y = listHeight;
            i2 = scrollTop;
            // Walks backwards from the old top, charging rowHeight for each group, header and
            // visible contact; hidden contacts cost nothing.
            for(;y >= 0 && i2 >= 0;i2--)if(getItem(i2).getKind() == 1){
                  if(getItem(i2).getHidden() != 1)y -= rowHeight;
               }
            else y -= rowHeight;
            // The whole start of the list fits in one page, so jump to row 0.
            if(y >= 0)scrollToTop();
            else{
               // i2 was decremented past the row that exhausted the budget, so i2 + 1 is that row.
               // With listHeight 100, rowHeight 20 and no hidden rows, six rows are charged and
               // the new top is five rows above the old one.
               h = i2 + 1;
               scrollTop = h;
               selectedIndex = h;
            }
         }
      }

   }

   /**
    * Moves the selection down one visible row; at the bottom of the page the page scrolls by one
    * row, and when nothing selectable follows scrollBottom it wraps to the top.
    */
   public void selectNext(){
      synchronized(items){
         if(getSelectedIndex() >= scrollBottom){
            // findNextIndex returns its own argument when only hidden contacts or nothing follow,
            // which is the signal for the wrap.
            if(findNextIndex(scrollBottom) == scrollBottom){
               scrollToTop();
               return;
            }
            scrollTop = findNextIndex(scrollTop);
         }
         selectedIndex = findNextIndex(getSelectedIndex());
         ensureVisible(scrollTop);
      }

   }

   /**
    * Moves the selection up one visible row, scrolling the page by one row when the selection is
    * on the top row, and wraps to the bottom from row 0.
    */
   public void selectPrevious(){
      synchronized(items){
         if(getSelectedIndex() > 0){
            if(getSelectedIndex() == scrollTop){
               scrollTop = findPrevIndex(scrollTop);
               selectedIndex = scrollTop;
               // dirty makes the next paint draw top-down from the new scrollTop.
               setDirty(true);
            }
            else selectedIndex = findPrevIndex(getSelectedIndex());
            ensureVisible(scrollTop);
         }
         else scrollToBottom();
      }

   }

   /**
    * Returns the index of the nearest row before i that is not a hidden contact; for i inside the
    * list, i must be at least 1 because getItem(i - 1) is read. An index past the end just steps
    * back one, and when the row before is not a contact and row i has kind 3, i itself is
    * returned. Example: rows group, hidden, hidden, header give findPrevIndex(3) = 0.
    */
   public int findPrevIndex(int i){
      synchronized(items){
         int ret = 0;
         if(i > items.size() - 1)ret = i - 1;
         else if(getItem(i - 1).getKind() == 1){
            while(getItem(i-1).getKind() == 1 && getItem(i - 1).getHidden() == 1)i--;
            ret = i - 1;
         }
         else if(getItem(i).getKind() == 3)ret = i;
         else ret = i - 1;
         return ret;
      }

   }

   /**
    * Returns the index of the first row after i that is not a hidden contact, or i itself when
    * there is none; with rows group, hidden, hidden and nothing after, findNextIndex(0) returns 0.
    */
   public int findNextIndex(int i){
      synchronized(items){
         int ret;
         if(i + 1 <= items.size() - 1){
            ret = i;
            if(getItem(i + 1).getKind() == 1){
               while(i + 1 <= items.size() - 1 && getItem(i+1).getKind() == 1 && getItem(i + 1).getHidden() == 1)i++;
            }
            if(i + 1 > items.size() - 1)ret = ret;
            else ret = i + 1;
         }
         else ret = i;
         return ret;
      }

   }

   /**
    * Pulls an index on or beyond the last row back through findPrevIndex; a selection left at 5
    * after a removal shrinks the list to 5 rows becomes 4.
    */
   public int adjustIndex(int x){
      synchronized(items){

         if(x >= items.size() - 1){
            x = findPrevIndex(x);
            return x;
         }
         else return x;
      }

   }

   /**
    * Removes a row found by indexOfItem and returns false when it is not in the list. For a
    * contact, the owning group is looked up through a probe Message built from the contact's
    * number, and its member count is adjusted, the counterpart of the adjustMemberCount(0,1) call
    * in insertItem.
    */
   public boolean removeItem(Message item){
      synchronized(items){
         boolean ret = false;
         int index = indexOfItem(item);
         if(index!=-1){
            if(item.getKind() == 1)
               getItem(
                       indexOfItem(
                               new Message("", item.getNumber(), false, 0)))
                       .adjustMemberCount(1,1);
            items.removeElementAt(index);

            // Rows after the removed index shift up by one, so scrollTop and the selection move
            // back when they were beyond it; removing the last row while it was the top also pulls
            // them back.
            if(index < scrollTop || index == scrollTop && index == items.size())scrollTop = findPrevIndex(scrollTop);
            if(index < getSelectedIndex() || index == scrollTop && index == items.size())selectedIndex = findPrevIndex(getSelectedIndex());
            // Keeps the selection off the end of the shortened list.
            selectedIndex = adjustIndex(getSelectedIndex());
            ensureVisible(scrollTop);
            ret = true;
         }
         return ret;
      }

   }

   /**
    * Inserts a row at its sorted place. A group goes before the first group whose title is greater
    * or equal ignoring case, passing over the rows between groups. A contact goes into the block
    * of the group with the same number: online ones (status other than 99) first, offline ones
    * after, each part ordered by display name ignoring case. With no such group the contact is
    * appended, and rows of any other kind go to index 0.
    */
   public void insertItem(Message item, boolean scroll, boolean collapsed){
      synchronized(items){
         int i2;
         int i = 0;
         if(item.getKind() == 0){
            // groups are kept in title order ahead of the first greater title
            for(i2 = 0;i2 < items.size() &&
                    (getItem(i2).getKind() != 0 ||
                    getItem(i2).getTitle().toLowerCase()
                            .compareTo(item.getTitle().toLowerCase()) < 0);i2++){}
            i = i2;
         }
         else if(item.getKind()==1){
            for(i2 = 0;i2 < items.size();i2++)
               if(getItem(i2).getKind() == 0 &&
                       getItem(i2).getNumber() == item.getNumber()){
                  // i2 now points just after the group row, and the member count already includes
                  // the new contact.
                  i2++;
                  getItem(i2 - 1).adjustMemberCount(0,1);
                  // An expanded insert also expands the group.
                  if(!collapsed)
                     getItem(i2 - 1).setCollapsed(false);
                  // The first member goes directly below the group row.
                  if(getItem(i2 - 1).getMemberCount() == 1)break;
                  // Clears the hidden flag on every contact row following the group.
                  if(!collapsed)setHidden(0, i2);
                  // b stops the scan once the place is found. A row with the same id met during
                  // the scan is removed and the new row takes its index; removeItem also lowers
                  // the member count, so the duplicate is not counted twice.
                  boolean b = false;
                  if(item.getStatus() != 99){
                     // Example: with members Bob (online) and Dan (offline), inserting online Carl
                     // passes Bob, stops at Dan because his status is 99, and lands between them.
                     while(!b && i2 <= items.size() - 1 &&
                             getItem(i2).getKind() == 1 &&
                             getItem(i2).getStatus() != 99)
                           if(getItem( i2 ).getDisplayName().toLowerCase().compareTo(
                                   item.getDisplayName().toLowerCase()) < 0)i2++;
                           else if(getItem(i2).getId() ==
                                   item.getId())
                              { b = true; removeItem(getItem(i2));
                           } else b = true;
                  }
                  else{
                     // An offline contact first skips every online member, then orders itself
                     // among the offline ones by name.
                     while(!b && i2 <= items.size() - 1 &&
                             getItem(i2).getKind() == 1 &&
                             getItem(i2).getStatus() != 99)i2++;
                     while(!b && i2 <= items.size() - 1 &&
                             getItem(i2).getKind() == 1)
                           if( getItem( i2 ).getDisplayName().toLowerCase().compareTo(
                                   item.getDisplayName().toLowerCase()) < 0)i2++;
                           else if( getItem( i2 ).getId()==item.getId()){
                              b = true;removeItem(getItem( i2 ));
                           }
                           else b = true;
                  }
                  break;
               }
            // If the loop found no group, i2 equals items.size() and the contact is appended.
            i = i2;
         }

         items.insertElementAt( item, i );

         // Without scrolling, the view keeps showing the same rows: top and selection step forward
         // when the new row lands at or before them, and the page scrolls one more row if the
         // selection ended up past scrollBottom.
         if(!scroll){
            if(i <= scrollTop)scrollTop = findNextIndex(scrollTop);
            if(i <= getSelectedIndex())selectedIndex = findNextIndex(getSelectedIndex());
            ensureVisible(scrollTop);
            if(scrollBottom < getSelectedIndex()){
               scrollTop = findNextIndex(scrollTop);
               ensureVisible(scrollTop);
            }
         }
         else{
            // With scrolling, the new row becomes the top and the selection, and dirty forces a
            // top-down repaint.
            scrollTop = i;
            selectedIndex = i;
            ensureVisible(scrollTop);
            dirty = true;
         }
      }

   }

   /**
    * Makes row i both the first visible and the selected row, as the scrolling branch of
    * insertItem does for a new row.
    */
   public void setSelected(int i){
      synchronized(items){

         scrollTop = i;
         selectedIndex = i;
         ensureVisible(scrollTop);
         dirty = true;
      }
   }

   /**
    * Recomputes scrollBottom for a page starting at first and returns true, also setting dirty,
    * when the rows run out before the page is full. Each row costs rowHeight; a collapsed group
    * costs one row, and its members are skipped only if another row still fits. Example:
    * listHeight 100, rowHeight 20 and ten plain rows from 0 give scrollBottom 4 and false; three
    * rows give scrollBottom 2, 40 pixels left and true.
    */
   public boolean ensureVisible(int first){
      synchronized(items){
         boolean b = false;
         int x = first;
         int h = listHeight;
         while(h > 0 && x <= items.size() - 1){
            if(getItem(x).getKind() == 0 && getItem(x).getMemberCount() > 0 && getItem(x).isCollapsed()){
               // When the collapsed group's members run to the end of the list, the group is the
               // last row there is, so it is counted and the walk ends.
               if(x + getItem(x).getMemberCount() == items.size() - 1){
                  x++;h -= rowHeight;
                  break;
               }
               if(h - rowHeight > 0)
                  x += getItem(x).getMemberCount();
            }
            h -= rowHeight;
            x++;
         }
         scrollBottom = x - 1;
         if(h > 0){
            b = dirty = true;
         }
         else b = false;
         return b;
      }

   }

   /**
    * Stores the title argument in property 55 of chatCanvas.selectedGroup and re-sorts the group
    * with its members. Members are copied, then removed from the highest index down so the lower
    * indexes stay valid; each removal lowers the group's member count, which the reinserts raise
    * again. The group goes back at its new sorted place, each member is reinserted under it, and
    * the group is selected.
    */
   public void renameGroup(String title){
      synchronized(items){
         chatCanvas.selectedGroup.setProperty(55,
                 title);
         int oldIndex = indexOfItem(chatCanvas.selectedGroup);

         Vector v = new Vector();
         if (chatCanvas.selectedGroup.getMemberCount() > 0){
            for (int x = oldIndex + 1; x <= oldIndex + chatCanvas.selectedGroup.getMemberCount(); x++)
               v.addElement(getItem(x));
            for (int x = oldIndex + chatCanvas.selectedGroup.getMemberCount(); x > oldIndex; x--)
               removeItem(getItem(x));
         }
         removeItem(chatCanvas.selectedGroup);
         insertItem(chatCanvas.selectedGroup, true, chatCanvas.selectedGroup.isCollapsed());
         for(int i = 0; i < v.size(); i++)
            insertItem( (Message)v.elementAt(i), true, chatCanvas.selectedGroup.isCollapsed());
         setSelected(indexOfItem(chatCanvas.selectedGroup));
      }
   }

   /**
    * Applies new per-network presence values to the contact with contactId; -1 leaves a network
    * unchanged. The values go to properties 58, 60, 76 and 78, and the overall status goes to
    * property 69.
    */
   public void updateStatus(int contactId, int presence, int msnPresence, int yahooPresence, int aimPresence){

      synchronized(items){
         Message m = null;
         for (int x = 0; x < items.size(); x++)
            if (getItem(x).getKind()==1 && getItem(x).getId() == contactId){
               boolean selected = false;
               m = getItem(x);
               if (presence != -1)
                  m.setProperty(58, presence + "");
               if (msnPresence != -1)
                  m.setProperty(60, msnPresence + "");
               if (yahooPresence != -1)
                  m.setProperty(76, yahooPresence + "");
               if (aimPresence != -1)
                  m.setProperty(78, aimPresence + "");

               // The overall status is the presence of the first network, in the order
               // getUsername, MSN, Yahoo, AIM, that has an account and is not 99; failing that,
               // the presence of the first network with an account; with no account at all it
               // stays 99.
               int status = 99;
               if (m.getUsername() != null && m.getPresence() != 99)
                  status = m.getPresence();
               else if (m.getMsnUsername() != null && m.getMsnPresence() != 99)
                  status = m.getMsnPresence();
               else if (m.getYahooId() != null && m.getYahooPresence() != 99)
                  status = m.getYahooPresence();
               else if (m.getAimUsername() != null && m.getAimPresence() != 99)
                  status = m.getAimPresence();
               else if (m.getUsername() != null)
                  status = m.getPresence();
               else if (m.getMsnUsername() != null)
                  status = m.getMsnPresence();
               else if (m.getYahooId() != null)
                  status = m.getYahooPresence();
               else if (m.getAimUsername() != null)
                  status = m.getAimPresence();

               chatCanvas.updateChatStatus(contactId, status);

               m.setProperty(69, status + "");

               if(x == getSelectedIndex() )
                  selected = true;

               // A contact that is offline, has neither a mobile number nor a username and has
               // only other-network accounts is dropped while offline contacts are hidden. Any
               // other contact is removed and reinserted so it moves to its place by status and
               // name, keeping the selection if it had it.
               if (m.getMobileNumber() == null && m.getUsername() == null && status == 99 && (m.getMsnUsername() != null || m.getYahooId() != null || m.getAimUsername() != null) && !ChatCanvas.showOffline){
                  removeItem(getItem(x));
               }
               else {
                  removeItem(getItem(x));
                  insertItem(m,selected,(m.getHidden()==1));
               }
               // Only the first matching contact is updated.
               break;
            }
      }

   }

   /**
    * Rebuilds the default starting rows; the selection and scroll position are left as they were.
    */
   public void reset(){
      synchronized(items){
         items.removeAllElements();
         items.addElement(new Message());
         if(ChatCanvas.mailUrl != null)items.addElement( new Message("Mail"));
      }

   }

   /**
    * Writes the hidden flag (property 70) on the row at index, whatever its kind, and on each
    * following contact up to the next non-contact row; index must be within the list.
    */
   public void setHidden(int hidden, int index){
      synchronized(items){
         do{getItem(index).setProperty(70,hidden+"");
            index++;
         }while(index <= items.size() - 1 && getItem(index).getKind() == 1);
      }
   }

   /**
    * Marks one network offline for every contact with an account on it: channel 1 tests
    * getMsnUsername, 2 getYahooId and 3 getAimUsername, and the presence property updateStatus
    * uses for that network (60, 76 or 78) is set to 99.
    */
   public void rebuildGroup(int channel, boolean groupByGroup){
      synchronized(items){
         Vector v = new Vector();
         // Contacts are collected first, because the loop below removes and reinserts them, which
         // reorders the list.
         for(int x = 0;x < items.size(); x++)
            if(getItem(x).getKind() == 1)
               if(channel == 1 && getItem(x).getMsnUsername() != null)
                  v.addElement(getItem(x));
               else if(channel == 2 && getItem(x).getYahooId() != null)
                  v.addElement(getItem(x));
               else if(channel == 3 && getItem(x).getAimUsername() != null)
                  v.addElement(getItem(x));
         Message n = null;
         boolean blankThem = false;
         int propToNull = 0;
         for(int y = 0; y < v.size(); y++)
         {
            Message m = (Message)v.elementAt(y);
            // blankThem is true when neither of the other two networks has an account for this
            // contact.
            blankThem = false;
            if(channel == 1){
               propToNull = 60;
               if(m.getAimUsername() == null && m.getYahooId() == null)
                  blankThem = true;
            }
            else if(channel == 2){
               propToNull = 76;
               if(m.getAimUsername() == null && m.getMsnUsername() == null)
                  blankThem = true;
            }
            else if(channel == 3){
               propToNull = 78;
               if(m.getYahooId() == null && m.getMsnUsername() == null)
                  blankThem = true;
            }
            m.setProperty(propToNull, "99");
            // Such a contact, with no username or mobile number either, is removed outright. The
            // others get their status recomputed: username presence first, then each of MSN, Yahoo
            // and AIM that has an account overrides it while it is still 99. They are then
            // reinserted with their hidden state.
            if(m.getUsername() == null &&
                    m.getMobileNumber() == null && blankThem)
               removeItem(m);
            else
            {
               removeItem(m);
               m.setProperty(69, "99");
               if(m.getUsername() != null)
                  m.setProperty(69,m.getPresence() + "");
               if(m.getMsnUsername() != null && m.getStatus() == 99)
                  m.setProperty(69,m.getMsnPresence() + "");
               if(m.getYahooId() != null && m.getStatus() == 99)
                  m.setProperty(69,m.getYahooPresence() + "");
               if(m.getAimUsername() != null && m.getStatus() == 99)
                  m.setProperty(69,m.getAimPresence() + "");
               insertItem(m, false, m.getHidden() == 1);
            }
         }
         n = null;
         // The view returns to the top after the rebuild.
         selectedIndex = 0;
         scrollTop = 0;
         
         ensureVisible(0);
      }

   }

   /**
    * Linear scan for the first contact with this id in any group; -1 if none.
    */
   public int indexOfContact(int id){
      synchronized(items){
         int index = -1;
         for(int i = 0;i < items.size();i++){
            if(getItem(i).getKind() == 1 && getItem(i).getId() == id){
               index = i;
               break;
            }
         }
         return index;
      }

   }

   /**
    * Finds the group whose number equals id; -1 if none.
    */
   public int indexOfGroup(int id){
      synchronized(items){
         int index = -1;
         for(int i = 0;i < items.size();i++){
            if(getItem(i).getKind() == 0 && getItem(i).getNumber() == id){
               index = i;
               break;
            }
         }
         return index;
      }

   }

   /**
    * Groups match by number. A contact is searched for only in the run of rows right after the
    * group whose number equals its own, matching by id, so the same id under another group is not
    * found. Rows of other kinds never match and give -1.
    */
   public int indexOfItem(Message m){
      synchronized(items){
         int index = -1;
         loop:
                 for(int x = 0; x < items.size(); x++)
                    if(getItem(x).getKind() == 0)
                       if(m.getKind() == 1){
                          if(getItem(x).getNumber() == m.getNumber()){
                             x++;
                             while(x < items.size() && getItem(x).getKind() == 1){
                                if(getItem(x).getId() == m.getId()){
                                   index = x;
                                   break loop;
                                }
                                else x++;
                             }
                          }
                       }
                       else if(m.getKind() == 0){
                          if(getItem(x).getNumber() == m.getNumber()){
                             index = x;
                             break loop;
                          }
                       }
         return index;
      }

   }

   public int getSelectedIndex(){
      return selectedIndex;
   }

   /**
    * Starts at index 1, so row 0 is never returned even if it is a group; the Vector is new but
    * holds the same Message objects.
    */
   public Vector getGroups(){

      synchronized(items){
         Vector v = new Vector();
         for(int i = 1; i < items.size(); i++)
            if(getItem(i).getKind() == 0)
               v.addElement(getItem(i));
         return v;
      }

   }

   /**
    * Not synchronised; Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside
    * the list.
    */
   public Message getItem(int i){
      return (Message)items.elementAt(i);
   }

   /**
    * The collapsed flag goes to the selected row while the hidden flags start at index + 1, so the
    * two agree only when index is the selected group's index.
    */
   public void setItemState(boolean collapsed, int index){
      synchronized(items){
         getItem(selectedIndex).setCollapsed(collapsed);
         setHidden(collapsed?1:0,index+1);
         ensureVisible(scrollTop);
      }
   }

   /**
    * Draws icon 52 at the list centre, then the visible rows over it, either top-down from
    * scrollTop or bottom-up from scrollBottom, then the scroll arrows.
    */
   public void paint(Graphics g){
      synchronized(items){
         int dir = 0;
         int listX = margin;
         int listY = ChatCanvas.contentTop + margin + 2;
         g.drawRGB(ChatCanvas.getCachedIcon(52),
                 0,
                 12,
                 listX + (listWidth / 2),
                 listY + (listHeight / 2),
                 12,12,
                 true);
         // After a jump the rows are drawn top-down and the flag is cleared. Otherwise, with the
         // selection on the bottom row, the page from scrollTop is measured, and if it fills the
         // list the rows are drawn bottom-up so the selected row sits on the bottom edge. A
         // selection between top and bottom keeps the previous direction, and one on the top row
         // draws top-down.
         if ( dirty ) {
            setDirty(false);
         }
         else if(scrollTop != scrollBottom){
            if(getSelectedIndex() == scrollBottom){
               int y = listHeight;
               int i2 = 0;
               for(i2 = scrollTop;y > 0 && i2 <= scrollBottom;
                   i2++, y -= rowHeight)
                  if(getItem(i2).getKind() == 0 && getItem(i2).getMemberCount() > 0 && getItem(i2).isCollapsed())
                     i2 += getItem(i2).getMemberCount();

               dir = (y > 0) ? 0 : 1;
            }
            else if(getSelectedIndex() != scrollTop){
               dir = (scrollDirection == 0) ? 0 : 1;
            }
         }
         scrollDirection = dir;

         // Bottom-up drawing starts margin + 2 pixels above the list bottom and places each row
         // above the current y.
         int y = (dir == 0) ? 0 : listHeight - margin - 2;
         int index = (dir == 0) ? scrollTop : scrollBottom;
         if(dir == 0){
            // Members of a collapsed group are skipped as a block; the contacts drawn here are not
            // checked for the hidden flag.
            for(;y < listHeight && index <= items.size() - 1;
                y += rowHeight, index++){
               if(getItem(index).getKind() == 0){
                  paintGroup(listX, listY + y,
                          index == getSelectedIndex(),
                          getItem(index).getTitle(),
                          getItem(index).isCollapsed(), g);
                  if(getItem(index).getMemberCount() > 0 && getItem(index).isCollapsed())
                     index = index + getItem(index).getMemberCount();
               }
               else if(getItem(index).getKind() == 1){
                  Message m = getItem(index);
                  // The label picks the icon set in paintContact, using the same network order as
                  // the status choice in updateStatus.
                  String sp = "mig33";
                  if(m.getUsername() != null && m.getPresence() != 99)
                     sp = "mig33";
                  else if(m.getMsnUsername() != null && m.getMsnPresence() != 99)
                     sp = "MSN";
                  else if(m.getYahooId() != null && m.getYahooPresence() != 99)
                     sp = "Yahoo!";
                  else if(m.getAimUsername() != null && m.getAimPresence() != 99)
                     sp = "AIM";
                  else if(m.getUsername() != null)
                     sp = "mig33";
                  else if(m.getMsnUsername() != null)
                     sp = "MSN";
                  else if(m.getYahooId() != null)
                     sp = "Yahoo!";
                  else if(m.getAimUsername() != null)
                     sp = "AIM";

                  paintContact(listX, listY + y, index == getSelectedIndex(),
                          m.getDisplayName(), m.getStatus(), g, sp);
               }
               else
                  paintGroupHeader( listX, listY + y, index == getSelectedIndex(),
                          getItem(index).getKind(), g);
            }
            // y passes listHeight only when the last row drawn is cut off by the bottom edge, and
            // only then is the down arrow shown.
            if(y > listHeight)
               ChatCanvas.drawDownArrow(g, listX + listWidth - 10, listY + listHeight - 8);
            if(scrollTop != 0)
               ChatCanvas.drawUpArrow(g, listX + listWidth - 6, listY + 2);
         }
         else
         {
            // Walking up from scrollBottom, hidden contacts are passed without using a row.
            for(;y > 0 && index >= 0;index--){
               if(getItem(index).getKind() == 0){
                  paintGroup( listX, listY + y - rowHeight,
                          index == getSelectedIndex(), getItem(index).getTitle(),
                          getItem(index).isCollapsed(), g );
                  y -= rowHeight;
               }
               else if(getItem(index).getKind()==1){
                  String sp = "mig33";
                  Message m = getItem(index);
                  if(m.getUsername() != null && m.getPresence() != 99)
                     sp = "mig33";
                  else if(m.getMsnUsername() != null && m.getMsnPresence() != 99)
                     sp = "MSN";
                  else if(m.getYahooId() != null && m.getYahooPresence() != 99)
                     sp = "Yahoo!";
                  else if(m.getAimUsername() != null && m.getAimPresence() != 99)
                     sp = "AIM";
                  else if(m.getUsername() != null)
                     sp = "mig33";
                  else if(m.getMsnUsername() != null)
                     sp = "MSN";
                  else if(m.getYahooId() != null)
                     sp = "Yahoo!";
                  else if(m.getAimUsername() != null)
                     sp = "AIM";

                  if(m.getHidden() == 0)
                  {
                     paintContact(listX, listY + y - rowHeight,
                             index == getSelectedIndex(), m.getDisplayName(),
                             m.getStatus(), g, sp);
                     y -= rowHeight;
                  }
                  m=null;
               }
               else
               {
                  paintGroupHeader( listX, listY + y - rowHeight,
                          index == getSelectedIndex(), getItem(index).getKind(), g );
                  y -= rowHeight;
               }
            }
            // The up arrow shows when the rows used up the whole height.
            if(y <= 0){
               ChatCanvas.drawUpArrow(g, listX + listWidth - 10, listY + 2);
            }
            // The down arrow shows when rows follow scrollBottom, except when the next row is not
            // a group and the bottom row is a collapsed non-contact whose members reach the last
            // row.
            if(scrollBottom + 1 <= items.size() - 1){
               if(getItem(scrollBottom + 1).getKind()==0){
                  ChatCanvas.drawDownArrow(g, listX + listWidth - 10, listY + listHeight - 8);
               }
               else if(getItem(scrollBottom).getKind()==1){
                  ChatCanvas.drawDownArrow(g, listX + listWidth - 10, listY + listHeight - 8);
               }
               else if(!getItem(scrollBottom).isCollapsed()){
                  ChatCanvas.drawDownArrow(g, listX + listWidth - 10, listY + listHeight - 8);
               }
               else if(getItem( scrollBottom).getMemberCount()+scrollBottom != items.size() - 1){
                  ChatCanvas.drawDownArrow(g, listX + listWidth - 10, listY + listHeight - 8);
               }
            }
         }

      }

   }

   /**
    * Draws a header row: kind 3 shows "Chat Rooms" with icon 0; any other kind shows the unread
    * mail count with icon 50 when mail is unread and 51 otherwise. A selected row gets a bold font
    * and a box sized to the text width plus 3.
    */
   public void paintGroupHeader( int x, int y, boolean isSelected, int msgKind, Graphics g ){
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, isSelected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int offset = ChatCanvas.getTextLineHeight( g );
      String txt = ChatCanvas.truncateText( msgKind == 3 ? "Chat Rooms" :"Mail ("+ChatCanvas.unreadMailCount+")",
              listWidth - 2 * indent - textOffset - 4, g );

      if( isSelected )
      {
         g.setColor (242,245,251);
         g.fillRect( x + 2 * indent + textOffset, y + 1, g.getFont().stringWidth( txt ) + 3, rowHeight - 2 );
         g.setColor (51,85,153);
         g.drawRect( x + 2 * indent + textOffset, y + 1, g.getFont().stringWidth( txt ) + 3, rowHeight - 2 );
      }

      g.setColor(0,0,0);
      // Text starts at x + 20 (two indents plus textOffset plus 2) and is centred vertically in
      // the row.
      g.drawString( txt, x + 2 * indent + textOffset + 2, y + rowHeight / 2 - offset / 2, Graphics.LEFT | Graphics.TOP );

      g.drawRGB(ChatCanvas.getCachedIcon(msgKind == 3 ? 0 : ( ChatCanvas.unreadMailCount >0 ? 50 : 51)),
              0,12,x + indent,y + rowHeight / 2 - 6,12,12,true);
   }

   /**
    * Draws a group row in the same layout as paintGroupHeader, with the title in blue and icon 6
    * when collapsed or 5 when expanded.
    */
   public void paintGroup(int x, int y, boolean isSelected,
              String s, boolean collapsed, Graphics g ){

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, isSelected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
      int offset = ChatCanvas.getTextLineHeight( g );
      // A non-null title is cut 6 pixels shorter than header text.
      String txt = ChatCanvas.truncateText( s, listWidth - 2 * indent - textOffset -
                     ( s != null ? 10 : 4), g );

      if( isSelected)
      {
         g.setColor(242,245,251);
         g.fillRect( x + 2 * indent + textOffset, y + 1, g.getFont().stringWidth( txt ) + 3, rowHeight - 2 );
         g.setColor(51,85,153);
         g.drawRect( x + 2 * indent + textOffset, y + 1, g.getFont().stringWidth( txt ) + 3, rowHeight - 2 );
      }

      g.setColor(51,85,153);
      g.drawString( txt, x + 2 * indent + textOffset + 2, y + rowHeight / 2 - offset / 2, Graphics.LEFT | Graphics.TOP );
      g.drawRGB(collapsed ? ChatCanvas.getCachedIcon(6)
              : ChatCanvas.getCachedIcon(5),
              0,
              12,
              x + indent,
              y + rowHeight / 2 - 6,
              12,12,
              true);
   }

   /**
    * Draws a contact row with the icon at x + 8 and the name at x + 26. The icon is chosen by
    * status (1, 4, 3 or 99) and, within each status, by the network label; any other status draws
    * no icon.
    */
   public void paintContact(int x, int y, boolean isSelected, String truncatedContact,
        int icon, Graphics g, String serviceProvider ){

      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, isSelected?Font.STYLE_BOLD:Font.STYLE_PLAIN, Font.SIZE_SMALL));
      // The name is cut to listWidth minus 34 pixels.
      String contact = ChatCanvas.truncateText(truncatedContact,
              listWidth - textOffset - 3 * iconGap - 10, g );

      if( isSelected){
         g.setColor(242,245,251);
         g.fillRect( x + 3 * iconGap + textOffset, y + 1, g.getFont().stringWidth( contact ) + 3, rowHeight - 2 );
         g.setColor(51,85,153);
         g.drawRect( x + 3 * iconGap + textOffset, y + 1, g.getFont().stringWidth( contact ) + 3, rowHeight - 2 );
      }

      if(icon == 1){
         // Each status has four icons; any label other than the three tested falls through to the
         // last one.
         g.drawRGB(serviceProvider.equals("mig33") ? ChatCanvas.getCachedIcon(10):
              serviceProvider.equals("MSN") ? ChatCanvas.getCachedIcon(15):
              serviceProvider.equals("Yahoo!") ? ChatCanvas.getCachedIcon(30):
              ChatCanvas.getCachedIcon(35) ,
                 0,12,x + 2 * iconGap, y + rowHeight / 2 - 6, 12,12, true);
      }
      else if(icon == 4){
         g.drawRGB(serviceProvider.equals("mig33") ? ChatCanvas.getCachedIcon(11) :
              serviceProvider.equals("MSN") ? ChatCanvas.getCachedIcon(16):
              serviceProvider.equals("Yahoo!") ? ChatCanvas.getCachedIcon(31):
              ChatCanvas.getCachedIcon(36) ,
              0, 12, x + 2 * iconGap, y + rowHeight / 2 - 6, 12,12, true);
      }
      else if(icon == 3){
         g.drawRGB(serviceProvider.equals("mig33") ? ChatCanvas.getCachedIcon(12) :
              serviceProvider.equals("MSN") ? ChatCanvas.getCachedIcon(17):
              serviceProvider.equals("Yahoo!") ? ChatCanvas.getCachedIcon(32):
              ChatCanvas.getCachedIcon(37),
              0, 12, x + 2 * iconGap, y + rowHeight / 2 - 6,  12, 12,true);
      }
      else if(icon == 99){
         g.drawRGB(serviceProvider.equals("mig33") ? ChatCanvas.getCachedIcon(14):
              serviceProvider.equals("MSN") ? ChatCanvas.getCachedIcon(19):
              serviceProvider.equals("Yahoo!") ? ChatCanvas.getCachedIcon(34):
              ChatCanvas.getCachedIcon(39),
              0,  12,x + 2 * iconGap, y + rowHeight / 2 - 6, 12,12, true);
      }
      g.setColor(0,0,0);
      g.drawString(contact, x + 3 * iconGap + textOffset + 2,
              y + rowHeight / 2 - ChatCanvas.getTextLineHeight(g) / 2, Graphics.LEFT | Graphics.TOP );
    }

}
