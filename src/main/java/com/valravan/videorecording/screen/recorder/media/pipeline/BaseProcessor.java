/*
 * Base for pipeline stages that report format changes, buffers, errors and start and end events to
 * one optional listener, with each event tagged by the subclass's isAudio() value. Subclasses
 * implement start, stop and isAudio, and may override seekTo, which does nothing here, while
 * release just calls stop.
 */
package com.valravan.videorecording.screen.recorder.media.pipeline;

import android.media.MediaFormat;

import com.valravan.videorecording.screen.recorder.media.util.MediaBuffer;

public abstract class BaseProcessor {
	private ProcessorListener listener;
	
	public void setListener(ProcessorListener l){
		listener = l;
	}
	
	/**
	 * Each notify helper returns true only when a listener was set and received the event, so a
	 * caller can tell a dropped event from a delivered one.
	 */
	protected boolean notifyError(Exception e){
        if(listener != null){
            listener.onError(this, e, isAudio());
            return true;
        }
        return false;
    }

    protected boolean notifyStarted(){
	    if(listener != null){
	        listener.onStarted(this, isAudio());
	        return true;
        }
        return false;
    }
	
	protected boolean notifyEnded(){
	    if(listener != null){
	        listener.onEnded(this, isAudio());
	        return true;
        }
        return false;
    }
	
	protected boolean notifyFormatChanged(MediaFormat format){
	    if(listener != null){
	        listener.onFormatChanged(this, format, isAudio());
	        return true;
        }
        return false;
    }
	
	protected boolean notifyBufferReady(MediaBuffer buffer){
	    if(listener != null){
	        listener.onBufferReady(this, buffer, isAudio());
	        return true;
        }
        return false;
    }
	
	protected abstract boolean isAudio();

	/**
	 * The default does nothing, so seeking a subclass that does not override it leaves its
	 * position unchanged.
	 */
	public synchronized void seekTo(long time){
	}
	
	public abstract boolean start();
	
	public abstract void stop();
	
	public void release() {
		stop();
	}
	
	public interface ProcessorListener{
		void onFormatChanged(BaseProcessor p, MediaFormat format, boolean audio);

		void onBufferReady(BaseProcessor p, MediaBuffer buffer, boolean audio);

		void onError(BaseProcessor p, Exception e, boolean audio);

		void onStarted(BaseProcessor p, boolean audio);

		void onEnded(BaseProcessor p, boolean audio);
	}
}
