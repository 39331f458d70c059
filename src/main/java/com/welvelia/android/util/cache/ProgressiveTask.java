package com.welvelia.android.util.cache;

import d.b.b_2;
import d.b.c_2;

/**
 * BooleanTask that is its own progress source. Progress goes to the listener the scheduler set,
 * and the scheduler clears it after the final callback.
 */
public abstract class ProgressiveTask extends NamedTaskBase implements TaskContracts.ProgressListener<Integer>, TaskContracts.BooleanTask {

    private static final b_2 log = c_2.a(ProgressiveTask.class);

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
