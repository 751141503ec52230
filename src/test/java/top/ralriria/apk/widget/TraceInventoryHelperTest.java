/*
 * Checks how breast-milk inventory is read from a feeding record and shown. One test goes end to
 * end, from a database row through the feeding widget's refresh to its detail text. The others
 * call the shared TraceInventoryHelper directly on JSON records. A record carries inventory either
 * as flat traceData fields or as an inventoryBags array stored as a string. inventoryMetadata
 * reduces either form to storage, status, remaining and total, and resolveStatus combines that
 * with the record's creation time to give used, available or expired. withInventoryTrace and
 * stripInventoryFields return records that restock the milk or carry no inventory at all.
 */
package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.widget.TextView;

import app.database.DatabaseHandler;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import top.ralriria.apk.R;
import top.ralriria.apk.WorkManagerStart;

/** Breast-milk inventory figures the feeding widget shows, through TraceInventoryHelper's caller API. */
@RunWith(RobolectricTestRunner.class)
public class TraceInventoryHelperTest {
    /**
     * Every test passes records and times to the helper explicitly, so no setup state feeds its
     * answers.
     */
    private final TraceInventoryHelper helper = TraceInventoryHelper.instance;

    @Test
    public void theInventoryWidgetShowsTheNewestPumpedMilkInStock() {
        Application app = RuntimeEnvironment.getApplication();
        WorkManagerStart.start();
        DatabaseHandler db = DatabaseHandler.getInstance(app);
        db.initDatabase();
        db.insertBaby(new HashMap<>(Map.of("id", "b1", "nick_name", "Mia", "is_default", 1)));
        // Nanoseconds are zeroed so toString gives a plain seconds-precision ISO local time, the
        // same shape as the other stored timestamps; a record made now is well within any shelf
        // life.
        String now = LocalDateTime.now().withNano(0).toString();
        // The total is left plus right, 60 + 40 = 100 ml, and with no remaining field the whole
        // 100 ml counts as in stock.
        db.insertTrace(new HashMap<>(Map.of("record_id", "p1", "baby_id", "b1", "trace_type", "trace_type_suck", "created_at", now,
                "updated_at", now, "record_data", "{\"leftAmount\":60,\"rightAmount\":40,\"traceData\":{\"inventoryStorageMethod\":\"frozen\"}}")));
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int id = shadowOf(manager).createWidget(FeedingRecordWidgetProvider.class, R.layout.widget_feeding);
        // The widget is set to the inventory trace type for baby b1, so the refresh reads this
        // baby's newest pumped record.
        FeedingRecordWidgetProvider.companion.saveWidgetConfig(app, id, "trace_type_breast_milk_inventory", "b1", ContentSize.STANDARD);
        FeedingRecordWidgetProvider.companion.refreshWidget(app, manager, id);
        TextView detail = shadowOf(manager).getViewFor(id).findViewById(R.id.tv_record_detail);
        // The detail line joins the storage label, the amount with its unit and the status label
        // with " · ", giving frozen · 100 ml · available.
        assertEquals(app.getString(R.string.storage_frozen) + " · 100" + app.getString(R.string.unit_ml) + " · " + app.getString(R.string.inventory_available),
                detail.getText().toString());
    }

    @Test
    public void flatFieldsGiveTheStoredMilkAndItsStatusByAmountAndShelfLife() throws Exception {
        // Here the remaining amount is given as 0 even though the stored status is not used.
        JSONObject record = new JSONObject("{\"id\":\"r1\",\"leftAmount\":60,\"rightAmount\":40,"
                + "\"traceData\":{\"inventoryStorageMethod\":\"refrigerated\",\"inventoryRemainingAmount\":0,\"inventoryTag\":\"A\"}}");
        TraceInventoryHelper.InventoryMetadata metadata = helper.inventoryMetadata(record);
        // Metadata keeps the stored status "available" and takes the total of 100 from left plus
        // right, while remaining stays at the 0 given.
        assertEquals(new TraceInventoryHelper.InventoryMetadata("refrigerated", "available", 0, 100), metadata);
        String now = LocalDateTime.now().withNano(0).toString();
        // resolveStatus lets the amount outrank the stored status: zero remaining gives "used"
        // even for fresh milk.
        assertEquals("used", helper.resolveStatus(metadata, now));

        // A quick insert of the same record puts the whole amount back in stock.
        JSONObject inserted = helper.withInventoryTrace(record);
        // After the quick insert, remaining is reset to the full total of 100 ml.
        TraceInventoryHelper.InventoryMetadata restocked = helper.inventoryMetadata(inserted);
        assertEquals(100, (int) restocked.getRemainingAmount());
        assertEquals("available", helper.resolveStatus(restocked, now));
        // The same restocked milk created five days ago is already past the refrigerated shelf
        // life.
        assertEquals("expired", helper.resolveStatus(restocked, LocalDateTime.now().minusDays(5).withNano(0).toString()));
        // traceData is held as a JSON string, so it is parsed again to check that the tag was
        // dropped.
        assertEquals(false, new JSONObject(inserted.getString("traceData")).has("inventoryTag"));
    }

    @Test
    public void bagsPickTheFirstMatchingAvailableBagAndStrippingLeavesNone() throws Exception {
        // The first bag is available, but its legacy id carries another record's id, not this
        // record's, so it is not picked; the used bag is skipped by its status; b-2 is the one
        // left to match.
        String bags = "[{\"bagId\":\"legacy:11111111-2222-3333-4444-555555555555:0\",\"status\":\"available\",\"remainingAmountMl\":90},"
                + "{\"bagId\":\"b-used\",\"status\":\"used\",\"remainingAmountMl\":0,\"amountMl\":50},"
                + "{\"bagId\":\"b-2\",\"status\":\"available\",\"remainingAmountMl\":80,\"amountMl\":120,\"storageType\":\"frozen\"}]";
        // The bags are a string inside traceData, which is itself a string, the same nesting
        // stored records use.
        JSONObject record = new JSONObject().put("id", "aaaaaaaa-2222-3333-4444-555555555555")
                .put("traceData", new JSONObject().put("inventoryBags", bags).toString());
        TraceInventoryHelper.InventoryMetadata metadata = helper.inventoryMetadata(record);
        // The values come from b-2 alone: frozen, 80 ml left of 120.
        assertEquals(new TraceInventoryHelper.InventoryMetadata("frozen", "available", 80, 120), metadata);
        // Frozen milk seven months old is past its shelf life, so resolveStatus reports expired.
        assertEquals("expired", helper.resolveStatus(metadata, LocalDateTime.now().minusMonths(7).withNano(0).toString()));

        JSONObject stripped = helper.stripInventoryFields(record);
        // Stripping leaves inventoryBags as an empty array, and with no bag left there is no
        // metadata at all.
        assertNull(helper.inventoryMetadata(stripped));
        assertEquals(0, new JSONObject(stripped.getString("traceData")).getJSONArray("inventoryBags").length());
    }
}
