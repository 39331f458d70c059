/*
 * When a CompatibilityModule finishes with notifyStarted true, schedules onSurveyDue on a one-shot
 * Timer so it fires about delayMillis after the application's start time, but never sooner than
 * one second from now.
 */
package com.welvelia.android.events.listener;

import com.welvelia.android.appmanager.init.CompatibilityModule;
import com.welvelia.android.modules.Module;
import com.welvelia.android.sea.common.SeaEnums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Timer;
import java.util.TimerTask;

public abstract class NetPromoterScoreListener extends EventListener2 {
    private static final Logger logger = LoggerFactory.getLogger( NetPromoterScoreListener.class );
    
    private long delayMillis = 2000;
	
    private long remainingDelay = delayMillis;
    
    public NetPromoterScoreListener() {
        
    }
    
    /**
     * remainingDelay keeps the 2000 from its initializer until onModuleFinished recomputes it from
     * the new delayMillis.
     */
    public NetPromoterScoreListener( long pDelayMillis ) {
        super();
        
        this.delayMillis = pDelayMillis;
    }
    
    @Override
    public final void onModuleFinished( Module pModule ) {
        final CompatibilityModule compatibility = ( CompatibilityModule )pModule;
        
        if( true == compatibility.notifyStarted() ) {
            final Timer timer = new Timer( "NetPromoterScoreModuleEventListener_" + System.currentTimeMillis() );
            
            final long comToUsStartTime = compatibility.getApplication().getStartTime();
            // Example with the 2000 ms default: started 600 ms ago gives 1400 ms; started 1500 ms
            // ago gives 500, raised to 1000 below.
            this.remainingDelay = delayMillis - ( System.currentTimeMillis() - comToUsStartTime );
            if( remainingDelay <= 1000 ) {
                remainingDelay = 1000;
            }
            
            timer.schedule( new TimerTask() {
                
                @Override
                public void run() {
                    // Runs on the Timer's own thread; cancelling in finally ends that timer even
                    // when onSurveyDue throws.
                    try {
                        onSurveyDue( compatibility.notifyFinished() );
                    } finally {
                        timer.cancel();
                    }
                }
            }, remainingDelay );
        }
    }
    
    public abstract void onSurveyDue( final SeaEnums.NpsPosition pPosition );
}
