/*
 * ParsedResponse subclass that declares no fields or methods of its own.
 */
package com.welvelia.android.sea.error2;

import com.welvelia.android.sea.common.ParsedResponse;

public class ResponseData extends ParsedResponse {
}
