/*
 * Parses and holds the comma-separated statistics that a stream server reports. The shared empty
 * instance has zero counts and an empty title.
 */
package com.Zenmetor.Ruqyah_Pendinding.Diri.SNA_Store.DroidAppS;

/**
 * A live stream server's statistics, as its "/7.html" page gives them.
 */
public class StreamMetadata {
	private static final StreamMetadata EMPTY = new StreamMetadata();

	public int currentListeners, streamStatus, peakListeners, maxListeners, uniqueListeners, bitrate;
	private String songTitle = "";

	public static StreamMetadata empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/**
	 * Parses a page such as {@code <html><body>12,1,30,100,9,128,Artist - Song</body></html>}:
	 * current listeners, stream status, peak, max and unique listeners, bitrate, then the song title
	 * (everything after the sixth comma). Returns null when the page doesn't have these fields.
	 */
	public static StreamMetadata parse(String html) {
		// Tags are stripped first, and the split limit of 7 keeps commas inside the title:
		// "1,1,2,3,4,128,A, B" gives the title "A, B".
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than six commas means a field is missing.
		if (fields.length < 7) {
			return null;
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.streamStatus = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		// The title is kept as it is, without trimming.
		metadata.songTitle = fields[6];
		return metadata;
	}
}
