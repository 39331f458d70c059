package com.welvelia.android.drm;

public final class R {
		public static final class raw {
			public static final int bgroupcert = 2131296257;
			public static final int devcerttemplate = 2131296258;
			public static final int priv = 2131296260;
			public static final int zgpriv = 2131296266;
		}

}
