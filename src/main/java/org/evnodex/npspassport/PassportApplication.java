package org.evnodex.npspassport;

import java.io.IOException;

public class PassportApplication extends android.support.multidex.MultiDexApplication
{
    private ParkDatabaseHelper parkRepository;
    private VisitDbHelper visitStore;

    public ParkDatabaseHelper getParkRepository() {
        return parkRepository;
    }
    public VisitDbHelper getVisitStore() { return visitStore; }

    @Override
    public void onCreate() {
        // TODO: Where does the closeDB() on visitStore need to be called?
        visitStore = new VisitDbHelper(this);
        // The helper is closed straight after construction; later callers go through
        // getVisitStore.
        visitStore.closeDb();

        ParkDatabaseHelper repository = new ParkDatabaseHelper(getApplicationContext());
        try {
            // This dead throw keeps the IOException catch legal even if ensureDatabase declares no
            // checked exception.
            if (false) throw new IOException();
            repository.ensureDatabase();
        } catch (IOException e) {
            // TODO: What do we want ensureDatabase to actually do here?
        }

        // Both stores are assigned before super.onCreate.
        parkRepository = repository;

        super.onCreate();
    }
}
