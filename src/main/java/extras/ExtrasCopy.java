/*
 * Builds a CreationExtras whose backing map starts with every entry copied from another instance.
 * get reads a value back by key and casts it, unchecked, to the key's type parameter.
 */
package extras;

import kotlin.jvm.internal.Intrinsics;
import androidx.lifecycle.viewmodel.CreationExtras;

public final class ExtrasCopy extends CreationExtras {
    public ExtrasCopy(CreationExtras initialExtras) {
        super();
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");

        this.getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(CreationExtras.Key<T> key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return (T) this.getMap$lifecycle_viewmodel_release().get(key);
    }
}
