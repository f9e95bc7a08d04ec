package com.kakao.ad.cache;

import com.kakao.ad.common.json.Event;
import com.kakao.ad.common.json.Tracker;
import com.kakao.ad.log.Logger;
import com.kakao.ad.util.AppContext;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for the ad SDK's event uploader (the SDK's other files are not in this app): only the
 * members AdTracker calls. There is no ad server, so every tracked event ends in the SDK's own
 * disk cache (files/kakaoad_cache), one JSON line each, where it can be read back.
 */
final class EventSender {

    private final AsyncDiskCache cache = new AsyncDiskCache(AppContext.instance.getContext(),
            new Function1<AsyncDiskCache.CacheEditor, Unit>() {
                @Override
                public Unit invoke(AsyncDiskCache.CacheEditor editor) {
                    // Nothing is uploaded, so a read entry is released and kept.
                    editor.commit();
                    return Unit.INSTANCE;
                }
            });

    /** Queues the tracker's JSON for the cache's worker thread. */
    final void send(final Tracker tracker) {
        cache.writeData(new Function0<String>() {
            @Override
            public String invoke() {
                try {
                    return toJson(tracker).toString();
                } catch (JSONException | IllegalAccessException e) {
                    Logger.instance.error("Failed to write an event", e);
                    return null;
                }
            }
        });
    }

    /** The public fields, with events and payload objects of the json package written as nested objects. */
    private static JSONObject toJson(Object payload) throws JSONException, IllegalAccessException {
        JSONObject json = new JSONObject();
        for (Field field : payload.getClass().getFields()) {
            Object value = field.get(payload);
            if (value instanceof Event || value != null && value.getClass().getPackage() == Tracker.class.getPackage()) {
                value = toJson(value);
            }
            json.put(field.getName(), value);
        }
        return json;
    }
}
