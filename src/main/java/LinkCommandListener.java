/*
 * Item command handler that forwards its stored url and target to the owner's openLink each time
 * its command fires, whatever command or item is passed.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class LinkCommandListener implements ItemCommandListener
{
   private final String url;
   private final String target;
   private final AppContext owner;

   public LinkCommandListener(AppContext owner, String url, String target)
   {
      this.owner = owner;
      this.url = url;
      this.target = target;
   }

   public final void commandAction(Command command, Item item)
   {
      this.owner.openLink(url, target);
   }
}
