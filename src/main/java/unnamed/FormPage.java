/*
 * Builds and paints a scrollable form page for a J2ME canvas, made of labels, text and password
 * fields, buttons and check toggles, with the items chosen by a numeric page type. The constructor
 * fills a Vector of FormItem objects, using helpers that word-wrap text into label rows and toggle
 * rows. It then measures item heights from the top to set the visible window and picks an initial
 * selection. The navigation methods move the selection or the window, and they decide whether
 * paint anchors items to the top or to the bottom of the screen. Each public method other than the
 * constructor locks the instance, so the list, selection and window are read and changed under one
 * lock.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class FormPage {
   /**
    * End colour of the vertical gradient that drawButton paints behind each button label; the
    * gradient starts at white.
    */
   private final int tintRed = 188;
   private final int tintGreen = 212;
   private final int tintBlue = 246;
   /**
    * These row heights are static, so every page shares them, and each constructor recomputes them
    * from the measuring font.
    */
   public static int titleHeight;
   public static int buttonHeight;
   public static int spacerHeight = 3;
   public static int labelHeight;
   public static int fieldHeight;
   public static int toggleHeight;
   /**
    * Left margin in pixels for labels and fields; buttons and toggle rows start at padding + 2.
    */
   public static int padding = 4;
   /**
    * Width that addWrappedText wraps to, read from the screen width when the page is created;
    * fieldWidth is set 20 pixels narrower in the constructor.
    */
   private int contentWidth = ChatCanvas.screenWidth - 6;
   private int fieldWidth;
   /**
    * FormItem entries in display order; selection and the visible window are indexes into this
    * Vector.
    */
   private Vector items;
   public String title;
   /**
    * Chooses the item layout and the initial-selection rule in the constructor, and in paint it
    * decides whether the extra image for page 42 is drawn.
    */
   public int pageType;
   private int selectedIndex;
   /**
    * Inclusive index range of the items on screen; lastVisible may be an item that is only partly
    * shown.
    */
   private int firstVisible;
   private int lastVisible;
   /**
    * 0 paints downward from firstVisible under the title bar; 1 paints upward from lastVisible,
    * starting near the screen bottom.
    */
   private int scrollMode;


   public FormPage(String title, int pageType, String detail) {
      this.fieldWidth = this.contentWidth - 20;
      this.items = new Vector();
      this.selectedIndex = 0;
      this.firstVisible = 0;
      this.lastVisible = 0;
      this.scrollMode = 0;
      this.title = title;
      this.pageType = pageType;

      // Labels, fields, toggles and the title are font height plus 2, and buttons are font height
      // plus 4; with a 14-pixel font that is 16 and 18.
      titleHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
      toggleHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
      fieldHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
      labelHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 2;
      buttonHeight = ChatCanvas.measureGraphics.getFont().getHeight() + 4;
      // Items of type 4 are fixed-height spacers and type 5 are buttons. Each case appends rows in
      // the order they appear on screen.
      switch(this.pageType) {
      case 1:
         this.addWrappedText("Ver: " + Main.VERSION);
         this.addWrappedText("Web: www.chatapp.example");
         this.addWrappedText("Wap: wap.chatapp.example");
         // Spacer between the text block and the last line.
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addWrappedText("Copyright 2006 Sample Software Pty Ltd.");
         break;
      case 3:
         this.addWrappedText("Type of Contact:");
         this.items.addElement(new FormItem(false, (String)null, 5, "mig33"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Mobile Number"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "MSN"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Yahoo!"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "AIM"));
         break;
      case 4:
         this.addLabeledField("mig33 Username", detail);
         // The key string passed last stays attached to every wrapped row of the toggle.
         this.addWrappedToggle("Share my mobile number", false, "Share Mobile");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Continue"));
         break;
      case 8:
         this.addWrappedText(detail + " has added you to his/her contact list.");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Allow"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Reject"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         // This button passes detail in the same constructor slot that addLabeledField uses for a
         // field's value.
         this.items.addElement(new FormItem(false, detail, 5, "View User"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addWrappedToggle("Add " + detail + " to my contact list", true, "Add to Contact List");
         this.addWrappedToggle("Share my mobile number with " + detail, false, "Share Mobile");
         break;
      case 9:
         this.addLabeledField("Display Name", (String)null);
         this.addLabeledField("mig33 Username", (String)null);
         this.addLabeledField("Mobile Number", (String)null);
         this.addLabeledField("MSN Username", (String)null);
         this.addLabeledField("Yahoo! ID", (String)null);
         this.addLabeledField("AIM Username", (String)null);
         this.items.addElement(new FormItem(false, (String)null, 5, "Update"));
         break;
      case 11:
         this.addLabeledField("New room name", (String)null);
         this.items.addElement(new FormItem(false, (String)null, 5, "Create"));
         this.items.addElement(new FormItem(false, (String)null, 5, "Help?"));
         break;
      case 12:
      case 18:
      case 35:
      case 36:
         int lineEnd;

         // One text block per line; empty lines become spacers
         for(int start = 0; start < detail.length(); start = lineEnd + 1) {
            lineEnd = detail.indexOf("\n", start);
            // The last segment has no terminator. A detail that ends in a newline stops the loop
            // when start reaches its length, so no trailing item is added. For "A\n\nB" the items
            // are the text A, a spacer and the text B.
            if(lineEnd == -1) {
               this.addWrappedText(detail.substring(start, detail.length()));
               break;
            }

            if(detail.substring(start, lineEnd) == null || detail.substring(start, lineEnd).length() == 0) {
               this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
            } else {
               this.addWrappedText(detail.substring(start, lineEnd));
            }
         }
      // The multi-line cases fall through to here, and these page types add no items at all.
      case 2:
      case 5:
      case 6:
      case 7:
      case 10:
      case 16:
      case 19:
      case 20:
      case 21:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 31:
      case 32:
      case 33:
      case 37:
      case 38:
      case 39:
      case 44:
      case 45:
      case 46:
      case 47:
      case 48:
      default:
         break;
      case 13:
         // Fields are prefilled with the current gateway host and port held in GatewayConnection.
         this.addLabeledField("Server", GatewayConnection.gatewayHost);
         this.addLabeledField("Port", GatewayConnection.gatewayPort);
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Connect"));
         break;
      case 14:
         this.addWrappedText("Your username and password will be sent by SMS to your mobile phone.");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addLabeledField("Mobile Number", ChatCanvas.callerNumber);
         this.items.addElement(new FormItem(false, (String)null, 5, "Continue"));
         break;
      case 15:
         this.addLabeledField("Username", (String)null);
         // Here a label and a password field (type 1) are added directly instead of through
         // addLabeledField, so no spacer follows them.
         this.items.addElement(new FormItem(false, (String)null, 2, "Password"));
         this.items.addElement(new FormItem(false, (String)null, 1, "Password"));
         // Each toggle's starting state is whether the stored setting with that number equals 1.
         this.addWrappedToggle("Save Password", ChatCanvas.loadSetting(1) == 1, "Save Password");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Login"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Register"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Forgot Details"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Connection Type"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addWrappedText("Connect to:");
         this.addWrappedToggle("MSN", ChatCanvas.loadSetting(4) == 1, "MSN");
         this.addWrappedToggle("Yahoo!", ChatCanvas.loadSetting(5) == 1, "Yahoo!");
         this.addWrappedToggle("AIM", ChatCanvas.loadSetting(7) == 1, "AIM");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addWrappedToggle("Show offline contacts", ChatCanvas.loadSetting(6) == 1, "Show offline contacts");
         break;
      case 17:
         this.addLabeledField("Destination Number", (String)null);
         this.addLabeledField("Origin Number", (String)null);
         this.items.addElement(new FormItem(false, (String)null, 5, "Call Now"));
         this.items.addElement(new FormItem(false, (String)null, 5, "Help?"));
         break;
      case 22:
         this.items.addElement(new FormItem(false, (String)null, 2, "Username"));
         // For one account type named by detail, a sample hint line is placed between the label
         // and the field.
         if(detail.equals("MSN")) {
            this.addWrappedText("(e.g. user@mail.com)");
         }

         this.items.addElement(new FormItem(false, (String)null, 0, "Username"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 2, "Password"));
         this.items.addElement(new FormItem(false, (String)null, 1, "Password"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Save"));
         break;
      case 23:
         this.addWrappedText("Invite your friends to join mig33. Get bonus credit when they activate their account.");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addLabeledField("Mobile Number", (String)null);
         // The name field is prefilled from the first entry of MessageDispatcher.credentials.
         this.addLabeledField("Your name", MessageDispatcher.credentials[0]);
         this.items.addElement(new FormItem(false, (String)null, 5, "Invite Friend"));
         break;
      case 30:
         this.addLabeledField("Username", (String)null);
         this.addLabeledField("Password", (String)null);
         this.items.addElement(new FormItem(false, (String)null, 2, "Mobile Number"));
         this.items.addElement(new FormItem(false, (String)null, 2, "(Inc. Country Code)"));
         this.items.addElement(new FormItem(false, (String)null, 0, "Mobile Number"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addWrappedToggle("I agree to the terms and conditions (see www.chatapp.example)", true, "TC");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Submit"));
         this.items.addElement(new FormItem(false, (String)null, 5, "Help?"));
         break;
      case 34:
         this.addLabeledField("Room Name", detail);
         this.items.addElement(new FormItem(false, (String)null, 5, "Search"));
         this.items.addElement(new FormItem(false, (String)null, 5, "Help?"));
         break;
      case 40:
         this.addWrappedText("This is your mobile number. Please change it if it is incorrect.");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.addLabeledField("Mobile Number", ChatCanvas.callerNumber);
         this.items.addElement(new FormItem(false, (String)null, 5, "Continue"));
         break;
      case 41:
         this.addWrappedText("Enter your authentication code to make calls, send SMS and receive your free credit!");
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Enter Code"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Resend Code"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Remind me later"));
         break;
      case 42:
         this.addWrappedText("Please select your connection type below. If you are unsure, try TCP first.");
         this.items.addElement(new FormItem(false, (String)null, 5, "TCP"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "HTTP"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         this.items.addElement(new FormItem(false, (String)null, 5, "Manual"));
         break;
      case 43:
         // The message names the transport according to whether Main.connectionMode equals
         // SOCKET_MODE.
         this.addWrappedText("Connection test using " + (Main.connectionMode == Main.SOCKET_MODE?"TCP":"HTTP") + " is successful. Please select:");
         this.items.addElement(new FormItem(false, (String)null, 5, "Login"));
         this.addWrappedText("Or");
         this.items.addElement(new FormItem(false, (String)null, 5, "Registration"));
         this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
         break;
      case 49:
         this.addWrappedText("Starting mig33 for the first time. We are about to perform a few tests to ensure that the phone is configured correctly");
      }

      // Sum item heights from the top until the screen space below the title runs out. Example:
      // with a 160-pixel screen and 16-pixel title there are 144 pixels; page 11 needs
      // 17+18+3+20+20 = 78, so the loop reaches the end and lastVisible is 4.
      this.firstVisible = 0;
      int remaining = ChatCanvas.screenHeight - titleHeight;

      int index;
      for(index = 0; index < this.items.size() && (remaining = this.consumeItemHeight(index, remaining)) >= 0; ++index) {
         ;
      }

      // If space ran out, the item that overflowed counts as visible because it is partly drawn;
      // otherwise the loop went one past the last item.
      this.lastVisible = remaining < 0?index:index - 1;
      index = 0;
      // Text-only pages select their first item. Pages 15 and 40 select their first button. Other
      // pages select the first button, text field or password field, or stop at the item count if
      // there is none.
      switch(this.pageType) {
      case 1:
      case 12:
      case 18:
      case 35:
      case 36:
      case 49:
         index = this.firstVisible;
         break;
      case 15:
      case 40:
         // This scan has no bound; it ends only on a button, which both of these layouts contain.
         while(this.getItemType(index) != 5) {
            ++index;
         }
         break;
      default:
         while(index < this.items.size() && this.getItemType(index) != 5 && this.getItemType(index) != 0 && this.getItemType(index) != 1) {
            ++index;
         }
      }

      this.setSelectedIndex(index);
   }

   /**
    * Adds a label, an input field with the same label and a spacer; getItemLabel on the field lets
    * setCredentials find it by name.
    */
   private void addLabeledField(String label, String value) {
      this.items.addElement(new FormItem(false, (String)null, 2, label));
      this.items.addElement(new FormItem(false, value != null?value:null, 0, label));
      this.items.addElement(new FormItem(false, (String)null, 4, (String)null));
   }

   public void scrollDown() {
      synchronized(this) {
         // Scrolling happens only if the items, each counted as one label row, overflow the
         // screen. Example: 144 pixels with 17-pixel rows fit 8 items, so 9 items scroll. At the
         // last item the window stays put, but bottom anchoring is still switched on.
         if(this.lastVisible <= this.getItemCount() - 1 && ChatCanvas.screenHeight - titleHeight - this.getItemCount() * (labelHeight + 1) < 0) {
            if(this.lastVisible != this.getItemCount() - 1) {
               ++this.lastVisible;
               ++this.firstVisible;
            }

            this.scrollMode = 1;
         }

      }
   }

   public void selectNext() {
      synchronized(this) {
         if(this.getSelectedIndex() < this.getItemCount() - 1) {
            int next;
            // Stops at the next text field, password field, button or selectable toggle row,
            // skipping labels, spacers and toggle continuation rows.
            for(next = this.getSelectedIndex() + 1; next <= this.getItemCount() - 1 && this.getItemType(next) != 0 && this.getItemType(next) != 1 && this.getItemType(next) != 5 && (this.getItemType(next) != 6 || this.getItemType(next) == 6 && !this.isItemSelectable(next)); ++next) {
               ;
            }

            if(next > this.getItemCount() - 1) {
               return;
            }

            // Moving at or past the bottom edge rebuilds the window around the new item, so it is
            // drawn anchored to the bottom.
            if(next >= this.lastVisible) {
               this.setSelectedIndex(next);
               if(this.getItemType(next) == 6) {
                  // Keep the wrapped continuation rows of a toggle on screen
                  while(next + 1 <= this.getItemCount() - 1 && this.getItemType(next + 1) == 6 && !this.isItemSelectable(next + 1)) {
                     ++next;
                  }
               }

               this.lastVisible = next;
               // Walk back from lastVisible, subtracting heights. If everything above fits with
               // space left, the page starts at item 0 and is drawn top-down. Otherwise the item
               // that overflowed becomes firstVisible and paint anchors to the bottom.
               int remaining = ChatCanvas.screenHeight - titleHeight;

               int first;
               for(first = this.lastVisible; first >= 0 && (remaining = this.consumeItemHeight(first, remaining)) >= 0; --first) {
                  ;
               }

               if(remaining > 0) {
                  this.firstVisible = first + 1;
                  this.scrollMode = 0;
               } else {
                  this.firstVisible = first;
                  this.scrollMode = 1;
               }
            } else {
               // The target is already inside the window, so only the selection changes.
               this.setSelectedIndex(next);
            }
         }

      }
   }

   public void scrollUp() {
      synchronized(this) {
         if(this.firstVisible >= 0) {
            // Measures the whole list from item 0; the window moves up one item only when the list
            // is taller than the screen.
            int remaining = ChatCanvas.screenHeight - titleHeight;

            for(int index = 0; index < this.getItemCount() && (remaining = this.consumeItemHeight(index, remaining)) >= 0; ++index) {
               ;
            }

            if(remaining < 0) {
               if(this.firstVisible > 0) {
                  --this.lastVisible;
                  --this.firstVisible;
               }

               this.scrollMode = 0;
            }
         }

      }
   }

   public void selectPrevious() {
      synchronized(this) {
         if(this.getSelectedIndex() > 0) {
            int previous;
            // Skips spacers, labels and toggle continuation rows, but never goes below index 1.
            // Because previous > 0 is required before selecting, item 0 is never selected by this
            // method.
            for(previous = this.getSelectedIndex() - 1; previous > 0 && (this.getItemType(previous) == 4 || this.getItemType(previous) == 2 || this.getItemType(previous) == 6 && !this.isItemSelectable(previous)); --previous) {
               ;
            }

            if(previous > 0) {
               this.setSelectedIndex(previous);

               // Include the labels and spacers above the selected item
               while(previous - 1 >= 0 && (this.getItemType(previous - 1) == 4 || this.getItemType(previous - 1) == 2)) {
                  --previous;
               }

               // If the item or its heading now starts above the window, that point becomes the
               // top. lastVisible is then recomputed as the first item that overflows, or the item
               // count if all of them fit.
               if(previous <= this.firstVisible) {
                  this.firstVisible = previous;
                  int remaining = ChatCanvas.screenHeight - titleHeight;

                  int last;
                  for(last = this.firstVisible; last < this.getItemCount() && (remaining = this.consumeItemHeight(last, remaining)) >= 0; ++last) {
                     ;
                  }

                  this.lastVisible = last;
                  this.scrollMode = 0;
               }
            }
         }

      }
   }

   // Item types: 0 text field, 1 password field, 2 label, 4 spacer, 5 button, 6 toggle row
   private int consumeItemHeight(int index, int remaining) {
      // Each subtraction equals the height the matching draw method returns, so window arithmetic
      // agrees with what paint lays out. Type 3 and unknown types return 0 instead of a reduced
      // remaining value.
      switch(this.getItemType(index)) {
      case 0:
      case 1:
         return remaining - (fieldHeight + 2);
      case 2:
         return remaining - (labelHeight + 1);
      case 3:
      default:
         return 0;
      case 4:
         return remaining - spacerHeight;
      case 5:
         return remaining - (buttonHeight + 2);
      case 6:
         return remaining - (toggleHeight + 2);
      }
   }

   public synchronized void setCredentials(String username, String password) {
      // Index of the first empty credential field; a Username field sets it even when it was
      // already set, while a Password field sets it only if it is still -1.
      int emptyIndex = -1;

      for(int index = 0; index < this.getItemCount(); ++index) {
         if(this.getItemType(index) == 0 || this.getItemType(index) == 1) {
            if(this.getItemLabel(index).equals("Username")) {
               // The field is replaced with a new item that holds the given value; the type is
               // always 0 for Username and 1 for Password.
               this.items.setElementAt(new FormItem(false, username, 0, "Username"), index);
               if(username == null || username.length() == 0) {
                  emptyIndex = index;
               }
            } else if(this.getItemLabel(index).equals("Password")) {
               this.items.setElementAt(new FormItem(false, password, 1, "Password"), index);
               if((password == null || password.length() == 0) && emptyIndex == -1) {
                  emptyIndex = index;
               }
            }
         } else if(this.getItemType(index) == 5 && emptyIndex != -1) {
            // Once a button follows an empty credential field, the selection moves to that field;
            // later buttons select the same index again.
            this.setSelectedIndex(emptyIndex);
         }
      }

   }

   public synchronized int getItemCount() {
      return this.items.size();
   }

   public synchronized int getSelectedIndex() {
      return this.selectedIndex;
   }

   public synchronized int getItemType(int index) {
      return ((FormItem)this.items.elementAt(index)).type;
   }

   public synchronized boolean isItemSelectable(int index) {
      return ((FormItem)this.items.elementAt(index)).enabled;
   }

   public synchronized boolean isItemChecked(int index) {
      return ((FormItem)this.items.elementAt(index)).checked;
   }

   public synchronized void setItemChecked(int index, boolean checked) {
      ((FormItem)this.items.elementAt(index)).checked = checked;
   }

   public synchronized void setItemValue(int index, String value) {
      ((FormItem)this.items.elementAt(index)).value = value;
   }

   public synchronized String getItemValue(int index) {
      return ((FormItem)this.items.elementAt(index)).value;
   }

   public synchronized String getItemLabel(int index) {
      return ((FormItem)this.items.elementAt(index)).label;
   }

   public synchronized void paint(Graphics graphics) {
      // The whole screen is cleared to white before items are drawn, so nothing from the previous
      // frame stays visible.
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(255, 255, 255);
      graphics.fillRect(0, 0, ChatCanvas.screenWidth, ChatCanvas.screenHeight);
      if(this.pageType == 42) {
         // Draws a cached 118x62 image centred horizontally in the area below the title, behind
         // the page-42 items.
         graphics.drawRGB(ChatCanvas.getCachedIcon(52), 0, 118, (ChatCanvas.screenWidth - 118) / 2, (ChatCanvas.screenHeight - titleHeight + 1 - 75) / 2 + titleHeight + 1, 118, 62, true);
      }

      if(this.scrollMode == 0) {
         this.paintFromTop(graphics);
      } else {
         this.paintFromBottom(graphics);
      }

   }

   private void paintFromTop(Graphics graphics) {
      // Items are drawn downward from just below the title bar until y passes the screen bottom.
      int y = titleHeight;

      for(int index = this.firstVisible; y <= ChatCanvas.screenHeight && index <= this.getItemCount() - 1; ++index) {
         graphics.setStrokeStyle(Graphics.SOLID);
         switch(((FormItem)this.items.elementAt(index)).type) {
         case 0:
            y += this.drawInputField(graphics, ((FormItem)this.items.elementAt(index)).value, y, index == this.getSelectedIndex(), false);
            break;
         case 1:
            y += this.drawInputField(graphics, ((FormItem)this.items.elementAt(index)).value, y, index == this.getSelectedIndex(), true);
            break;
         case 2:
            y += this.drawLabel(graphics, ((FormItem)this.items.elementAt(index)).label, y);
            break;
         case 3:
         default:
            break;
         case 4:
            y += spacerHeight;
            break;
         case 5:
            y += this.drawButton(graphics, ((FormItem)this.items.elementAt(index)).label, padding + 2, y, index == this.getSelectedIndex());
            break;
         case 6:
            y += this.drawCheckedRow(graphics, ((FormItem)this.items.elementAt(index)).label, padding + 2, y, index == this.getSelectedIndex(), ((FormItem)this.items.elementAt(index)).enabled, ((FormItem)this.items.elementAt(index)).checked);
         }
      }

      // The title bar is drawn after the items, so it covers any item drawn into its area.
      Utils.drawTitleBar(graphics, this.title, titleHeight, false);
      if(this.firstVisible > 0) {
         ChatCanvas.drawUpArrow(graphics, ChatCanvas.screenWidth - 8, titleHeight + 4);
      }

      // y past the bottom means at least one item was cut off or not reached, so a down arrow is
      // shown.
      if(y > ChatCanvas.screenHeight) {
         ChatCanvas.drawDownArrow(graphics, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
      }

   }

   private void paintFromBottom(Graphics graphics) {
      // Each item is drawn at the current y, and then y moves up by the height that was returned.
      // A closing button drawn here ends 2 pixels above the screen bottom.
      int y = ChatCanvas.screenHeight - buttonHeight - 4;

      for(int index = this.lastVisible; y >= 0 && index >= 0; --index) {
         switch(((FormItem)this.items.elementAt(index)).type) {
         case 0:
            y -= this.drawInputField(graphics, ((FormItem)this.items.elementAt(index)).value, y, index == this.getSelectedIndex(), false);
            break;
         case 1:
            y -= this.drawInputField(graphics, ((FormItem)this.items.elementAt(index)).value, y, index == this.getSelectedIndex(), true);
            break;
         case 2:
            y -= this.drawLabel(graphics, ((FormItem)this.items.elementAt(index)).label, y);
            break;
         case 3:
         default:
            break;
         case 4:
            y -= spacerHeight;
            break;
         case 5:
            y -= this.drawButton(graphics, ((FormItem)this.items.elementAt(index)).label, padding + 2, y, index == this.getSelectedIndex());
            break;
         case 6:
            y -= this.drawCheckedRow(graphics, ((FormItem)this.items.elementAt(index)).label, padding + 2, y, index == this.getSelectedIndex(), ((FormItem)this.items.elementAt(index)).enabled, ((FormItem)this.items.elementAt(index)).checked);
         }
      }

      Utils.drawTitleBar(graphics, this.title, titleHeight, false);
      // The arrows appear only when the items ran past the top of the screen. The down arrow also
      // needs items after lastVisible.
      if(y < 0) {
         if(this.firstVisible >= 0) {
            ChatCanvas.drawUpArrow(graphics, ChatCanvas.screenWidth - 8, titleHeight + 4);
         }

         if(this.lastVisible != this.getItemCount() - 1) {
            ChatCanvas.drawDownArrow(graphics, ChatCanvas.screenWidth - 8, ChatCanvas.screenHeight - 7);
         }
      }

   }

   private int drawCheckedRow(Graphics graphics, String text, int x, int y, boolean focused, boolean showBox, boolean checked) {
      graphics.setColor(0, 0, 0);
      if(showBox) {
         if(focused) {
            // The four cached icon numbers cover the focused and unfocused states in both the
            // checked and unchecked forms. Rows with showBox false draw only text, indented as if
            // a box were there.
            graphics.drawRGB(ChatCanvas.getCachedIcon(checked?4:3), 0, 12, x, y + 2, 12, 12, true);
         } else {
            graphics.drawRGB(ChatCanvas.getCachedIcon(checked?2:1), 0, 12, x, y + 2, 12, 12, true);
         }
      }

      // Text starts after the 12-pixel box plus padding and is centred vertically in the row;
      // anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawString(text, x + padding + 12, y + toggleHeight / 2 - ChatCanvas.getTextLineHeight(graphics) / 2, 20);
      return toggleHeight + 2;
   }

   private int drawLabel(Graphics graphics, String text, int y) {
      graphics.setColor(0, 0, 0);
      // Vertically centres one text line within labelHeight at the left margin.
      graphics.drawString(text, padding, y + labelHeight / 2 - ChatCanvas.getTextLineHeight(graphics) / 2, 20);
      return labelHeight + 1;
   }

   private int drawInputField(Graphics graphics, String value, int y, boolean focused, boolean masked) {
      // The field box spans fieldWidth from the margin; the focus frame is drawn over the normal
      // frame when the field is selected.
      Utils.drawButtonFrame(graphics, padding, padding + this.fieldWidth, y, y + fieldHeight);
      if(focused) {
         Utils.drawFocusFrame(graphics, padding, padding + this.fieldWidth, y, y + fieldHeight);
      }

      if(value != null && value.length() > 0) {
         if(masked) {
            // Masked fields show one asterisk per character, so the length of a password stays
            // visible but its content does not.
            StringBuffer stars = new StringBuffer();

            for(int i = 0; i < value.length(); ++i) {
               stars.append('*');
            }

            value = stars.toString();
         }

         graphics.setColor(0, 0, 0);
         // The text is cut to fit 6 pixels inside the box and drawn with a 4-pixel inset. A null
         // or empty value leaves only the frame.
         graphics.drawString(ChatCanvas.truncateText(value, this.fieldWidth - 6, graphics), padding + 4, y + fieldHeight / 2 - ChatCanvas.getTextLineHeight(graphics) / 2, 20);
      }

      return fieldHeight + 2;
   }

   private int drawButton(Graphics graphics, String text, int x, int y, boolean focused) {
      // The button is as wide as its label plus 10 pixels, which leaves a 6-pixel left inset for
      // the text.
      int right = x + graphics.getFont().stringWidth(text) + 10;
      int bottom = y + buttonHeight;
      Utils.drawButtonFrame(graphics, x, right, y, bottom);

      // Vertical gradient from white to the tint colour
      int[] color;
      for(int lineY = y + 1; lineY <= bottom - 1; ++lineY) {
         // Each inner row gets a colour from interpolateColor, given white, the tint and the row's
         // position between the top and bottom inner rows.
         color = ChatManager.interpolateColor(255, 255, 255, tintRed, tintGreen, tintBlue, lineY, y + 1, bottom - 1);
         graphics.setColor(color[0], color[1], color[2]);
         graphics.drawLine(x + 1, lineY, right - 1, lineY);
      }

      if(focused) {
         Utils.drawFocusFrame(graphics, x, right, y, bottom);
      }

      // The font is set again so the label is drawn in the same small font that paint set.
      graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x + 6, y + (bottom - y - ChatCanvas.getTextLineHeight(graphics)) / 2, 20);
      return buttonHeight + 2;
   }

   public synchronized void setSelectedIndex(int index) {
      // The window shifts by only one item here, which keeps up with single-step moves. Callers
      // that jump further, such as selectNext and selectPrevious, recompute the window themselves.
      if(index > this.lastVisible) {
         ++this.firstVisible;
         this.lastVisible = index;
      } else if(index < this.firstVisible) {
         this.firstVisible = index;
         --this.lastVisible;
      }

      this.selectedIndex = index;
   }

   public synchronized void addWrappedText(String text) {
      int spaceIndex = 0;
      int wordCount = 0;
      String word = "";
      String line = "";
      int start;
      // Count the space-separated words
      if(text.length() > 0) {
         // Each pass finds the next space and steps past it; when indexOf returns -1 the increment
         // makes it 0 and the loop ends. So the word count is the number of spaces plus one, and
         // empty text yields no rows.
         do {
            ++wordCount;
            spaceIndex = text.indexOf(" ", spaceIndex);
         } while(++spaceIndex > 0);
      }

      start = 0;

      for(int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
         if(wordIndex < wordCount - 1) {
            // Every word but the last ends at the next space. Adjacent spaces give empty words.
            word = text.substring(start, text.indexOf(" ", start));
            start = text.indexOf(" ", start) + 1;
         } else {
            word = text.substring(start, text.length());
         }

         // Greedy wrapping: a word joins the current line if the joined line still fits within
         // contentWidth, or else it starts a new line. A single word wider than the page stays
         // whole on its own row.
         if(line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= this.contentWidth) {
            line = line.concat(" " + word);
         } else if(line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= this.contentWidth) {
            line = line.concat(word);
         } else {
            if(line.length() > 0)
               this.items.addElement(new FormItem(false, (String)null, 2, line));
            line = word;
         }

         if(wordIndex + 1 == wordCount) {
            // The last word always flushes the line in progress, so no text is left unadded.
            this.items.addElement(new FormItem(false, (String)null, 2, line));
         }
      }

   }

   public synchronized void addWrappedToggle(String text, boolean checked, String key) {
      int spaceIndex = 0;
      int wordCount = 0;
      String word = "";
      String line = "";
      boolean firstRow = true;
      int start;
      // Count the space-separated words
      if(text.length() > 0) {
         do {
            ++wordCount;
            spaceIndex = text.indexOf(" ", spaceIndex);
         } while(++spaceIndex > 0);
      }

      start = 0;

      for(int wordIndex = 0; wordIndex < wordCount; ++wordIndex) {
         if(wordIndex < wordCount - 1) {
            word = text.substring(start, text.indexOf(" ", start));
            start = text.indexOf(" ", start) + 1;
         } else {
            word = text.substring(start, text.length());
         }

         // Toggle rows wrap 19 plus padding pixels narrower than text, which leaves room for the
         // 12-pixel box and the gap drawCheckedRow puts before the text.
         if(line.length() > 0 && ChatCanvas.measureGraphics.getFont().stringWidth(line + " " + word) <= this.contentWidth - 19 - padding) {
            line = line.concat(" " + word);
         } else if(line.length() == 0 && ChatCanvas.measureGraphics.getFont().stringWidth(word) <= this.contentWidth - 19 - padding) {
            line = line.concat(word);
         } else {
            // Only the first row of a toggle is selectable and shows the box
            this.items.addElement(new FormItem(firstRow, checked, key, 6, line));
            firstRow = false;
            line = word;
         }

         if(wordIndex + 1 == wordCount) {
            // Whichever row closes the text is selectable only if no earlier row was added, so a
            // toggle that fits on one line gets a single selectable row.
            this.items.addElement(new FormItem(firstRow, checked, key, 6, line));
            firstRow = false;
         }
      }

   }
}
