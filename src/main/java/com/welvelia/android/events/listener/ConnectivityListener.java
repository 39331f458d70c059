package com.welvelia.android.events.listener;

import com.welvelia.android.appmanager.init.InitAppV4Module;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.model.ParamMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectivityListener extends EventListener2 {
	private static final Logger logger = LoggerFactory.getLogger( ConnectivityListener.class );

	@Override
	public final void onModuleEvent( Module pModule, ModuleEvent pEvent, Object... pObjs ) {
        if( pEvent == InitAppV4Module.FLAG_CHANGED_TRUE ) {
            // The new value comes from the event itself; pObjs[0] becomes pDoTrack.
            onFlagChanged( true, ( ( Boolean )pObjs[ 0 ] ).booleanValue() );
        } else if( pEvent == InitAppV4Module.FLAG_CHANGED_FALSE ) {
            onFlagChanged( false, ( ( Boolean )pObjs[ 0 ] ).booleanValue() );
        } else if( pEvent == InitAppV4Module.RESULT ) {
            // RESULT, STATUS and ALERT each expect a single argument at index 0.
            onResult( ( ParamMap )pObjs[ 0 ] );
        } else if( pEvent == InitAppV4Module.STATUS ) {
            onStatus( ( MessageHolder )pObjs[ 0 ] );
        } else if( pEvent == InitAppV4Module.MESSAGE ) {
            onMessage( ( ( Boolean )pObjs[ 1 ] ).booleanValue(), ( String )pObjs[ 0 ] );
        } else if( pEvent == InitAppV4Module.ALERT ) {
            onAlert( ( String )pObjs[ 0 ] );
        } else if( pEvent == InitAppV4Module.WARNING ) {
            onWarning( ( ( Boolean )pObjs[ 1 ] ).booleanValue(), ( String )pObjs[ 0 ]  );
        } else if( pEvent == InitAppV4Module.NOTICE ) {
            onNotice( ( ( Boolean )pObjs[ 1 ] ).booleanValue(), ( String )pObjs[ 0 ] );
        } else if( pEvent == InitAppV4Module.START ) {
            onStart();
        } else if( pEvent == InitAppV4Module.STOP ) {
            onStop();
        } else if( pEvent == InitAppV4Module.RESET ) {
            onReset();
        }
	}

	public abstract void onStart();

	public abstract void onResult( final ParamMap pParamMap );

	public abstract void onStatus( final MessageHolder pMessageHolder );

	public abstract void onAlert( final String pTitle );

	public abstract void onMessage( final boolean pSuccess, final String pMessage );

	public abstract void onFlagChanged( final boolean pNewValue, final boolean pDoTrack );

	public abstract void onStop();
	
    public abstract void onWarning( final boolean pLogout, final String pTitle );

    public abstract void onReset();

    public abstract void onNotice( final boolean pLogout, final String pTitle );
}
