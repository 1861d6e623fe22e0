package tw.net.quavalin.airpass.ar;

/**
 * The trackable object type class.
 */
public enum DisplayTargetType {

	/**
     * To display an YouTube video.
     */
	YOUTUBE,
	
	/**
     * To display an MP4 local video
     */
	LOCAL_MOVIE,
	
	/**
     * To display a webpage
     */
	WEBVIEW,
	
	/**
     * To display a music list or jukebox
     */
	REMOTE_MUSIC_PLAYLIST,
	
	/**
     * To display a 3D model
     */
	MODEL3D,
	
	/**
     * To display a streaming MP4 video.
     */
	HTTP_MOVIE_STREAMING,
	
	/**
     * To display a multiple local MP4 video. Ex: mp4 files
     */
	MOVIE_PLAYLIST,
	
	/**
     * To display a button
     */
	BUTTON_TARGET,
	
	/**
     * To display a streaming MP4 video. Ex: mp4 files
     */
	MOVIE_STREAMING,
	
	/**
     * To display a photo gallery
     */
	PHOTOGALLERY,
	
	/**
     * To display a 2D photo frame
     */
	PHOTOFRAME,
	
	/**
     * To display the a questionnaire
     */
	QUESTION,
	
	/**
     * To display the a button 2D
     */
	BUTTON_TARGET_2D,

	/**
     * To display the a calendar
     */
	CALENDAR,
	
	/**
     * To display the a questionnaire introduction
     */
	QUESTION_INTRO
}
