package input;

import android.content.ClipData;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.c0_2;

import g0.c_2;
import g0.d_2;
import g0.r0_2;

import i.j0_2;

import k0.f_2;

import n.w_2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * target's type depends on the method used: a Class array for a, a view for commitContent, another
 * InputCallbacks for q.
 */
public final class InputCallbacks implements ViewMatcher, w3.c_2 {
    public final Object target;

    public InputCallbacks(Object target) {
        this.target = target;
    }

    @Override
    public final boolean a(View view) {
        // Matches if the view is an instance of any listed class. An empty array never matches.
        for (Class type : (Class[]) this.target) {
            if (type.isInstance(view)) {
                return true;
            }
        }
        return false;
    }

    public boolean commitContent(c0_2 inputContentInfo, int flags, Bundle opts) {
        w_2 view = (w_2) this.target;
        int sdk = Build.VERSION.SDK_INT;
        // flag 1 asks for a read permission on the content first
        if (sdk >= 25 && (flags & 1) != 0) {
            try {
                ((f_2) inputContentInfo.h).m();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) ((f_2) inputContentInfo.h).k();
            // The caller's bundle is copied, not modified, before the extra is added.
            if (opts == null) {
                opts = new Bundle();
            } else {
                opts = new Bundle(opts);
            }
            opts.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        f_2 info = (f_2) inputContentInfo.h;
        ClipData data = new ClipData(info.getDescription(), new ClipData.Item(info.l()));
        c_2 builder;
        // From API 31 the c0_2 builder is used. Older versions fill the compat builder with the
        // same data and 2.
        if (sdk >= 31) {
            builder = new c0_2(data, 2);
        } else {
            d_2 compatBuilder = new d_2();
            builder = compatBuilder;
            compatBuilder.h = data;
            compatBuilder.i = 2;
        }
        builder.s(info.p());
        builder.setExtras(opts);
        // Reports success only when the call returns null.
        return r0_2.f(view, builder.build()) == null;
    }

    @Override
    public void q(Object reply) {
        InputCallbacks owner = (InputCallbacks) this.target;
        boolean handled = false;
        // A null reply or unreadable JSON counts as not handled.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((j0_2) owner.target).b(handled);
    }
}
