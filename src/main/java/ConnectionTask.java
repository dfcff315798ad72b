/*
 * Runs one HTTP request on a worker thread while the calling thread blocks for the result. The
 * caller fills owner, connection, method, url and, for a POST, postBody, then calls
 * getResponseCode. That call starts run() and waits on this object's monitor. run() sends the
 * headers and body, records the response code or the exception, sets done and notifies, and the
 * waiter then returns the code or rethrows the stored exception.
 */
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Displayable;

final class ConnectionTask implements Runnable
{
   AppContext owner;
   OutputStream outputStream = null;
   private int responseCode;
   HttpConnection connection = null;
   int mode;
   String method;
   private boolean done = false;
   private Exception error;
   String url;
   String postBody;

   public final int getResponseCode() throws IOException
   {
      // The worker starts while this thread holds the monitor, so the worker's closing
      // synchronized block cannot notify until wait(0) has released the lock, and the notification
      // cannot be missed; wait(0) has no time limit.
      synchronized(this)
      {
         try
         {
            (new Thread(this)).start();
            this.wait(0L);
         }
         catch (Exception ignore)
         {
         }
      }

      // done is still false only if the wait ended before the worker finished, for example through
      // an interrupt, and that case is reported as the TIMEOUT IOException.
      if (this.done)
      {
         if (this.error != null)
         {
            if (this.error instanceof RuntimeException)
            {
               throw (RuntimeException)this.error;
            }
            throw (IOException)this.error;
         }
         else
         {
            return this.responseCode;
         }
      }
      else
      {
         throw new IOException("TIMEOUT");
      }
   }

   public final void run()
   {
      try
      {
         ((Displayable)this.owner).setTitle(Messages.loading);

         this.connection.setRequestMethod(this.method);
         StringBuffer urlString = new StringBuffer();
         AppContext.appendUrl(this.url, urlString);
         // All headers are set before the output stream is opened, since HttpConnection accepts
         // request properties only while it is still in its setup state.
         this.connection.setRequestProperty("Url", urlString.toString());
         this.connection.setRequestProperty("X-Hovr-User-Agent", "HovrBrowserV3.3");
         String device;
         if ((device = AppContext.getMidlet(this.owner).getAppProperty("Device")) != null)
         {
            // A Device application property, when present, replaces the default agent string set
            // just above.
            this.connection.setRequestProperty("X-Hovr-User-Agent", device);
         }

         if (AppContext.getContentType(this.owner) != null)
         {
            this.connection.setRequestProperty("Content-Type-Hack", AppContext.getContentType(this.owner));
         }

         if (this.postBody != null)
         {
            this.connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            this.outputStream = ((OutputConnection)this.connection).openOutputStream();
            this.outputStream.write(this.postBody.getBytes());
         }

         // Reading the response code sends the request with its body and waits for the server's
         // status line.
         this.responseCode = this.connection.getResponseCode();
      }
      catch (Exception e)
      {
         this.error = e;
      }

      synchronized(this)
      {
         try
         {
            this.done = true;
            this.notifyAll();
         }
         catch (Exception ignore)
         {
         }
      }
   }
}
