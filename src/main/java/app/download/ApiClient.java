package app.download;

/**
 * What runs a request: handed to Request.execute.
 */
public interface ApiClient {
}
