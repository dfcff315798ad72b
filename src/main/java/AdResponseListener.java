import java.io.InputStream;

// Takes the answer of the ad server: the HTTP code, the content type, the address asked for and the body.
interface AdResponseListener {
	void onResponse(int code, String contentType, String url, InputStream content);
}
