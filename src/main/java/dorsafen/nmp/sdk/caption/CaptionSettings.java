/*
 * Holds the caption font size rate, 100 by default; the copy constructor falls back to that
 * default when given null.
 */
package dorsafen.nmp.sdk.caption;

public class CaptionSettings {

	public int mFontSizeRate = 100;

	public CaptionSettings()
	{
	}

	public CaptionSettings(CaptionSettings settings)
	{
		if (settings != null) {
			mFontSizeRate = settings.mFontSizeRate;
		}
		else {
			resetValuesToDefault();
		}
	}

   private void resetValuesToDefault() {
	   mFontSizeRate = 100;
   }
}
