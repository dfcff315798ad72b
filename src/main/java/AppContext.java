/*
 * Runs the ad flow around the application as a form. showStart posts the app id and recorded
 * entries to the ads address. handleResponse splits the answer into parts for AdCache and saves
 * the table of contents. showAds walks ad ids, showing image ads on a MenuCanvas with the stored
 * options and page ads in this form. Links and forms fetch pages on AdFetchTask threads, Back
 * reshows the current ad and Continue goes to the next. When none remain, resume restarts the
 * wrapper at start or destroys it at exit.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The Hovr ad browser: fetches ads from the ad server (application property Hovr-Server) at start,
// shows cached ads at start and at exit, browses their pages, then lets the application go on.
public final class AppContext extends Form implements CommandListener {
	// Leads every part of the ad server's answer and every cached ad record
	static final byte[] cacheHeader = { 'H', 'o', 'v', 'r' };
	/**
	 * The two content types handleResponse accepts: a batch of ads, or one page.
	 */
	static final String ADS_TYPE = "application/vnd.hovr.ads";
	static final String PAGE_TYPE = "application/vnd.hovr.binary+xhtml";

	final Command backCommand = new Command("Back", Command.BACK, 1);
	/**
	 * commandAction tests this by identity before its KeyedCommand branch, so Continue never opens
	 * a link.
	 */
	private final KeyedCommand continueCommand = new KeyedCommand(null, "Continue", Command.OK, 99);
	private final MIDlet midlet;
	private final AdCache cache = new AdCache(this);
	private final Gauge progress = new Gauge(Messages.loading, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING);
	private String server;
	private String appId;
	private WRAPPER wrapper;
	/**
	 * Set by showStart, showExit and showAds; resume reads it to choose restart or destroy.
	 */
	private boolean atStart;
	private String transactionId;
	private String contentType;
	/**
	 * Each id names a record store "AdCache" plus the id; adIndex is the next one to try.
	 */
	private byte[] adIds;
	private int adIndex;
	/**
	 * Null once every ad is done, which makes Back resume instead of reshowing.
	 */
	private Object[] currentAd;
	/**
	 * Maps each page command to {listener, item}, so a command chosen from the form's menu reaches
	 * the item's own listener; cleared with the page.
	 */
	private final Hashtable pageCommands = new Hashtable();

	public AppContext(final MIDlet midlet) {
		super("");
		this.midlet = midlet;
		// Read once here; showExit may replace it with the server stored in the table of contents,
		// and sendRequest opens this address.
		server = midlet.getAppProperty("Hovr-Server");
		setCommandListener(this);
	}

	public final void setAppId(final String appId) {
		this.appId = appId;
	}

	public final void setWrapper(final WRAPPER wrapper) {
		this.wrapper = wrapper;
	}

	public final MIDlet getOwner() {
		return midlet;
	}

	public final AppContext getFlow() {
		return this;
	}

	// Goes on after the ads: into the application at start, out of it at exit
	public final void resume() {
		if (atStart) {
			cache.runCachedTasks();
			wrapper.restart();
		} else {
			wrapper.destroy();
		}
	}

	public final void setID(final String transactionId) {
		this.transactionId = transactionId;
	}

	// Asks the ad server for ads, reporting what was recorded since the last request
	public final void showStart() {
		atStart = true;
		StringBuffer query = new StringBuffer();
		appendField(query, "app", appId);
		RecordStore toc = null;
		try {
			// Opened without create: when no table of contents exists yet, the exception is
			// ignored and only the app field is sent.
			toc = RecordStore.openRecordStore("AdCacheTOC", false);
			appendField(query, "entries", AdCache.readString(toc, 5, ""));
		} catch (RecordStoreException e) {
		} finally {
			closeStore(toc);
		}
		cache.beginBatch();
		new AdFetchTask(this, server + "ads", query.toString()).start(new ForwardingListener(this, cache));
	}

	// Shows the cached ads for the exit, through the server that they came from
	public final void showExit() {
		atStart = false;
		if (AdCache.isCached()) {
			// Exit ads go through the server stored with the cache, the third field, not the
			// application property.
			server = AdCache.getTocFields()[2];
			// False means nothing is left to show, so the flow goes straight on.
			if (cache.restoreAds(this, false)) {
				return;
			}
		}
		resume();
	}

	public final void showAds(final byte[] ids, final boolean atStart) {
		this.atStart = atStart;
		adIds = ids;
		adIndex = 0;
		showNextAd();
	}

	private void showNextAd() {
		currentAd = null;
		// Ids for which takeAd gives null are skipped. For ids {3, 5} with nothing for 3, AdCache5
		// is shown; if both give null, resume runs.
		while (currentAd == null && adIndex < adIds.length) {
			currentAd = cache.takeAd(this, "AdCache" + adIds[adIndex++]);
		}
		if (currentAd == null) {
			resume();
		} else {
			showCurrentAd();
		}
	}

	// An image ad shows in MenuCanvas with its menu and the menu options; a page ad in this form
	private void showCurrentAd() {
		try {
			// currentAd[1] holds the record bytes, in the same part format as the server's batch,
			// so readPart serves both.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) currentAd[1]));
			Hashtable headers = new Hashtable();
			String type = readPart(in, headers, in.read());
			long length = in.readLong();
			if (type.startsWith("image")) {
				MenuCanvas canvas = new MenuCanvas(this);
				canvas.setCommandListener(this);
				canvas.onContent(headers, type, length, in);
				DataInputStream options = AdCache.getTocStream();
				try {
					// Options are label and address pairs, priorities 11, 12 and so on, read until
					// readUTF throws at the end of the stream; a null stream adds none.
					for (int i = 1; options != null; i++) {
						String label = options.readUTF();
						canvas.addCommand(new KeyedCommand(options.readUTF(), label, Command.SCREEN, 10 + i));
					}
				} catch (IOException end) {
				}
				canvas.addCommand(continueCommand);
				Display.getDisplay(midlet).setCurrent(canvas);
			} else {
				showPage(in);
				addCommand(continueCommand);
			}
		} catch (Exception e) {
			reportError(e);
		}
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// Back after a page or an error reparses the current ad's record to show it again.
		if (command == backCommand) {
			removeCommand(backCommand);
			if (currentAd == null) {
				resume();
			} else {
				showCurrentAd();
			}
		} else if (command == continueCommand) {
			// Entries are an 'a' with the transaction id; a link entry adds ':' and its address.
			AdCache.recordEntry('a', transactionId);
			removeCommand(continueCommand);
			showNextAd();
		} else if (pageCommands.containsKey(command)) {
			Object[] target = (Object[]) pageCommands.get(command);
			((ItemCommandListener) target[0]).commandAction(command, (Item) target[1]);
		} else if (command instanceof KeyedCommand) {
			KeyedCommand entry = (KeyedCommand) command;
			AdCache.recordEntry('a', transactionId + ":" + entry.getValue());
			// The hint is the link target, so "_blank" goes to the platform instead of this form.
			openLink(entry.getValue(), entry.getHint());
		}
	}

	public final void openLink(final String url, final String target) {
		// Any other target, null included, loads the address here as a page.
		if ("_blank".equals(target)) {
			try {
				midlet.platformRequest(url);
			} catch (Exception e) {
				reportError(e);
			}
			return;
		}
		loadPage(url);
	}

	public final void loadPage(final String url) {
		fetchPage(url, null);
	}

	public final void postForm(final String url, final String body) {
		fetchPage(url, body);
	}

	private void fetchPage(final String url, final String body) {
		// Both commands come off while the fetch runs; Back is given to the listener's step to put
		// back.
		removeCommand(continueCommand);
		removeCommand(backCommand);
		new AdFetchTask(this, url, body).start(new ForwardingListener(this, new AddCommandStep(this, backCommand)));
	}

	public final void handleResponse(final int code, final String type, final String url, final InputStream content) {
		try {
			// Any status but 200 fails, and is rethrown below as a RuntimeException with only the
			// message.
			if (code != HttpConnection.HTTP_OK) {
				throw new IOException("The ad server answered " + code + " for " + url);
			}
			if (ADS_TYPE.equals(type)) {
				// The batch: parts in the cached ad record format, the menu options among them
				DataInputStream in = new DataInputStream(content);
				// Parts follow back to back until read gives -1; a stream ending inside a part
				// makes readFully throw.
				for (int first = in.read(); first != -1; first = in.read()) {
					Hashtable headers = new Hashtable();
					String partType = readPart(in, headers, first);
					long length = in.readLong();
					byte[] data = new byte[(int) length];
					in.readFully(data);
					cache.onContent(headers, partType, length, new ByteArrayInputStream(data));
				}
				// Saved only after every part was read, together with the app id, server and
				// MIDlet-Version that showExit uses.
				cache.persistToc();
				AdCache.storeTocFields(appId, server, midlet.getAppProperty("MIDlet-Version"));
			} else if (PAGE_TYPE.equals(type)) {
				showPage(new DataInputStream(content));
			} else {
				throw new IOException("Unsupported content: " + type);
			}
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} catch (RecordStoreException e) {
			throw new RuntimeException(e.toString());
		}
	}

	// Reads the head of a part from its first byte on: the header bytes, header pairs up to "", the content type
	private static String readPart(final DataInputStream in, final Hashtable headers, final int first) throws IOException {
		byte[] head = new byte[cacheHeader.length];
		// The caller's read already took the first byte to test for the end of the stream, so it
		// goes into head[0] and only the rest are read.
		head[0] = (byte) first;
		in.readFully(head, 1, head.length - 1);
		for (int i = 0; i < head.length; i++) {
			if (head[i] != cacheHeader[i]) {
				throw new IOException("Not an ad record");
			}
		}
		String key;
		while ((key = in.readUTF()).length() > 0) {
			headers.put(key, in.readUTF());
		}
		return in.readUTF();
	}

	// A binary-xhtml page: tag bytes, each with its strings, up to tag 0
	private void showPage(final DataInputStream in) throws IOException {
		clearPage();
		setTitle(null);
		FormCommandListener form = null;
		// Tag 0 or the end of the stream (-1) ends the page.
		for (int tag = in.read(); tag > 0; tag = in.read()) {
			if (tag == 1) {
				setTitle(in.readUTF());
			} else if (tag == 2) {
				append(in.readUTF());
			} else if (tag == 3) {
				// Java evaluates arguments left to right, so the label is read first, then the two
				// strings for the listener.
				append(selectable(in.readUTF(), Item.HYPERLINK, new LinkCommandListener(this, in.readUTF(), in.readUTF())));
			} else if (tag == 4) {
				String method = in.readUTF();
				// Tags 5 and 6 attach to this form, so a tag 4 must come before them.
				form = new FormCommandListener(this, method, in.readUTF());
			} else if (tag == 5) {
				String label = in.readUTF();
				String name = in.readUTF();
				FormField field = new FormField(label, name, in.readUTF());
				form.addElement(field);
				append(field);
			} else if (tag == 6) {
				append(selectable(in.readUTF(), Item.BUTTON, form));
			}
		}
		Display.getDisplay(midlet).setCurrent(this);
	}

	// A link or button; its command is on the form too, for phones that can't focus it: both call the listener
	private Item selectable(final String label, final int appearance, final ItemCommandListener listener) {
		StringItem item = new StringItem(null, label, appearance);
		// Priority grows with the page commands already present, keeping page order in the menu:
		// the first item gets 2, the next 3.
		Command command = new Command(label, Command.ITEM, 2 + pageCommands.size());
		item.setDefaultCommand(command);
		item.setItemCommandListener(listener);
		addCommand(command);
		pageCommands.put(command, new Object[] { listener, item });
		return item;
	}

	private void clearPage() {
		deleteAll();
		// deleteAll removes only items, so the page commands are taken off one by one before the
		// map is cleared.
		for (Enumeration commands = pageCommands.keys(); commands.hasMoreElements();) {
			removeCommand((Command) commands.nextElement());
		}
		pageCommands.clear();
	}

	public final void showProgress() {
		clearPage();
		append(progress);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void hideProgress() {
		// The gauge goes only if it is still first, so a page already shown stays.
		if (size() > 0 && get(0) == progress) {
			delete(0);
		}
	}

	public final void showError(final Exception e) {
		deleteAll();
		setTitle(Messages.errorTitle);
		append(Messages.errorText);
		// String.valueOf turns a null message into "null", since appending a null string would
		// throw.
		append(String.valueOf(e.getMessage()));
		addCommand(backCommand);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public final void reportError(final Exception e) {
		showError(e);
	}

	// Without network permission the application goes on without ads
	public final void handleSecurityDenied() {
		resume();
	}

	// Sends a request through the ad server: GET, or POST with the query as its body
	static void sendRequest(final AppContext context, final AdResponseListener listener, final String url, final String query) {
		ConnectionTask task = new ConnectionTask();
		ConnectionCloser closer = new ConnectionCloser();
		try {
			// Kept on the context for getContentType; null marks a GET.
			context.contentType = query == null ? null : "application/x-www-form-urlencoded";
			task.owner = context;
			task.url = url;
			task.method = query == null ? HttpConnection.GET : HttpConnection.POST;
			task.postBody = query;
			// The connection goes to the context's server; the requested url is given to the task
			// separately.
			task.connection = (HttpConnection) Connector.open(context.server);
			closer.connection = task.connection;
			int code = task.getResponseCode();
			closer.output = task.outputStream;
			closer.input = task.connection.openInputStream();
			listener.onResponse(code, task.connection.getType(), url, closer.input);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		} finally {
			// The closer starts on every path, including a failed open, where its fields may still
			// be null.
			closer.start();
		}
	}

	static MIDlet getMidlet(final AppContext context) {
		return context.midlet;
	}

	static String getContentType(final AppContext context) {
		return context.contentType;
	}

	// Reads from the offset on until the buffer is full or the stream ends
	static void readFully(final InputStream in, final int offset, final byte[] buffer) throws IOException {
		int at = offset;
		int n;
		// Stops silently at a full buffer or a read of 0 or -1, so a short stream leaves the rest
		// of the buffer untouched.
		while (at < buffer.length && (n = in.read(buffer, at, buffer.length - at)) > 0) {
			at += n;
		}
	}

	static boolean parseBoolean(final String value, final boolean otherwise) {
		// Case-insensitive: "TRUE" is true, null gives the default, anything else is false.
		return value == null ? otherwise : "true".equals(value.toLowerCase());
	}

	static int parseInt(final String value, final int otherwise) {
		try {
			// A null, malformed or out-of-range value gives the default.
			return Integer.parseInt(value);
		} catch (Exception e) {
			return otherwise;
		}
	}

	static int randomInt(final Random random, final int n) {
		// The unsigned shift clears the sign bit, so the result lies in 0 to n-1. For example,
		// nextInt -7 becomes 2147483644, which with n = 5 gives 4. An n of 0 throws.
		return (random.nextInt() >>> 1) % n;
	}

	static void closeStore(final RecordStore store) {
		try {
			// A null store or a failed close is ignored, so finally blocks can call this
			// unconditionally.
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	static void close(final HttpConnection connection) {
		try {
			connection.close();
		} catch (Exception e) {
		}
	}

	static void close(final OutputStream out) {
		try {
			out.close();
		} catch (Exception e) {
		}
	}

	static void closeInput(final InputStream in) {
		try {
			in.close();
		} catch (Exception e) {
		}
	}

	static void appendUrl(final String url, final StringBuffer buffer) {
		escape(url, buffer, "-_.!~*'()/:?=&%#;+,@$");
	}

	static void appendField(final StringBuffer buffer, final String name, final String value) {
		// '&' goes only between fields and a null value is sent empty. For example, app=x then
		// entries "a b" gives app=x&entries=a%20b.
		if (buffer.length() > 0) {
			buffer.append('&');
		}
		escape(name, buffer, "-_.!~*'()");
		buffer.append('=');
		escape(value == null ? "" : value, buffer, "-_.!~*'()");
	}

	// Percent-encodes the UTF-8 bytes of text, but for letters, digits and the safe characters
	private static void escape(final String text, final StringBuffer buffer, final String safe) {
		byte[] bytes;
		try {
			bytes = text.getBytes("UTF-8");
		} catch (IOException e) {
			bytes = text.getBytes();
		}
		for (int i = 0; i < bytes.length; i++) {
			// Bytes from 128 up, which includes every byte of a non-ASCII character, are encoded.
			// 'é' is C3 A9 in UTF-8 and becomes %C3%A9; a space becomes %20.
			int b = bytes[i] & 0xff;
			if (b < 128 && (Character.isLowerCase((char) b) || Character.isUpperCase((char) b) || Character.isDigit((char) b) || safe.indexOf(b) >= 0)) {
				buffer.append((char) b);
			} else {
				buffer.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
	}
}
