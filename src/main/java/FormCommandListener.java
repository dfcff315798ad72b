/*
 * Holds a form's items as Vector elements and, when an item command fires, submits every FormField
 * among them to actionUrl through the owner, by GET or POST.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class FormCommandListener extends Vector implements ItemCommandListener
{
   private final String method;
   private final String actionUrl;
   private final AppContext owner;

   public FormCommandListener(AppContext owner, String method, String actionUrl)
   {
      this.owner = owner;
      this.method = method;
      this.actionUrl = actionUrl;
   }

   public final void commandAction(Command command, Item item)
   {
      StringBuffer data = new StringBuffer();

      for (int i = 0; i < size(); i++)
      {
         Object o = elementAt(i);
         // Elements that are not FormField are skipped when the data string is built.
         if (o instanceof FormField)
         {
            FormField field = (FormField)o;
            AppContext.appendField(data, field.getName(), field.getValue());
         }
      }

      // The owner must be a Form; its contents are replaced by a wait notice before the request
      // starts.
      Form form = (Form)owner;
      form.deleteAll();
      form.append("Please wait.");

      AppContext app = owner;
      String url = actionUrl;

      // A null method or anything other than post, compared case-insensitively, sends a GET:
      // actionUrl "a" with data text "x=1" becomes "a?x=1", and no fields give "a?".
      if (method == null || !method.toLowerCase().equals("post"))
      {
         app.loadPage(url + "?" + data.toString());
      }
      else
      {
         app.postForm(url, data.toString());
      }
   }
}
