/*
 * Posts one JSON string to a fixed feedback URI on a background thread, and reports success only
 * when the server answers 201 Created. Each task owns a new DefaultHttpClient whose connection
 * manager is shut down after its single request. For that reason, FeedbackClient.feedback creates
 * a new task for each event.
 */
package tw.net.quavalin.gaea.feedback.client;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

class FeedbackTask extends AsyncTask<String, Long, Boolean> {
	
	private String feedbackURI;
	private HttpClient client;
	
	public FeedbackTask(final String feedbackURI) {
		this.feedbackURI = feedbackURI;
		client = new DefaultHttpClient();
	}

	@Override
	protected Boolean doInBackground(String... params) {
	    HttpResponse response = null;
	    HttpPost feedbackPost = new HttpPost(feedbackURI);
	    
	    // Only the first parameter is sent; a null string returns false without making a request.
	    String feedbackString = params[0];
        if (feedbackString == null) {
        	Log.d("Feedback","Feedback NULL String");
        	return false;
        }
       
        StringEntity jsonEntity;
		try {

			Log.d("Feedback","Feedback Data: "+ feedbackString);
			// The body is encoded as UTF-8 and sent with the application/json content type.
			jsonEntity = new StringEntity(feedbackString, FeedbackClient.JSON_TYPE, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return false;
		}
		jsonEntity.setContentType(FeedbackClient.JSON_TYPE);
		
	    if (jsonEntity != null) { 
          feedbackPost.setEntity(jsonEntity);
          try {
        	      response = client.execute(feedbackPost);
               
        	  } catch (ClientProtocolException e) {
        	  	e.printStackTrace();
        	  	Log.d("feedback", "Failed to feedback log.");
        	  	return false;
        	  } catch (IOException e) {
        	  	e.printStackTrace();
        	  	Log.d("feedback", "Failed to feedback log, due to IO exception");
        	  	return false;
        	  } catch (Exception e) {
        		e.printStackTrace();
        		Log.d("feedback", "Failed to feedback log.");
        		return false;
        	  } finally {
        		// The shutdown runs on both the success and failure paths, so this client cannot
        		// send a second request.
        		client.getConnectionManager().shutdown();
        	  }
		}
	   
	   // Any status other than 201, including 200, counts as a failure.
	   if  (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
		   Log.d("feedback", "Failed to feedback log, HTTP error code : " + response.getStatusLine().getStatusCode());
		   return false;
	   }
	   
	   return true;
	}

}
