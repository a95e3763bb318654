/*
 * Stand-in for a dual-SIM phone's vendor telephony services, for the tests under Robolectric. It
 * puts "phone..." and "iphonesubinfo..." services into Robolectric's ServiceManager and makes a
 * TelephonyManager with the vendor's dual-phone methods; it answers with what it is given and
 * decides nothing that the library decides.
 */
package com.zentezo.utils;

import android.content.Context;
import android.os.IInterface;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ITelephony;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class DualSimPhone {

    /** The vendor methods that a card's sub info service has beside IPhoneSubInfo. */
    public interface VendorSubInfo {
        String getSubscriberId();

        String getSubscriberIdExt(int index);
    }

    /** Puts a phone service, which only has to be there, under the given name. */
    public static void addPhone(String name) {
        addService(name, ITelephony.class, (proxy, method, args) -> null);
    }

    /**
     * Puts a card's sub info service under the given name: getSubscriberId() answers imsi and
     * getSubscriberIdExt(i) answers imsiByIndex.get(i).
     */
    public static void addSubInfo(String name, String imsi, Map<Integer, String> imsiByIndex) {
        addService(name, IPhoneSubInfo.class, (proxy, method, args) -> {
            if (method.getName().equals("getSubscriberId"))
                return imsi;
            if (method.getName().equals("getSubscriberIdExt"))
                return imsiByIndex.get(args[0]);
            return null;
        });
    }

    private static void addService(String name, Class<? extends IInterface> type,
            InvocationHandler handler) {
        Object service = Proxy.newProxyInstance(DualSimPhone.class.getClassLoader(),
                new Class[]{type, VendorSubInfo.class}, handler);
        ShadowServiceManager.addBinderService(name, type, (IInterface) service);
        ShadowServiceManager.setServiceAvailability(name, true);
    }

    /** A TelephonyManager whose own class declares the vendor's dual-phone methods. */
    public static class VendorTelephonyManager extends TelephonyManager {
        private final boolean dualPhone;
        private final boolean dualGsmPhone;

        public VendorTelephonyManager(Context context, boolean dualPhone, boolean dualGsmPhone) {
            super(context);
            this.dualPhone = dualPhone;
            this.dualGsmPhone = dualGsmPhone;
        }

        public boolean dualPhoneEnable() {
            return dualPhone;
        }

        public boolean dualGSMPhoneEnable() {
            return dualGsmPhone;
        }
    }
}
