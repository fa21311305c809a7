package http;

/** Status code, body and Retry-After (in seconds, null when absent) of one backend response. */
public final class HttpResponse {

  public final int code;
  public final String body;
  public final Long retryAfterSeconds;

  public HttpResponse(final int code, final String body, final Long retryAfterSeconds) {
    this.code = code;
    this.body = body;
    this.retryAfterSeconds = retryAfterSeconds;
  }

  /** True for any 2xx status. */
  public final boolean isSuccessful() {
    return code >= 200 && code <= 299;
  }
}
