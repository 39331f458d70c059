package com.welvelia.android.tv.pims;

import com.welvelia.android.tv.service.AppContext;

public class PimsServicesHolder {
    public static AppContext.StreamInfo services;
}
