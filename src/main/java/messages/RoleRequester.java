package messages;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Asks the user to make this app the default SMS app; MainActivity implements it. */
public interface RoleRequester {
    /** callback gets, once, whether the app is the default SMS app afterwards. */
    void requestDefaultSmsRole(Function1<Boolean, Unit> callback);
}
