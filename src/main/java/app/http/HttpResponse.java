package app.http;

/**
 * Status code and body of an HTTP response.
 */
public class HttpResponse {

	public final int code;
	public final String body;

	public HttpResponse(int code, String body) {
		this.code = code;
		this.body = body;
	}
}
