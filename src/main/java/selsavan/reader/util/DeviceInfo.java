/*
 * Holds device, SIM and network identity read from the Android telephony and wifi services, behind
 * one instance created by init. init only creates that instance and fills the MAC address from
 * NetworkAddressProvider. The telephony values stay null or zero until collectPhoneInfo runs, so
 * call it before reading the getters. Most values live in static fields shared by every caller,
 * while phoneType and the three operator flags belong to the instance. getOperatorType turns those
 * flags into a code.
 */
package selsavan.reader.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo
{
    /**
     * Stays null until init runs, so getInstance returns null to earlier callers.
     */
    private static DeviceInfo instance;
    private static String softwareVersion = null;
    private static String phoneNumber = null;
    private static int networkType = 0;
    private static String simOperator = null;
    private static String simOperatorName = null;
    private static String simSerialNumber = null;
    private static int simState = 0;
    private static String subscriberId = null;
    public static final String IMSI_PREFIX_MOBILE = "46000";
    public static final String IMSI_PREFIX_MOBILE_2 = "46002";
    public static final String IMSI_PREFIX_MOBILE_3 = "46007";
    public static final String IMSI_PREFIX_UNICOM = "46001";
    public static final String IMSI_PREFIX_TELECOM = "46003";
    private static final String CLASS_NAME = DeviceInfo.class.getName();
    private static String deviceId = null;
    private static String deviceModel = null;
    private static String macAddress = null;
    /**
     * Stored in place of a missing MAC address, so readers of macAddress never get null from
     * loadMacAddress or collectPhoneInfo.
     */
    public static final String NULL_MARKER = "nullpointer";
    
    private int phoneType = 0;
    private boolean mobile;//移动
    private boolean unicom;//联通
    private boolean telecom = false;//电信
    
    public static DeviceInfo getInstance()
    {
        return instance;
    }
    
    /**
     * Synchronized, so concurrent first calls create only one instance; later calls change
     * nothing, even when they pass a different Context.
     */
    public static synchronized void init(Context context)
    {
        if (instance == null)
        {
            instance = new DeviceInfo();
            instance.loadMacAddress(context);
        }
    }
    
    public synchronized String getDeviceId()
    {
        return deviceId;
    }
    
    public synchronized String getDeviceModel()
    {
        return deviceModel;
    }
    
    public synchronized String getMacAddress()
    {
        return macAddress;
    }
    
    public synchronized int getSimState()
    {
        return simState;
    }
    
    public synchronized String getSimOperatorName()
    {
        return simOperatorName;
    }
    
    public synchronized String getSubscriberId()
    {
        return subscriberId;
    }
    
    public synchronized boolean isMobile()
    {
        return this.mobile;
    }
    
    public synchronized boolean isUnicom()
    {
        return this.unicom;
    }
    
    public synchronized boolean isTelecom()
    {
        return this.telecom;
    }
    
    /**
     * Reads the address from the wifi service's current connection and overwrites the shared
     * static field with whatever it reports, without substituting NULL_MARKER as the other two
     * paths do.
     */
    public synchronized String fetchMacAddress(Context context)
    {
        WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInf = wifiMan.getConnectionInfo();
        macAddress = wifiInf.getMacAddress();
        return macAddress;
    }
    
    /**
     * The Context argument is not used; the address comes from NetworkAddressProvider.
     */
    public void loadMacAddress(Context context)
    {
        macAddress = NetworkAddressProvider.getMacAddress();
        if (macAddress == null)
        {
            macAddress = NULL_MARKER;
        }
    }
    
    /**
     * Fills the static identity fields and the instance operator flags in one pass. Any exception
     * from a system service ends the pass early, keeps the fields set so far and returns false;
     * true means every read completed.
     */
    public boolean collectPhoneInfo(Context context)
    {
        boolean success = false;
        try
        {
            TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            deviceModel = Build.MODEL;
            WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            macAddress = wifiInf.getMacAddress();
            if (macAddress == null)
            {
                macAddress = NULL_MARKER;
            }
            

            deviceId = tm.getDeviceId();
            softwareVersion = tm.getDeviceSoftwareVersion();
            phoneNumber = tm.getLine1Number();
            
            networkType = tm.getNetworkType();
            phoneType = tm.getPhoneType();
            
            simState = tm.getSimState();
            // The operator code and name are read only while the SIM reports ready; otherwise they
            // keep their earlier values, which are null on the first call.
            if (simState == TelephonyManager.SIM_STATE_READY)
            {
                this.simOperator = tm.getSimOperator();
            }
            if (simState == TelephonyManager.SIM_STATE_READY)
            {
                this.simOperatorName = tm.getSimOperatorName();
            }
            simSerialNumber = tm.getSimSerialNumber();
            
            subscriberId = tm.getSubscriberId();
            // The subscriber id prefix chooses the flag, tested in the order mobile, unicom,
            // telecom, so at most one flag is set per call. This code only sets flags to true and
            // never clears them.
            if (subscriberId != null)
            {
                if ((this.subscriberId.startsWith(IMSI_PREFIX_MOBILE))
                        || (this.subscriberId.startsWith(IMSI_PREFIX_MOBILE_2))
                        || (this.subscriberId.startsWith(IMSI_PREFIX_MOBILE_3)))
                {
                    this.mobile = true;
                }
                else if (this.subscriberId.startsWith(IMSI_PREFIX_UNICOM))
                {
                    this.unicom = true;
                }
                else if (this.subscriberId.startsWith(IMSI_PREFIX_TELECOM))
                {
                    this.telecom = true;
                }
            }

            
            success = true;
        }
        catch (Exception e)
        {
 
        }
        return success;
    }
    
    /**
     * Flags are tested in priority order, and the result is an empty string when none is set, as
     * before collectPhoneInfo or when there is no subscriber id.
     */
    public String getOperatorType()
    {
        String type = "";//运营商类型，1：移动；2：联通；3：电信
        try
        {
            if (isMobile())
            {
                type = "1";
            }
            else if (isUnicom())
            {
                type = "2";
            }
            else if (isTelecom())
            {
                type = "3";
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return type;
    }
}
