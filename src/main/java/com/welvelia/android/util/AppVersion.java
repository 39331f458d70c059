package com.welvelia.android.util;

public class AppVersion {

	public int major = 0;
	public int minor = 0;
	public int patch = 0;
	public String suffix = "";

	public AppVersion(final String version) {

		if(version != null) {
			try {
				final String[] segs = version.split(" ");
				String segsVersion = version;

				// Exactly one space splits off a suffix: "1.2.3 beta" parses "1.2.3" with suffix
				// "beta".
				switch(segs.length) {
				case 2:
					suffix = segs[1];
					segsVersion = segs[0];

				default: // Nothing to do;
				}

				final String[] nums = segsVersion.split("\\.");

				// Cases fall through, so each segment count also fills the lower fields. A
				// non-numeric segment throws; fields set before it keep their values and the rest
				// stay 0.
				switch(nums.length) {
				default:
					suffix = nums[3];
				case 3:
					patch = Integer.parseInt(nums[2]);
				case 2:
					minor = Integer.parseInt(nums[1]);
				case 1:
					major = Integer.parseInt(nums[0]);
				case 0: // Nothing to do
				}

			} catch(Exception e) {
			}
		}
	}

	@Override
	public String toString() {

		final StringBuilder sb = new StringBuilder();

		sb.append(major);
		sb.append('.');
		sb.append(minor);
		sb.append('.');
		sb.append(patch);

		if (suffix.length() > 0) {
			sb.append(' ');
			sb.append(suffix);
		}

		return sb.toString();
	}

	/**
	 * simple comparaison pour valider que la version courante est plus récente qu'une version donnée
	 * @param iVersion la version donnée
	 * @return vrai si la version est strictement plus récente, faux sinon
	 */
	public boolean isNewerThan(AppVersion iVersion) {
		// Strict comparison: equal numbers or a null argument give false, and suffixes are
		// ignored. 2.0.0 is newer than 1.9.9, but 1.2.3 is not newer than 1.2.3.
		boolean retour = false;
		if (iVersion!=null) {
			if (major>=iVersion.major) {
				if (major>iVersion.major) {
					retour = true;
				} else if (minor>=iVersion.minor) {
					if (minor>iVersion.minor) {
						retour = true;
					} else if (patch>=iVersion.patch) {
						if (patch>iVersion.patch) {
							retour = true;
						}
					}
				}
			}
		}
		return retour;
	}
}
