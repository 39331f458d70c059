/*
 * Supplies an ErrorResultBuilder through create(). SfrAccountImpl adds nothing, and the
 * authenticator builds its token-fetch reports with it.
 */
package com.welvelia.android.accounts;

import com.welvelia.android.sea.report.error.ErrorResult;
import com.welvelia.android.sea.error2.ErrorResultBuilder;

public class SfrAccount extends ErrorResult
{
	protected SfrAccount()
	{
		super(null, null, null, null);
	}

	public static ErrorResultBuilder create()
	{
		return new SfrAccountImpl();
	}

	public static class SfrAccountImpl extends ErrorResultBuilder
	{
	}
}
