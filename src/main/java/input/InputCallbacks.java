/*
 * Serves three callbacks from one object, each casting target to what it needs. run accepts a view
 * that is an instance of any listed class. commitContent turns content committed by an input
 * method into a ContentInfoCompat and offers it to the view. reply reads a JSON key-event answer
 * and passes its handled flag to the response handler held in another InputCallbacks's target.
 */
package input;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * target's type depends on the method used: a Class array for run, a view for commitContent, another
 * InputCallbacks for reply.
 */
public final class InputCallbacks implements ViewMatcher, BasicMessageChannel.Reply<Object> {
    public final Object target;

    public InputCallbacks(Object target) {
        this.target = target;
    }

    @Override
    public final boolean run(View view) {
        // Checks classes in array order and stops at the first match; an empty array matches
        // nothing.
        for (Class type : (Class[]) this.target) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    public boolean commitContent(InputContentInfoCompat inputContentInfo, int flags, Bundle opts) {
        View view = (View) this.target;
        int sdk = Build.VERSION.SDK_INT;
        // this flag asks for a read permission on the content first
        if (sdk >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            // If the permission request fails, the content is dropped and false reports it as not
            // accepted.
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) inputContentInfo.unwrap();
            if (opts == null) {
                opts = new Bundle();
            } else {
                // The caller's bundle is copied rather than changed, and null becomes an empty
                // bundle, so the extra below has somewhere to go.
                opts = new Bundle(opts);
            }
            // Receivers can reach the unwrapped platform content info through this extra.
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        ClipData data = new ClipData(inputContentInfo.getDescription(), new ClipData.Item(inputContentInfo.getContentUri()));
        ContentInfoCompat.Builder builder;
        // From API 31 the builder is made with the clip and source SOURCE_INPUT_METHOD. Older
        // versions set the same data and source on the builder.
        if (sdk >= Build.VERSION_CODES.S) {
            builder = new ContentInfoCompat.Builder(data, ContentInfoCompat.SOURCE_INPUT_METHOD);
        } else {
            builder = new ContentInfoCompat.Builder(data, ContentInfoCompat.SOURCE_INPUT_METHOD);
            builder.setClip(data);
            builder.setSource(ContentInfoCompat.SOURCE_INPUT_METHOD);
        }
        builder.setLinkUri(inputContentInfo.getLinkUri());
        builder.setExtras(opts);
        // performReceiveContent returns whatever no receiver consumed, so only a fully consumed
        // payload gives true.
        return ViewCompat.performReceiveContent(view, builder.build()) == null;
    }

    @Override
    public void reply(Object reply) {
        InputCallbacks owner = (InputCallbacks) this.target;
        boolean handled = false;
        // A null reply, a missing or non-boolean handled key, or malformed JSON all report false
        // to the handler.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) owner.target).onFrameworkResponse(handled);
    }
}
