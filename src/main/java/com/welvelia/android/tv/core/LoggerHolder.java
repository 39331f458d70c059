package com.welvelia.android.tv.core;

/**
 * Process-wide provider. It is null until a ManagerHub is built, and each new ManagerHub
 * overwrites it.
 */
public class LoggerHolder {
    public static ProviderDescriptor logger = null;
}
