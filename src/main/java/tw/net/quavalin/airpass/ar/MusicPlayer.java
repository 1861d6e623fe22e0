/*
 * Builds a full-screen album overlay from a JSON description: initMusicPlayer reads the album
 * name, images, artists and tracks from the trackable, loads five PNG assets, then sizes itself
 * from the display metrics and stacks a header over a scrolling playlist. The header shows brand
 * and album images loaded by URL, the album name and a scrollable artist list. The playlist holds
 * one MusicItemView per track, each linked to the next. Both constructors end in initMusicPlayer,
 * so context and trackable must be set before it runs. release stops playback and recycles the
 * shared bitmaps, while the dismiss methods do nothing.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicPlayer extends AROverlayFrameLayout {
	
	/**
	 * Overlay size after margins, in pixels; set once in initMusicPlayer and exposed through the
	 * getters.
	 */
	private int actualWidth;
	private int actualHeight;
	
	private static float VIEW_RATIO = 1.5f;
	
	/**
	 * The empty-string and empty-array defaults remain when the matching key is missing from the
	 * trackable.
	 */
	private String brandImageURL = "";
	private String albumImageURL = "";
	private String albumName;
	private JSONArray artists = new JSONArray();
	private JSONArray musicItems = new JSONArray();
	private JSONObject trackable;
	
	private Activity context;
	private DisplayTarget overlayTarget;
	
	private MediaPlayer mediaPlayer;

	/**
	 * Shared images: the play and stop bitmaps and the song drawable are handed to every playlist
	 * row, and release recycles all five bitmaps.
	 */
	private Bitmap musicPlay;
	private Bitmap musicStop;
	private Bitmap musicSong;
	private BitmapDrawable musicSongDrawable;
	private Bitmap musicBackground;
	private BitmapDrawable musicBackgroundDrawable;
	private Bitmap musicTop;
	private BitmapDrawable musicTopDrawable;

	
	@Override
	public DisplayTarget getOverlayTarget() {
		
		return overlayTarget;
	}
	
	/**
	 * @param context
	 * @param trackable JSON information for this visual
	 */
	public MusicPlayer(Activity context, DisplayTarget overlayTarget,
			JSONObject trackable) {
		
		super(context);
		this.overlayTarget = overlayTarget;
		this.context = context;
		this.trackable = trackable;
		initMusicPlayer();
		
	}
	
	/**
	 * @param context
	 */
	
	public MusicPlayer(Activity context, DisplayTarget overlayTarget) {
		super(context);
		this.overlayTarget = overlayTarget;
		this.context = context;
		// Takes the JSON from the display target instead of receiving it as a separate argument.
		this.trackable = overlayTarget.getTrackable();
		initMusicPlayer();
	}
	
	/**
	 * Keys are read in order: album_name, album_image_url, brand_image_url, artists, music. The
	 * first missing key stops the block, and it and every later field keep their defaults: no
	 * name, no image and empty lists.
	 */
	private void initMusicPlayer() {
		
		try {
			this.albumName = trackable.getString("album_name");
			this.albumImageURL = trackable.getString("album_image_url");
			this.brandImageURL = trackable.getString("brand_image_url");
			this.artists = trackable.getJSONArray("artists");
			this.musicItems = trackable.getJSONArray("music");
		} catch (JSONException e) {

			e.printStackTrace();
		}
		// Any of these may be null if the asset cannot be opened, because loadBitmapFromApk prints
		// the error and returns null.
		musicPlay = loadBitmapFromApk("music_player_play.png");
		musicStop = loadBitmapFromApk("music_player_stop.png");
		musicSong = loadBitmapFromApk("music_player_song.png");
		musicSongDrawable = new BitmapDrawable(musicSong);
		musicBackground = loadBitmapFromApk("music_player_bg.png");
		musicBackgroundDrawable = new BitmapDrawable(musicBackground);
		musicTop = loadBitmapFromApk("music_player_top.png");
		musicTopDrawable = new BitmapDrawable(musicTop);
		
		// On a 1080x1920 display: leftMargin 21, topMargin 38, actualWidth 1080 - 42 = 1038,
		// actualHeight 1632 - 76 = 1556.
		DisplayMetrics metrics = AiRpassManagement.getDisplayMetrics(context);
		final int desiredWidth = metrics.widthPixels;
		final int desiredHeight = metrics.heightPixels;
		final int leftMargin = (int) (desiredWidth * 0.02f);
		final int topMargin = (int) (desiredHeight * 0.02f);
				
		actualWidth = desiredWidth - (leftMargin * 2);
		// Only 85% of the screen height is used, minus a margin at the top and at the bottom.
		actualHeight = (int) (desiredHeight * 0.85f) - (topMargin * 2);
		
		setBackgroundDrawable(musicBackgroundDrawable);
		// The overlay is shifted by one margin on each axis, so equal space remains to its left
		// and right.
		setX(leftMargin);
		setY(topMargin);
		
		// The header takes about 29% of the height: 1556 / 3.4 gives 457, leaving 1099 for the
		// playlist.
		int headerHeight = (int) (actualHeight / 3.4);
		int playListHeight = actualHeight - headerHeight;
		ViewGroup header = getMusicHeader(headerHeight);
		
		// Inner padding is 1/85 of the width (1038 / 85 = 12), so the header and the list are 1014
		// wide and inset by 12 on the left.
		int playListPadding = actualWidth / 85;
		int playListWidth = actualWidth - (playListPadding * 2); 
		ViewGroup musicPlaylist = getMusicPlaylist(playListWidth, playListHeight - playListPadding);
		
		// The list starts just below the full header height, while the header is moved down by the
		// padding and shortened by it, so the two meet without overlapping (12 + 445 = 457).
		musicPlaylist.setY(headerHeight);
		musicPlaylist.setX(playListPadding);
		header.setX(playListPadding);
		header.setY(playListPadding);
		
		addView(header, new FrameLayout.LayoutParams(playListWidth, headerHeight - playListPadding));
		addView(musicPlaylist, new FrameLayout.LayoutParams(playListWidth, playListHeight - playListPadding));
	}
	
	/**
	 * Opens the named file from the app's assets, decodes it and closes the stream in finally even
	 * if decoding throws. It returns null when opening fails, and BitmapFactory also returns null
	 * for data it cannot decode.
	 */
	protected Bitmap loadBitmapFromApk(String imageName) {
		InputStream is;
		BufferedInputStream bis;
		Bitmap mBitmap = null;
		try {
			is = getContext().getAssets().open(imageName, AssetManager.ACCESS_BUFFER);
			bis = new BufferedInputStream(is);
			try {
				mBitmap = BitmapFactory.decodeStream(bis);
			} finally {
				bis.close();
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		return mBitmap;
	}
	
	public int getActualWidth() { return actualWidth; }
	public int getActualHeight() { return actualHeight; }

	/**
	 * Places every child with absolute X/Y offsets: brand logo at top left, square album art at
	 * top right, the album name under the logo and the scrolling artist list under that. All sizes
	 * derive from headerHeight and actualWidth.
	 */
	private ViewGroup getMusicHeader(int headerHeight) {
		FrameLayout header = new FrameLayout(getContext());
		header.setBackgroundDrawable(musicTopDrawable);
		
		AsyncImageView brandImage = new AsyncImageView(getContext());
		brandImage.setImage(brandImageURL);
		
		AsyncImageView albumImage = new AsyncImageView(getContext());
		albumImage.setImage(albumImageURL);

		// With headerHeight 457 and actualWidth 1038: top padding 45, side padding 47, brand 415
		// wide by 96 high (415 / 4.32), album art 365 square.
		final int brandTopPadding = headerHeight / 10;
		final int brandLeftPadding = actualWidth / 22;
		final int brandWidth = 
			(int) (actualWidth * 0.4f);
		final int brandHeight = 
			(int) (brandWidth / 4.32);
		
		final int albumSize = (int) (headerHeight * 0.8f);
		// The logo starts at 1.8 times the side padding (84 in the example); the name and artist
		// views reuse this same x.
		brandImage.setX((int) (brandLeftPadding * 1.8));
		brandImage.setY(brandTopPadding);
		header.addView(brandImage, new FrameLayout.LayoutParams(
				brandWidth, brandHeight));

		// Right-aligned with one side padding to spare: 1038 - (365 + 47) = 626 in the example.
		albumImage.setX(actualWidth - (albumSize + brandLeftPadding));
		albumImage.setY(brandTopPadding);
		header.addView(albumImage, new FrameLayout.LayoutParams(
				albumSize, albumSize));
		
		TextView albumNameView = new TextView(getContext());
		albumNameView.setText(albumName);
		albumNameView.setTextColor(Color.DKGRAY);
		albumNameView.setTextSize(18);
		// The width left between the logo's x and the album art: 1038 - 84 - 365 - 47 = 542 in the
		// example.
		final int albumNameWidth = 
			actualWidth - (int) (brandLeftPadding * 1.8)
				- albumSize - brandLeftPadding;
		final int albumNameHeight = headerHeight / 5;
		albumNameView.setX((int) (brandLeftPadding * 1.8));		
		albumNameView.setY(brandTopPadding + brandHeight);
		header.addView(albumNameView, albumNameWidth, albumNameHeight);
		
		
		TextView artistsView = new TextView(getContext());
		artistsView.setTextColor(Color.DKGRAY);
		artistsView.setTextSize(16);
		final int artistsHeight = (int) (headerHeight * 0.4);
		// One artist per line
		String artistsString = null;
		StringBuffer artistsStringBuffer = new StringBuffer();
		try {
			artistsString = artists.getString(0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		artistsStringBuffer.append(artistsString);
		// A later entry that fails to read is skipped before its newline is appended, so it leaves
		// no blank line.
		for (int i = 1; i < artists.length(); i++) {
			try {
				artistsString = artists.getString(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			artistsStringBuffer.append("\n");
			artistsStringBuffer.append(artistsString);
		}
		artistsString = artistsStringBuffer.toString();
		artistsView.setText(artistsString);
		// Wrapping the text in a ScrollView keeps a long artist list inside its slot of 40% of the
		// header height.
		ScrollView svArtist = new ScrollView(getContext());
		svArtist.setX((int) (brandLeftPadding * 1.8));
		svArtist.setY(brandTopPadding + brandHeight + albumNameHeight);
		svArtist.addView(artistsView, 
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, 
						FrameLayout.LayoutParams.WRAP_CONTENT));
		
		header.addView(svArtist, albumNameWidth, artistsHeight);
		return header;
	}

	/**
	 * Builds a vertical list inside a ScrollView; each row is a fifth of listHeight, so five rows
	 * fit before scrolling starts.
	 */
	private ViewGroup getMusicPlaylist(int listWidth, int listHeight) {
		ScrollView svPlaylist = new ScrollView(getContext());
		LinearLayout playlistView = new LinearLayout(getContext());
		playlistView.setOrientation(LinearLayout.VERTICAL);
		
		final int musicItemHeight = listHeight / 5;
		MusicItemView prevMusicItem = null;
		MusicItemView musicItem = null;
		
		for (int i = 0; i < musicItems.length(); i++) {
			musicItem = null;
			try {
				// Each row receives the shared play/stop bitmaps and song drawable rather than
				// loading its own.
				musicItem = new MusicItemView(getContext(),
						musicItems.getJSONObject(i), 
						new Bitmap[] { musicPlay, musicStop }, 
						musicSongDrawable,
						listWidth, musicItemHeight);
				
				// Rows are chained in order; an entry that throws leaves prevMusicItem unchanged,
				// so the chain skips it and links the rows on either side.
				if (prevMusicItem != null)
					prevMusicItem.setNextMusicItem(musicItem);
				prevMusicItem = musicItem;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// musicItem is reset on each pass, so a failed entry adds nothing instead of adding
			// the previous row a second time.
			if (musicItem != null)
				playlistView.addView(musicItem,
						new FrameLayout.LayoutParams(listWidth, musicItemHeight));
		}
		svPlaylist.addView(playlistView,
				new FrameLayout.LayoutParams( 
				FrameLayout.LayoutParams.FILL_PARENT, 
				FrameLayout.LayoutParams.FILL_PARENT));
		
		return svPlaylist;
	}
	
	
	@Override
	public void release() {
		MusicItemView.musicStop();
		musicPlay.recycle();
		musicStop.recycle();
		musicSong.recycle();
		musicBackground.recycle();
		musicTop.recycle();
		musicBackgroundDrawable.setCallback(null);
		musicTopDrawable.setCallback(null);
		musicSongDrawable.setCallback(null);
	}

	@Override
	public void dismiss() {
		// Do nothing.
		
	}

	@Override
	public void dismiss(Handler finishHandler) {
		// Do nothing.
	}

	@Override
	public boolean isDismissed() {
		// The overlay has no dismiss behaviour, so it never reports being dismissed or dismissing.
		return false;
	}

	@Override
	public boolean isDismissing() {
		return false;
	}
	
}
