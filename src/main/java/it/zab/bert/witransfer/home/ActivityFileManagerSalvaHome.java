/*
 * Opens the inherited save-location file browser, then calls updateStorageButton once the
 * superclass setup has finished.
 */
package it.zab.bert.witransfer.home;

import android.os.Bundle;

import it.zab.bert.witransfer.ActivityFileManagerSalva;

public class ActivityFileManagerSalvaHome extends ActivityFileManagerSalva {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateStorageButton();
    }
}
