/*
 * Finds out whether the device exposes two SIMs by calling hidden Android system services through
 * reflection, then reads the subscriber ID (IMSI) for the first or second slot. isDualSim should
 * run first, because it records in the static simSlot which service-naming scheme matched, and
 * readImsi picks its service names from that value. Detection results are cached in static flags,
 * so the probing happens once per process. Every reflective failure turns into null, which callers
 * treat as an absent service or value.
 */
package com.zentezo.utils;

import android.os.IBinder;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class SimCardReflector {
    /**
     * Set once detection finishes; after that, isDualSim and detectSubInfoService return the
     * cached dualSim without probing again.
     */
    private static boolean initialized = false;
    private static boolean dualSim = false;
    /**
     * Scheme that matched: -1 none, 1 means plain and "2" names, 2 means names numbered 0 and 1, 3
     * means the TelephonyManager dual-phone methods.
     */
    private static int simSlot = -1;
    /**
     * dualPhone holds checkDualPhone's answer, and dualPhoneChecked shows that the answer is
     * cached.
     */
    private static boolean dualPhone = false;
    private static boolean dualPhoneChecked = false;

    public static boolean isDualSim(TelephonyManager telMgr) {
        if (initialized)
            return dualSim;

        // All four lookups run before deciding, and the first matching pair wins. If "phone",
        // "phone2", "phone0" and "phone1" all exist, scheme 1 is chosen.
        Object phone = invokeStaticByName("android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"phone"});
        Object phone2 = invokeStaticByName(
                "android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"phone2"});
        Object phone0 = invokeStaticByName("android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"phone0"});
        Object phone1 = invokeStaticByName("android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"phone1"});
        if ((phone != null) && (phone2 != null)) {
            dualSim = true;
            simSlot = 1;
        }
        else if ((phone0 != null) && (phone1 != null)) {
            dualSim = true;
            simSlot = 2;
        }
        // check the dual phone methods of the TelephonyManager
        else if (SimCardReflector.checkDualPhone(telMgr, 0)) {
            dualSim = true;
            simSlot = 3;
        }

        // Runs only when neither a phone pair nor a dual-phone method matched; it writes dualSim
        // and simSlot itself, and isDualSim then returns the updated static dualSim.
        if (!dualSim)
            detectSubInfoService();// reuse simSlot

        // cache value
        initialized = true;
        return dualSim;
    }

    // detect sub info services, for the case when no pair of phone services is found
    private static boolean detectSubInfoService() {
        // Called from isDualSim before initialized is set, so this guard only short-circuits on a
        // call made after detection has finished.
        if (initialized)
            return dualSim;

        Object subInfoService = invokeStaticByName(
                "android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"iphonesubinfo"});
        Object subInfoService2 = invokeStaticByName(
                "android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"iphonesubinfo2"});
        Object subInfoService0 = invokeStaticByName(
                "android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"iphonesubinfo0"});
        Object subInfoService1 = invokeStaticByName(
                "android.os.ServiceManager", "getService", new Class[]{String.class},
                new Object[]{"iphonesubinfo1"});
        // Same pairing order as isDualSim; if neither pair exists, dualSim stays false and simSlot
        // keeps -1.
        if ((subInfoService != null) && (subInfoService2 != null)) {
            dualSim = true;
            simSlot = 1;
        }
        else if ((subInfoService0 != null) && (subInfoService1 != null)) {
            dualSim = true;
            simSlot = 2;
        }

        // cache value
        initialized = true;
        return dualSim;
    }

    /**
     * Results depend on isDualSim having set simSlot. With simSlot still -1, no branch matches and
     * the first SIM is read from the single "iphonesubinfo" service.
     */
    public static String readImsi(boolean secondSim, TelephonyManager telMgr) {
        String imsi = "";

        Object o = null;
        if (simSlot == 2) // services numbered 0 and 1
            o = invokeStaticByName("android.os.ServiceManager", "getService", new Class[]{String.class},
                    new Object[]{secondSim ? "iphonesubinfo1" : "iphonesubinfo0"});
        else if (simSlot == 1) // plain service and service numbered 2
            o = invokeStaticByName("android.os.ServiceManager", "getService",
                    new Class[]{String.class}, new Object[]{secondSim ? "iphonesubinfo2"
                            : "iphonesubinfo"});
        else if (simSlot == 3) // dual phone reported by the TelephonyManager
            return readImsiExt(secondSim, telMgr);// read imsi ext

        // For the first SIM, falls back to the default sub-info service when the slot-specific one
        // is missing or no scheme was detected.
        if (!secondSim && o == null)
            o = invokeStaticByName("android.os.ServiceManager", "getService",
                    new Class[]{String.class}, new Object[]{"iphonesubinfo"});

        // A missing second-SIM service recurses once with secondSim false, so the caller gets the
        // first SIM's IMSI instead. The inner call cannot recurse again.
        if (o == null) {
            if (secondSim) {
                return SimCardReflector.readImsi(false, telMgr);
            }
            else {
                return imsi;
            }
        }

        // Turns the raw binder from getService into the IPhoneSubInfo proxy through its
        // Stub.asInterface.
        Object subInfo = invokeStaticByName("com.android.internal.telephony.IPhoneSubInfo$Stub",
                "asInterface", new Class[]{IBinder.class}, new Object[]{o});
        if (subInfo == null)
            return imsi;

        imsi = (String) invokeInstance(subInfo, "getSubscriberId", null, null);
        // If the ID is null or empty, tries getSubscriberIdExt with argument 5. When that method
        // is missing, the result is null, so this path can return null rather than "".
        if (imsi == null || imsi.equals(""))
            imsi = (String) invokeInstance(subInfo, "getSubscriberIdExt", new Class[]{int.class},
                    new Object[]{Integer.valueOf(5)});
        return imsi;
    }

    /**
     * The first of dualPhoneEnable or dualGSMPhoneEnable that returns true marks dual-SIM
     * detection as finished with scheme 3.
     */
    private static boolean checkDualPhone(TelephonyManager telMgr, int defaultSlot) {
        if (dualPhoneChecked)
            return dualPhone;

        // hasMethodOn checks only methods declared on the runtime class itself, so an inherited
        // method counts as absent.
        if (hasMethodOn(telMgr, "dualPhoneEnable", null)) {
            // A null Boolean from a failed call is treated like false.
            Boolean b = (Boolean) invokeInstance(telMgr, "dualPhoneEnable", null, null);
            if (b != null && b) {
                dualPhone = true;
                initialized = true;
                simSlot = 3;
                dualPhoneChecked = true;
                return dualPhone;
            }
        }

        if (hasMethodOn(telMgr, "dualGSMPhoneEnable", null)) {
            Boolean b = (Boolean) invokeInstance(telMgr, "dualGSMPhoneEnable", null, null);
            if (b != null && b) {
                dualPhone = true;
                initialized = true;
                simSlot = 3;
                dualPhoneChecked = true;
                return dualPhone;
            }
        }

        // The negative answer is cached too, so later calls skip reflection.
        dualPhone = false;
        dualPhoneChecked = true;
        return dualPhone;
    }

    /**
     * Used only for scheme 3. Both SIMs are read from the single "iphonesubinfo" service through
     * getSubscriberIdExt, passing 1 for the first SIM and 5 for the second.
     */
    private static String readImsiExt(boolean secondSim, TelephonyManager telMgr) {
        // simSlot 3 is set only after checkDualPhone returned true, so here this normally returns
        // the cached true.
        if (!SimCardReflector.checkDualPhone(telMgr, 0))
            return "";

        String imsi = "";

        Object o = null;
        o = invokeStaticByName("android.os.ServiceManager", "getService",
                new Class[]{String.class}, new Object[]{"iphonesubinfo"});
        if (o == null)
            return imsi;

        Object subInfo1 = invokeStaticByName("com.android.internal.telephony.IPhoneSubInfo$Stub",
                "asInterface", new Class[]{IBinder.class}, new Object[]{o});
        if (subInfo1 == null)
            return imsi;

        int subid = secondSim ? 5 : 1;
        Object result = invokeInstance(subInfo1, "getSubscriberIdExt", new Class[]{int.class},
                new Object[]{subid});
        // A null result from a missing or failing method gives "" here, unlike the
        // getSubscriberIdExt fallback in readImsi.
        if (result == null)
            return imsi;
        else
            imsi = (String) result;
        return imsi;
    }

    /**
     * getDeclaredMethod plus setAccessible reaches non-public static methods. Lookup and
     * invocation errors, including exceptions thrown by the target, all give null, which looks the
     * same as a genuine null return.
     */
    private static Object invokeStatic(Class clazz, String m, Class[] ps, Object[] v) {
        Object result = null;
        Method mm = null;
        try {
            mm = clazz.getDeclaredMethod(m, ps);
            mm.setAccessible(true);
            result = mm.invoke(null, v);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Unlike invokeStatic, this finds only public methods, inherited ones included, and applies no
     * accessibility override.
     */
    private static Object invokeInstance(Object target, String m, Class[] ps, Object[] v) {
        Class c = target.getClass();
        Object result = null;
        Method mm = null;
        try {
            // A null ps is treated as an empty parameter list, which is how the no-argument
            // getters are called.
            mm = c.getMethod(m, ps);
            result = mm.invoke(target, v);
        }
        catch (NoSuchMethodException e) {
            return null;
        }
        catch (Exception e) {
            return null;
        }
        return result;
    }

    /**
     * Returns true only if the named class declares the method itself. Inherited methods and
     * classes that cannot be loaded give false.
     */
    public static boolean hasMethod(String clazzName, String methodName, Class[] clazzParameter) {
        Class clazz = null;
        try {
            clazz = Class.forName(clazzName);
            clazz.getDeclaredMethod(methodName, clazzParameter);
        }
        catch (SecurityException e) {
            return false;
        }
        catch (NoSuchMethodException e) {
            return false;
        }
        catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    private static boolean hasMethodOn(Object o, String methodName, Class[] clazzParameter) {
        Class c = o.getClass();
        return hasMethod(c.getName(), methodName, clazzParameter);
    }

    /**
     * Loads the class by name, so framework classes such as ServiceManager need no compile-time
     * reference. A missing class gives null, the same as an invokeStatic failure.
     */
    private static Object invokeStaticByName(String clazzName, String methodName, Class[] clazzParameter,
            Object[] valueParameter) {
        try {
            Class clazz = Class.forName(clazzName);
            return invokeStatic(clazz, methodName, clazzParameter, valueParameter);
        }
        catch (ClassNotFoundException e) {
            return null;
        }
    }

}
