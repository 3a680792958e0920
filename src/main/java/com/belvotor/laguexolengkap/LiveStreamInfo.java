package com.belvotor.laguexolengkap;

/**
 * A live stream server's status, as reported by its SHOUTcast "7.html" page.
 */
public class LiveStreamInfo {

    /**
     * All counts are 0 and the name is empty.
     */
    private static final LiveStreamInfo EMPTY = new LiveStreamInfo("");

    private final String serverName;
    /** Nonzero when the server has a source connected. */
    public int onlineStatus;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbit/s. */
    public int bitrate;

    LiveStreamInfo(String serverName) {
        // A null name is stored as "", so getServerName() never returns null.
        this.serverName = serverName != null ? serverName : "";
    }

    /**
     * The one shared instance that stands for "no information"; callers compare by identity.
     */
    public static LiveStreamInfo empty() {
        return EMPTY;
    }

    public String getServerName() {
        return serverName;
    }
}
