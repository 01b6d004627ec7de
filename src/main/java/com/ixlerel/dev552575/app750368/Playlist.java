package com.ixlerel.dev552575.app750368;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with the current track, the play order used in shuffle mode and the
 * repeat and shuffle modes. `folder` is the asset folder the ASSET tracks' file names are under.
 */
public class Playlist {

	public enum PlaylistRepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum PlaylistShuffleMode {
		SEQUENTIAL,
		SHUFFLE
	}

	/**
	 * AUTOMATIC: remote playlist entries are expanded by the screen's PlaylistManager.
	 */
	public enum ExpandMode {
		AUTOMATIC
	}

	/**
	 * Why the current track changes: MANUAL for next/previous and for skipping a failed track,
	 * TRACK_ENDED when a track has played to its end, where ONE_TRACK repeats it.
	 */
	public enum ChangeReason {
		MANUAL,
		TRACK_ENDED
	}

	/** The class name of the screen the playlist belongs to. */
	public String id;
	public String folder;
	public String description;
	public String imageUrl;
	public String author;
	public String website;
	public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
	public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Indexes of items in play order for SHUFFLE mode. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, String folder, List<AudioItem> items) {
		this.id = id;
		this.folder = folder;
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	/**
	 * Called before playlists are compared; comparing needs nothing set up, so it does nothing.
	 */
	public static void prepare() {
	}

	/**
	 * True when the track types array holds a remote playlist entry with a file.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Draws a new play order; the list itself keeps its order on screen.
	 */
	public void shuffle() {
		List<Integer> indexes = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			indexes.add(i);
		}
		Collections.shuffle(indexes);
		for (int i = 0; i < order.length; i++) {
			order[i] = indexes.get(i);
		}
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/**
	 * The same screen's playlist, whatever its tracks.
	 */
	public boolean isSameAs(Playlist other) {
		return other != null && (id == null ? other.id == null : id.equals(other.id));
	}

	/**
	 * The same screen's playlist with the same tracks in the same places.
	 */
	public boolean isEqualTo(Object object) {
		if (!(object instanceof Playlist)) return false;
		Playlist other = (Playlist) object;
		if (!isSameAs(other) || other.size() != size()) return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) return false;
		}
		return true;
	}

	/**
	 * Makes the next track current, in list order or in the shuffled order. Returns false, leaving
	 * the index alone, when the last track is done and the repeat mode is not ALL_TRACKS.
	 */
	public boolean moveToNext(ChangeReason reason) {
		if (items.isEmpty()) return false;
		if (reason == ChangeReason.TRACK_ENDED && repeatMode == PlaylistRepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) return false;
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	public boolean moveToPrevious() {
		if (items.isEmpty()) return false;
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != PlaylistRepeatMode.ALL_TRACKS) return false;
			position = items.size() - 1;
		}
		currentIndex = indexAt(position);
		return true;
	}

	private int positionOf(int index) {
		if (shuffleMode != PlaylistShuffleMode.SHUFFLE) return index;
		for (int i = 0; i < order.length; i++) {
			if (order[i] == index) return i;
		}
		return -1;
	}

	private int indexAt(int position) {
		return shuffleMode == PlaylistShuffleMode.SHUFFLE ? order[position] : position;
	}

	/**
	 * Adds the tracks of a screen's four arrays; remote playlist entries are left to the expander.
	 */
	private static void addTracks(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
		for (int i = 0; i < files.length; i++) {
			AudioItem.TrackType type = AudioItem.TrackType.fromString(types[i]);
			if (type != AudioItem.TrackType.PLAYLIST) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
			}
		}
	}

	/**
	 * Builds a screen's playlist; `folder` is the asset folder, which the playlist keeps.
	 */
	public static class PlaylistBuilder {
		public String id;
		public String folder;
		public ExpandMode expandMode;
		public PlaylistShuffleMode shuffleMode = PlaylistShuffleMode.SEQUENTIAL;
		public PlaylistRepeatMode repeatMode = PlaylistRepeatMode.OFF;
		private final List<AudioItem> items = new ArrayList<>();

		public PlaylistBuilder(Context context) {
		}

		public PlaylistBuilder loadFromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			addTracks(items, resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist(id, folder, new ArrayList<>(items));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == PlaylistShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a screen's arrays like PlaylistBuilder, and replaces each remote
	 * playlist entry by the tracks its M3U file lists, fetched over HTTP. A failed fetch fails the
	 * whole expansion; cancel() stops it between fetches and lines.
	 */
	public static class PlaylistExpander {
		private enum State { PENDING, RUNNING, DONE, CANCELLED, ERROR }

		public String description;
		public String imageUrl;
		public String author;
		public String website;
		private final String id;
		private final String folder;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile State state = State.PENDING;

		public PlaylistExpander(String id, String folder) {
			this.id = id;
			this.folder = folder;
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.CANCELLED) return this;
			state = State.RUNNING;
			try {
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					if (AudioItem.TrackType.fromString(types[i]) == AudioItem.TrackType.PLAYLIST) {
						fetchTracks(files[i], descriptions[i]);
					} else {
						addTracks(items, new String[]{files[i]}, new String[]{titles[i]}, new String[]{descriptions[i]}, new String[]{types[i]});
					}
				}
				if (state == State.RUNNING) state = State.DONE;
			} catch (IOException e) {
				e.printStackTrace();
				if (state == State.RUNNING) state = State.ERROR;
			}
			return this;
		}

		/**
		 * M3U: "#EXTINF:<seconds>,<title>" names the next entry, other "#" lines are skipped, every
		 * other line is a track URL, relative to the playlist's own URL.
		 */
		private void fetchTracks(String playlistUrl, String entryDescription) throws IOException {
			URL url = new URL(playlistUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + playlistUrl);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				String line;
				while (state == State.RUNNING && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						title = comma >= 0 ? line.substring(comma + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#")) {
						items.add(new AudioItem(new URL(url, line).toString(), title, entryDescription, AudioItem.TrackType.URL));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/**
		 * The expanded playlist, or null when the expansion failed or was cancelled.
		 */
		public Playlist toPlaylist() {
			if (state != State.DONE) return null;
			Playlist playlist = new Playlist(id, folder, new ArrayList<>(items));
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.author = author;
			playlist.website = website;
			return playlist;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}
	}

	/**
	 * Keeps a playlist as a JSON file in the app's files folder. open() reads the file and its
	 * time, load() turns it into a Playlist, save() writes one.
	 */
	public static class PlaylistLoader {
		public enum LoaderState { PENDING, RUNNING, DONE, CANCELLED, ERROR }

		public volatile LoaderState state = LoaderState.PENDING;
		/** The file's time, set by open(). */
		public long lastModified;
		private Playlist playlist;
		private JSONObject json;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Throws FileNotFoundException when there is no such file. Content that is not a saved
		 * playlist leaves the loader in error.
		 */
		public void open(Context context, String filename) throws IOException {
			if (state == LoaderState.CANCELLED) return;
			state = LoaderState.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			if (!file.isFile()) {
				state = LoaderState.ERROR;
				throw new FileNotFoundException(file.getPath());
			}
			StringBuilder text = new StringBuilder();
			try (Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
				char[] buffer = new char[4096];
				int count;
				while ((count = reader.read(buffer)) > 0) {
					text.append(buffer, 0, count);
				}
			}
			lastModified = file.lastModified();
			try {
				json = new JSONObject(text.toString());
			} catch (JSONException e) {
				state = LoaderState.ERROR;
			}
		}

		/**
		 * The playlist of the opened file, or null when the loader was cancelled.
		 */
		public Playlist load(Context context) throws IOException {
			if (state != LoaderState.RUNNING) return null;
			try {
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < array.length() && state == LoaderState.RUNNING; i++) {
					JSONObject object = array.getJSONObject(i);
					AudioItem item = new AudioItem(object.optString("uri", null), object.optString("title", null),
							object.optString("description", null), AudioItem.TrackType.valueOf(object.getString("type")));
					item.artist = object.optString("artist", null);
					item.album = object.optString("album", null);
					item.year = object.optString("year", null);
					items.add(item);
				}
				if (state == LoaderState.CANCELLED) return null;
				playlist = new Playlist(json.optString("id", null), json.optString("folder", null), items);
				playlist.description = json.optString("description", null);
				playlist.imageUrl = json.optString("imageUrl", null);
				playlist.author = json.optString("author", null);
				playlist.website = json.optString("website", null);
				playlist.repeatMode = PlaylistRepeatMode.valueOf(json.getString("repeatMode"));
				playlist.shuffleMode = PlaylistShuffleMode.valueOf(json.getString("shuffleMode"));
				playlist.currentIndex = json.getInt("currentIndex");
				JSONArray order = json.getJSONArray("order");
				for (int i = 0; i < order.length() && i < playlist.order.length; i++) {
					playlist.order[i] = order.getInt(i);
				}
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
			state = LoaderState.DONE;
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			File file = new File(context.getFilesDir(), filename);
			try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
				writer.write(toJson(playlist).toString());
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			}
			state = LoaderState.DONE;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject()
						.put("uri", item.uri)
						.put("title", item.title)
						.put("description", item.description)
						.put("type", item.type.name())
						.put("artist", item.artist)
						.put("album", item.album)
						.put("year", item.year));
			}
			JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			return new JSONObject()
					.put("id", playlist.id)
					.put("folder", playlist.folder)
					.put("description", playlist.description)
					.put("imageUrl", playlist.imageUrl)
					.put("author", playlist.author)
					.put("website", playlist.website)
					.put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name())
					.put("currentIndex", playlist.currentIndex)
					.put("order", order)
					.put("items", items);
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasError() {
			return state == LoaderState.ERROR;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}
	}
}
