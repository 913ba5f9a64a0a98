/*
 * Holds one named form value and paints it as a framed one-line box; when masked it shows one
 * asterisk per character of value, and while focused it also publishes its label to
 * HtmlPage.statusText.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class InputField{

   public boolean masked;
   public String displayName = null;
   public String name;
   public String value;

   public InputField( String name, String value, String displayName, boolean masked )
   {
      this.name = name;
      this.value = value;

      // A null displayName falls back to name, so the label is the field name when none is given.
      if ( displayName != null )
         this.displayName = displayName;
      else
         this.displayName = name;

      this.masked = masked;
   }

   public void paint( Graphics g, int x, int y, int sx, int sy, boolean focused ){

      Utils.drawButtonFrame(g, x, sx, y, sy);

      if(focused){
         Utils.drawFocusFrame(g, x,sx,y,sy);
         if(displayName !=null )
            HtmlPage.statusText = displayName;
      }

      g.setColor(0,0,0);
      g.setFont( Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ) );
      String s = "";
      if( masked == true )
      {
         for( int i = 0; i < value.length(); i++ )
         {
            s = s + "*";
         }
      }
      else
         s = value;

      g.setColor(0,0,0);
      // The text is cut to fit sx - x - 10 pixels and drawn 2 pixels in and 1 pixel down from the
      // box corner.
      g.drawString( ChatCanvas.truncateText( s, sx - x - 10,
              g ), x + 2, y + 1, Graphics.LEFT | Graphics.TOP );
   }
}
