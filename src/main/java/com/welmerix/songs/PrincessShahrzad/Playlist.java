package com.welmerix.songs.PrincessShahrzad;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its description and its tracks. PlaylistFile is its saved form, PlaylistBuilder makes
 * one.
 */
final class Playlist
{
	final String id;
	
	final String name;
	
	final String description;
	
	final String category;
	
	final String artwork;
	
	final String[] tags;
	
	final List<AudioItem> tracks;
	
	/**
	 * Makes a playlist from a loaded file. The context is not read.
	 */
	Playlist(PlaylistFile playlistFile, Context context)
	{
		this(playlistFile.playlist.id, playlistFile.playlist.name, playlistFile.playlist.description, playlistFile.playlist.category,
			playlistFile.playlist.artwork, playlistFile.playlist.tags, playlistFile.playlist.tracks);
	}
	
	private Playlist(String id, String name, String description, String category, String artwork, String[] tags, List<AudioItem> tracks)
	{
		this.id = id;
		this.name = name;
		this.description = description;
		this.category = category;
		this.artwork = artwork;
		this.tags = tags;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}
	
	/**
	 * The saved form of a playlist: a timestamp, the playlist's fields and its tracks.
	 */
	static final class PlaylistFile
	{
		enum PlaylistFileState
		{
			CREATED,
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}
		
		/**
		 * Volatile because a cancel sets it outside the thread that loads.
		 */
		volatile PlaylistFileState state = PlaylistFileState.CREATED;
		
		/**
		 * When the file was written, in milliseconds.
		 */
		long timestamp;
		
		/**
		 * The playlist to write, or the one loaded.
		 */
		private Playlist playlist;
		
		PlaylistFile()
		{
		}
		
		PlaylistFile(Playlist playlist)
		{
			this.playlist = playlist;
		}
		
		boolean isCancelled()
		{
			return state == PlaylistFileState.CANCELLED;
		}
		
		/**
		 * Reads the app's private file of the given name; stops, CANCELLED, when cancelled meanwhile.
		 * 
		 * @throws java.io.FileNotFoundException When there is no such file.
		 * @throws IOException When it can't be read.
		 */
		void load(Context context, String filename) throws IOException
		{
			state = PlaylistFileState.LOADING;
			
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				final long writtenAt = in.readLong();
				final PlaylistBuilder builder = new PlaylistBuilder(in.readUTF(), in.readUTF());
				builder.description = in.readUTF();
				builder.category = in.readUTF();
				builder.artwork = in.readUTF();
				builder.tags = new String[in.readInt()];
				
				for (int i = 0; i < builder.tags.length; i++)
					builder.tags[i] = in.readUTF();
				
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--)
					builder.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				
				if (isCancelled()) return;
				
				timestamp = writtenAt;
				playlist = builder.build();
				state = PlaylistFileState.LOADED;
			}
			catch (IOException ioException)
			{
				if (!isCancelled()) state = PlaylistFileState.FAILED;
				throw ioException;
			}
		}
		
		/**
		 * Writes the timestamp, the playlist's fields and its tracks in the form load() reads.
		 */
		void write(DataOutputStream out) throws IOException
		{
			timestamp = System.currentTimeMillis();
			out.writeLong(timestamp);
			writeString(out, playlist.id);
			writeString(out, playlist.name);
			writeString(out, playlist.description);
			writeString(out, playlist.category);
			writeString(out, playlist.artwork);
			final String[] tags = playlist.tags != null ? playlist.tags : new String[0];
			out.writeInt(tags.length);
			
			for (String tag : tags)
				writeString(out, tag);
			
			out.writeInt(playlist.tracks.size());
			
			for (AudioItem track : playlist.tracks)
			{
				writeString(out, track.file);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}
		
		/**
		 * A missing value is written as an empty string.
		 */
		private static void writeString(DataOutputStream out, String value) throws IOException
		{
			out.writeUTF(value != null ? value : "");
		}
	}
	
	/**
	 * Makes a playlist: its fields are set, then its tracks added.
	 */
	static final class PlaylistBuilder
	{
		enum PlaylistBuilderState
		{
			CREATED,
			BUILDING,
			BUILT,
			CANCELLED
		}
		
		/**
		 * Volatile because a cancel sets it outside the thread that builds.
		 */
		volatile PlaylistBuilderState buildState = PlaylistBuilderState.CREATED;
		
		final String id;
		
		final String name;
		
		String description;
		
		String category;
		
		String artwork;
		
		String[] tags;
		
		private final List<AudioItem> tracks = new ArrayList<>();
		
		PlaylistBuilder(String id, String name)
		{
			this.id = id;
			this.name = name;
		}
		
		/**
		 * Adds one track per index of the arrays; stops when cancelled.
		 */
		PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
		{
			if (buildState == PlaylistBuilderState.CREATED) buildState = PlaylistBuilderState.BUILDING;
			
			for (int i = 0; i < files.length && !isCancelled(); i++)
				tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			
			return this;
		}
		
		Playlist build()
		{
			if (!isCancelled()) buildState = PlaylistBuilderState.BUILT;
			return new Playlist(id, name, description, category, artwork, tags, tracks);
		}
		
		void cancel()
		{
			buildState = PlaylistBuilderState.CANCELLED;
		}
		
		boolean isCancelled()
		{
			return buildState == PlaylistBuilderState.CANCELLED;
		}
	}
}
