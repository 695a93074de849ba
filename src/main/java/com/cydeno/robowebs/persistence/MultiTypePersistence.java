/*
 * Base for a persistence that serves several result classes and hands out a TypedPersistence for
 * each one through forType. It keeps the Application for subclasses to use. It also keeps the list
 * of handled classes, which supports consults.
 */
package com.cydeno.robowebs.persistence;

import android.app.Application;

import com.cydeno.robowebs.persistence.exception.CacheException;

import java.util.List;

/**
 * A {@link MultiTypePersistence} handles a specific set of types and provides a
 * {@link TypedPersistence} for each of those types.
 */
public abstract class MultiTypePersistence implements TypeSupport {

    private Application application;
    private List<Class<?>> types;
    private boolean enabled;

    public MultiTypePersistence(Application application, List<Class<?>> types) {
        super();
        this.application = application;
        this.types = types;
    }

    protected final Application getApplication() {
        return application;
    }

    @Override
    public boolean supports(Class<?> type) {
        // A null list means every class is supported. Otherwise the check uses the list's
        // contains, so an empty list supports none.
        return types == null ? true : types.contains(type);
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected List<Class<?>> getTypes() {
        return types;
    }

    abstract public <DATA> TypedPersistence<DATA> forType(Class<DATA> type) throws CacheException;

}
