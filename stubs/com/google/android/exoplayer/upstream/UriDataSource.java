// Stand-in for ExoPlayer r1.x's UriDataSource: a DataSource that tells the URI it reads.
package com.google.android.exoplayer.upstream;

public interface UriDataSource extends DataSource {
    String getUri();
}
