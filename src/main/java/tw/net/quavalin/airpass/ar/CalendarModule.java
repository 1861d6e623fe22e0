package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Module shows the event detail and add it to the device calendar.
 */
public class CalendarModule extends AROverlayFrameLayout {
    /** The target that display the overlay. */
    private DisplayTarget overlayTarget;
    /** The configuration of the target, including the events and colors. */
    private JSONObject trackable = null;
    /** The events to add to the calendar. */
    private JSONArray events;
    /** The text of the cancel button. */
    private final String cancel_text = "取消";
    /** The text for confirm. */
    private final String confirm_text = "加入";
    /** The text of the dialog, #title# is replaced by the event title. */
    private String dialog_text = "確定要將#title#加入行事曆嗎？";
    /** The index of the event. */
    private int event_no = 0;
    /** The message of the animation when add event successfully. */
    private String add_complete_message = "您已經將該事件加入行事曆了。\n別忘了確認您的約會喔！";
    /** The context of activity. */
    private Activity context;
    /** The background color of the dialog. */
    private int dialog_color;
    /** The text color of the dialog. */
    private int dialog_text_color;
    /** The background color of the cancel button. */
    private int cancel_color;
    /** The text color of the  cancel button. */
    private int cancel_text_color;
    /** The background color of the confirm button. */
    private int confirm_color;
    /** The text color of the confirm button. */
    private int confirm_text_color;
    /** The path to assets. */
    private static String materialBase;
    /** The width of the screen. */
    private static int screen_width;
    /** The height of the screen. */
    private static int screen_height;
    /** The layout for module. */
    private FrameLayout layout;
    /** The main layout of all module. */
    private FrameLayout main_layout;
    /** The layout for showing complete message. */
    private FrameLayout addCompleteLayout;
    /** The title of the dialog. */
    private String title = null;
    /** The textview for showing dialog text. */
    private TextView dialogTextView;
    
    /**
     * This lint suppression annotates the listener field. Both formatters below pass Locale.US
     * explicitly, so parsing does not depend on the device locale.
     */
    @SuppressLint("SimpleDateFormat")
    /**
     * When the confirm button is clicked, push the event detail into device calendar.
     */
    private OnClickListener buttonOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            String title = null;
            String location = null;
            Calendar begin_time = Calendar.getInstance();
            Calendar end_time = Calendar.getInstance();
            String remark = null;
            JSONArray reminders_in_minute = null;
            try {
                JSONObject eventsObject = events.getJSONObject(event_no);
                
                title = eventsObject.getString("title");
                location = eventsObject.getString("location");
                
                // The trailing Z takes an RFC 822 offset such as +0800 directly after the seconds,
                // with no space.
                SimpleDateFormat sdf_begin = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);  
                ParsePosition pos_begin = new ParsePosition(0);  
                String beginTime = eventsObject.getString("begin_time");
                // This ParsePosition overload returns null on a mismatch rather than throwing
                // ParseException, so the mismatch is thrown here.
                Date beginDate = sdf_begin.parse(beginTime,pos_begin);
                if (beginDate == null) throw new ParseException(beginTime, pos_begin.getErrorIndex());
                begin_time.setTime(beginDate);
                
                // Each field gets its own formatter and ParsePosition because a parse moves the
                // position index past the consumed text. A reused position would start the next
                // parse mid-string.
                SimpleDateFormat sdf_end = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);  
                ParsePosition pos_end = new ParsePosition(0);  
                String endTime = eventsObject.getString("end_time");
                Date endDate = sdf_end.parse(endTime,pos_end);
                if (endDate == null) throw new ParseException(endTime, pos_end.getErrorIndex());
                end_time.setTime(endDate);
                
                remark = eventsObject.getString("remark");
                reminders_in_minute = eventsObject.getJSONArray("reminders");
            } catch (JSONException | ParseException e) {
                // An event that cannot be read whole is not added, and the prompt stays on screen.
                e.printStackTrace();
                return;
            }
            
            // Feedback is sent before the calendar write, so it is reported even when the insert
            // later fails.
            JSONObject message = AiRpassFeedback.generateTargetMessage(overlayTarget.getTargetName(), "event", title);
			AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_ADD_EVENT_TO_CALENDAR", message);
            
            // CalendarContract exists only from API 14. Older devices hand the event to the
            // calendar app through an edit intent, and reminders are not passed on that path.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Intent intent = new Intent(Intent.ACTION_EDIT);  
                intent.setType("vnd.android.cursor.item/event");  
                if(title!=null)intent.putExtra("title", title); 
                if(location!=null)intent.putExtra("eventLocation", location);  
                if(begin_time!=null)intent.putExtra("beginTime", begin_time);  
                if(end_time!=null)intent.putExtra("endTime",end_time);  
                if(remark!=null)intent.putExtra("description", remark);
                context.startActivity(intent); 
            }
            else{
            	addEvent(context.getApplicationContext(), title, location, begin_time, end_time, remark, reminders_in_minute);
            }
        }
    };
    
    /**
     * Constructor.
     * @param context An Activity instance representing the context to be used for this instance.
     * @param overlayTarget A {@link DisplayTarget} representing the tracker type of this instance.
     * @param materialBase A {@link String} representing the material base path. 
     */
    public CalendarModule(Activity context, DisplayTarget overlayTarget, String materialBase) {
        super(context);
        
        this.context = context;
        this.overlayTarget = overlayTarget;
        // materialBase is static, so every instance shares it and the most recent constructor's
        // value wins.
        CalendarModule.materialBase = materialBase;
        
        // Without a target, trackable stays null and all colors keep their int default of 0, which
        // Android renders as transparent.
        if(overlayTarget!=null){
        	trackable = overlayTarget.getTrackable();
        }
        
        // addCalendarView reads trackable and context, so it must run after both are assigned.
        this.addCalendarView();
    }
    
    /**
     * Constructor.
     * @param context An Activity instance representing the context to be used for this instance.
     * @param overlayTarget A {@link DisplayTarget} representing the tracker type of this instance.
     * @param trackable A {@link JSONObject} contains all info to show the information of specific target.
     * @param materialBase A {@link String} representing the material base path.
     */
    public CalendarModule(Activity context,
            DisplayTarget overlayTarget, 
            JSONObject trackable, 
            String materialBase) {
    
        super(context);
        
        this.context = context;
        this.overlayTarget = overlayTarget;
        this.trackable = trackable;
        CalendarModule.materialBase = materialBase;
        
        this.addCalendarView();
    }
    
    /**
     * Implements the release method.
     */
    @Override
    public void release() {
    	
        // Resetting the index and dropping layout means getCalendarLayout returns null afterwards
        // until a new view is built.
        this.event_no = 0;
        
        if(this.layout!=null){
        	this.layout.removeAllViews();
        	this.layout = null;
        }
    }
    
    /**
     * Implements the getOverlayTarget method.
     */
    @Override
    public DisplayTarget getOverlayTarget() {
        return this.overlayTarget;
    }

    /**
     * Implements the dismiss method.
     */
    @Override
    public void dismiss() {
    }

    /**
     * Implements the dismiss method.
     */
    @Override
    public void dismiss(Handler finishHandler) {
    }

    /**
     * Implements the isDismissed method.
     */
    @Override
    public boolean isDismissed() {
        return false;
    }

    /**
     * Implements the isDismissing method.
     */
    @Override
    public boolean isDismissing() {
        return false;
    }
   
    /**
     * Add the view that show the event detail.
     */
    private void addCalendarView(){
        // Each key is read in its own try, so a missing or malformed entry leaves only that field
        // at its default while the others still load.
        if(this.trackable != null){
        	try{
        		this.events = this.trackable.getJSONArray("events");
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	try{
        		this.dialog_color = GradientDrawableUtil.parseToInt(this.trackable.getJSONObject("dialog_color"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
            
        	try{
        		this.dialog_text_color = GradientDrawableUtil.parseToInt(this.trackable.getJSONObject("dialog_text_color"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	try{
        		this.cancel_color = GradientDrawableUtil.parseToInt(this.trackable.getJSONObject("cancel_color"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	try{
        		this.cancel_text_color = GradientDrawableUtil.parseToInt(this.trackable.getJSONObject("cancel_text_color"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	try{
        		this.confirm_color = GradientDrawableUtil.parseToInt(this.trackable.getJSONObject("confirm_color"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        	
        	try{
        		this.confirm_text_color = GradientDrawableUtil.parseToInt(this.trackable.getJSONObject("confirm_text_color"));
        	}catch(Exception e){
        		e.printStackTrace();
        	}
        }
        
        // screen_width and screen_height must be set before any getLayoutParams call, because
        // every size there derives from them.
        DisplayMetrics dm = new DisplayMetrics();
        this.context.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;

        this.layout = new FrameLayout(this.context);
        this.layout.setLayoutParams(new FrameLayout.LayoutParams(screen_width, screen_height));
        this.addView(this.layout);
        
        // Only the event at event_no (0 at construction) fills the prompt. If it has no title, the
        // text view starts empty.
        if(this.events!=null){
        	 try {
				 JSONObject eventObject = events.getJSONObject(this.event_no);
				 if(eventObject.has("title")){
					 this.title = this.dialog_text.replace("#title#", eventObject.getString("title"));
				 }
			 } catch (JSONException e) {
				 e.printStackTrace();
			 }
        }
        
        // main_layout holds the dialog and both buttons, so one visibility change hides or shows
        // the whole prompt.
        this.main_layout = new FrameLayout(this.context);
        this.main_layout.setLayoutParams(new FrameLayout.LayoutParams(screen_width, screen_height));
        this.layout.addView(this.main_layout);
        
        FrameLayout dialog_layout = new FrameLayout(this.context);
        dialog_layout.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(dialog_color, -1, -1, 10));
        this.main_layout.addView(dialog_layout, this.getLayoutParams("dialog_layout"));
        
        Button cancel_button = new Button(this.context);
    	cancel_button.setTextSize(18f);
    	cancel_button.setTextColor(this.cancel_text_color);
    	cancel_button.setText(this.cancel_text);
    	cancel_button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(cancel_color, -1, -1, 10));
    	this.main_layout.addView(cancel_button, this.getLayoutParams("cancel_button"));
    	cancel_button.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			// Cancel delegates to the activity's back handling and does not change event_no
    			// here.
    			context.onBackPressed();
    		}
    	});
    	
    	Button confirm_button = new Button(this.context);
    	confirm_button.setTextSize(18f);
    	confirm_button.setTextColor(this.confirm_text_color);
    	confirm_button.setText(this.confirm_text);
    	confirm_button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(confirm_color, -1, -1, 10));
    	confirm_button.setOnClickListener(buttonOnClickListener);
    	this.main_layout.addView(confirm_button, this.getLayoutParams("confirm_button"));
    	
    	this.dialogTextView = new TextView(this.context);
    	this.dialogTextView.setTextColor(this.dialog_text_color);
    	this.dialogTextView.setTextSize(18f);
    	if(this.title!=null)this.dialogTextView.setText(this.title);
    	this.dialogTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	// Lets text longer than the fixed-height box scroll instead of being clipped.
    	this.dialogTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    	dialog_layout.addView(this.dialogTextView, this.getLayoutParams("dialogTextView"));
    	
    	this.addCompleteLayout = new FrameLayout(this.context);
    	this.addCompleteLayout.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(confirm_color, -1, -1, 10));
    	// The completion panel is a sibling of main_layout inside layout, so it stays visible when
    	// main_layout is hidden.
    	this.layout.addView(this.addCompleteLayout, this.getLayoutParams("addCompleteLayout"));
    	
    	TextView completeTextView = new TextView(this.context);
    	completeTextView.setTextColor(this.confirm_text_color);
    	completeTextView.setTextSize(16f);
    	completeTextView.setLineSpacing(10, 1);
    	completeTextView.setText(this.add_complete_message);
    	completeTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
    	completeTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    	this.addCompleteLayout.addView(completeTextView, this.getLayoutParams("completeTextView"));
    	this.addCompleteLayout.setVisibility(View.GONE);
    	
    	AlphaAnimation alpha_in = new AlphaAnimation(0, 1);
        alpha_in.setDuration(500);
        this.layout.startAnimation(alpha_in);
    }
    
    /**
     * Generate the layout params according to the parent layout and view.
     * @param type A {@link String} representing the type of the view.
     * 
     * @return A {@link FrameLayout.LayoutParams} object corresponding to a view.
     */
    private LayoutParams getLayoutParams(String type){
    	LayoutParams params = null;
    	// Example on a 1080x1920 screen: dialog 864x705, buttons 422x235, text area 824x665. The
    	// dialog top is at 480 and the buttons' top is at 1205, so their bottom lands at 1440,
    	// three quarters of the height.
    	final int dialog_width = screen_width * 8 / 10;
    	final int dialog_height = (screen_height / 2 - 20) * 3 / 4;
    	// Two buttons plus a 20 px gap add up to exactly the dialog width.
    	final int button_width = (dialog_width - 20) / 2;
    	final int button_height = (screen_height / 2 - 20) * 1 / 4;
    	final int dialog_text_width = dialog_width - 40;
    	final int dialog_text_height = dialog_height - 40;
    	
    	if(type.equals("dialog_layout")){
    		params = new FrameLayout.LayoutParams(dialog_width, dialog_height);
    		params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    		params.topMargin = screen_height / 4;
        }
    	else if(type.equals("cancel_button")){
    		params = new FrameLayout.LayoutParams(button_width, button_height);
    		params.gravity = Gravity.TOP | Gravity.LEFT;
    		// This is 10% of the width, aligning the button with the left edge of the centered
    		// 80%-wide dialog.
    		params.leftMargin = screen_width * 2 / 10 / 2;
    		params.topMargin = screen_height / 4 + dialog_height + 20;
        }
    	else if(type.equals("confirm_button")){
    		params = new FrameLayout.LayoutParams(button_width, button_height);
    		params.gravity = Gravity.TOP | Gravity.RIGHT;
    		params.rightMargin = screen_width * 2 / 10 / 2;
    		params.topMargin = screen_height / 4 + dialog_height + 20;
        }
    	else if(type.equals("dialogTextView")){
    		params = new FrameLayout.LayoutParams(dialog_text_width, dialog_text_height);
    		params.gravity = Gravity.CENTER;
        }
    	else if(type.equals("addCompleteLayout")){
    		// Uses the dialog width with the text-area height and is centered on the screen rather
    		// than positioned by margins.
    		params = new FrameLayout.LayoutParams(dialog_width, dialog_text_height);
    		params.gravity = Gravity.CENTER;
        }
    	else if(type.equals("completeTextView")){
    		params = new FrameLayout.LayoutParams(dialog_text_width, dialog_text_height);
    		params.gravity = Gravity.CENTER;
        }
    	
    	// An unrecognised type returns null.
    	return params;
    }
    
    /**
     * Add event to Android calendar.
     * @param ctx A  {@link Context} object representing the current state of application.
     * @param title A {@link String} object representing the title of the event.
     * @param location A {@link String} object representing the location of the event.
     * @param begin_time A {@link Calendar} object representing the begin time of the event.
     * @param end_time A {@link Calendar} object representing the end time of the event.
     * @param remark A {@link String} object representing the remark of the event.
     * @param reminders_in_minute A {@link JSONArray} object representing the reminders that we want to alert the user.
     */
    @SuppressLint("NewApi")
	public void addEvent(Context ctx, String title, String location, 
    		Calendar begin_time, Calendar end_time, 
    		String remark, JSONArray reminders_in_minute) {
    	
        try{
        	
        	ContentResolver contentResolver = ctx.getContentResolver();
        	ContentValues calEvent = new ContentValues();
        	// The event goes into the first shown calendar the user can write to. Without one the
        	// cursor read throws and nothing is added.
        	Cursor calendars = contentResolver.query(Calendars.CONTENT_URI, new String[] { Calendars._ID }, Calendars.VISIBLE + " = ? AND "
        			+ Calendars.CALENDAR_ACCESS_LEVEL + " >= ?", new String[] { "1", String.valueOf(Calendars.CAL_ACCESS_CONTRIBUTOR) }, null);
        	try {
        		calendars.moveToFirst();
        		calEvent.put(Events.CALENDAR_ID, calendars.getLong(0));
        	} finally {
        		calendars.close();
        	}
        	if(title != null) calEvent.put(Events.TITLE, title);
        	if(begin_time != null) calEvent.put(Events.DTSTART, begin_time.getTimeInMillis());
        	if(end_time != null) calEvent.put(Events.DTEND, end_time.getTimeInMillis());
        	if(remark != null) calEvent.put(Events.DESCRIPTION, remark);
        	if(location != null) calEvent.put(Events.EVENT_LOCATION, location);
        	calEvent.put(Events.EVENT_TIMEZONE, TimeZone.getTimeZone("UTC").getDisplayName(false, TimeZone.SHORT));
        	calEvent.put(Events.HAS_ALARM, true);
        	// The returned URI ends with the new event's row id, which links the reminders to it.
        	Uri uri = contentResolver.insert(Events.CONTENT_URI, calEvent);

        	long eventID = Long.parseLong(uri.getLastPathSegment());
        	if(reminders_in_minute != null){
        		ContentResolver cr = context.getContentResolver();
        		// One ContentValues is reused. Each pass overwrites the same three keys, so each
        		// insert carries only the current entry's minutes.
        		ContentValues values = new ContentValues();
        		for(int i = 0; i < reminders_in_minute.length(); i++){
        			values.put(Reminders.MINUTES, reminders_in_minute.getInt(i));
        			values.put(Reminders.EVENT_ID, eventID);
        			values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        			cr.insert(Reminders.CONTENT_URI, values);
        		}
        	}

			// This point is reached only if every insert succeeded. Any exception skips the
			// animation and leaves the prompt on screen.
			this.showAddMessageAnimation();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Show the animation that inform user that is add event to Android calendar successfully.
     */
    private void showAddMessageAnimation(){
		this.main_layout.setVisibility(View.GONE);
		this.addCompleteLayout.setVisibility(View.VISIBLE);
		AlphaAnimation alpha_in = new AlphaAnimation(0, 1);
        alpha_in.setDuration(500);
        final AlphaAnimation alpha_out = new AlphaAnimation(1, 0);
        alpha_out.setDuration(500);
        alpha_out.setAnimationListener(new Animation.AnimationListener() {			
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				event_no++;
				// With events remaining, the prompt is rebuilt for the next one. Otherwise the
				// activity closes the calendar.
				if(event_no < events.length()){
					setDialogView();
					addCompleteLayout.clearAnimation();
				}
				else{
					((ARViewActivity)context).dismissCalendar();
				}
			}
		});
        this.addCompleteLayout.startAnimation(alpha_in);
        
        @SuppressLint("HandlerLeak")
		final Handler handler = new Handler(){
		    @Override
		    public void handleMessage(Message m) {
		        switch (m.what) {
		        case 1:
		        	addCompleteLayout.startAnimation(alpha_out);
		            break;
		        }
		    }
		};                   
		    
		Thread thread = new Thread(){
		    public void run() {
		        try {  
		            Thread.sleep(2000);
		            Message msg = handler.obtainMessage();
		            msg.what = 1;
		            handler.sendMessage(msg);
		        } catch(InterruptedException e) {
		            e.printStackTrace();
		        }
		    }
		};        
		thread.start();
    }
    
    /**
     * Show the dialog again with the title of the current event.
     */
    public void setDialogView(){
    	
    	this.addCompleteLayout.setVisibility(View.GONE);
    	this.main_layout.setVisibility(View.VISIBLE);
    	AlphaAnimation alpha_in = new AlphaAnimation(0, 1);
        alpha_in.setDuration(500);
        this.main_layout.startAnimation(alpha_in);
        
        // If the next event has no title, the previous event's prompt text stays in the view.
        if(this.event_no < this.events.length()){
        	try {
				JSONObject eventObject = this.events.getJSONObject(this.event_no);
				if(eventObject.has("title")){
					this.title = this.dialog_text.replace("#title#", eventObject.getString("title"));
					this.dialogTextView.setText(this.title);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    }
    
    /**
     * Return true if all events have been passed.
     * @return Boolean
     */
    public boolean isBack(){
    	// True once every event has been passed, and immediately true for an empty array.
    	boolean isBack = false;
    	if(this.event_no >= this.events.length()){
    		isBack = true;
    	}
    	return isBack;
    }
    
    /**
     * The animation that dismiss the module.
     */
    public void showDialogOutAnimation(){
    	AlphaAnimation alpha_out = new AlphaAnimation(1, 0);
        alpha_out.setDuration(500);
        alpha_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// Dismissal is posted as a later message so the view hierarchy is not changed
				// while the animation callback is still running.
				new Handler().post(new Runnable() {
				    @Override
				    public void run() {
				    	((ARViewActivity)context).dismissCalendar();
				    }
				});
			}
		});
        // main_layout is set only in addCalendarView. Without it nothing animates and
        // dismissCalendar is never called.
        if(this.main_layout!=null)this.main_layout.startAnimation(alpha_out);
    }
    
    /**
     * Move forward the event number.
     */
    public void addEventNumber(){
    	// Advances to the next event without adding the current one, which skips it.
    	this.event_no++;
    }
    
    /**
     * Get the layout of the calendar view.
     * @return A {@link FrameLayout} object representing the layout of calendar view.
     */
    public FrameLayout getCalendarLayout(){
    	return this.layout;
    }
    
    /**
     * Get the event title.
     * @return A String representing the event title.
     */
    public String getEventTitle(){
    	// Stays null when the current event has no title or the index is past the end, because
    	// that JSONException is caught.
    	String title = null;
    	JSONObject eventObject;
		try {
			eventObject = this.events.getJSONObject(this.event_no);
			if(eventObject.has("title")){
	    		title = eventObject.getString("title");
	    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return title;
    }
}
