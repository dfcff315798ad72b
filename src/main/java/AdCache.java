/*
 * Receives ad download responses, turns each ad into a background AdLoader or one kept in memory,
 * and keeps a table of contents in the "AdCacheTOC" record store that later decides which ads to
 * show. A batch runs as beginBatch, then onContent once per response, then persistToc, which waits
 * for the last loader and writes the collected ids, a timestamp, header values and menu options
 * into fixed record numbers. restoreAds, selectAds and takeAd read that table back, filter ads by
 * remaining count, expiry and placement, and hand the chosen ads to the AppContext. The static
 * helpers treat record ids as fixed slots, padding with empty records so that any id can be
 * written.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class AdCache
  implements ContentListener, NetworkListener
{
  /**
   * Owner context; onError casts it to Form and Displayable, so the error screen only works when
   * the context is a Form.
   */
  private final AppContext host;
  /**
   * Source of the per-ad store names "AdCache" plus this value; being a byte it goes from 127 to
   * -128 on overflow, and that signed value is what appears both in names and in the TOC id list.
   */
  private byte adCounter;
  private boolean showImmediately;
  /**
   * Ids added in the current batch; null outside a batch, so onContent needs beginBatch first and
   * persistToc drops the list afterwards.
   */
  private Vector pendingIds;
  /**
   * The single loader that may be running on its own thread; joinLoader waits for it before
   * another starts or the TOC is written.
   */
  private AdLoader loader;
  /**
   * Loaders for "mx" and "st" placements, keyed by store name; they are never started here, and
   * selectAds and takeAd check this table before opening a store.
   */
  private Hashtable cache = new Hashtable();
  /**
   * Headers and body of the menu-options response, held until persistToc writes them and then
   * cleared.
   */
  private Hashtable headers;
  private byte[] menuOptions;

  /**
   * Handles one response by content type: menu options are held for persistToc, ad bodies become
   * loaders, and any other type is ignored.
   */
  public final void onContent(Hashtable paramHashtable, String paramString, long paramLong, InputStream paramInputStream)
    throws IOException
  {
    if (paramString.equals("application/vnd.hovr.menu+options")) {
      // The length sizes an array directly, so negative values and values beyond int range are
      // rejected before allocating.
      if ((paramLong < 0L) || (paramLong > Integer.MAX_VALUE)) {
        throw new IOException(new StringBuffer().append("Invalid content length: ").append(paramLong).toString());
      }
      this.headers = paramHashtable;
      this.menuOptions = new byte[(int)paramLong];
      AppContext.readFully(paramInputStream, 0, this.menuOptions);
      return;
    }

    if ((paramString.equals("application/vnd.hovr.binary+xhtml")) || (paramString.startsWith("image")))
    {
      String str1 = (String)paramHashtable.get("Count");
      String str2 = (String)paramHashtable.get("TransactionIDs");
      String str3 = (String)paramHashtable.get("GamePlacement");
      String str4 = (String)paramHashtable.get("ExpiryDate");

      // Serialized prefix: the cacheHeader bytes, then each header as a key/value UTF pair, an
      // empty key as terminator, then the content type and the declared length; 30 bytes per
      // header is only the starting capacity.
      GrowableByteStream localStream = new GrowableByteStream(paramHashtable.size() * 30);
      DataOutputStream localDataOutputStream = new DataOutputStream(localStream);

      for (int i = 0; i < AppContext.cacheHeader.length; i++) {
        localDataOutputStream.writeByte(AppContext.cacheHeader[i]);
      }

      Enumeration localEnumeration = paramHashtable.keys();
      while (localEnumeration.hasMoreElements()) {
        String str5 = (String)localEnumeration.nextElement();
        String str6 = (String)paramHashtable.get(str5);
        localDataOutputStream.writeUTF(str5);
        localDataOutputStream.writeUTF(str6);
      }
      localDataOutputStream.writeUTF("");

      localDataOutputStream.writeUTF(paramString);
      localDataOutputStream.writeLong(paramLong);

      // The limit leaves room for the prefix plus 64 spare bytes; for example a 200-byte prefix
      // and length 1000 give a 1264-byte array.
      if ((paramLong < 0L) || (paramLong > (long)Integer.MAX_VALUE - localStream.getCount() - 64)) {
        throw new IOException(new StringBuffer().append("Invalid content length: ").append(paramLong).toString());
      }
      byte[] arrayOfByte = new byte[localStream.getCount() + (int)paramLong + 64];
      System.arraycopy(localStream.getBuffer(), 0, arrayOfByte, 0, localStream.getCount());

      // The body is read starting just after the copied prefix.
      AppContext.readFully(paramInputStream, localStream.getCount(), arrayOfByte);
      // The counter is raised before use, so the first ad of a new instance is named "AdCache1".
      this.adCounter++;
      this.pendingIds.addElement(new Byte(this.adCounter));

      AdLoader localAdLoader = new AdLoader(new StringBuffer().append("AdCache").append(this.adCounter).toString(), this.host.getOwner(), str2, str3, str1, str4, paramString, arrayOfByte);

      // These two placements are only parked in the cache; any other starts at once on its own
      // thread after the previous loader finishes, so at most one loader runs at a time.
      if (("mx".equals(str3)) || ("st".equals(str3)))
      {
        this.cache.put(new StringBuffer().append("AdCache").append(this.adCounter).toString(), localAdLoader);
      } else {
        joinLoader();
        this.loader = localAdLoader;
        this.loader.start();
      }
    }
  }

  /**
   * Closes a batch. Record 4 receives the batch ids, 5 an empty log, 6 the current time in
   * milliseconds, 7 to 9 the Interval, ConcurrentAds and MaxReports headers, 10 the text "0" and
   * 11 the menu-option bytes.
   */
  public final void persistToc()
  {
    // Waiting first means a failed loader throws here before anything is written.
    joinLoader();

    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", true);

      writeRecord(localRecordStore, 4, toByteArray(this.pendingIds));
      writeString(localRecordStore, 5, "");
      writeString(localRecordStore, 6, Long.toString(new Date().getTime()));
      // headers is set by the menu-options response, so that response has to arrive within the
      // batch; otherwise this lookup fails and is rethrown as the generic caching error.
      writeString(localRecordStore, 7, (String)this.headers.get("Interval"));
      writeString(localRecordStore, 8, (String)this.headers.get("ConcurrentAds"));
      writeString(localRecordStore, 9, (String)this.headers.get("MaxReports"));
      writeInt(localRecordStore, 10, 0);
      writeRecord(localRecordStore, 11, this.menuOptions);
      // onClose consults this flag after the batch.
      this.showImmediately = AppContext.parseBoolean((String)this.headers.get("ShowAdsImmediately"), true);
    }
    catch (RecordStoreException localRecordStoreException)
    {
      throw new RuntimeException(new StringBuffer().append("Failed to create record store.\n\n").append(localRecordStoreException.toString()).toString());
    } catch (Exception localException) {
      throw new RuntimeException(new StringBuffer().append("Error encountered caching ads.\n\n").append(localException.toString()).toString());
    } finally {
      // Batch state is cleared even on failure, so the next batch has to start with beginBatch.
      this.menuOptions = null;
      this.headers = null;
      this.pendingIds = null;
      AppContext.closeStore(localRecordStore);
    }
  }

  public final void onShow() {
  }

  public final void onHide() {
  }

  public final void beginBatch() {
    this.pendingIds = new Vector();
  }

  public final void onOpen() {
  }

  /**
   * When ads are not to be shown at once, or none could be restored, logs "a=0" in the TOC and
   * lets the game flow resume.
   */
  public final void onClose() {
    if ((!this.showImmediately) || (!restoreAds(this.host, true))) {
      recordEntry('a', "0");
      this.host.getFlow().resume();
    }
  }

  /**
   * A SecurityException goes to the host's own handler; any other error is logged as "a=0",
   * reported, and replaces the form contents with the error text and a back command.
   */
  public final void onError(Exception paramException) {
    if ((paramException instanceof SecurityException)) {
      this.host.handleSecurityDenied();
      return;
    }
    recordEntry('a', "0");
    this.host.reportError(paramException);

    ((Form)this.host).deleteAll();
    ((Displayable)this.host).setTitle(Messages.errorTitle);
    ((Form)this.host).append(Messages.errorText);
    this.host.addCommand(this.host.backCommand);
  }

  /**
   * Blocks until the current loader thread ends, turns an interrupt or the loader's recorded error
   * into a RuntimeException, and only then forgets the loader; with no loader it does nothing.
   */
  private void joinLoader() {
    if (this.loader != null) {
      if (this.loader.isAlive())
        try {
          this.loader.join();
        }
        catch (InterruptedException localInterruptedException) {
          throw new RuntimeException(localInterruptedException.toString());
        }
      Throwable localThrowable;
      if ((localThrowable = this.loader.getError()) != null) {
        throw new RuntimeException(localThrowable.toString());
      }
      this.loader = null;
    }
  }

  /**
   * Calls run directly, so the parked loaders execute one after another on the caller's thread, in
   * whatever order the Hashtable yields them.
   */
  public final void runCachedTasks()
  {
    Enumeration localEnumeration = this.cache.elements();
    while (localEnumeration.hasMoreElements())
      ((AdLoader)localEnumeration.nextElement()).run();
  }

  /**
   * Appends a space-separated entry of the form char=value@millis to TOC record 5; for example 'a'
   * and "0" at time 5000 after an existing "a=0@100" give "a=0@100 a=0@5000". Null values, a
   * missing TOC and store errors are ignored.
   */
  public static void recordEntry(char paramChar, String paramString)
  {
    if (paramString == null) {
      return;
    }
    RecordStore localRecordStore = null;
    try
    {
      // Passing false never creates the TOC, so entries written before the first persistToc are
      // dropped.
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", false);
      StringBuffer localStringBuffer;
      if ((localStringBuffer = new StringBuffer(readString(localRecordStore, 5, ""))).length() > 0) {
        localStringBuffer.append(' ');
      }
      localStringBuffer.append(paramChar).append('=').append(paramString).append('@').append(new Date().getTime());

      writeString(localRecordStore, 5, localStringBuffer.toString());
    }
    catch (RecordStoreException localRecordStoreException) {
    }
    finally {
      AppContext.closeStore(localRecordStore);
    }
  }

  /**
   * True only when records 1 to 3 all hold data; empty padding records and a missing store both
   * count as not cached.
   */
  public static boolean isCached() {
    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", false);

      return (readString(localRecordStore, 1, null) != null) && (readString(localRecordStore, 2, null) != null) && (readString(localRecordStore, 3, null) != null);
    }
    catch (RecordStoreException localRecordStoreException)
    {
    }
    finally {
      AppContext.closeStore(localRecordStore);
    }
    return false;
  }

  /**
   * Returns records 1 to 3 in order, any of which may be null, or null itself when the TOC does
   * not exist.
   */
  public static String[] getTocFields()
  {
    RecordStore localRecordStore = null;
    String[] arrayOfString = null;
    try {
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", false);
      arrayOfString = new String[] { readString(localRecordStore, 1, null), readString(localRecordStore, 2, null), readString(localRecordStore, 3, null) };
    }
    catch (RecordStoreException localRecordStoreException)
    {
    }
    finally {
      AppContext.closeStore(localRecordStore);
    }
    return arrayOfString;
  }

  /**
   * Wraps record 11, the menu-option bytes written by persistToc, in a stream; null when the store
   * or the record is missing or empty.
   */
  public static DataInputStream getTocStream() {
    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", false);

      byte[] arrayOfByte;
      if ((arrayOfByte = getRecordBytes(localRecordStore, 11, null)) == null) {
        return null;
      }
      return new DataInputStream(new ByteArrayInputStream(arrayOfByte));
    }
    catch (Exception localException) {
    }
    finally {
      AppContext.closeStore(localRecordStore);
    }
    return null;
  }

  /**
   * With any null argument nothing is written. Records 1, 2 and 3 receive the first, third and
   * second argument respectively, and store errors propagate after the store is closed.
   */
  public static boolean storeTocFields(String paramString1, String paramString2, String paramString3)
    throws RecordStoreException
  {
    if ((paramString1 == null) || (paramString2 == null) || (paramString3 == null)) {
      return false;
    }
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", true);

      writeString(localRecordStore, 1, paramString1);
      writeString(localRecordStore, 2, paramString3);
      writeString(localRecordStore, 3, paramString2);
    }
    finally {
      AppContext.closeStore(localRecordStore);
    }
    return true;
  }

  /**
   * Missing, empty or non-numeric records yield 1.
   */
  private static int readInt(RecordStore paramRecordStore, int paramInt1, int paramInt2) {
    return parseIntOr(readString(paramRecordStore, paramInt1, null), 1);
  }

  /**
   * Integer.parseInt throws on null as well as on bad text, so both cases return the fallback.
   */
  private static int parseIntOr(String paramString, int paramInt)
  {
    try {
      return Integer.parseInt(paramString); } catch (Exception localException) {
    }
    return paramInt;
  }

  /**
   * Uses the given fallback when the record is missing, empty or not a number.
   */
  public static long readLong(RecordStore paramRecordStore, int paramInt, long paramLong)
  {
    return parseLongOr(readString(paramRecordStore, paramInt, null), paramLong);
  }

  private static long parseLongOr(String paramString, long paramLong)
  {
    try {
      return Long.parseLong(paramString); } catch (Exception localException) {
    }
    return paramLong;
  }

  /**
   * Decodes with the platform default charset. RecordStore.getRecord returns null for a record
   * with no data and new String(null) then throws, so empty, missing or invalid records all yield
   * the fallback.
   */
  public static String readString(RecordStore paramRecordStore, int paramInt, String paramString)
  {
    try {
      return new String(paramRecordStore.getRecord(paramInt)); } catch (Exception localException) {
    }
    return paramString;
  }

  /**
   * Returns null for a missing, empty or unreadable record.
   */
  private static byte[] getRecordBytes(RecordStore paramRecordStore, int paramInt, byte[] paramArrayOfByte)
  {
    try {
      return paramRecordStore.getRecord(paramInt); } catch (Exception localException) {
    }
    return null;
  }

  /**
   * Overwrites an existing record or appends one with exactly the requested id; for instance
   * writing id 4 into a new store first adds empty records 1 to 3. Null data is stored as an empty
   * record.
   */
  public static void writeRecord(RecordStore paramRecordStore, int paramInt, byte[] paramArrayOfByte)
    throws RecordStoreException
  {
    if (paramArrayOfByte == null) {
      paramArrayOfByte = new byte[0];
    }

    // An id below the next free id is taken to exist and is overwritten in place.
    if (paramRecordStore.getNextRecordID() > paramInt) {
      paramRecordStore.setRecord(paramInt, paramArrayOfByte, 0, paramArrayOfByte.length);
      return;
    }

    // Pad with empty records until the requested record ID is the next one
    while (paramRecordStore.getNextRecordID() < paramInt) {
      try {
        paramRecordStore.addRecord(new byte[0], 0, 0); } catch (RecordStoreException localRecordStoreException1) {
        throw new RecordStoreException(new StringBuffer().append("Failed at addRecord part 1.\n\n").append(localRecordStoreException1).toString());
      }
    }

    try {
      paramRecordStore.addRecord(paramArrayOfByte, 0, paramArrayOfByte.length); } catch (RecordStoreException localRecordStoreException2) {
      throw new RecordStoreException(new StringBuffer().append("Failed at addRecord part 2.\n\n").append(localRecordStoreException2).toString());
    }
  }

  /**
   * Stored as decimal text so that readInt can parse it back.
   */
  private static void writeInt(RecordStore paramRecordStore, int paramInt1, int paramInt2)
    throws RecordStoreException
  {
    writeString(paramRecordStore, paramInt1, Integer.toString(paramInt2));
  }

  public static void writeString(RecordStore paramRecordStore, int paramInt, String paramString)
    throws RecordStoreException
  {
    byte[] arrayOfByte = null;
    if (paramString != null)
    {
      arrayOfByte = paramString.getBytes();
    }
    writeRecord(paramRecordStore, paramInt, arrayOfByte);
  }

  /**
   * Chooses which listed ads to show: record 8, the ConcurrentAds value, caps how many are picked,
   * record 4 lists the candidate ids, and the boolean goes to both selectAds and showAds. If none
   * qualifies, the listed per-ad stores are deleted and false is returned; a missing TOC returns
   * false silently, while other store errors are reported.
   */
  public final boolean restoreAds(AppContext paramAppContext, boolean paramBoolean) {
    RecordStore localRecordStore = null;
    try {
      localRecordStore = RecordStore.openRecordStore("AdCacheTOC", false);

      int i = readInt(localRecordStore, 8, 1);

      byte[] arrayOfByte1 = getRecordBytes(localRecordStore, 4, null);
      byte[] arrayOfByte2;
      if ((arrayOfByte2 = selectAds(arrayOfByte1, i, paramBoolean)).length == 0) {
        if (arrayOfByte1 != null) {
          for (int j = 0; j < arrayOfByte1.length; j++) {
            RecordStore.deleteRecordStore(new StringBuffer().append("AdCache").append(arrayOfByte1[j]).toString());
          }
        }
        return false;
      }

      paramAppContext.showAds(arrayOfByte2, paramBoolean);
      return true;
    }
    catch (RecordStoreFullException localRecordStoreFullException)
    {
      paramAppContext.reportError(localRecordStoreFullException);
      return false;
    }
    catch (RecordStoreNotFoundException localRecordStoreNotFoundException)
    {
    }
    catch (RecordStoreException localRecordStoreException)
    {
      paramAppContext.reportError(localRecordStoreException);
    }
    finally
    {
      AppContext.closeStore(localRecordStore);
    }

    return false;
  }

  /**
   * Consumes one showing of the named ad: its count drops by one, in record 4 of its store or in
   * the parked loader, and the content type and bytes are returned as a two-element array. Records
   * 2, 6 and 7 supply transaction ids, content type and data; store errors are reported and give
   * null.
   */
  public final Object[] takeAd(AppContext paramAppContext, String paramString)
  {
    AdLoader localAdLoader;
    int i;
    String str1;
    String str2;
    byte[] arrayOfByte;
    if ((localAdLoader = (AdLoader)this.cache.get(paramString)) == null) {
      RecordStore localRecordStore = null;
      try {
        localRecordStore = RecordStore.openRecordStore(paramString, false);

        // The lowered count is saved immediately, before the other records are read.
        i = readInt(localRecordStore, 4, 1) - 1;
        writeInt(localRecordStore, 4, i);
        str1 = readString(localRecordStore, 2, null);
        str2 = readString(localRecordStore, 6, null);
        arrayOfByte = getRecordBytes(localRecordStore, 7, null);
      }
      catch (RecordStoreException localRecordStoreException)
      {
        paramAppContext.reportError(localRecordStoreException);
        return null;
      }
      finally {
        AppContext.closeStore(localRecordStore);
      }
    } else {
      i = parseIntOr(localAdLoader.count, 1) - 1;
      localAdLoader.count = Integer.toString(i);
      str1 = localAdLoader.transactionIds;
      str2 = localAdLoader.contentType;
      arrayOfByte = localAdLoader.data;
    }

    if (str1 != null) {
      Vector localVector = new Vector();
      StringBuffer localStringBuffer = new StringBuffer();
      // Splits on commas and keeps empty pieces; text without a comma yields one entry.
      for (int j = 0; j < str1.length(); j++) {
        char c;
        if ((c = str1.charAt(j)) == ',') {
          localVector.addElement(localStringBuffer.toString());
          localStringBuffer.setLength(0);
        } else {
          localStringBuffer.append(c);
        }
      }
      localVector.addElement(localStringBuffer.toString());

      // Pick the transaction ID matching the number of showings used so far
      int k;
      // Example: ids "a,b,c" with a count of 3 give i=2 and index 0, then indexes 1 and 2 on later
      // calls; once i turns negative the index is out of range and falls back to 0.
      if (((k = localVector.size() - i - 1) >= localVector.size()) || (k < 0)) {
        k = 0;
      }
      paramAppContext.setID(((String)localVector.elementAt(k)).trim());
    }
    return new Object[] { str2, arrayOfByte };
  }

  /**
   * Returns the ids that are still eligible, randomly cut down to at most the given limit. Each
   * ad's count, placement and expiry come from its parked loader or its store; an unreadable store
   * leaves the count at 0, which excludes the ad.
   */
  private byte[] selectAds(byte[] paramArrayOfByte, int paramInt, boolean paramBoolean)
  {
    if (paramArrayOfByte == null) {
      return new byte[0];
    }

    long l1 = new Date().getTime();
    RecordStore localRecordStore = null;

    Vector localVector = new Vector();
    for (int i = 0; i < paramArrayOfByte.length; i++) {
      // The byte is sign-extended, matching the signed counter used when the store was named.
      int j = paramArrayOfByte[i];

      AdLoader localAdLoader = null;

      String str = new StringBuffer().append("AdCache").append(j).toString();
      long l2 = 0L; String str1 = null; int k = 0;
      if ((localAdLoader = (AdLoader)this.cache.get(str)) == null) {
        try {
          localRecordStore = RecordStore.openRecordStore(new StringBuffer().append("AdCache").append(j).toString(), false);

          k = readInt(localRecordStore, 4, 1);
          str1 = readString(localRecordStore, 3, null);
          // Without a readable expiry the ad counts as never expiring.
          l2 = readLong(localRecordStore, 5, 9223372036854775807L);
        }
        catch (RecordStoreException localRecordStoreException)
        {
        }
        finally {
          AppContext.closeStore(localRecordStore);
        }
      } else {
        k = parseIntOr(localAdLoader.count, 1);
        l2 = parseLongOr(localAdLoader.expiryDate, 9223372036854775807L);
        str1 = localAdLoader.placement;
      }

      // Eligible means a count above 0, an expiry not before now, "st" only when the flag is true
      // and "en" only when it is false; other placements ignore the flag.
      if ((k > 0) && (l2 >= l1) && ((!"st".equals(str1)) || (paramBoolean)) && ((!"en".equals(str1)) || (!paramBoolean)))
      {
        localVector.addElement(new Byte((byte)j));
      }
    }
    // When the limit covers every eligible id they come back in TOC order; a limit of 0 or less
    // with eligible ids returns none.
    if (paramInt >= localVector.size()) {
      return toByteArray(localVector);
    }

    Vector localVector1 = new Vector();
    Random localRandom = new Random();
    // Draws again until an unused id appears; this ends because the limit is below the number of
    // eligible ids.
    for (int j = 0; j < paramInt; j++) {
      Byte localByte;
      do
        localByte = (Byte)localVector.elementAt(AppContext.randomInt(localRandom, localVector.size()));
      while (localVector1.contains(localByte));
      localVector1.addElement(localByte);
    }

    return toByteArray(localVector1);
  }

  private static byte[] toByteArray(Vector paramVector) {
    byte[] arrayOfByte = new byte[paramVector.size()];
    for (int i = 0; i < arrayOfByte.length; i++) {
      arrayOfByte[i] = ((Byte)paramVector.elementAt(i)).byteValue();
    }
    return arrayOfByte;
  }

  public AdCache(AppContext paramAppContext)
  {
    this.host = paramAppContext;
  }
}
