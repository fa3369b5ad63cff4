package androidx.tracing;

import androidx.media3.ui.DefaultTimeBar;

import java.nio.file.FileSystemException;
import java.util.List;

/* Outlined calls to platform APIs that are not present on every API level. */
public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * Builds the exception with only a file name; other path and reason stay null.
     */
    public static /* synthetic */ FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static /* synthetic */ void m() {
    }

    /**
     * Passes the list straight to the View method, so callers must keep this path for API levels
     * where setSystemGestureExclusionRects exists.
     */
    public static /* synthetic */ void m(DefaultTimeBar bar, List list) {
        bar.setSystemGestureExclusionRects(list);
    }

    public static /* synthetic */ void m$1() {
    }
}
