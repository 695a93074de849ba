// Stand-in for RoboSpice's RoboSpiceContentProvider (com.octo.android.robospice.persistence.ormlite,
// from robospice-ormlite-content-provider, not served by any registry): an
// OrmLiteSimpleContentProvider over a RoboSpiceDatabaseHelper opened with the subclass's database
// name and version, exposing the classes the subclass lists. A class without a usable @Contract is
// logged and left out.
package com.octo.android.robospice.persistence.ormlite;

import android.util.Log;

import com.tojc.ormlite.android.OrmLiteSimpleContentProvider;
import com.tojc.ormlite.android.framework.MatcherController;

import java.util.List;

public abstract class RoboSpiceContentProvider extends OrmLiteSimpleContentProvider<RoboSpiceDatabaseHelper> {

    private RoboSpiceDatabaseHelper helper;

    public abstract List<Class<?>> getExposedClasses();

    public abstract String getDatabaseName();

    public abstract int getDatabaseVersion();

    @Override
    public boolean onCreate() {
        MatcherController controller = new MatcherController();
        for (Class<?> exposedClass : getExposedClasses()) {
            try {
                controller.add(exposedClass);
            } catch (IllegalArgumentException e) {
                Log.e("RoboSpiceContentProvider", "Not exposed: " + exposedClass.getName(), e);
            }
        }
        setMatcherController(controller);
        return true;
    }

    @Override
    protected synchronized RoboSpiceDatabaseHelper getHelper() {
        if (helper == null) {
            helper = new RoboSpiceDatabaseHelper(getContext(), getDatabaseName(), getDatabaseVersion());
        }
        return helper;
    }
}
