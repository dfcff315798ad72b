/*
 * Callbacks for a view: content with headers, type, cookie and stream, plus show and hide.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

interface ContentListener
{
   void onContent(Hashtable headers, String contentType,
                  long cookie, InputStream content) throws IOException;
   void onShow();
   void onHide();

}
