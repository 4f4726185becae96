/*
 * A single shared instance holds the HTTP base URL, which callers may overwrite at runtime.
 */
package core;

/** The HTTP server's address (file upload); a setting. */
public class ServerConfig {

    private static final ServerConfig instance = new ServerConfig();

    public String baseUrl = "http://127.0.0.1:9080";

    public static ServerConfig getInstance() {
        return instance;
    }
}
