/*
 * Tests SIMTool's dual-SIM detection and per-card IMSI reads under Robolectric. DualSimPhone
 * either registers fake "phone…" and "iphonesubinfo…" binder services or supplies a
 * TelephonyManager that declares the vendor dual-phone methods. Before each test,
 * SimCardReflector's static state is reset by reflection and every listed service is made
 * unavailable, so nothing carries over between tests. Tests then call isDualSIM and check getIMSI,
 * where false asks for the first card and true for the second; every test that reads the second
 * card calls isDualSIM first.
 */
package com.zentezo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SIMToolTest {
    /**
     * The setup clears only the names listed here, so any service name a test newly registers must
     * be added to this list.
     */
    private static final String[] ADDED_SERVICES = {"phone2", "phone0", "phone1", "iphonesubinfo",
            "iphonesubinfo2", "iphonesubinfo0", "iphonesubinfo1"};

    private Context context;
    private TelephonyManager telMgr;

    @Before
    public void forgetDetectionAndAddedServices() throws Exception {
        // SimCardReflector caches its detection and added services outlive a test.
        set("initialized", false);
        set("dualSim", false);
        set("simSlot", -1);
        set("dualPhone", false);
        set("dualPhoneChecked", false);
        for (String name : ADDED_SERVICES)
            ShadowServiceManager.setServiceAvailability(name, false);
        context = RuntimeEnvironment.getApplication();
        // A plain Robolectric TelephonyManager, whose class declares none of the vendor dual-phone
        // methods.
        telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The fields are static, so the target passed to set is null, and setAccessible lets private
     * fields be written. The value is boxed, so -1 arrives as an Integer and is unboxed into an
     * int field; a value of the wrong type makes set throw.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = SimCardReflector.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Test
    public void dualSimWhenSecondPhoneServiceIsThere() {
        DualSimPhone.addPhone("phone2");
        assertTrue(SIMTool.isDualSIM(telMgr));
    }

    @Test
    public void singleSimOnPlainPhone() {
        assertFalse(SIMTool.isDualSIM(telMgr));
    }

    @Test
    public void readsEachCardsImsi() {
        DualSimPhone.addPhone("phone2");
        // An empty map makes getSubscriberIdExt answer null for every index, so only
        // getSubscriberId carries an IMSI.
        DualSimPhone.addSubInfo("iphonesubinfo", "460001111111111", Map.of());
        DualSimPhone.addSubInfo("iphonesubinfo2", "460002222222222", Map.of());
        assertTrue(SIMTool.isDualSIM(telMgr));
        assertEquals("460001111111111", SIMTool.getIMSI(false, telMgr));
        assertEquals("460002222222222", SIMTool.getIMSI(true, telMgr));
    }

    @Test
    public void hasMethodOnlyForDeclaredMethodsOfKnownClasses() {
        // Parameter types are passed as null. A class that cannot be loaded must give false rather
        // than throw.
        assertTrue(SimCardReflector.hasMethod("java.lang.String", "length", null));
        assertFalse(SimCardReflector.hasMethod("java.lang.String", "dualPhoneEnable", null));
        assertFalse(SimCardReflector.hasMethod("no.such.Clazz", "length", null));
    }

    @Test
    public void servicesNumberedZeroAndOne() {
        // The same two-card setup as above, but with services numbered 0 and 1 instead of a bare
        // name and 2.
        DualSimPhone.addPhone("phone0");
        DualSimPhone.addPhone("phone1");
        assertTrue(SIMTool.isDualSIM(telMgr));
        DualSimPhone.addSubInfo("iphonesubinfo0", "460001111111111", Map.of());
        DualSimPhone.addSubInfo("iphonesubinfo1", "460002222222222", Map.of());
        assertEquals("460001111111111", SIMTool.getIMSI(false, telMgr));
        assertEquals("460002222222222", SIMTool.getIMSI(true, telMgr));
    }

    @Test
    public void dualPhoneMethodsReadBothCardsByIndex() {
        TelephonyManager vendor = new DualSimPhone.VendorTelephonyManager(context, false, true);
        // getSubscriberId answers empty, so the IMSIs exist only by index: the first card must get
        // index 1 and the second index 5.
        DualSimPhone.addSubInfo("iphonesubinfo", "", Map.of(1, "460001111111111", 5, "460002222222222"));
        assertTrue(SIMTool.isDualSIM(vendor));
        assertEquals("460001111111111", SIMTool.getIMSI(false, vendor));
        assertEquals("460002222222222", SIMTool.getIMSI(true, vendor));
    }

    @Test
    public void dualPhoneMethodsDecideDualSim() throws Exception {
        assertTrue(SIMTool.isDualSIM(new DualSimPhone.VendorTelephonyManager(context, true, false)));
        // Resets the cached detection mid-test so the second manager is examined afresh rather
        // than answered from the first result.
        forgetDetectionAndAddedServices();
        assertFalse(SIMTool.isDualSIM(new DualSimPhone.VendorTelephonyManager(context, false, false)));
    }

    @Test
    public void dualPhoneMethodsThatCannotBeCalledMeanNoDualPhone() {
        // The dual-phone methods here are package-private and return true, yet single SIM is
        // expected.
        TelephonyManager hidden = new TelephonyManager(context) {
            boolean dualPhoneEnable() {
                return true;
            }

            boolean dualGSMPhoneEnable() {
                return true;
            }
        };
        assertFalse(SIMTool.isDualSIM(hidden));
    }

    @Test
    public void subInfoServicesAloneMakeDualSim() {
        // No phone services are registered, only sub info services 0 and 1.
        DualSimPhone.addSubInfo("iphonesubinfo0", "460001111111111", Map.of());
        DualSimPhone.addSubInfo("iphonesubinfo1", "460002222222222", Map.of());
        assertTrue(SIMTool.isDualSIM(telMgr));
        assertEquals("460002222222222", SIMTool.getIMSI(true, telMgr));
    }

    @Test
    public void emptySubscriberIdFallsBackToIndexFive() {
        // With no index 1 present, the first card is expected to get the index 5 value.
        DualSimPhone.addSubInfo("iphonesubinfo", "", Map.of(5, "460005555555555"));
        assertEquals("460005555555555", SIMTool.getIMSI(false, telMgr));
    }

    @Test
    public void secondCardWithoutServiceGivesFirstCardsImsi() {
        // No iphonesubinfo2 is registered, so the second card is expected to read the first card's
        // service.
        DualSimPhone.addPhone("phone2");
        DualSimPhone.addSubInfo("iphonesubinfo", "460001111111111", Map.of());
        assertTrue(SIMTool.isDualSIM(telMgr));
        assertEquals("460001111111111", SIMTool.getIMSI(true, telMgr));
    }

    @Test
    public void noSubInfoServiceGivesEmptyImsi() {
        // With no sub info service at all, the result is an empty string, not null.
        assertEquals("", SIMTool.getIMSI(false, telMgr));
    }
}
