/*
 * Holds build-time settings as static constants: a device model, several environment and stage
 * selectors all set to PROD, a shared extra-URL list, and the TLS cipher suites and protocol
 * versions for connections. Nothing here is computed at run time apart from building the lists
 * when the class loads.
 */
package com.welvelia.android.mobiletv;

import okhttp3.TlsVersion;
import okhttp3.CipherSuite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AppConfig {
   public static final AppConfig2.DeviceModel DEVICE = AppConfig2.DeviceModel.GPHONE;

   public static final AppConfig2.PlaybackEnvironment PLAYBACK_ENV = AppConfig2.PlaybackEnvironment.PROD;
   public static final AppConfig2.BackendStage BACKEND_STAGE = AppConfig2.BackendStage.PROD;
   public static final AppConfig2.ReleaseChannel RELEASE_CHANNEL = AppConfig2.ReleaseChannel.PROD;
   /**
    * Starts empty and is a plain mutable ArrayList shared by every reader, so any entries added at
    * run time are seen by all code that reads it.
    */
   public static final ArrayList<String> EXTRA_URLS = new ArrayList<>();

   public static final AppConfig2.Environment2 STREAMING_MODE = AppConfig2.Environment2.PROD;

   /**
    * Arrays.asList gives a fixed-size list, so add or remove on CIPHERS or TLS_VERSIONS throws
    * UnsupportedOperationException; the order of entries is kept as written.
    */
   public static final List<CipherSuite> CIPHERS = Arrays.asList(
         CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,
         CipherSuite.TLS_DHE_RSA_WITH_AES_128_GCM_SHA256, CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256,
         CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA, CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,
         CipherSuite.TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,
         CipherSuite.TLS_DHE_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_DHE_RSA_WITH_AES_256_CBC_SHA,
         CipherSuite.TLS_RSA_WITH_AES_128_CBC_SHA, CipherSuite.TLS_RSA_WITH_AES_256_CBC_SHA,
         CipherSuite.TLS_RSA_WITH_3DES_EDE_CBC_SHA);
   public static final List<TlsVersion> TLS_VERSIONS = Arrays.asList(TlsVersion.TLS_1_0, TlsVersion.TLS_1_1, TlsVersion.TLS_1_2);

   public static final AppConfig2.ServerEnvironment SERVER_ENV = AppConfig2.ServerEnvironment.PROD;
   public static final AppConfig2.ServiceStage SERVICE_STAGE = AppConfig2.ServiceStage.PROD;
}
