/*
 * Picks a DecoderType from the prefix of a discovered device name, testing the prefixes in order
 * and falling back to NONE.
 */
package com.welvelia.android.tv.remote.connection2;

import com.welvelia.android.tv.model.remote.DecoderType;

public class DeviceTypeResolver {
	/**
	 * A null name throws NullPointerException; for example, any name starting with STB7 maps to
	 * DECODEUR_DSL_STB7.
	 */
	public static DecoderType fromName(String name)
	{
		DecoderType type = null;
		// Decodeur fibre ONE
		if(name.startsWith("ws_server")){
			type = DecoderType.DECODEUR_FIBRE_ONE_BOX;
		}
		// Decodeur EVO
		else if(name.startsWith("STBSFR")){
			type = DecoderType.DECODEUR_DSL_EVOLUTION_V3;
		}
		// Decodeur Standard
		else if(name.startsWith("STB7")){
			type = DecoderType.DECODEUR_DSL_STB7;
		}
		// Decodeur Mini
		else if(name.startsWith("???")){
			type = DecoderType.DECODEUR_FIBRE_MINI;
		} else {
			type = DecoderType.NONE;
		}

		return type;
	}
}
