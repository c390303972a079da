/*
 * Static helpers the Robolectric tests share. registerProviders runs resetSingletons, puts one
 * DeviceProviders instance behind each of its authorities and hands the application to Utilities;
 * tests call it before building any activity. lastTask and await let a test follow a task that
 * runs off the main thread, while field and setStatic reach private and static members by
 * reflection. device, settings, storage, backup and restore build item trees and run tasks on the
 * calling thread, asserting success.
 */
package com.melnozo.application;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.ProviderInfo;

import com.android.providers.DeviceProviders;
import com.melnozo.application.utils.BackupOptions;
import com.melnozo.application.utils.BillingManager;
import com.melnozo.model.items.Item;
import com.melnozo.model.items.ItemTypes;
import com.melnozo.model.items.data.Data;
import com.melnozo.model.items.device.Device;
import com.melnozo.model.items.media.Media;
import com.melnozo.model.storage.LocalFile;
import com.melnozo.model.storage.StorageSettings;
import com.melnozo.model.tasks.BackupParams;
import com.melnozo.model.tasks.BackupTask;
import com.melnozo.model.tasks.Locations;
import com.melnozo.model.tasks.PersistentTaskManager;
import com.melnozo.model.tasks.RestoreTask;
import com.melnozo.model.tasks.ScheduleOptions;
import com.melnozo.model.tasks.Scheduler;
import com.melnozo.model.tasks.TaskStatuses;
import com.melnozo.model.triggers.ApplicationChangesTrigger;
import com.melnozo.model.triggers.CallsChangesTrigger;
import com.melnozo.model.triggers.ContactsChangesTrigger;
import com.melnozo.model.triggers.MusicChangesTrigger;
import com.melnozo.model.triggers.PhotoChangesTrigger;
import com.melnozo.model.triggers.SMSChangesTrigger;
import com.melnozo.model.triggers.SettingsChangesTrigger;
import com.melnozo.model.triggers.VideoChangesTrigger;
import com.melnozo.model.utils.BackupItems;
import com.melnozo.model.utils.Utilities;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/**
 * Shared set-up: the provider stand-in under Android's authorities, fresh app singletons (the
 * Robolectric sandbox keeps static fields between tests), and backup or restore task runs.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static DeviceProviders registerProviders() {
        resetSingletons();
        ProviderInfo info = new ProviderInfo();
        // The authorities are joined with semicolons, the form a manifest uses for several
        // authorities, so the provider is created knowing all of them.
        info.authority = String.join(";", DeviceProviders.AUTHORITIES);
        DeviceProviders provider = Robolectric.buildContentProvider(DeviceProviders.class).create(info).get();
        for (String authority : DeviceProviders.AUTHORITIES) {
            // Every authority maps to the same instance, so all of them reach one provider object.
            ShadowContentResolver.registerProviderInternal(authority, (ContentProvider) provider);
        }
        Utilities.setContext(app());
        return provider;
    }

    public static void resetSingletons() {
        BillingManager.setPurchasedForTest();
        // Set to null rather than replaced, so no task list from an earlier test remains in the
        // static field.
        setStatic(PersistentTaskManager.class, "instance", null);
        setStatic(BackupOptions.class, "instance", new BackupOptions());
        setStatic(BackupItems.class, "instance", new BackupItems());
        // Change triggers observe the resolver of the test that first registered them.
        for (Class<?> trigger : new Class<?>[]{ContactsChangesTrigger.class, CallsChangesTrigger.class,
                SettingsChangesTrigger.class, SMSChangesTrigger.class, MusicChangesTrigger.class,
                PhotoChangesTrigger.class, VideoChangesTrigger.class}) {
            try {
                java.lang.reflect.Constructor<?> constructor = trigger.getDeclaredConstructor();
                // setAccessible allows the constructor to be called even when it is not public.
                constructor.setAccessible(true);
                setStatic(trigger, "instance", constructor.newInstance());
            } catch (ReflectiveOperationException e) {
                // A reflection failure stops the setup outright, so no test runs with a singleton
                // left from before.
                throw new IllegalStateException(e);
            }
        }
        // This trigger's static field holds a map rather than a single instance, and each test
        // starts with it empty.
        setStatic(ApplicationChangesTrigger.class, "instance", new java.util.HashMap<String, ApplicationChangesTrigger>());
    }

    /** The task added last to the task manager. */
    public static com.melnozo.model.tasks.Task lastTask() {
        java.util.List<com.melnozo.model.tasks.Task> tasks = PersistentTaskManager.getInstance().listTask();
        // Throws IndexOutOfBoundsException when no task exists, so callers start one first.
        return tasks.get(tasks.size() - 1);
    }

    /** Waits, running the main looper, until the condition holds; fails after 30 seconds. */
    public static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each sleep, so one already true returns at once. 3000
        // rounds of 10 ms give the 30 seconds, and idling between rounds runs main-thread work
        // posted by background tasks.
        for (int i = 0; i < 3000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
        }
        // One last idle and check means a condition that turned true in the final round still
        // passes.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        org.junit.Assert.assertTrue("timed out", condition.getAsBoolean());
    }

    /** A field of the object or of one of its superclasses. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        // The most derived class is searched first, so a subclass field hides a superclass one of
        // the same name. The unchecked cast fails only at the caller, when the value is used as
        // the wrong type.
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name);
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            // Unlike field, only the class's own declared field is looked up; the null receiver
            // works because the field is static.
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A Device tree with one group holding the given leaves, as the backup screen selects it. */
    public static Item device(ItemTypes groupType, Item... leaves) {
        // Only DATA yields a Data group; any other type yields a Media group.
        Item group = groupType == ItemTypes.DATA ? new Data() : new Media();
        for (Item leaf : leaves) {
            group.add(leaf);
        }
        Device device = new Device();
        device.add(group);
        return device;
    }

    public static StorageSettings settings() {
        StorageSettings settings = new StorageSettings();
        settings.setContext(app());
        return settings;
    }

    public static LocalFile storage() {
        // Both backup and restore use this one path, so a restore reads what the preceding backup
        // wrote.
        return new LocalFile(app().getExternalCacheDir().getParent() + "/backup/MelnoZo/Device");
    }

    public static BackupTask backup(Item item) {
        // The task is given a scheduler set to NOT_SCHEDULED and is run right here on the calling
        // thread.
        BackupTask task = new BackupTask(item, new BackupParams(storage(), settings(),
                new Scheduler(ScheduleOptions.NOT_SCHEDULED, 0, 0, 0)), Locations.DEVICE_STORAGE);
        task.run();
        // The last error is the assertion message, so a failed run shows its cause.
        assertEquals(String.valueOf(task.getLastError()), TaskStatuses.SUCCESS, task.getLastStatus());
        return task;
    }

    public static void restore(Item item) {
        RestoreTask task = new RestoreTask(item, storage(), settings(), Locations.DEVICE_STORAGE);
        task.run();
        assertEquals(String.valueOf(task.getLastError()), TaskStatuses.SUCCESS, task.getLastStatus());
    }
}
