package org.evnodex.npspassport;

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

        // Both stores are assigned before super.onCreate.
        parkRepository = new ParkDatabaseHelper(getApplicationContext());
        // TODO: What do we want ensureDatabase to actually do here?
        parkRepository.ensureDatabase();

        super.onCreate();
    }
}
