/*
 * Stand-in for the device's extension of the framework's media store: the side-loaded documents
 * tables (MediaStore.Docs), answered by com.bn.nook.model.SideLoadedDocsProvider. Only the nested
 * Docs classes are kept by the build; the framework's own android.provider.MediaStore stays in force.
 */
package android.provider;

import android.net.Uri;

public final class MediaStore {
    public static final class Docs {
        public static final class Products {
            public static final Uri INTERNAL_CONTENT_URI =
                    Uri.parse("content://com.bn.nook.media/internal/docs/products");
        }

        public static final class Media {
            public static final Uri INTERNAL_CONTENT_URI =
                    Uri.parse("content://com.bn.nook.media/internal/docs/media");
        }
    }
}
