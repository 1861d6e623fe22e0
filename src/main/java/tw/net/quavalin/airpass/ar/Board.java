/*
 * Builds a slide-up list board over the AR camera view from the "board" object of a trackable's
 * JSON, and moves it by drag gestures. initBoard reads the configuration, and for board_type
 * "LIST" getBoardListLayout builds nested frames: a header image, a coloured background, and a
 * scroll view of item rows divided by separators. The board stays invisible until the header
 * image's size handler fires, then slides in; item and separator bitmaps arrive later and are
 * pushed into row views that already exist. A touch that begins on the header image drives
 * onTouchEvent, which follows the finger and then slides the list up, slides it down or dismisses
 * it. isListShow, the touch samples and current_height are state shared across these steps.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Board extends AROverlayFrameLayout {
	private ARViewActivity context;
	
	private FrameLayout contentlayout,layout,board_bg_layout;

	private DisplayTarget overlayTarget = null;
	private JSONObject trackable = null;
		
	private HashMap<String, DisplayTarget> displayTargets;
	/**
	 * Pixel sizes derived from the screen in initBoard; current_height is the running top offset
	 * used by getLayoutParams to stack rows.
	 */
	private int screen_width,screen_height,board_image_real_height,board_image_real_width,board_bg_width,item_image_real_width,item_image_real_height,current_height;
	private AsyncImageView board_image,item_image,item_separator;
	private JSONObject boardInfo,board_bgcolor,text_color,default_item_bgcolor;	
	private JSONArray board_items;
	private String board_type,board_image_url,item_image_url,item_separator_url,header_caption;
	private boolean has_item_image;
	private TextView header_caption_textView;	
	private ScrollView scrollBoardView;
	private Bitmap item_image_bitmap,item_separator_bitmap;
	private HashMap<Integer, ImageView> itemImageMap = new HashMap<Integer, ImageView>();
	private HashMap<Integer, TextView> itemTextMap = new HashMap<Integer, TextView>();
	private HashMap<Integer, ImageView> itemSeparatorMap = new HashMap<Integer, ImageView>();
	private boolean isListShow=false;
	/**
	 * Design sizes of the header and item artwork, used only as aspect ratios and to scale fixed
	 * offsets such as 22/230 and 90/230 of the header height.
	 */
	private final int board_image_width = 640;
	private final int board_image_height = 230;
	private final int item_image_width = 552;
	private final int item_image_height = 104;
	
	//For auto popup animation
	private boolean auto_popup=false;
	/**
	 * Duration in milliseconds shared by the auto popup and the up and down slides.
	 */
	private final int popup_time=800;
	
	//for moveout anim
	private boolean dismissed=false;
	
	/**
	 * Raised by layoutTouchListener and cleared on ACTION_UP; onTouchEvent handles the drag only
	 * while it is set.
	 */
	private boolean boardImageTouched=false;
	private float touchY;
	/**
	 * MOVEY_1 and MOVEY_2 take MOVE samples in turn, and isMOVE tells which one was written last.
	 * The slide methods reset all four to 0.
	 */
	private float DOWNY=0,MOVEY_1=0,MOVEY_2=0,UPY=0;
	private boolean isMOVE=false;
	
	/**
	 * The trackable comes from overlayTarget; with a null target, trackable stays null, no board
	 * config is read and no views are added.
	 */
	public Board(ARViewActivity context, DisplayTarget overlayTarget) {
		super(context);
		this.context = context;
		// Name-to-target map that item clicks use to resolve a "linked_target".
		this.displayTargets = this.context.getDisplayTargets();
		this.overlayTarget = overlayTarget;
		if (this.overlayTarget != null) {
			this.trackable = this.overlayTarget.getTrackable();
		}
		initBoard();
	}
	
	/**
	 * Same as the other constructor, but the trackable is given directly instead of being read
	 * from overlayTarget.
	 */
	public Board(ARViewActivity context, DisplayTarget overlayTarget, JSONObject trackable) {
		super(context);
		this.context = context;
		this.displayTargets = this.context.getDisplayTargets();
		this.overlayTarget = overlayTarget;
		this.trackable = trackable;
		initBoard();
	}
	
	/**
	 * Replaces the map that item clicks consult from then on.
	 */
	public void setDisplayTarget(HashMap<String, DisplayTarget> targets){
		this.displayTargets = targets;
	}
	
	/**
	 * Reads the board JSON and sizes everything from the screen. For example, a 1080-wide screen
	 * gives board_bg_width 1080*93/100 = 1004, a header of 1080x(1080*230/640 = 388), and item
	 * rows of 974x(974*104/552 = 183), all truncated by integer division.
	 */
	private void initBoard(){
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;

		this.board_bg_width = screen_width*93/100;
		this.board_image_real_width = screen_width;
		this.board_image_real_height = board_image_real_width*board_image_height/board_image_width;
		this.item_image_real_width = board_bg_width - 30;
		this.item_image_real_height = item_image_real_width*item_image_height/item_image_width;
		
		if(trackable!=null){
			try {
				// A missing "board" or "board_type" throws into the catch below, leaving
				// board_type null, so no layout is added.
				boardInfo = trackable.getJSONObject("board");
				if(boardInfo.has("auto_popup")){
					auto_popup = boardInfo.getBoolean("auto_popup");
				}
				if(boardInfo != null) {
					board_type = boardInfo.getString("board_type");
					board_image_url = boardInfo.optString("board_image");
					board_bgcolor = boardInfo.optJSONObject("board_bgcolor");
					if(boardInfo.has("item_image")){
						item_image_url = boardInfo.getString("item_image");
						has_item_image = true;
					}
					if(boardInfo.has("default_item_bgcolor")){
						default_item_bgcolor = boardInfo.getJSONObject("default_item_bgcolor");
					}
					text_color = boardInfo.optJSONObject("text_color");
					item_separator_url = boardInfo.optString("item_separator");
					// Null when absent, so the header caption view is only created when a caption
					// is given.
					header_caption = boardInfo.optString("header_caption", null);					
					board_items = boardInfo.getJSONArray("items");					
				}				
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
		}		
		// Only the "LIST" type builds views; any other type leaves this frame empty.
		if ("LIST".equals(board_type)) {
			this.addView(getBoardListLayout());
		}
	}
	
	/**
	 * Builds the whole list view tree and returns its root. current_height starts at 15, and each
	 * getLayoutParams call for "item_text" or "separator_image" advances it, so per row the image,
	 * text and separator must be laid out in that order.
	 */
	private ViewGroup getBoardListLayout() {
		current_height = 15;
		contentlayout = new FrameLayout(context);
		contentlayout.setBackgroundColor(Color.rgb(255, 255, 255));
		contentlayout.setLayoutParams(getLayoutParams("content_layout"));
		contentlayout.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		layout = new FrameLayout(context);
		layout.setLayoutParams(getLayoutParams("layout"));
		// Alpha 0 makes this moving container transparent; it is the frame that the slide
		// animations and drags move.
		layout.setBackgroundColor(Color.argb(0, 255, 0, 0));

		contentlayout.addView(layout);

		int board_bgcolor_r = 0;
		int board_bgcolor_g = 0;
		int board_bgcolor_b = 0;
		
		// A missing channel throws and leaves it and every later channel at 0. For example, a
		// missing "g" gives rgb(r, 0, 0), and a missing "board_bgcolor" gives black.
		try{
			board_bgcolor_r = board_bgcolor.getInt("r");
			board_bgcolor_g = board_bgcolor.getInt("g");
			board_bgcolor_b = board_bgcolor.getInt("b");
		}catch(Exception e){
			e.printStackTrace();
		}		

		board_bg_layout = new FrameLayout(context);
		board_bg_layout.setBackgroundColor(Color.rgb(board_bgcolor_r, board_bgcolor_g, board_bgcolor_b));
		board_bg_layout.setLayoutParams(getLayoutParams("board_bg_layout"));

		layout.addView(board_bg_layout);
		// Hidden, like the header image, until show_anim_handler runs, so nothing shows before the
		// header has its size.
		board_bg_layout.setVisibility(View.INVISIBLE);

		/*
		 * Show the board and start its slide-in animation once the board image is ready
		 */
		Handler show_anim_handler = new Handler(){
			@Override
			public void handleMessage(Message m) {
				board_image.setVisibility(View.VISIBLE);
				board_bg_layout.setVisibility(View.VISIBLE);
				if(auto_popup){
					autoPopupAnim();					
				}else{
					showBoardListAnim();
				}
			}
		};
		
		board_image = new AsyncImageView(context);
		board_image.setImage(board_image_url);
		// The slide-in is tied to this handler, so the board appears only when the header image
		// reports its size.
		board_image.setSizeHandler(show_anim_handler);
		board_image.setLayoutParams(getLayoutParams("board_image"));
		layout.addView(board_image);
		
		board_image.setVisibility(View.INVISIBLE);
		// The listener only raises boardImageTouched and returns false, so the event still reaches onTouchEvent
		// as the start of a drag.
		board_image.setOnTouchListener(layoutTouchListener);
		
		// The scroll view fills the background's width and is bottom-aligned with height
		// screen_height minus the header height.
		scrollBoardView = new ScrollView(context);		
		scrollBoardView.setLayoutParams(getLayoutParams("scrollBoardView"));
		board_bg_layout.addView(scrollBoardView);
		
		// The rows are not stacked by this LinearLayout: they all go into one FrameLayout and are
		// placed by top margins.
		LinearLayout parentLinear = new LinearLayout(context);		
		parentLinear.setOrientation(LinearLayout.VERTICAL);
		parentLinear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		
		FrameLayout parentFrame = new FrameLayout(context);
		parentFrame.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		parentLinear.addView(parentFrame);
		
		int text_color_r=0, text_color_g=0, text_color_b=0;	
		
		// Unlike the board colour, any failure here resets all three channels, so a partial text
		// colour such as a missing "b" gives black.
		try{
			text_color_r = text_color.getInt("r");
			text_color_g = text_color.getInt("g");
			text_color_b = text_color.getInt("b");
		}catch(Exception e) {
			e.printStackTrace();
			text_color_r = 0;
			text_color_g = 0;
			text_color_b = 0;
		}
		
		if(header_caption!=null){
			header_caption_textView = new TextView(context);
			header_caption_textView.setText(header_caption);
			header_caption_textView.setTextColor(Color.rgb(text_color_r, text_color_g, text_color_b));
			header_caption_textView.setTextSize(10);
			header_caption_textView.setLayoutParams(getLayoutParams("header_caption"));
			board_bg_layout.addView(header_caption_textView);
		}				
		
		// One pass per item adds an image, a text view and, except after the last item, a
		// separator, storing each in its index-keyed map so the download handlers can reach it
		// later.
		for (int i=0;i<board_items.length();i++){
			if(itemImageMap.get(i)==null){
				ImageView item_image = new ImageView(context);
				item_image.setLayoutParams(getLayoutParams("item_image"));							
				// item_image_bitmap has not been loaded yet at this point, because downloadImage
				// runs after the loop; its handler sets the bitmap on every row later.
				if(has_item_image){
					item_image.setImageBitmap(this.item_image_bitmap);
				} else {
					// With no item image and no "default_item_bgcolor", the row has no background
					// of its own.
					if(default_item_bgcolor!=null){
						int item_bgcolor_r=0, item_bgcolor_g=0, item_bgcolor_b=0;
						
						try{
							item_bgcolor_r = default_item_bgcolor.getInt("r");
							item_bgcolor_g = default_item_bgcolor.getInt("g");
							item_bgcolor_b = default_item_bgcolor.getInt("b");
						}catch(JSONException e){
							e.printStackTrace();
						}						
						item_image.setBackgroundColor(Color.rgb(item_bgcolor_r, item_bgcolor_g, item_bgcolor_b));
					}
				}
				itemImageMap.put(i, item_image);
				parentFrame.addView(item_image);
			} else {
				parentFrame.addView(itemImageMap.get(i));
			}
			
			if(itemTextMap.get(i)==null){
				TextView item_text = new TextView(context);
				String text="";
				String url=null;
				String linkedTargetStr=null;
				
				try {
					JSONObject itemInfo = board_items.getJSONObject(i);
					// An item may have a "link", a "linked_target" or both; an absent one stays null.
					url = itemInfo.optString("link", null);
					if(itemInfo.has("linked_target")) {
						linkedTargetStr = itemInfo.getString("linked_target");
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
				
				final String url_final = url;
				final String linkedTargetStr_final = linkedTargetStr;
				
				try{
					// A missing title leaves the row text empty, but the row is still clickable.
					text = board_items.getJSONObject(i).getString("title");									
				}catch(JSONException e){
					e.printStackTrace();
				}
				item_text.setText(text);							
				
				item_text.setTextColor(Color.rgb(text_color_r, text_color_g, text_color_b));
				item_text.setTextSize(15);							
								
				item_text.setLayoutParams(getLayoutParams("item_text"));
				item_text.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						// A linked target opens inside the AR view. Otherwise the item's url, if it
						// has one, is handed to the system with ACTION_VIEW.
						if (linkedTargetStr_final != null) {
							DisplayTarget displayTarget = displayTargets.get(linkedTargetStr_final);
							
							try {
								// The feedback message names the board's own target;
								// "linkedTarget" is added only when the message has a "trackable"
								// object.
								JSONObject message = AiRpassFeedback.generateTargetMessage(overlayTarget.getTargetName());
								if (message.has("trackable")) {
									JSONObject data = message.getJSONObject("trackable");
									data.put("linkedTarget", linkedTargetStr_final);
								}
								AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_TAP_ON_BOARD_ITEM", message);
							} catch (JSONException je) {
								je.printStackTrace();
							}
							
							// Target types not listed below, and a name with no target, only produce
							// the feedback message.
							if (displayTarget == null) {
								return;
							}
							// Dispatch by the linked target's type; each branch hands the target
							// to a different display method of the activity.
							if (displayTarget.getTargetType() == DisplayTargetType.PHOTOFRAME) {
								// With "source_choosing" true, a full-screen source picker is
								// added over the activity and animated in; with it false or
								// absent, the photo frame opens directly.
								if (displayTarget.getTrackable().has("source_choosing")) {
									try {
										if (displayTarget.getTrackable().getBoolean("source_choosing")) {
											SourceChoosingUtil sourceChoosing = new SourceChoosingUtil(context, DisplayTargetType.PHOTOFRAME.toString(), displayTarget);
											context.addContentView(sourceChoosing.getSourceChoosingView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
											sourceChoosing.doAnimation();
										} else {
											context.displayPhotoFrame(displayTarget);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									context.displayPhotoFrame(displayTarget);
								}
							} else if (displayTarget.getTargetType() == DisplayTargetType.PHOTOGALLERY) {
								// Gallery and music player first dismiss the button overlay before
								// showing their view.
								context.dismissButtonTarget2dOverlay();
								context.displayPhotoGallery(displayTarget);
							} else if (displayTarget.getTargetType() == DisplayTargetType.QUESTION) {
								context.displayQuestionaire(displayTarget);
							} else if(displayTarget.getTargetType() == DisplayTargetType.REMOTE_MUSIC_PLAYLIST) {
								context.dismissButtonTarget2dOverlay();
								context.displayMusicPlayer(displayTarget);
							} else if(displayTarget.getTargetType() == DisplayTargetType.CALENDAR) {
								context.displayCalendar(displayTarget);
							} else if (displayTarget.getTargetType() == DisplayTargetType.QUESTION_INTRO) {
								context.displayQuestionIntro(displayTarget);
							}
						} else if (url_final != null) {
							try {
								JSONObject message = AiRpassFeedback.generateTargetMessage(overlayTarget.getTargetName());
								if (message.has("trackable")) {
									JSONObject data = message.getJSONObject("trackable");
									data.put("url", url_final);
								}
								AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_TAP_ON_BOARD_ITEM", message);
							} catch (JSONException je) {
								je.printStackTrace();
							}
							
							// The url is passed as is to Uri.parse; the system picks the app that
							// handles it.
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url_final));
							context.startActivity(intent);
						}						
					} 
				});
				itemTextMap.put(i, item_text);
				parentFrame.addView(item_text);
			} else {
				parentFrame.addView(itemTextMap.get(i));
			}
			
			// Separators go only between rows, so n items get n-1 separators, matching the bound
			// used in the separator handler.
			if(i!=(board_items.length()-1)){
				if(itemSeparatorMap.get(i)==null){
					ImageView separator_image = new ImageView(context);
					separator_image.setLayoutParams(getLayoutParams("separator_image"));
					separator_image.setImageBitmap(item_separator_bitmap);
					separator_image.setAdjustViewBounds(true);
					itemSeparatorMap.put(i, separator_image);
					parentFrame.addView(separator_image);
				} else {
					parentFrame.addView(itemSeparatorMap.get(i));
				}				
			}			
		}
		
		scrollBoardView.addView(parentLinear);
		
		// The downloads start only after every row view exists, because their handlers index the
		// maps for each item.
		downloadImage();
		
		return contentlayout;			
	}	
	
	/**
	 * Starts async loads of the item and separator images. Each handler, once the image is ready,
	 * stores the bitmap and sets it on every row view created by getBoardListLayout.
	 */
	private void downloadImage(){
		if(has_item_image){
			item_image = new AsyncImageView(context);
			item_image.setImage(item_image_url);
			Handler itemImageHandler = new Handler(){
				@Override
				public void handleMessage(Message m) {
					if(item_image.isImageReady()){
						item_image_bitmap = item_image.getImageBitmap();
						for(int i=0; i<board_items.length(); i++){
							// Relies on itemImageMap holding an entry for each index 0 to
							// length-1.
							itemImageMap.get(i).setImageBitmap(item_image_bitmap);
						}
					}
				}
			};
			item_image.setSizeHandler(itemImageHandler);
		}
		
		item_separator = new AsyncImageView(context);
		item_separator.setImage(item_separator_url);	
		Handler separatorHandler = new Handler(){
			@Override
			public void handleMessage(Message m) {
				if(item_separator.isImageReady()){
					item_separator_bitmap = item_separator.getImageBitmap();
					for(int i=0; i<board_items.length()-1; i++){
						itemSeparatorMap.get(i).setImageBitmap(item_separator_bitmap);
					}
				}
			}
		};
		item_separator.setSizeHandler(separatorHandler);
	}
	
	@Override
	public void release() {
		
	}

	@Override
	public DisplayTarget getOverlayTarget() {
		return overlayTarget;
	}
	
	/**
	 * Returns the FrameLayout params for a named role; an unknown name returns null. "item_text"
	 * and "separator_image" also advance current_height, so calling them out of order shifts every
	 * later row.
	 */
	private LayoutParams getLayoutParams(String type) {
		LayoutParams layout = null;
		
		if (type.equals("content_layout")) {
			layout = new LayoutParams(screen_width, screen_height);
			layout.gravity = Gravity.TOP;
			layout.topMargin = 0;
		}

		if (type.equals("layout")) {
			layout = new LayoutParams(screen_width, screen_height);
			layout.gravity = Gravity.TOP;
			// Puts the header's top near the screen's bottom edge. With a 1920-high screen and a
			// 388-high header: 1920 - 388 + 388*22/230 = 1920 - 388 + 37 = 1569, so only the top
			// 351 px of the header show.
			layout.topMargin = screen_height - board_image_real_height + board_image_real_height*22/board_image_height;
		}

		if (type.equals("board_image")) {
			layout = new LayoutParams(board_image_real_width, board_image_real_height);
			layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}

		if (type.equals("board_bg_layout")) {
			layout = new LayoutParams(board_bg_width, screen_height - 20);
			layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			// The background starts inside the header image, 388*90/230 = 151 px below its top for
			// a 388-high header.
			layout.topMargin = board_image_real_height*90/board_image_height;
		}
		
		if (type.equals("scrollBoardView")) {
			layout = new LayoutParams(board_bg_width, screen_height - board_image_real_height);
			layout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		}
		
		if (type.equals("header_caption")) {
			layout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			layout.gravity = Gravity.TOP | Gravity.RIGHT;
			layout.rightMargin = 20;
			layout.topMargin = 10;
		}

		if (type.equals("item_image")) {
			// Uses current_height before the matching "item_text" call advances it, so image and
			// text share the same row.
			layout = new LayoutParams(item_image_real_width, item_image_real_height);
			layout.topMargin = current_height;
			layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		}

		if (type.equals("item_text")) {
			layout = new LayoutParams(item_image_real_width, item_image_real_height);
			int topMargin = current_height + item_image_real_height/2 - 15;
			if(topMargin < 0) {
				topMargin = current_height + item_image_real_height/2 - 10;
			}
			
			// Centres the text on its row, less 15 px. With current_height 15 and rows 183 high:
			// 15 + 91 - 15 = 91. The row then advances current_height to 15 + 183 + 15 = 213.
			layout.topMargin = current_height + item_image_real_height/2 - 15;
			layout.leftMargin = 30;
			layout.gravity = Gravity.TOP;				
			current_height=current_height+item_image_real_height+15;
		}
		
		if (type.equals("separator_image")) {
			layout = new LayoutParams(item_image_real_width, 2);
			// A separator sits at the current offset and adds 15, so after the row above the next
			// image starts at 213 + 15 = 228.
			layout.topMargin = current_height;
			layout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			current_height=current_height+15;
		}
		
		return layout;
	}

	/**
	 * Handles the drag only for a gesture that began on the header image; any other touch goes to
	 * the default handling.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret=true;
		
		if (boardImageTouched) {
			touchY = (int)event.getY();
			
			switch (event.getAction()) {
			//Touch down 手指按下
			case MotionEvent.ACTION_DOWN:
				// A down event is recorded only in the grab area: near the header's bottom edge
				// when the list is shown, or in the bottom 230 px of the screen when it is not.
				if((isListShow && touchY<=board_image_real_height+5) || (!isListShow && touchY>=screen_height-230)) {
					DOWNY = touchY;
				}
				break;
			//Touch up 手指離開
			case MotionEvent.ACTION_UP:
				// Because MOVE events write MOVEY_2 and MOVEY_1 in turn, this picks the sample
				// before the last one, so UPY - MOVEY gives the direction of the final movement.
				// With a single MOVE, MOVEY_1 is 0 and MOVEY_2 is used.
				UPY = touchY;
				boardImageTouched = false;
				
				int MOVEY = 0;
				if(isMOVE==true&&MOVEY_1!=0){
					MOVEY = (int)MOVEY_1;
				}else{
					MOVEY = (int)MOVEY_2;
				}
				
				//手指在 DOWN 與 UP 之間互相滾動的位置，當兩個數值的差小於 0 代表 BOARD 往上滑行
				if (UPY-MOVEY <= 0 && UPY != 0 && MOVEY != 0) {
					ARLog.d("Board list 上滑");
					doUpSlideAnimation();
				} else if (UPY-MOVEY > 0 && UPY != 0 && MOVEY != 0) {
					ARLog.d("Board list 下滑");
					// A downward release that ends in the bottom 230 px dismisses the board
					// outright instead of sliding it.
					if(MOVEY >= screen_height-230) {
						dismiss(null);
					} else {
						doDownSlideAnimation();
					}
				}
				break;
			//Touch drap 手指移動	
			case MotionEvent.ACTION_MOVE:
				if(isMOVE==true){
					MOVEY_1=touchY;
					isMOVE=false;
				}else{
					MOVEY_2=touchY;
					isMOVE=true;
				}
				// The moving layout follows the finger, 115 px above it; touchY 600 gives
				// topMargin 485. Positions above 115 are ignored so the layout never goes above
				// the screen's top.
				int top_margin = (int)touchY-115;
				
				if (top_margin >= 0) {
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width, screen_height);
					params.gravity = Gravity.TOP;
					params.topMargin = (int)touchY-115;
					layout.setLayoutParams(params);
				}
				break;
			default:
				ret=super.onTouchEvent(event);
				break;
			}
		} else {
			ret=super.onTouchEvent(event);
		}
		return ret;
	}
	
	private boolean dismissing = false;
	
	/**
	 * Returns false so the header image does not consume the touch.
	 */
	private OnTouchListener layoutTouchListener = new OnTouchListener() {		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boardImageTouched=true;
			return false;
		}
	};
	
	/**
	 * Slides the layout up from one header height below its place to 22/230 of the header above it
	 * over 400 ms, then settles it back to 0 over 350 ms. isListShow is not set here, so the board
	 * still counts as collapsed for the grab area.
	 */
	private void showBoardListAnim() {
		Animation board_list_in = new TranslateAnimation(0, 0, board_image_real_height, -(board_image_real_height*22/board_image_height));
		board_list_in.setDuration(400);
		board_list_in.setRepeatCount(0);
		layout.setAnimation(board_list_in);
		board_list_in.setFillAfter(true);
		board_list_in.startNow();
		board_list_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation shake_anim = new TranslateAnimation(0, 0, -(board_image_real_height*22/board_image_height), 0);
				shake_anim.setDuration(350);
				shake_anim.setRepeatCount(0);
				layout.setAnimation(shake_anim);
				shake_anim.startNow();
			}
		});
	}
	
	/**
	 * Opens the list fully: the layout slides from a full screen height below up to 5 px. The
	 * background and scroll view then dip 6 px and rise to -5 px before isListShow is set. The new
	 * margins below are applied at once, so the translation runs relative to the final position.
	 */
	private void autoPopupAnim() {
		Animation board_list_in = new TranslateAnimation(0, 0, screen_height, 5);
		board_list_in.setDuration(popup_time);
		board_list_in.setRepeatCount(0);
		layout.setAnimation(board_list_in);
		board_list_in.setFillAfter(true);
		board_list_in.startNow();
		board_list_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation shake_down_anim = new TranslateAnimation(0, 0, 0, 6);
				shake_down_anim.setDuration(180);
				shake_down_anim.setRepeatCount(0);
				scrollBoardView.setAnimation(shake_down_anim);
				board_bg_layout.setAnimation(shake_down_anim);
				shake_down_anim.setFillAfter(true);
				shake_down_anim.startNow();
				shake_down_anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						Animation shake_up_anim = new TranslateAnimation(0, 0, 6, -5);
						shake_up_anim.setDuration(180);
						shake_up_anim.setRepeatCount(0);
						scrollBoardView.setAnimation(shake_up_anim);
						board_bg_layout.setAnimation(shake_up_anim);
						shake_up_anim.setFillAfter(true);
						shake_up_anim.startNow();
						isListShow = true;
						isMOVE=false;
					}
				});
			}
		});
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width, screen_height);
		params.gravity = Gravity.TOP;
		params.topMargin = 5;
		layout.setLayoutParams(params);
		
		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(this.board_bg_width, this.screen_height - 20);
		bgParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		// For a 388-high header this is 388*37/230 + 5 = 62 + 5 = 67 px, which raises the
		// background compared with its initial 151.
		bgParams.topMargin = board_image_real_height*37/board_image_height + 5;
		board_bg_layout.setLayoutParams(bgParams);
		
		if (context instanceof ARViewActivity) {
			// Target detection is paused while the list is open and turned back on by
			// doDownSlideAnimation.
			context.getViewRenderer().setTargetDetection(false);
		}
		
		DOWNY=0;MOVEY_1=0;MOVEY_2=0;UPY=0;
	}
	
	/**
	 * Opens the list from where the finger was released, offset by 115 like the drag. It animates
	 * only when UPY > 115, that is when the start offset is positive; otherwise the layout is
	 * placed straight at the final margin of 5.
	 */
	private void doUpSlideAnimation() {
		int top_margin = (int)UPY-115;
		Animation board_list_in = new TranslateAnimation(0, 0, top_margin, 5);
		board_list_in.setDuration(popup_time);
		board_list_in.setRepeatCount(0);
		board_list_in.setFillAfter(true);
		board_list_in.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation shake_down_anim = new TranslateAnimation(0, 0, 0, 6);
				shake_down_anim.setDuration(180);
				shake_down_anim.setRepeatCount(0);
				scrollBoardView.setAnimation(shake_down_anim);
				board_bg_layout.setAnimation(shake_down_anim);
				shake_down_anim.setFillAfter(true);
				shake_down_anim.startNow();
				shake_down_anim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					
					@Override
					public void onAnimationRepeat(Animation animation) {}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						Animation shake_up_anim = new TranslateAnimation(0, 0, 6, -5);
						shake_up_anim.setDuration(180);
						shake_up_anim.setRepeatCount(0);
						scrollBoardView.setAnimation(shake_up_anim);
						board_bg_layout.setAnimation(shake_up_anim);
						shake_up_anim.setFillAfter(true);
						shake_up_anim.startNow();
						isListShow = true;
						isMOVE=false;
					}
				});
			}
		});
		
		if(UPY>115) {
			layout.startAnimation(board_list_in);
		}
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width, screen_height);
		params.gravity = Gravity.TOP;
		params.topMargin = 5;
		layout.setLayoutParams(params);
		
		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(this.board_bg_width, this.screen_height - 20);
		bgParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		bgParams.topMargin = board_image_real_height*37/board_image_height + 5;
		board_bg_layout.setLayoutParams(bgParams);
		
		if (context instanceof ARViewActivity) {
			context.getViewRenderer().setTargetDetection(false);
		}
		
		DOWNY=0;MOVEY_1=0;MOVEY_2=0;UPY=0;
	}
	
	/**
	 * Slides the layout from the release point down off the screen. When the slide ends, the
	 * overlay is dismissed through a posted Runnable, so it runs after the animation callback
	 * returns. isListShow is cleared and target detection resumes.
	 */
	private void doDownSlideAnimation() {
		Animation board_list_out = new TranslateAnimation(0, 0, (int)UPY-115, screen_height);
		board_list_out.setDuration(popup_time);
		board_list_out.setRepeatCount(0);
		layout.setAnimation(board_list_out);
		board_list_out.setFillAfter(true);
		board_list_out.startNow();
		board_list_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				new Handler().post(new Runnable() {
					public void run() {
						context.dismissOverlay();
					}
				});
				isListShow = false;
				isMOVE=false;
			}
		});
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width, screen_height);
		params.gravity = Gravity.TOP;
		params.topMargin = 0;
		layout.setLayoutParams(params);
		
		FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(this.board_bg_width, this.screen_height - 20);
		bgParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		bgParams.topMargin = board_image_real_height*37/board_image_height + 1;
		board_bg_layout.setLayoutParams(bgParams);
		
		if (context instanceof ARViewActivity) {
			context.getViewRenderer().setTargetDetection(true);
		}
		
		DOWNY=0;MOVEY_1=0;MOVEY_2=0;UPY=0;
	}
	
	@Override
	public void dismiss() {
		dismiss(null);
	}
	
	@Override
	public synchronized void dismiss(final Handler finishHandler) {
		dismissing = true;

		Animation board_list_out = new TranslateAnimation(0, 0, 0, this.board_image_real_height);
		board_list_out.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				ARLog.d("moveout start!");
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				ARLog.d("moveout repeats!");
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				ARLog.d("moveout ends!");
			}
		});
		board_list_out.setDuration(550);
		board_list_out.setRepeatCount(0);
		board_list_out.setFillAfter(true);
		layout.startAnimation(board_list_out);
		
		new Handler().postDelayed(new Runnable() {
			public void run() {
				if (context instanceof ARViewActivity) {
					ARLog.d("INTER Board moveout animation is finished, should be dismissed.");
					context.dismissOverlay();
					if (finishHandler != null) {
						finishHandler.sendEmptyMessage(0);
					}
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissed = true;
							dismissing = false;
						}
					});
				} else {
					ARLog.d("(moveout)what context am I: " + context.getClass().getCanonicalName());
				}
			}
		}, board_list_out.getDuration());
		
		ARLog.d("INTER Board moveout animation started.");
	}
	
	@Override
	public boolean isDismissing() {
		// True from the start of dismiss until its delayed Runnable has finished.
		return dismissing;
	}
	
	@Override
	public boolean isDismissed() { //moveout anim related
		// Becomes true once a dismiss completes; nothing in this class sets it back.
		return dismissed;
	}
}
