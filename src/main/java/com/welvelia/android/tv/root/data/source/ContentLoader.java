/*
 * Declares an asynchronous content loader: load takes a count (one or three contents) and a
 * content type, then reports through ContentCallback as Edito lists or wrapped contents.
 */
package com.welvelia.android.tv.root.data.source;

import com.welvelia.android.tv.model.home.Edito;
import com.welvelia.android.tv.root.data.model.BaseContentWrapper;

import java.util.List;

public interface ContentLoader {

    interface ContentCallback {
        void onContentsLoaded(final List<Edito> edito);

        void onContentsReceived(final List<BaseContentWrapper> contents);
    }

    enum SingleContentType {
        ONE_CONTENT
    }

    enum ContentCount {
        ONE_CONTENT(),
        THREE_CONTENT();
    }

    final class ContentLoadException extends Exception {

    }

    void load (final ContentCount contentCount, final SingleContentType contentType, final ContentCallback callback) throws ContentLoadException;
    /**
     * Takes no arguments, so it acts on the loader as a whole.
     */
    void cancel();

}
