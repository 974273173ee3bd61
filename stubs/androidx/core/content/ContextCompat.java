// Stand-in for androidx.core's ContextCompat (an AAR).
package androidx.core.content;

import android.content.Context;
import android.os.Handler;
import android.os.Process;

import java.util.concurrent.Executor;

public class ContextCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** Runs each task on the main thread of the context. */
    public static Executor getMainExecutor(Context context) {
        Handler handler = new Handler(context.getMainLooper());
        // A failed post is dropped silently; the library's executor throws
        // RejectedExecutionException.
        return handler::post;
    }
}
