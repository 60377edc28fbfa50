/*
 * Opens 我的 - 服务 - 消息 for demo, whose day view starts on today. Tapping < goes back a day, where
 * the 震动报警 alert for Demo car is held. The second test long-presses that alert, then checks it is
 * still gone after moving a day forward and back again.
 */
package com.mivenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReportTest extends AppTest {

    @Test
    public void theDayShownListsTheAlertsHeldForItAndPreviousGoesBackADay() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("服务");
        tap("消息");
        LocalDate today = LocalDate.now();
        assertTrue(shows(today.toString()));
        assertFalse(shows("震动报警"));
        tap("<");
        assertTrue(shows(today.minusDays(1).toString()));
        assertTrue(shows("震动报警"));
        assertTrue(shows("Demo car"));
        List<Map<String, Object>> asked = backend.received("103201");
        Map<String, Object> last = asked.get(asked.size() - 1);
        // The last 103201 request for yesterday has bgdt as yesterday and eddt as today, both in
        // yyyyMMdd form, so the shown day's span ends at the next day.
        assertEquals(today.minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE), last.get("bgdt"));
        assertEquals(today.format(DateTimeFormatter.BASIC_ISO_DATE), last.get("eddt"));
        assertEquals("T0001", last.get("tid"));
    }

    @Test
    public void aLongPressedAlertIsDeleted() throws Exception {
        launch();
        login("demo", "123456");
        tap("我的");
        tap("服务");
        tap("消息");
        tap("<");
        android.view.View row = find("震动报警");
        // Climbs from the label to the row that is a direct child of the ListView, whose position
        // and id the long-click listener needs.
        while (!(row.getParent() instanceof android.widget.ListView))
            row = (android.view.View) row.getParent();
        android.widget.ListView list = (android.widget.ListView) row.getParent();
        int pos = list.getPositionForView(row);
        list.getOnItemLongClickListener().onItemLongClick(list, row, pos, list.getItemIdAtPosition(pos));
        assertTrue(until(3, () -> !shows("震动报警")));
        assertTrue(backend.lastBody("103211").get("msg_id").toString().length() > 0);
        tap(">");
        tap("<");
        assertFalse(shows("震动报警"));
    }
}
