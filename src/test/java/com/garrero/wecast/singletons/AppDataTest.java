/*
 * Checks a storage rule against Robolectric's application: App.data() must give the same folder id
 * for the current downloads folder and for the default one.
 */
package com.garrero.wecast.singletons;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * Rules of the app's storage that no screen shows by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDataTest {

    /**
     * Downloads go to the folder of the episodes location setting, whose default is the default
     * folder; a move that fails falls back to the default folder. Both name the same directory,
     * so they are one row of the folders table.
     */
    @Test
    public void theDefaultFolderIsTheFolderOfTheDefaultLocation() {
        // Nothing changes the location setting first, so it is still at its default; equal ids
        // mean that the default location and the default folder share one row.
        assertEquals(App.data().getFolderId(), App.data().getDefaultFolderId());
    }
}
