/*
 * Keeps a fixed webhook address and logger, plus a message text that setContent replaces. execute
 * builds the JSON body from the current text, writes it in one blocking POST, and reads the status
 * before disconnecting. setContent must come first: on a null text, execute fails at the first
 * replace call with a NullPointerException.
 */
package com.example.viewchat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Posts one message to a Discord webhook as {"content": ...}; an answer that is not 2xx is logged as
 * a warning.
 */
public class DiscordWebhook {
    private final String url;
    private final Logger logger;
    private String content;

    public DiscordWebhook(String url, Logger logger) {
        this.url = url;
        this.logger = logger;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void execute() throws IOException {
        // Backslashes are doubled before quotes are escaped, so the backslashes added in front of
        // quotes are not doubled again; say "hi" \o/ becomes say \"hi\" \\o/.
        String json = "{\"content\": \"" + content.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r") + "\"}";
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("User-Agent", "ViewChat");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the status waits for the answer; connection failures reach the caller as
        // IOException instead of being logged.
        int status = connection.getResponseCode();
        if (status < 200 || status > 299) {
            logger.warning("Discord webhook answered " + status);
        }
        connection.disconnect();
    }
}
