/*
 * Translates AbstractInitModule events into typed callbacks, unpacking each event's payload array
 * by position; events not listed are ignored. Subclasses implement only the callbacks, since the
 * dispatch method is final.
 */
package com.welvelia.android.events.listener;

import com.welvelia.android.appmanager.init.AbstractInitModule;
import com.welvelia.android.modules.Module;
import com.welvelia.android.modules.ModuleEvent;
import com.welvelia.android.sea.config.model.MessageHolder;
import com.welvelia.android.sea.config.model.ParamMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ConnectivityListener extends EventListener2 {
	private static final Logger logger = LoggerFactory.getLogger( ConnectivityListener.class );

	/**
	 * Events are matched by reference with ==, and payloads are cast unchecked: a wrong type
	 * throws ClassCastException, a missing element ArrayIndexOutOfBoundsException, and a null
	 * Boolean a NullPointerException on unboxing.
	 */
	@Override
	public final void onModuleEvent( Module pModule, ModuleEvent pEvent, Object... pObjs ) {
        if( pEvent == AbstractInitModule.COMMUNICATION_WITH_SERVER_COMPLETED_OK ) {
            // Both communication events share onFlagChanged: the first argument tells OK (true)
            // from KO (false), and the second comes from payload element 0.
            onFlagChanged( true, ( ( Boolean )pObjs[ 0 ] ).booleanValue() );
        } else if( pEvent == AbstractInitModule.COMMUNICATION_WITH_SERVER_COMPLETED_KO ) {
            onFlagChanged( false, ( ( Boolean )pObjs[ 0 ] ).booleanValue() );
        } else if( pEvent == AbstractInitModule.CONFIGURATION_DATA_RECEIVED ) {
            onResult( ( ParamMap )pObjs[ 0 ] );
        } else if( pEvent == AbstractInitModule.MESSAGES_RECEIVED ) {
            onStatus( ( MessageHolder )pObjs[ 0 ] );
        } else if( pEvent == AbstractInitModule.DEVICE_IN_BLACK_LIST ) {
            // For the black-list and both new-version events the payload holds the String at index
            // 0 and the Boolean at index 1, the reverse of the callback's argument order.
            onMessage( ( ( Boolean )pObjs[ 1 ] ).booleanValue(), ( String )pObjs[ 0 ] );
        } else if( pEvent == AbstractInitModule.DEVICE_IN_GREY_LIST ) {
            onAlert( ( String )pObjs[ 0 ] );
        } else if( pEvent == AbstractInitModule.NEW_VERSION_MANDATORY ) {
            onWarning( ( ( Boolean )pObjs[ 1 ] ).booleanValue(), ( String )pObjs[ 0 ]  );
        } else if( pEvent == AbstractInitModule.NEW_VERSION_OPTIONAL ) {
            onNotice( ( ( Boolean )pObjs[ 1 ] ).booleanValue(), ( String )pObjs[ 0 ] );
        } else if( pEvent == AbstractInitModule.UPGRADE_CONTINUE_EXECUTION ) {
            // These last three branches ignore pObjs.
            onStart();
        } else if( pEvent == AbstractInitModule.UPGRADE_STOP_EXECUTION ) {
            onStop();
        } else if( pEvent == AbstractInitModule.BAD_TIME ) {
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
