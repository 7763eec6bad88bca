/*
 * Holds a stream server's listener counts, source status, bitrate and current song title. parse()
 * builds a new record from a status line. empty() returns one instance whose numbers are all 0 and
 * whose title is "".
 */
package net.mivorio.dev260045.app406940;

/**
 * A stream server's status line: the seven fields of a SHOUTcast /7.html page. empty() is the one
 * shared "no stream data" record; the screens compare with it by identity.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    // Non-zero while a source feeds the stream.
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    // In kbps.
    public int bitrate;
    /**
     * Never null: it starts as "" and parse sets it from a trimmed field.
     */
    String songTitle = "";

    public static StreamInfo empty() {
        return EMPTY;
    }

    // The title the server is sending; "" when it sends none.
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Parses the status line, e.g. "3,1,9,100,5,128,Artist - Song" (the title may hold commas).
     * Returns null when the line does not hold the seven fields.
     */
    static StreamInfo parse(String line) {
        // The limit of 7 leaves every comma after the sixth in the title: "3,1,9,100,5,128,A, B"
        // gives title "A, B".
        String[] fields = line.trim().split(",", 7);
        // Too few fields, e.g. "3,1,9" with only 3, means this is no status line.
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}
