package valmeMex.valmeMex;

import java.lang.reflect.Field;

import valmeMex.valmeMex.helpers.LocationManager;
import valmeMex.valmeMex.helpers.Logger;
import valmeMex.valmeMex.helpers.MixPanel;
import valmeMex.valmeMex.helpers.NFCManager;
import valmeMex.valmeMex.storage.FirebaseTokenContainer;
import valmeMex.valmeMex.storage.OfflineCache;
import valmeMex.valmeMex.storage.PhotoStorage;
import valmeMex.valmeMex.storage.SyncRequiredManager;

/**
 * Robolectric starts this in place of AppSheetApplication (Test + the manifest's class name). Each
 * test gets new app folders, so the app's singletons, which keep paths and contexts for the life
 * of the process, are dropped first, as a new process would have them.
 */
public class TestAppSheetApplication extends AppSheetApplication {
    @Override
    public void onCreate() {
        // These run before super.onCreate, so the app's own start builds the singletons again with
        // this test's folders.
        reset(OfflineCache.class, "instance", "offlineCachePath");
        reset(PhotoStorage.class, "instance");
        reset(FirebaseTokenContainer.class, "instance");
        reset(SyncRequiredManager.class, "INSTANCE");
        reset(NFCManager.class, "INSTANCE");
        reset(LocationManager.class, "INSTANCE");
        reset(MixPanel.class, "INSTANCE");
        reset(Logger.class, "initialized", "logWriter");
        super.onCreate();
    }

    /**
     * Only static fields can be reset, because the receiver is null. Boolean fields become false
     * and others become null. Any other primitive type would throw IllegalArgumentException.
     */
    static void reset(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == boolean.class ? (Object) false : null);
            }
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field fails the test at once.
            throw new AssertionError(e);
        }
    }
}
