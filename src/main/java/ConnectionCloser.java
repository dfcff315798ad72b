import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

// Closes an HTTP connection and its streams on a separate thread.
final class ConnectionCloser extends Thread {

    public final void run() {
        AppContext.close(connection);
        AppContext.close(output);
        AppContext.closeInput(input);
    }

    HttpConnection connection;
    OutputStream output;
    InputStream input;
}
