package com.welvelia.android.mobiletv.rc.view.navigation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.List;

import com.welvelia.android.mobiletv.R;
import com.welvelia.android.mobiletv.data.model.DecoderType;
import com.welvelia.android.mobiletv.rc.view.KeyTouchListener;
import com.welvelia.android.tv.remote.api.command.RemoteCommand;

/**
 * A view holding a number pad
 */
public class NPadView extends TableLayout
{

	/** Box type to allow button visibility adjustment for custom decoders */
	private DecoderType boxType = DecoderType.NONE;

	/** Constructor */
	public NPadView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		//XML layout inflation for this view
		LayoutInflater.from(context).inflate(R.layout.rc_numeric, this);
	}

	/**
	 * Set the decoder type to allow the adjustements
	 * @param type Decoder type
	 */
	public final void setBoxType(final DecoderType type)
	{
		//Find row with last row of keys
		TableRow row = (TableRow) findViewById(R.id.netgem_keys);

		//Visible / gone
		switch (type) {
			// Only DECODEUR_DSL_NETGEM shows the netgem_keys row. A null type throws
			// NullPointerException here.
			case DECODEUR_DSL_NETGEM:
				row.setVisibility(View.VISIBLE);
				break;

			default:
				row.setVisibility(View.GONE);
				break;
		}
		//Set box type
		boxType = type;

		//Find kb buttons
		View kb;
		List<View> found = new ArrayList<View>();

		// Each found view's id is reset to NO_ID, so the next lookup finds another kb view, and
		// the loop ends when none are left. The ids are restored after the loop, so later calls
		// bind the listeners again with the current box type.
		while ((kb = findViewById(R.id.kb)) != null) {
			//Setting ID to default one
			kb.setId(View.NO_ID);
			found.add(kb);

			//Setting touch behavior
			Object tag = kb.getTag();
			// The tag must be a decimal string. Tags that are not numbers, or numbers not listed
			// below, get no listener.
			if (tag instanceof String) {
				try {
					switch (Integer.parseInt((String) tag)) {
						case 0:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_0));
							break;

						case 1:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_1));
							break;

						case 2:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_2));
							break;

						case 3:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_3));
							break;

						case 4:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_4));
							break;

						case 5:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_5));
							break;

						case 6:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_6));
							break;

						case 7:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_7));
							break;

						case 8:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_8));
							break;

						case 9:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.KEYBOARD_9));
							break;

						case 10:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.OK));
							break;

						// Under DECODEUR_DSL_EVOLUTION the delete key sends GO_LEFT instead of
						// DELETE.
						case 11://Delete
							switch (boxType) {
								case DECODEUR_DSL_EVOLUTION:
									kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.GO_LEFT));
									break;
								default:
									kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.DELETE));
									break;
							}

							break;

						// Tags 100 to 103 map to the color keys.
						case 100:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.GREEN));
							break;

						case 101:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.RED));
							break;

						case 102:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.YELLOW));
							break;

						case 103:
							kb.setOnTouchListener(new KeyTouchListener(RemoteCommand.RemoteKey.BLUE));
							break;

						default:
							break;
					}
				} catch (NumberFormatException e) {}
			}
		}

		//Restoring kb ID for later lookups
		for (View v : found) {
			v.setId(R.id.kb);
		}
	}
}
