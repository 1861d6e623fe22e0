/*
 * Builds one music row: a play button, one or two name labels, and a progress bar drawn across the
 * row. All rows share a static MediaPlayer and a static reference to the playing row, so starting
 * one row first stops the other. musicPlay stops the current row, which releases the player, then
 * creates a new one; the new row loads its URL asynchronously. onPrepared starts playback and a
 * 100 ms update loop. On completion the chained next row plays, otherwise playback stops.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class MusicItemView extends FrameLayout implements View.OnTouchListener,MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener{
	
	/**
	 * The row last started; stopping does not clear it, so it can point to a row that is no longer
	 * playing.
	 */
	private static MusicItemView currentItemView;
	/**
	 * Null after each stop or release; musicPlay creates a new one before any row starts.
	 */
	private static MediaPlayer musicPlayer;
	private static int PROGRESS_UPDATE_INTERVAL = 100;	
	private boolean isPlaying = false;
	
	private String musicURL;
	private Handler progressUpdateHandler;
	private String chineseName;
	private String englishName;
	private ImageButton playButton;
	private ProgressBar progressBar,loadingProgressBar;
	private Bitmap[] musicImages;
	private MusicItemView nextMusicItem = null;
	/**
	 * Moves the bar to the position in ms and fades the volume linearly over the last 5%, e.g. at
	 * 97% volume is 0.03/0.05 = 0.6. It reschedules itself until stopPlayingMusic or
	 * releaseMusicPlayer removes it.
	 */
	private Runnable progressUpdate = new Runnable(){
		@Override
		public void run() {
			progressBar.setProgress(musicPlayer.getCurrentPosition());    
            
            // 在結尾淡出
            float progressPercentage = (float)musicPlayer.getCurrentPosition()/musicPlayer.getDuration();
            if(progressPercentage>0.95){
            	float volume = (float)((1-progressPercentage)/0.05);
            	musicPlayer.setVolume(volume, volume);
            }
            
            
            progressUpdateHandler.postDelayed(this, PROGRESS_UPDATE_INTERVAL);  			
		}           
    };	        
	/**
	 * musicImages[0] is the idle button image and [1] the playing one. "url" is read first, so if
	 * it is missing the exception skips all of the view setup below.
	 */
	public MusicItemView(Context context, JSONObject musicItemData, Bitmap[] musicImages, BitmapDrawable background, int width, int height){
		super(context);
		this.musicImages = musicImages;
		try {
			
			musicURL = musicItemData.getString("url");
			progressBar = new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal);
			ShapeDrawable pgDrawable = new ShapeDrawable(new RectShape());				
			String progressColor = "#50838383";
			pgDrawable.getPaint().setColor(Color.parseColor(progressColor)); 
			ShapeDrawable progressBackground = new ShapeDrawable(new RectShape());				
			String backgroudColor = "#00ffffff";
			progressBackground.getPaint().setColor(Color.parseColor(backgroudColor)); 
			
			// The ClipDrawable reveals the fill from the left in proportion to the bar's progress.
			ClipDrawable progress = new ClipDrawable(
			        pgDrawable ,
			        Gravity.LEFT,
			        ClipDrawable.HORIZONTAL);
			progressBar.setProgressDrawable(progress);
			progressBar.setBackgroundDrawable(progressBackground);
			
			loadingProgressBar = new ProgressBar(context);
			// The spinner is height/2 square, so these offsets centre it, e.g. width 800 and
			// height 200 put a 100 px spinner at (350, 50).
			loadingProgressBar.setX(width/2 - height/4);
			loadingProgressBar.setY(height/4);
			
			addView(progressBar, new LayoutParams(width,(int)(height*0.97)));
			loadingProgressBar.setVisibility(View.INVISIBLE);
			addView(loadingProgressBar,new LayoutParams(height/2,height/2));
			
			// Counts the names present; this decides whether zero, one or two labels are added.
			int nameNum = 0;
			if(musicItemData.has("chinese_name")){
				 chineseName = musicItemData.getString("chinese_name");
				 nameNum++;
			}
	
			if(musicItemData.has("english_name")){
				 englishName = musicItemData.getString("english_name");
				 nameNum++;
			}
			playButton = new ImageButton(context);
			
			playButton.setImageBitmap(this.musicImages[0]);
			playButton.setPadding(0, 0, 0, 0);

			playButton.setOnTouchListener(this);
			
			// The button is 0.6*height square at 0.2*height from the top, so it is vertically
			// centred.
			int baseY = (int) (height * 0.2);
			int baseX = (int) (width * 0.03);
			playButton.setY(baseY);
			playButton.setX(baseX);		
			playButton.setBackgroundColor(0);		
			playButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			
			setBackgroundDrawable(background);
			addView(playButton, new LayoutParams((int)(height * 0.6),(int)(height * 0.6)));
			
			/* 設定高度及基準點 */
			int nameHeight = (int)(height*0.4);
			int name1BaseY = (int) (height * 0.3);
			int name2BaseY = (int) (height * 0.1);
			// Labels start 0.8*height right of the button's x, which leaves 0.2*height after the
			// 0.6*height button.
			int nameBaseX = baseX + (int)(height*0.8);

			/* 設定textview */
			if(nameNum==1){
				TextView nameTextView = new TextView(context);
				nameTextView.setPadding(0,0,0, 0);
				nameTextView.setMaxLines(1);
				nameTextView.setTextColor(Color.DKGRAY);

				if(chineseName!=null){
					nameTextView.setText(chineseName);
				}else{
					nameTextView.setText(englishName);
				}
				// A single label at 0.3*height with 0.4*height of height is centred; two labels
				// sit at 0.1 and 0.5 of the height.
				nameTextView.setY(name1BaseY);
				nameTextView.setX(nameBaseX);
				addView(nameTextView,new LayoutParams(LayoutParams.WRAP_CONTENT, nameHeight));
			}else if(nameNum==2){
				/* 第一個名字 */
				TextView chineseNameTextView = new TextView(context);
				chineseNameTextView.setMaxLines(1);
				chineseNameTextView.setHorizontallyScrolling(true);
				chineseNameTextView.setHorizontalScrollBarEnabled(true);
				chineseNameTextView.setPadding(0,0,0, 0);
				chineseNameTextView.setTextColor(Color.DKGRAY);
				chineseNameTextView.setText(chineseName);
				chineseNameTextView.setY(name2BaseY);
				chineseNameTextView.setX(nameBaseX);
				addView(chineseNameTextView,new LayoutParams(LayoutParams.WRAP_CONTENT, nameHeight));
				
				/* 第二個名字 */
				TextView englishNameTextView = new TextView(context);
				englishNameTextView.setMaxLines(1);
				englishNameTextView.setPadding(0,0,0, 0);
				englishNameTextView.setTextColor(Color.DKGRAY);
				englishNameTextView.setText(englishName);
				englishNameTextView.setY(name2BaseY+nameHeight);
				englishNameTextView.setX(nameBaseX);
				addView(englishNameTextView,new LayoutParams(LayoutParams.WRAP_CONTENT, nameHeight));

			}
			// The whole row toggles playback as well as the button.
			setOnTouchListener(this);
			progressUpdateHandler = new Handler();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Only ACTION_UP toggles playback; returning true consumes the gesture so that the up event is
	 * delivered at all.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		ARLog.d("TOUCH : on touch!");
		if(e.getAction() == MotionEvent.ACTION_UP){
			ARLog.d("TOUCH : on touch UP!");
			if(isPlaying){
				musicStop();
			}else{
				musicPlay(this);
			}
		}
		return true;
	}
	
	/**
	 * Expects musicPlay to have just created a fresh, idle musicPlayer; the spinner stays visible
	 * until onPrepared.
	 */
	private void startPlayMusic(){
		loadingProgressBar.setVisibility(View.VISIBLE);
		isPlaying = true;
		playButton.setImageBitmap(musicImages[1]);
		musicPlayer.setOnPreparedListener(this);
		musicPlayer.setOnCompletionListener(this);
		try {
			musicPlayer.setDataSource(musicURL);
			musicPlayer.prepareAsync();
	        
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Releases the shared player, so the next musicPlay must create a new one, and resets this
	 * row's button, spinner and bar.
	 */
	private void stopPlayingMusic(){
			loadingProgressBar.setVisibility(View.INVISIBLE);
			progressUpdateHandler.removeCallbacks(progressUpdate);
			isPlaying = false;
			playButton.setImageBitmap(musicImages[0]);
			if (musicPlayer != null) {
				musicPlayer.stop();
	            musicPlayer.reset();
	            musicPlayer.release();
	            musicPlayer = null;
	        }
			progressBar.setProgress(0);
	}
	
	/**
	 * The bar's maximum is the duration in ms, matching the positions progressUpdate writes.
	 */
	@Override
	public void onPrepared(MediaPlayer mp) {
		loadingProgressBar.setVisibility(View.INVISIBLE);
		progressBar.setMax(mp.getDuration());
		progressBar.setProgress(0);
		mp.start();
		progressUpdateHandler.postDelayed(progressUpdate, PROGRESS_UPDATE_INTERVAL);         
	}
	
	/**
	 * Chains to the row set by setNextMusicItem; musicPlay stops this row before the next one
	 * starts.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if(nextMusicItem != null){
			musicPlay(nextMusicItem);
		}else{
			musicStop();
		}
	}
	
	/**
	 * Releases the shared player and stops the playing row's progress updates, without resetting
	 * any row's state.
	 */
	public static void releaseMusicPlayer(){
		// The playing row keeps isPlaying true, so its next touch calls musicStop, which skips the
		// player because it is now null.
		if(currentItemView != null){
			currentItemView.progressUpdateHandler.removeCallbacks(currentItemView.progressUpdate);
		}
		if(musicPlayer != null){
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	/**
	 * Order matters: stopping the old row releases and nulls the player, so the check below then
	 * always builds a new player for the new row.
	 */
	public synchronized static void musicPlay(MusicItemView itemView){
		if(currentItemView != null){
			currentItemView.stopPlayingMusic();
		}
		if(musicPlayer == null){
			musicPlayer = new MediaPlayer();
			musicPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		currentItemView = itemView;
		currentItemView.startPlayMusic();
	}
	
	/* 設定下一個播放項目 */
	public void setNextMusicItem(MusicItemView itemView){
		// The row played automatically when this one finishes; null stops playback instead.
		nextMusicItem = itemView;
	}
	
	 /**
	  * Stops the row last started; does nothing if no row was ever started.
	  */
	 public synchronized static void musicStop(){
		 if(currentItemView != null){
				currentItemView.stopPlayingMusic();
			}
	}
}
