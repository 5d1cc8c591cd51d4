/*
 * Collects heartbeat records and turns them into a compressed header value. It is registered as
 * one component serving both HeartbeatSource and HeartbeatChecker. recordHeartbeatAsync stores the
 * current time on the executor. getHeartbeatsHeader later drains everything stored into a gzipped,
 * base64-encoded JSON string, and getHeartbeatType decides whether a global heartbeat is due. All
 * storage access goes through storageProvider inside blocks synchronized on this instance, so
 * draining, storing and the due check never interleave. Both asynchronous methods return an
 * already finished Task, without touching storage, while UserManagerCompat reports the user as
 * locked.
 */
package app.heartbeat;

import android.content.Context;
import android.util.Base64OutputStream;

import androidx.core.os.UserManagerCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Provider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.service.i_2;
import q2.e_2;
import s2.a_2;

public class HeartbeatController implements HeartbeatSource, HeartbeatChecker {
    private final Provider storageProvider;
    private final Set agents;
    private final Executor executor;
    private final Provider sdkInfoProvider;
    private final Context context;

    private HeartbeatController(final Context context, String str, Set set, Provider provider, Executor executor) {
        // The storage provider is a lambda, so createStorage runs only when get() is called, never
        // at construction. The arguments are reordered to match the package-private constructor.
        this(() -> createStorage(context, str), set, executor, provider, context);
    }

    public static Component getComponent() {
        Qualified qualifier = Qualified.qualified(a_2.class, Executor.class);
        // The same qualifier object is captured by the factory and passed to create, which uses it
        // when obtaining the executor.
        return Component.builder(HeartbeatController.class, HeartbeatSource.class, HeartbeatChecker.class).add(Dependency.i(Context.class)).add(Dependency.i(e_2.class)).add(Dependency.l(HeartbeatAgent.class)).add(Dependency.k(i_2.class)).add(Dependency.j(qualifier)).factory(container -> create(qualifier, container)).build();
    }

    HeartbeatController(Provider provider, Set set, Executor executor, Provider provider2, Context context) {
        this.storageProvider = provider;
        this.agents = set;
        this.executor = executor;
        this.sdkInfoProvider = provider2;
        this.context = context;
    }

    private static HeartbeatController create(Qualified qualifier, ComponentContainer container) {
        return new HeartbeatController((Context) container.a(Context.class), ((e_2) container.a(e_2.class)).n(), container.e(HeartbeatAgent.class), container.b(i_2.class), (Executor) container.f(qualifier));
    }

    @Override
    public Task getHeartbeatsHeader() {
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            // A locked user gets an empty header string, not an error.
            return Tasks.forResult("");
        }
        return Tasks.call(this.executor, () -> createHeartbeatsHeader());
    }

    @Override
    public synchronized HeartbeatType getHeartbeatType(String str) {
        long jCurrentTimeMillis = System.currentTimeMillis();
        HeartbeatStorage heartbeatStorage = (HeartbeatStorage) this.storageProvider.get();
        // The due check and the update happen under one lock, so two concurrent callers cannot
        // both receive GLOBAL for the same period.
        if (!heartbeatStorage.isGlobalHeartbeatDue(jCurrentTimeMillis)) {
            return HeartbeatType.NONE;
        }
        heartbeatStorage.updateGlobalHeartbeat();
        return HeartbeatType.GLOBAL;
    }

    public Task recordHeartbeatAsync() {
        if (this.agents.size() <= 0) {
            // With no registered agents, nothing is recorded and the Task completes with null.
            return Tasks.forResult(null);
        }
        if (!UserManagerCompat.isUserUnlocked(this.context)) {
            return Tasks.forResult(null);
        }
        return Tasks.call(this.executor, () -> recordHeartbeat());
    }

    // Drains the stored heartbeats into a JSON document, then gzips and base64-encodes it.
    private String createHeartbeatsHeader() throws IOException, JSONException {
        synchronized (this) {
            HeartbeatStorage heartbeatStorage = (HeartbeatStorage) this.storageProvider.get();
            List list = heartbeatStorage.getAllHeartbeats();
            // Clearing right after reading, inside the lock, means a heartbeat stored concurrently
            // cannot fall between the read and the clear and be lost.
            heartbeatStorage.clearHeartbeats();
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < list.size(); i++) {
                HeartbeatEntry heartbeatEntry = (HeartbeatEntry) list.get(i);
                JSONObject jSONObject = new JSONObject();
                jSONObject.put("agent", heartbeatEntry.getUserAgent());
                jSONObject.put("dates", new JSONArray(heartbeatEntry.getDates()));
                jSONArray.put(jSONObject);
            }
            JSONObject jSONObject2 = new JSONObject();
            jSONObject2.put("heartbeats", jSONArray);
            // The resulting document has the form
            // {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}. An empty store still
            // produces a header, with an empty "heartbeats" array.
            jSONObject2.put("version", "2");
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // 11 = URL_SAFE | NO_WRAP | NO_PADDING
            try (Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11)) {
                // Gzip writes into the base64 stream, which writes into the byte buffer. The inner
                // stream closes first, so the gzip trailer is flushed before base64 finishes its
                // final bytes.
                try (GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream)) {
                    gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                }
            }
            // The buffer is read only after both streams have closed. Reading it earlier would
            // give truncated output.
            return byteArrayOutputStream.toString("UTF-8");
        }
    }

    private static HeartbeatStorage createStorage(Context context, String str) {
        return new HeartbeatStorage(context, str);
    }

    private Void recordHeartbeat() {
        synchronized (this) {
            ((HeartbeatStorage) this.storageProvider.get()).storeHeartbeat(System.currentTimeMillis(), ((i_2) this.sdkInfoProvider.get()).a());
            // Returns Void so this method can serve as the Callable passed to Tasks.call.
            return null;
        }
    }
}
