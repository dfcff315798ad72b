/*
 * Sends one request for a fixed URL and query through AppContext.sendRequest with itself as
 * listener, and passes the response status, both strings and the body stream unchanged to the
 * context's handleResponse.
 */
import java.io.InputStream;

final class AdFetchTask extends AdTask
  implements AdResponseListener
{
  private final String url;
  private final String query;

  protected final void fetch()
  {
    AppContext.sendRequest(this.context, this, this.url, this.query);
  }

  public final void onResponse(int paramInt, String paramString1, String paramString2, InputStream paramInputStream) {
    this.context.handleResponse(paramInt, paramString1, paramString2, paramInputStream);
  }

  public AdFetchTask(AppContext paramAppContext, String paramString1, String paramString2)
  {
    super(paramAppContext);

    this.url = paramString1;
    this.query = paramString2;
  }
}
