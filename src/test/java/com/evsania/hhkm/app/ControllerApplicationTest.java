/*
 * Checks two rules of the app-wide login state directly on the ControllerApplication singleton,
 * without starting an activity: work floors are sorted by number for the header text, and
 * authorised programs are filtered to known ids with titles taken from resources.
 */
package com.evsania.hhkm.app;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the login state that the header and the program switch rest on. */
@RunWith(RobolectricTestRunner.class)
public class ControllerApplicationTest {

    @Test
    public void workFloorStringSortsFloorsAsNumbers() {
        ControllerApplication app = ControllerApplication.getInstance();
        // Sorted as text these would be "03", "10", "2"; as numbers they are 2, 3, 10, and the
        // leading zero of "03" is dropped in "3F".
        app.setWorkFloor(Set.of("10", "2", "03"));
        assertEquals("(2F, 3F, 10F)", app.getWorkFloorString());
    }

    @Test
    public void authorizedProgramsKeepOnlyKnownIdsWithTitlesFromResources() {
        ControllerApplication app = ControllerApplication.getInstance();
        // HUIMD010 is dropped, the other two keep their input order, and their server names are
        // replaced by resource titles.
        app.setAuthorizedPgm(List.of(
                Map.of("pgmId", "HHKMD020", "pgmName", "OOO from server"),
                Map.of("pgmId", "HUIMD010", "pgmName", "Other system"),
                Map.of("pgmId", "HHKMD010", "pgmName", "Room from server")));
        assertEquals(List.of(
                Map.of("pgmId", "HHKMD020", "pgmName", "Out of Order"),
                Map.of("pgmId", "HHKMD010", "pgmName", "Room")), app.getAuthorizedPgm());
    }
}
