/*
 * Copies one file on a worker thread through AsyncImageView.copyFile, then posts a COPY_FAILED or
 * COPY_FINISHED message to the given Handler so that the outcome is handled on the Handler's
 * thread.
 */
package tw.net.quavalin.airpass.ar;

import android.os.Handler;
import android.os.Message;

import java.io.File;

class CopyTask extends Thread{

	private File sourceImageFile;
	private File destImageFile;
	private Handler copyHandler;
	/**
	 * The default of -1 marks the task as untagged. Only a tag above zero is written into arg1, so
	 * a tag of 0 or less leaves arg1 unset.
	 */
	private int tag = -1;
	
	public CopyTask(File sourceImageFile, File destImageFile, Handler copyHandler){
		this.sourceImageFile = sourceImageFile;
		this.destImageFile = destImageFile;
		this.copyHandler = copyHandler;
	}
	
	/**
	 * Lets one handler tell apart several copies, because the tag comes back in each message's
	 * arg1.
	 */
	public CopyTask(File sourceImageFile, File destImageFile, Handler copyHandler, int tag){
		this.sourceImageFile = sourceImageFile;
		this.destImageFile = destImageFile;
		this.copyHandler = copyHandler;
		this.tag = tag;
	}
	
	@Override
	public void run() {
		// 1002: copy failed, 1001: copy succeeded
		if(!AsyncImageView.copyFile(sourceImageFile, destImageFile, copyHandler)){
			Message message = copyHandler.obtainMessage();
	    	message.what = AsyncImageView.COPY_FAILED;
	    	if(this.tag > 0){
	    		message.arg1 = tag;
	    	}
	        copyHandler.sendMessage(message);
		}
		else{
			Message message = copyHandler.obtainMessage();
	    	message.what = AsyncImageView.COPY_FINISHED;
	        if(this.tag > 0){
	    		message.arg1 = tag;
	    	}
	        copyHandler.sendMessage(message);
		}
	}	
}
