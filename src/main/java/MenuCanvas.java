/*
 * Full-screen canvas that shows a centered splash image, a painted title bar and a numbered pop-up
 * menu of commands received as content. onContent builds the commands from indexed headers and
 * reads the image from the stream. addCommand keeps the list sorted by priority, keyPressed opens,
 * moves through and fires the menu, and paint draws the current state. A chosen entry goes to the
 * registered CommandListener, after which the menu closes.
 */
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements ContentListener
{
  private boolean menuOpen;
  private String title;
  private Image splashImage; 
  private CommandListener commandListener;
  /**
   * KeyedCommand entries in ascending priority; this list alone backs the painted menu.
   */
  private Vector commands = new Vector();
  private int selectedIndex;

  /**
   * The context argument is not kept; full-screen mode lets paint own the whole screen.
   */
  public MenuCanvas(AppContext context)
  {
    setFullScreenMode(true);
  }

  public final void addCommand(Command command)
  {
    // Only KeyedCommand instances are stored, and super.addCommand is not called, so commands
    // appear only in the painted menu.
    if (command instanceof KeyedCommand)
    {
       KeyedCommand keyedCommand = (KeyedCommand)command;
       for (int i = 0; i < commands.size(); i++)
       {
          KeyedCommand c = (KeyedCommand)commands.elementAt(i);
          // Inserts before the first entry with a larger priority, so equal priorities keep their
          // arrival order: [1,3,3] plus a new 3 gives [1,3,3,3] with the new one last, and a new 2
          // lands at index 1.
          if (c.getPriority() > keyedCommand.getPriority())
          {
             commands.insertElementAt(keyedCommand, i);
             return;
          }
       }

       commands.addElement(keyedCommand);

    }
  }

  private void executeCommand(int index)
  {
    // Does nothing while the menu is closed, without a listener, or for an index outside the list,
    // which covers selectedIndex -1 on an empty menu.
    if (menuOpen && commandListener != null && index >= 0 && index < commands.size())
    {
       KeyedCommand c = (KeyedCommand)commands.elementAt(index);
       commandListener.commandAction(c, this);
       menuOpen = false;   
       repaint();
    }
  }

  public final void onContent(Hashtable headers, String url, long redirectCookie, InputStream content)
  {
     // The second argument carries the content type; anything not starting with "image" is
     // ignored, headers included.
     if (!url.startsWith("image"))
      return;
     
    // Reads at most ten commands, Text0/Uri0 through Text9/Uri9, stopping at the first index
    // missing either header.
    for (int i = 0; i < 10; i++)
    {
       String s = (String)headers.get("Text" + i);
       String uri = (String)headers.get("Uri" + i);
       if (s == null || uri == null)
          break;

       String sType = (String)headers.get("Type" + i);
       int type = AppContext.parseInt(sType, -1);
       // Types outside 1 to Command.ITEM, including the fallback -1 given to parseInt, become
       // ITEM.
       if (type <= 0 || type > Command.ITEM)
          type = Command.ITEM;
       String sPriority = (String)headers.get("Priority" + i);
       int priority = AppContext.parseInt(sPriority, 0);
       String target = (String)headers.get("Target" + i);
       addCommand(new KeyedCommand(null, type, priority, uri, target, s));
    }

    // A missing Title header clears the painted title bar.
    String title = (String)headers.get("Title");
    setTitle(title);

    try
    {
       // If the stream does not decode as an image, the previous splash image stays.
       this.splashImage = Image.createImage(content);
    }
    catch (Exception ignore) 
    {
    }
  }

  public final void onShow()
  {
  }
  
  public final void onHide()
  {
  }
  
  protected final void keyPressed(int keyCode) 
  {
     // While the menu is open, digit keys 1-9 pick an entry directly
     if (menuOpen && keyCode >= '1' && keyCode <= '9')
     {
        // Key 1 maps to row 0; a digit beyond the list falls through to the game-action handling
        // below.
        int i = keyCode - '1';
        if (i >= 0 && i < commands.size())
        {
          executeCommand(i);
          return;
        }
     }

     switch (getGameAction(keyCode))
     {
        case UP:
          selectedIndex--;
          if (selectedIndex < 0)
             selectedIndex = 0;
          repaint();
          break;
        case DOWN:
          // With an empty list this clamp sets -1, and the next UP brings it back to 0.
          selectedIndex++;
          if (selectedIndex >= commands.size())
             selectedIndex = commands.size() - 1;
          repaint();
          break;
        case LEFT:
        case RIGHT:
          break;
        case FIRE:
          executeCommand(selectedIndex);
          break;
        default:

           // Digit keys without a game action do nothing; any other key without one toggles the
           // menu.
           switch (keyCode)
           {
              case Canvas.KEY_NUM0:
              case Canvas.KEY_NUM1:
              case Canvas.KEY_NUM2:
              case Canvas.KEY_NUM3:
              case Canvas.KEY_NUM4:
              case Canvas.KEY_NUM5:
              case Canvas.KEY_NUM6:
              case Canvas.KEY_NUM7:
              case Canvas.KEY_NUM8:
              case Canvas.KEY_NUM9:
              break;
              default:
                menuOpen = !menuOpen;
                repaint();
           }
     }
  }

  protected final void paint(Graphics graphics) {
     int width = getWidth();
     int height = getHeight();
     Font font = graphics.getFont();
     // Bar height is the font height plus 6, matching the text drawn 3 pixels below each bar's
     // top.
     int fontHeight = font.getHeight() + 6;

     graphics.setColor(0);
     graphics.fillRect(0, 0, width, height);

     if (this.splashImage != null) {
        int x = (width - this.splashImage.getWidth()) / 2;
        int y = (height - this.splashImage.getHeight()) / 2;
        // Anchor 20 is TOP|LEFT, so x and y place the image's top-left corner, centering it.
        graphics.drawImage(this.splashImage, x, y, 20);
     }

     if (this.title != null) {
        graphics.setColor(3355443);
        graphics.fillRect(0, 0, width, fontHeight);
        int textWidth = font.stringWidth(this.title);
        graphics.setColor(16777215);
        graphics.drawString(this.title, (width - textWidth) / 2, 3, 20);
     }

     if (this.menuOpen) {
        int maxTextWidth = 0;
        fontHeight = font.getHeight() + 6;

        int y;
        Command command;
        // First pass finds the widest "n.  label" so that every row gets the same width.
        for(y = 0; y < this.commands.size(); ++y) {
           command = (KeyedCommand)this.commands.elementAt(y);
           int textWidth;
           if ((textWidth = font.stringWidth((y + 1) + ".  " + command.getLabel())) > maxTextWidth) {
              maxTextWidth = textWidth;
           }
        }

        // Rows stack up to the bottom edge: height 320, three commands and 20-pixel rows start
        // drawing at y 260.
        y = height - this.commands.size() * fontHeight;

        for(int i = 0; i < this.commands.size(); ++i) {
           command = (KeyedCommand)this.commands.elementAt(i);
           String label = (i + 1) + ".  " + command.getLabel();
           if (this.selectedIndex == i) {
              graphics.setColor(14540253);
           } else {
              graphics.setColor(16777215);
           }

           graphics.fillRect(0, y, maxTextWidth + 10, fontHeight);
           if (this.selectedIndex == i) {
              graphics.setColor(16711680);
           } else {
              graphics.setColor(8947848);
           }

           graphics.drawRect(0, y, maxTextWidth + 10, fontHeight - 1);
           if (this.selectedIndex == i) {
              graphics.setColor(-16777216);
           } else {
              graphics.setColor(0);
           }

           graphics.drawString(label, 5, y + 3, 20);
           y += fontHeight;
        }
     } else {
        graphics.setColor(0);
        graphics.fillRect(0, height - fontHeight, width, fontHeight);
        int textWidth = font.stringWidth("Menu");
        graphics.setColor(3355443);
        graphics.fillRect(0, height - fontHeight, textWidth + 10, fontHeight);
        graphics.fillTriangle(textWidth + 10, height - fontHeight, textWidth + 10, height, textWidth + 30, height);
        graphics.setColor(16777215);
        graphics.drawString("Menu", 5, height - fontHeight + 3, 20);
     }

  }

  public final void setCommandListener(CommandListener listener) {
     super.setCommandListener(listener);
     // Displayable offers no getter for its listener, so a copy is kept for executeCommand.
     this.commandListener = listener;
  }

  public final void setTitle(String title) {
     this.title = title;
     // The title is drawn by paint; the platform title is set to null so it is not shown as well.
     super.setTitle((String)null);
  }
}
