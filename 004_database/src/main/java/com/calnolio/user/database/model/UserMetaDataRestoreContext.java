/*
 * Holds a per-thread restore context that exposes event updaters, each mapping a string key to a
 * function that turns a boolean into a Permission. set stores the context for the calling thread
 * only, and current wraps it in an Optional that is empty when nothing or null was set.
 */
package com.calnolio.user.database.model;

import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.set.RSet;

import java.util.Optional;
import java.util.function.Function;

import ln.base_data.permission.Permission;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface UserMetaDataRestoreContext {

	RSet<EventUpdater> getEventUpdaters();

	interface EventUpdater {
		@NotNull
		IMap<String, Function<Boolean, Permission>> getPermissionUpdateFunctions();
	}

	static Optional<UserMetaDataRestoreContext> current() {
		return Optional.ofNullable(CONTEXT_THREAD_LOCAL.get());
	}

	static void set(@Nullable UserMetaDataRestoreContext context) {
		CONTEXT_THREAD_LOCAL.set(context);
	}

	ThreadLocal<UserMetaDataRestoreContext> CONTEXT_THREAD_LOCAL = new ThreadLocal<>();
}
