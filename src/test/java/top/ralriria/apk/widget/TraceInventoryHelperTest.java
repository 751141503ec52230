package top.ralriria.apk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDateTime;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Issue 9, job 5: breast-milk inventory figures the feeding widget shows, through TraceInventoryHelper's caller API. */
@RunWith(RobolectricTestRunner.class)
public class TraceInventoryHelperTest {
    private final TraceInventoryHelper helper = TraceInventoryHelper.instance;

    @Test
    public void flatFieldsGiveTheStoredMilkAndItsStatusByAmountAndShelfLife() throws Exception {
        JSONObject record = new JSONObject("{\"id\":\"r1\",\"leftAmount\":60,\"rightAmount\":40,"
                + "\"traceData\":{\"inventoryStorageMethod\":\"refrigerated\",\"inventoryRemainingAmount\":0,\"inventoryTag\":\"A\"}}");
        TraceInventoryHelper.InventoryMetadata metadata = helper.inventoryMetadata(record);
        assertEquals(new TraceInventoryHelper.InventoryMetadata("refrigerated", "available", 0, 100), metadata);
        String now = LocalDateTime.now().withNano(0).toString();
        assertEquals("used", helper.resolveStatus(metadata, now));

        // A quick insert of the same record puts the whole amount back in stock.
        JSONObject inserted = helper.withInventoryTrace(record);
        TraceInventoryHelper.InventoryMetadata restocked = helper.inventoryMetadata(inserted);
        assertEquals(100, (int) restocked.getRemainingAmount());
        assertEquals("available", helper.resolveStatus(restocked, now));
        assertEquals("expired", helper.resolveStatus(restocked, LocalDateTime.now().minusDays(5).withNano(0).toString()));
        assertEquals(false, new JSONObject(inserted.getString("traceData")).has("inventoryTag"));
    }

    @Test
    public void bagsPickTheFirstMatchingAvailableBagAndStrippingLeavesNone() throws Exception {
        String bags = "[{\"bagId\":\"legacy:11111111-2222-3333-4444-555555555555:0\",\"status\":\"available\",\"remainingAmountMl\":90},"
                + "{\"bagId\":\"b-used\",\"status\":\"used\",\"remainingAmountMl\":0,\"amountMl\":50},"
                + "{\"bagId\":\"b-2\",\"status\":\"available\",\"remainingAmountMl\":80,\"amountMl\":120,\"storageType\":\"frozen\"}]";
        JSONObject record = new JSONObject().put("id", "aaaaaaaa-2222-3333-4444-555555555555")
                .put("traceData", new JSONObject().put("inventoryBags", bags).toString());
        TraceInventoryHelper.InventoryMetadata metadata = helper.inventoryMetadata(record);
        assertEquals(new TraceInventoryHelper.InventoryMetadata("frozen", "available", 80, 120), metadata);
        assertEquals("expired", helper.resolveStatus(metadata, LocalDateTime.now().minusMonths(7).withNano(0).toString()));

        JSONObject stripped = helper.stripInventoryFields(record);
        assertNull(helper.inventoryMetadata(stripped));
        assertEquals(0, new JSONObject(stripped.getString("traceData")).getJSONArray("inventoryBags").length());
    }
}
