package com.welvelia.android.util.cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BooleanTask that is its own progress source. Progress goes to the listener the scheduler set,
 * and the scheduler clears it after the final callback.
 */
public abstract class ProgressiveTask extends NamedTaskBase implements TaskContracts.ProgressListener<Integer>, TaskContracts.BooleanTask {

    private static final Logger log = LoggerFactory.getLogger(ProgressiveTask.class);

    protected TaskContracts.ProgressListener<Integer> listener = null;
    
    public ProgressiveTask(String name) {
        super(name);
    }
    
    @Override
    public void onStart(){
    }
    
    @Override
    public void onStop(){
    }

    /**
     * Forwards the progress to the listener set with {@link #setProgressListener(TaskContracts.ProgressListener)};
     * errors thrown by the listener are ignored.
     */
    @Override
    public void onProgress(Integer... progress){
        try {
            if(listener != null) {
                listener.onProgress(progress);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Sets the listener that receives progress updates; null clears it.
     */
    @Override
    public void setProgressListener(TaskContracts.ProgressListener<Integer> listener) {
        this.listener = listener;
    }
}
