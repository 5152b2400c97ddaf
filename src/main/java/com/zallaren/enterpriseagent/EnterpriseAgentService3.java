package com.zallaren.enterpriseagent;

/**
 * Binder interface of the enterprise agent service.
 */
public interface EnterpriseAgentService3 extends android.os.IInterface
{
    /**
     * Every proxy call writes this token first and the stub checks it before reading arguments.
     * Both sides compare this string, not the Java interface name, so changing it on one side only
     * makes every checked call fail.
     */
    public static final String DESCRIPTOR = "com.zallaren.enterpriseagent.IEnterpriseAgentService";

    /**
     * Only the methods declared to throw RemoteException are forwarded by the proxy. Every member
     * without that clause throws UnsupportedOperationException in the proxy, though the stub still
     * dispatches a code for it.
     */
    public abstract java.lang.String queryStatus(int type, int optionFlags);

    public abstract double getBatteryLevel() throws android.os.RemoteException;

    public abstract java.lang.String getConfig(boolean includeDefaults) throws android.os.RemoteException;

    public abstract java.lang.String getHash() throws android.os.RemoteException;

    public abstract java.lang.String getTranslation(java.lang.String key) throws android.os.RemoteException;

    public abstract java.lang.String getBuildInfo() throws android.os.RemoteException;

    public abstract int getCount();

    public abstract java.lang.String getStringFor(java.lang.String key, int defaultValue);

    public abstract java.lang.String getKeyState(boolean includeModifiers);

    public abstract java.lang.String getStatusText(boolean verbose);

    public abstract java.lang.String getStatusLabel(boolean shortForm);

    public abstract java.lang.String getNetworkInfo(boolean detailed);

    public abstract java.lang.String getAccountId() throws android.os.RemoteException;

    public abstract java.lang.String getDeviceSerial();

    public abstract java.lang.String getOsVersion();

    public abstract java.lang.String getDeviceName();

    public abstract java.lang.String getAgentStatus() throws android.os.RemoteException;

    public abstract java.lang.String getSimState();

    public abstract java.lang.String getUserId();

    public abstract java.lang.String getState() throws android.os.RemoteException;

    public abstract java.lang.String getNetworkType();

    public abstract java.lang.String getDeviceEuid() throws android.os.RemoteException;

    public abstract void unlockDevice();

    public abstract void restartDevice() throws android.os.RemoteException;

    public abstract void setDeviceLocked(boolean locked);

    public abstract void setDebugMode(boolean enabled);

    public abstract java.lang.String getDeviceImei();

    public abstract java.lang.String getCarrierName();

    public abstract void setTimeoutMinutes(int minutes) throws android.os.RemoteException;

    public abstract void setKioskMode(boolean enabled);

    public abstract void setWifiEnabled(boolean enabled);

    public abstract void setSilent(boolean enabled);

    public abstract void notifyUser(java.lang.String message, int durationSeconds);

    public abstract void setVolume(int level) throws android.os.RemoteException;

    public abstract void screenshot() throws android.os.RemoteException;

    public abstract java.lang.String getPowerState(boolean includeBattery);

    public abstract java.lang.String getWifiStatus(boolean includeSettings);

    public abstract java.lang.String getRegion(boolean full);

    public abstract java.lang.String formatTimestamp(long epochMs) throws android.os.RemoteException;

    public abstract java.lang.String getVersion() throws android.os.RemoteException;

    public abstract java.lang.String requestToken(java.lang.String clientId) throws android.os.RemoteException;

    public abstract java.lang.String getNetworkName() throws android.os.RemoteException;

    public abstract java.lang.String getLastError();

    /**
     * The fourteen parameters travel in this order: five strings, two ints, four booleans, three
     * strings. Stub case 78 reads them back in the same order, so reordering or retyping a
     * parameter here means changing both sides.
     */
    public abstract java.lang.String submitJsonData(java.lang.String appId, java.lang.String date,
            java.lang.String eventType, java.lang.String yyyyMMdd, java.lang.String hhmrVersion, int jsonType,
            int sendApplogs, boolean advanceReportGenAndUpload, boolean createZipSynchronously,
            boolean deleteDatFileAfterZipUp, boolean doingPeriodicScan, java.lang.String jsonResult,
            java.lang.String activationKey, java.lang.String mdmServerUrl) throws android.os.RemoteException;

    public abstract void clearCache();

    public abstract java.lang.String getSetting(java.lang.String key) throws android.os.RemoteException;

    public abstract void setSetting(java.lang.String key, java.lang.String value);

    public abstract java.lang.String getAppInfo(java.lang.String packageName) throws android.os.RemoteException;

    public abstract java.lang.String getMessage(java.lang.String key) throws android.os.RemoteException;

    public abstract java.lang.String getItemName(int index, java.lang.String prefix);

    public abstract java.lang.String getProfileName();

    public abstract java.lang.String getLocale();

    public abstract java.lang.String getModel();

    public abstract java.lang.String getManufacturer();

    public abstract java.lang.String getNameForType(int type);

    public abstract java.lang.String getDeviceMode(boolean detailed);

    public abstract java.lang.String getAppStatus(boolean shortForm);

    public abstract java.lang.String getPathFor(java.lang.String key);

    public abstract java.lang.String getOption(int index, boolean lockedOnly);

    public abstract void resetDevice();

    public abstract void enableLockdown(boolean lock);

    public abstract void toggleWifi(boolean enabled);

    public abstract void installApps(java.lang.String[] appList);

    public abstract void uninstallApps(java.lang.String[] appList) throws android.os.RemoteException;

    public abstract void blockApps(java.lang.String[] appList);

    public abstract void updateConfig(android.os.Bundle configUpdates);

    public abstract void toggleAdmin(boolean enabled);

    public abstract void clearAllData();

    public abstract void exchangeMessage(android.os.Bundle message, int messageType) throws android.os.RemoteException;

    /**
     * Here result is an output parameter. The caller's contents are never sent, and the caller's
     * bundle is overwritten with what the implementation put in its own copy.
     */
    public abstract android.os.Bundle exchangeData(java.lang.String target, android.os.Bundle payload, android.os.Bundle result) throws android.os.RemoteException;

    public abstract void setVolumeLevelNoAudio(int level) throws android.os.RemoteException;

    public abstract void triggerAlarm(int stream, boolean enabled) throws android.os.RemoteException;

    public abstract void setScreenBrightness(int level);

    public abstract void rotateScreen(int orientation);

    public abstract java.lang.String queryPolicy(java.lang.String[] policyIds) throws android.os.RemoteException;

    public abstract java.lang.String getDeliveryStatus(java.lang.String[] filters) throws android.os.RemoteException;

    /**
     * Same fourteen-field layout as submitJsonData. It is sent as code 79, and stub case 79 reads
     * it in the same order.
     */
    public abstract java.lang.String sendAsyncMessage(java.lang.String endpoint, java.lang.String payload, java.lang.String headers,
            java.lang.String contextId, java.lang.String correlationId, int timeoutSeconds, int maxPayloadKb,
            boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply,
            java.lang.String successCallback, java.lang.String errorCallback, java.lang.String uiTarget) throws android.os.RemoteException;

    public abstract java.lang.String sendSyncMessage(java.lang.String endpoint, java.lang.String payload, java.lang.String headers,
            java.lang.String contextId, java.lang.String correlationId, int timeoutSeconds, int maxPayloadKb,
            boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply,
            java.lang.String successCallback, java.lang.String errorCallback, java.lang.String uiTarget) throws android.os.RemoteException;

    public abstract java.lang.String sendMessage(java.lang.String endpoint, java.lang.String payload, java.lang.String headers,
            java.lang.String contextId, java.lang.String correlationId, int timeoutSeconds, int maxPayloadKb,
            boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply,
            java.lang.String successCallback, java.lang.String errorCallback, java.lang.String uiTarget) throws android.os.RemoteException;

    public abstract java.lang.String getDisplayName(java.lang.String key) throws android.os.RemoteException;

    public abstract int getIntValue(java.lang.String key) throws android.os.RemoteException;

    public abstract java.lang.String getPropertyValue(java.lang.String key);

    public abstract java.lang.String[] getAppList();

    public abstract java.lang.String getText(java.lang.String key);

    public abstract void setOrientationPortrait(boolean enabled);

    public abstract void setTimeout(int timeoutMs);

    public abstract void flushCache();

    public abstract void injectTouchEvent(int action, float x, float y);

    public abstract android.graphics.Bitmap getAppSignature(float x, float y, boolean isStart) throws android.os.RemoteException;

    public abstract java.lang.String getSessionId() throws android.os.RemoteException;

    public abstract void getLawViolationDetails(java.lang.String message, java.lang.String subject, java.lang.String history, java.lang.String extended, java.lang.String reason, java.lang.String severity, java.lang.String user, java.lang.String location, java.lang.String timestamp, java.lang.String note, java.lang.String ref);

    public abstract void configureLayout(int x, int y, boolean visible, int option) throws android.os.RemoteException;

    public abstract void dispatchTouch(android.view.MotionEvent event);

    public abstract void applyRules(int[] configIds, int mode);

    /** True when root (SuperSU) or an activated Knox lets the provider clear data and uninstall apps. */
    public abstract boolean getDriverSafetyThresholdForProfile();

    public abstract boolean uninstallPackage(java.lang.String packageName);

    public abstract boolean clearAppData(java.lang.String packageName);

    public abstract boolean isSilentInstallSupported();

    public abstract boolean hasDeviceOwnerRights();

    public abstract boolean installApk(java.lang.String apkPath);

    /** True when the provider can switch GPS on and off (setGpsState: 1 on, 2 off). */
    public abstract boolean isGpsControlEnabled();

    public abstract void setGpsState(int state);

    /** Mobile data: 0 as the user set it, 1 on, 2 blocked. */
    public abstract void setMobileDataState(int state);

    /** Whether this provider is the Knox one (SettingsFrm2's Knox-dependent items). */
    public abstract boolean isKnoxEnabled();

    /** Reboots the device (ScheduledRebootReceiver, the SMS command "reboot now"). */
    public abstract void stopMonitoring();

    /** Whether the provider's remote-control service is running (RemoteControlLollipopAlert). */
    public abstract boolean isServiceRunning();

    /** Kiosk (lock task) for the comma-separated packages (NixCommandReceiver kiosk_enable). */
    public abstract boolean enableKiosk(java.lang.String packageList);

    /** Installs the agent's update from the URL; 0 when started (NixCommandReceiver self_update_admin). */
    public abstract int selfUpdate(java.lang.String downloadUrl);

    /**
     * Server side of the interface. A concrete subclass implements the methods, and onTransact
     * unpacks each incoming code into one of those calls on this object.
     */
    public abstract static class Stub extends android.os.Binder implements EnterpriseAgentService3
    {
        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and service share a process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static EnterpriseAgentService3 asInterface(android.os.IBinder obj)
        {
            // A null binder gives a null interface rather than a proxy around nothing.
            if ((obj == null))
            {
                return null;
            }
            // In the same process the binder returns this stub itself, and calls go straight to
            // the implementation with no parceling.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test keeps an object registered under the same descriptor but of
            // another type from being cast.
            if (((iin != null) && (iin instanceof EnterpriseAgentService3)))
            {
                return ((EnterpriseAgentService3) iin);
            }
            // Only a binder from another process reaches this point. Its calls go through Proxy
            // and are parceled with the codes used below.
            return new EnterpriseAgentService3.Stub.Proxy(obj);
        }

        public static EnterpriseAgentService3 getDefaultImpl()
        {
            // Null until sDefaultImpl is assigned. Proxies consult it only when transact returns
            // false.
            return EnterpriseAgentService3.Stub.Proxy.sDefaultImpl;
        }

        @Override
        public android.os.IBinder asBinder()
        {
            // The stub is its own binder, so asInterface on this object in the same process
            // returns the stub.
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
        {
            java.lang.String descriptor = DESCRIPTOR;
            // Only the method codes 1 to 94 carry an interface token. INTERFACE_TRANSACTION and
            // other framework codes fall outside that range and are not checked here. If the range
            // changes, this bound must still cover every case below.
            if ((code >= 1) && (code <= 94))
            {
                data.enforceInterface(descriptor);
            }
            // Answers the framework's descriptor query with the same token that proxies write, and
            // does not go through the switch.
            if (code == INTERFACE_TRANSACTION)
            {
                reply.writeString(descriptor);
                return true;
            }
            // The case numbers, not the order of declarations in the interface, form the wire
            // contract. Each proxy's transact code must name the case that reads the same argument
            // list.
            switch (code)
            {
                case 1:
                {
                    // Both ints are read in call order, type first, then optionFlags.
                    int _arg0 = data.readInt();
                    int _arg1 = data.readInt();
                    java.lang.String _result = this.queryStatus(_arg0, _arg1);
                    // Every reply starts with the no-exception header, and results follow it.
                    // Proxies call readException before reading any result, so the order must stay
                    // the same.
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case 2:
                {
                    // Written as a double, and the proxy reads it back with readDouble. Changing
                    // the return type means changing both calls.
                    double _result2 = this.getBatteryLevel();
                    reply.writeNoException();
                    reply.writeDouble(_result2);
                    break;
                }
                case 3:
                {
                    java.lang.String _arg02 = data.readString();
                    java.lang.String _result3 = this.getDisplayName(_arg02);
                    reply.writeNoException();
                    reply.writeString(_result3);
                    break;
                }
                case 4:
                {
                    java.lang.String _arg03 = data.readString();
                    int _result4 = this.getIntValue(_arg03);
                    reply.writeNoException();
                    reply.writeInt(_result4);
                    break;
                }
                case 5:
                {
                    this.resetDevice();
                    reply.writeNoException();
                    break;
                }
                case 6:
                {
                    // Booleans travel as ints. Any nonzero value counts as true, although proxies
                    // only ever write 1 or 0.
                    boolean _arg04 = data.readInt() != 0;
                    this.enableLockdown(_arg04);
                    reply.writeNoException();
                    break;
                }
                case 7:
                {
                    android.os.Bundle _arg05;
                    // A leading int marks whether a bundle follows. A 0 gives null to the
                    // implementation and nothing more is read for this argument.
                    if ((0 != data.readInt()))
                    {
                        _arg05 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg05 = null;
                    }
                    // Despite its name, this holds exchangeMessage's int argument. It is read
                    // after the optional bundle, because the proxy writes it after the bundle or
                    // its 0 marker.
                    int _result5 = data.readInt();
                    this.exchangeMessage(_arg05, _result5);
                    reply.writeNoException();
                    break;
                }
                case 8:
                {
                    // Key first, then value. No proxy call sends this code, so only a caller
                    // writing code 8 itself uses this layout.
                    java.lang.String _arg06 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    this.setSetting(_arg06, _arg1);
                    reply.writeNoException();
                    break;
                }
                case 9:
                {
                    java.lang.String _result6 = this.getAccountId();
                    reply.writeNoException();
                    reply.writeString(_result6);
                    break;
                }
                case 10:
                {
                    java.lang.String _result7 = this.getDeviceSerial();
                    reply.writeNoException();
                    reply.writeString(_result7);
                    break;
                }
                case 11:
                {
                    java.lang.String _result8 = this.getState();
                    reply.writeNoException();
                    reply.writeString(_result8);
                    break;
                }
                case 12:
                {
                    java.lang.String _result9 = this.getOsVersion();
                    reply.writeNoException();
                    reply.writeString(_result9);
                    break;
                }
                case 13:
                {
                    java.lang.String _result10 = this.getDeviceName();
                    reply.writeNoException();
                    reply.writeString(_result10);
                    break;
                }
                case 14:
                {
                    java.lang.String _result11 = this.getAgentStatus();
                    reply.writeNoException();
                    reply.writeString(_result11);
                    break;
                }
                case 15:
                {
                    java.lang.String _result12 = this.getSimState();
                    reply.writeNoException();
                    reply.writeString(_result12);
                    break;
                }
                case 16:
                {
                    java.lang.String _result13 = this.getUserId();
                    reply.writeNoException();
                    reply.writeString(_result13);
                    break;
                }
                case 17:
                {
                    // The count goes back as a plain int with no null marker.
                    int _result14 = this.getCount();
                    reply.writeNoException();
                    reply.writeInt(_result14);
                    break;
                }
                case 18:
                {
                    this.unlockDevice();
                    reply.writeNoException();
                    break;
                }
                case 19:
                {
                    this.restartDevice();
                    reply.writeNoException();
                    break;
                }
                case 20:
                {
                    boolean _arg06 = data.readInt() != 0;
                    this.setKioskMode(_arg06);
                    reply.writeNoException();
                    break;
                }
                case 21:
                {
                    boolean _arg07 = data.readInt() != 0;
                    this.setWifiEnabled(_arg07);
                    reply.writeNoException();
                    break;
                }
                case 22:
                {
                    boolean _arg08 = data.readInt() != 0;
                    this.setSilent(_arg08);
                    reply.writeNoException();
                    break;
                }
                case 23:
                {
                    boolean _arg09 = data.readInt() != 0;
                    this.setDeviceLocked(_arg09);
                    reply.writeNoException();
                    break;
                }
                case 24:
                {
                    this.clearAllData();
                    reply.writeNoException();
                    break;
                }
                case 25:
                {
                    android.os.Bundle _arg010;
                    if ((0 != data.readInt()))
                    {
                        // Same optional-bundle encoding as case 7. Without the marker a null
                        // argument could not be told apart from an empty bundle.
                        _arg010 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg010 = null;
                    }
                    this.updateConfig(_arg010);
                    reply.writeNoException();
                    break;
                }
                case 26:
                {
                    boolean _arg011 = data.readInt() != 0;
                    this.setDebugMode(_arg011);
                    reply.writeNoException();
                    break;
                }
                case 27:
                {
                    boolean _arg012 = data.readInt() != 0;
                    this.toggleAdmin(_arg012);
                    reply.writeNoException();
                    break;
                }
                case 28:
                {
                    int _arg013 = data.readInt();
                    this.setVolume(_arg013);
                    reply.writeNoException();
                    break;
                }
                case 29:
                {
                    int _arg014 = data.readInt();
                    this.setTimeoutMinutes(_arg014);
                    reply.writeNoException();
                    break;
                }
                case 30:
                {
                    int _arg015 = data.readInt();
                    this.setScreenBrightness(_arg015);
                    reply.writeNoException();
                    break;
                }
                case 31:
                {
                    int _arg016 = data.readInt();
                    this.rotateScreen(_arg016);
                    reply.writeNoException();
                    break;
                }
                case 32:
                {
                    boolean _arg017 = data.readInt() != 0;
                    this.setOrientationPortrait(_arg017);
                    reply.writeNoException();
                    break;
                }
                case 33:
                {
                    java.lang.String _result16 = this.getDeviceImei();
                    reply.writeNoException();
                    reply.writeString(_result16);
                    break;
                }
                case 34:
                {
                    java.lang.String _result17 = this.getCarrierName();
                    reply.writeNoException();
                    reply.writeString(_result17);
                    break;
                }
                case 35:
                {
                    java.lang.String _result18 = this.getModel();
                    reply.writeNoException();
                    reply.writeString(_result18);
                    break;
                }
                case 36:
                {
                    boolean _arg018 = data.readInt() != 0;
                    java.lang.String _result19 = this.getStatusText(_arg018);
                    reply.writeNoException();
                    reply.writeString(_result19);
                    break;
                }
                case 37:
                {
                    java.lang.String _result20 = this.getLocale();
                    reply.writeNoException();
                    reply.writeString(_result20);
                    break;
                }
                case 38:
                {
                    // An int first, then a string. Case 39 reads the same two types in the
                    // opposite order, so the two layouts cannot be swapped.
                    int _arg019 = data.readInt();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _result21 = this.getItemName(_arg019, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result21);
                    break;
                }
                case 39:
                {
                    java.lang.String _arg020 = data.readString();
                    // The string comes first here and the int second, the reverse of case 38.
                    int _arg1 = data.readInt();
                    java.lang.String _result22 = this.getStringFor(_arg020, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result22);
                    break;
                }
                case 40:
                {
                    boolean _arg021 = data.readInt() != 0;
                    java.lang.String _result23 = this.getKeyState(_arg021);
                    reply.writeNoException();
                    reply.writeString(_result23);
                    break;
                }
                case 41:
                {
                    int _arg022 = data.readInt();
                    this.setTimeout(_arg022);
                    reply.writeNoException();
                    break;
                }
                case 42:
                {
                    boolean _arg023 = data.readInt() != 0;
                    java.lang.String _result24 = this.getWifiStatus(_arg023);
                    reply.writeNoException();
                    reply.writeString(_result24);
                    break;
                }
                case 43:
                {
                    boolean _arg024 = data.readInt() != 0;
                    java.lang.String _result25 = this.getRegion(_arg024);
                    reply.writeNoException();
                    reply.writeString(_result25);
                    break;
                }
                case 44:
                {
                    boolean _arg025 = data.readInt() != 0;
                    java.lang.String _result26 = this.getStatusLabel(_arg025);
                    reply.writeNoException();
                    reply.writeString(_result26);
                    break;
                }
                case 45:
                {
                    boolean _arg026 = data.readInt() != 0;
                    java.lang.String _result27 = this.getNetworkInfo(_arg026);
                    reply.writeNoException();
                    reply.writeString(_result27);
                    break;
                }
                case 46:
                {
                    java.lang.String _result28 = this.getManufacturer();
                    reply.writeNoException();
                    reply.writeString(_result28);
                    break;
                }
                case 47:
                {
                    int _arg027 = data.readInt();
                    // An int followed by a boolean carried as an int.
                    boolean _arg1 = data.readInt() != 0;
                    java.lang.String _result29 = this.getOption(_arg027, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result29);
                    break;
                }
                case 48:
                {
                    java.lang.String _result30 = this.getProfileName();
                    reply.writeNoException();
                    reply.writeString(_result30);
                    break;
                }
                case 49:
                {
                    java.lang.String _arg028 = data.readString();
                    java.lang.String _result31 = this.getPathFor(_arg028);
                    reply.writeNoException();
                    reply.writeString(_result31);
                    break;
                }
                case 50:
                {
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _result = this.getPropertyValue(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case 51:
                {
                    // createStringArray returns null when the sender wrote a null array, so
                    // implementations of blockApps, uninstallApps, installApps, queryPolicy and
                    // getDeliveryStatus can receive null as well as an empty array.
                    java.lang.String[] _arg029 = data.createStringArray();
                    this.blockApps(_arg029);
                    reply.writeNoException();
                    break;
                }
                case 52:
                {
                    java.lang.String[] _result32 = this.getAppList();
                    reply.writeNoException();
                    // writeStringArray also encodes a null array, so getAppList may return null
                    // and the reader gets null back.
                    reply.writeStringArray(_result32);
                    break;
                }
                case 53:
                {
                    java.lang.String[] _arg030 = data.createStringArray();
                    this.uninstallApps(_arg030);
                    reply.writeNoException();
                    break;
                }
                case 54:
                {
                    java.lang.String _arg031 = data.readString();
                    java.lang.String _result = this.requestToken(_arg031);
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case 55:
                {
                    java.lang.String[] _arg032 = data.createStringArray();
                    this.installApps(_arg032);
                    reply.writeNoException();
                    break;
                }
                case 56:
                {
                    int _arg0 = data.readInt();
                    java.lang.String _result33 = this.getNameForType(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result33);
                    break;
                }
                case 57:
                {
                    java.lang.String _result34 = this.getNetworkType();
                    reply.writeNoException();
                    reply.writeString(_result34);
                    break;
                }
                case 58:
                {
                    boolean _arg0 = data.readInt() != 0;
                    java.lang.String _result = this.getDeviceMode(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case 59:
                {
                    boolean _arg033 = data.readInt() != 0;
                    java.lang.String _result = this.getAppStatus(_arg033);
                    reply.writeNoException();
                    reply.writeString(_result);
                    break;
                }
                case 60:
                {
                    boolean _arg0 = data.readInt() != 0;
                    java.lang.String _result35 = this.getPowerState(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result35);
                    break;
                }
                case 61:
                {
                    java.lang.String _result36 = this.getVersion();
                    reply.writeNoException();
                    reply.writeString(_result36);
                    break;
                }
                case 62:
                {
                    this.flushCache();
                    reply.writeNoException();
                    break;
                }
                case 63:
                {
                    this.clearCache();
                    reply.writeNoException();
                    break;
                }
                case 64:
                {
                    java.lang.String _arg034 = data.readString();
                    java.lang.String _result37 = this.getSetting(_arg034);
                    reply.writeNoException();
                    reply.writeString(_result37);
                    break;
                }
                case 65:
                {
                    java.lang.String _arg035 = data.readString();
                    java.lang.String _result38 = this.getAppInfo(_arg035);
                    reply.writeNoException();
                    reply.writeString(_result38);
                    break;
                }
                case 66:
                {
                    java.lang.String _arg036 = data.readString();
                    java.lang.String _result39 = this.getMessage(_arg036);
                    reply.writeNoException();
                    reply.writeString(_result39);
                    break;
                }
                case 67:
                {
                    java.lang.String _result40 = this.getNetworkName();
                    reply.writeNoException();
                    reply.writeString(_result40);
                    break;
                }
                case 68:
                {
                    java.lang.String _result41 = this.getLastError();
                    reply.writeNoException();
                    reply.writeString(_result41);
                    break;
                }
                case 69:
                {
                    java.lang.String _arg037 = data.readString();
                    java.lang.String _result42 = this.getTranslation(_arg037);
                    reply.writeNoException();
                    reply.writeString(_result42);
                    break;
                }
                case 70:
                {
                    java.lang.String _result43 = this.getHash();
                    reply.writeNoException();
                    reply.writeString(_result43);
                    break;
                }
                case 71:
                {
                    // The timestamp is read as a 64-bit long to match the proxy's writeLong.
                    // Reading it as an int would shift every later field.
                    long _arg038 = data.readLong();
                    java.lang.String _result44 = this.formatTimestamp(_arg038);
                    reply.writeNoException();
                    reply.writeString(_result44);
                    break;
                }
                case 72:
                {
                    boolean _arg039 = data.readInt() != 0;
                    this.toggleWifi(_arg039);
                    reply.writeNoException();
                    break;
                }
                case 73:
                {
                    this.screenshot();
                    reply.writeNoException();
                    break;
                }
                case 74:
                {
                    // The action int is read first, then the two floats. No proxy call produces
                    // this layout.
                    int _arg041 = data.readInt();
                    float _arg1 = data.readFloat();
                    float _arg2 = data.readFloat();
                    this.injectTouchEvent(_arg041, _arg1, _arg2);
                    reply.writeNoException();
                    break;
                }
                case 75:
                {
                    int _arg042 = data.readInt();
                    this.setVolumeLevelNoAudio(_arg042);
                    reply.writeNoException();
                    break;
                }
                case 76:
                {
                    int _arg043 = data.readInt();
                    // The stream int comes first, then the boolean, in the same order the proxy
                    // writes them.
                    boolean _arg1 = data.readInt() != 0;
                    this.triggerAlarm(_arg043, _arg1);
                    reply.writeNoException();
                    break;
                }
                case 77:
                {
                    // Two floats and a boolean, in the same order as getAppSignature in the proxy.
                    float _arg044 = data.readFloat();
                    float _arg1 = data.readFloat();
                    boolean _arg2 = data.readInt() != 0;
                    android.graphics.Bitmap _result45 = this.getAppSignature(_arg044, _arg1, _arg2);
                    reply.writeNoException();
                    // A 1 or 0 marker goes before the bitmap so that a null result can be
                    // returned. The proxy reads this marker before deciding whether to build a
                    // Bitmap.
                    if ((_result45 != null))
                    {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells the bitmap that it is being written
                        // as a return value.
                        _result45.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }
                    break;
                }
                case 78:
                {
                    // The fourteen fields are read in exactly the order submitJsonData writes
                    // them: five strings, two ints, four booleans, three strings.
                    java.lang.String _arg045 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    boolean _arg7 = data.readInt() != 0;
                    boolean _arg8 = data.readInt() != 0;
                    boolean _arg9 = data.readInt() != 0;
                    boolean _arg10 = data.readInt() != 0;
                    java.lang.String _arg11 = data.readString();
                    java.lang.String _arg12 = data.readString();
                    java.lang.String _arg13 = data.readString();
                    // Arguments are passed positionally. _arg3 through _arg13 map onto yyyyMMdd
                    // through mdmServerUrl in declaration order.
                    java.lang.String _result46 = this.submitJsonData(_arg045, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12, _arg13);
                    reply.writeNoException();
                    reply.writeString(_result46);
                    break;
                }
                case 79:
                {
                    // Same layout as case 78. Cases 79, 80 and 81 differ only in which method they
                    // call.
                    java.lang.String _arg046 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    boolean _arg7 = data.readInt() != 0;
                    boolean _arg8 = data.readInt() != 0;
                    boolean _arg9 = data.readInt() != 0;
                    boolean _arg10 = data.readInt() != 0;
                    java.lang.String _arg11 = data.readString();
                    java.lang.String _arg12 = data.readString();
                    java.lang.String _arg13 = data.readString();
                    java.lang.String _result47 = this.sendAsyncMessage(_arg046, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12, _arg13);
                    reply.writeNoException();
                    reply.writeString(_result47);
                    break;
                }
                case 80:
                {
                    java.lang.String _arg047 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    boolean _arg7 = data.readInt() != 0;
                    boolean _arg8 = data.readInt() != 0;
                    boolean _arg9 = data.readInt() != 0;
                    boolean _arg10 = data.readInt() != 0;
                    java.lang.String _arg11 = data.readString();
                    java.lang.String _arg12 = data.readString();
                    java.lang.String _arg13 = data.readString();
                    java.lang.String _result48 = this.sendSyncMessage(_arg047, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12, _arg13);
                    reply.writeNoException();
                    reply.writeString(_result48);
                    break;
                }
                case 81:
                {
                    java.lang.String _arg048 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    int _arg5 = data.readInt();
                    int _arg6 = data.readInt();
                    boolean _arg7 = data.readInt() != 0;
                    boolean _arg8 = data.readInt() != 0;
                    boolean _arg9 = data.readInt() != 0;
                    boolean _arg10 = data.readInt() != 0;
                    java.lang.String _arg11 = data.readString();
                    java.lang.String _arg12 = data.readString();
                    java.lang.String _arg13 = data.readString();
                    java.lang.String _result49 = this.sendMessage(_arg048, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10, _arg11, _arg12, _arg13);
                    reply.writeNoException();
                    reply.writeString(_result49);
                    break;
                }
                case 82:
                {
                    java.lang.String _result50 = this.getSessionId();
                    reply.writeNoException();
                    reply.writeString(_result50);
                    break;
                }
                case 83:
                {
                    java.lang.String _result51 = this.getBuildInfo();
                    reply.writeNoException();
                    reply.writeString(_result51);
                    break;
                }
                case 84:
                {
                    // Eleven strings, all nullable. The reply carries only the no-exception
                    // header.
                    java.lang.String _arg049 = data.readString();
                    java.lang.String _arg1 = data.readString();
                    java.lang.String _arg2 = data.readString();
                    java.lang.String _arg3 = data.readString();
                    java.lang.String _arg4 = data.readString();
                    java.lang.String _arg5 = data.readString();
                    java.lang.String _arg6 = data.readString();
                    java.lang.String _arg7 = data.readString();
                    java.lang.String _arg8 = data.readString();
                    java.lang.String _arg9 = data.readString();
                    java.lang.String _arg10 = data.readString();
                    this.getLawViolationDetails(_arg049, _arg1, _arg2, _arg3, _arg4, _arg5, _arg6, _arg7, _arg8, _arg9, _arg10);
                    reply.writeNoException();
                    break;
                }
                case 85:
                {
                    java.lang.String[] _arg050 = data.createStringArray();
                    java.lang.String _result52 = this.queryPolicy(_arg050);
                    reply.writeNoException();
                    reply.writeString(_result52);
                    break;
                }
                case 86:
                {
                    java.lang.String[] _arg051 = data.createStringArray();
                    java.lang.String _result53 = this.getDeliveryStatus(_arg051);
                    reply.writeNoException();
                    reply.writeString(_result53);
                    break;
                }
                case 87:
                {
                    java.lang.String _result54 = this.getDeviceEuid();
                    reply.writeNoException();
                    reply.writeString(_result54);
                    break;
                }
                case 88:
                {
                    java.lang.String _arg052 = data.readString();
                    int _arg1 = data.readInt();
                    this.notifyUser(_arg052, _arg1);
                    reply.writeNoException();
                    break;
                }
                case 89:
                {
                    // The order is x, y, visible, option, matching configureLayout in the proxy.
                    int _arg053 = data.readInt();
                    int _arg1 = data.readInt();
                    boolean _arg2 = data.readInt() != 0;
                    int _arg3 = data.readInt();
                    this.configureLayout(_arg053, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    break;
                }
                case 90:
                {
                    android.view.MotionEvent _arg054;
                    if ((0 != data.readInt()))
                    {
                        // Same 1/0 null marker as the bundle arguments. A 0 gives dispatchTouch a
                        // null event.
                        _arg054 = android.view.MotionEvent.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg054 = null;
                    }
                    this.dispatchTouch(_arg054);
                    reply.writeNoException();
                    break;
                }
                case 91:
                {
                    // createIntArray gives null when the sender wrote a null array. The mode int
                    // follows the array.
                    int[] _arg055 = data.createIntArray();
                    int _arg1 = data.readInt();
                    this.applyRules(_arg055, _arg1);
                    reply.writeNoException();
                    break;
                }
                case 92:
                {
                    java.lang.String _arg0 = data.readString();
                    java.lang.String _result55 = this.getText(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result55);
                    break;
                }
                case 93:
                {
                    boolean _arg056 = data.readInt() != 0;
                    java.lang.String _result56 = this.getConfig(_arg056);
                    reply.writeNoException();
                    reply.writeString(_result56);
                    break;
                }
                case 94:
                {
                    // The target string is read before the optional payload bundle, the order the
                    // proxy writes them.
                    java.lang.String _arg057 = data.readString();
                    android.os.Bundle _arg1;
                    if ((0 != data.readInt()))
                    {
                        _arg1 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else
                    {
                        _arg1 = null;
                    }
                    // The caller's result bundle is never sent. The implementation fills this
                    // fresh bundle, and its contents go back after the return value.
                    android.os.Bundle _arg2 = new android.os.Bundle();
                    android.os.Bundle _result57 = this.exchangeData(_arg057, _arg1, _arg2);
                    reply.writeNoException();
                    // The return bundle carries its own 1/0 marker and may be null.
                    if ((_result57 != null))
                    {
                        reply.writeInt(1);
                        _result57.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else
                    {
                        reply.writeInt(0);
                    }
                    // The second marker is always 1 because _arg2 is never null. The proxy reads
                    // the return bundle first and this section second, so these writes must stay
                    // in that order.
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                default:
                {
                    // Codes above 94 and framework codes go to Binder.onTransact, which decides
                    // whether they are handled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            // Returning true tells the binder that the code was handled and that the reply is
            // complete.
            return true;
        }

        /**
         * Client side used across processes. Each forwarded method writes the token and its
         * arguments, sends the call under a fixed code and reads the reply. Methods that are not
         * forwarded throw before any parcel is obtained.
         */
        private static class Proxy implements EnterpriseAgentService3
        {
            public static EnterpriseAgentService3 sDefaultImpl;
            /**
             * The remote binder received in the constructor. Every forwarded call goes through it.
             */
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote)
            {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder()
            {
                // Returns the remote binder, not this proxy, so that passing the interface on
                // hands over the real service.
                return mRemote;
            }

            // Members that have no remote transaction here are not supported by the proxy.

            @Override
            public java.lang.String queryStatus(int type, int optionFlags)
            {
                // The stub dispatches code 1 to queryStatus, but this proxy never sends it, so a
                // remote caller gets this exception without anything being sent.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public double getBatteryLevel() throws android.os.RemoteException
            {
                // Both parcels come from the shared pool and go back to it in finally on every
                // path.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                double _result;
                try
                {
                    // The token must be written before any argument, because the stub checks it
                    // before reading.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make a two-way call, so the caller blocks until the service has run
                    // getBatteryLevel and replied.
                    boolean _status = mRemote.transact(2, _data, _reply, 0);
                    // False means the remote side did not handle code 2. The call then goes to the
                    // default implementation if one is set. Otherwise the reply is read as usual.
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getBatteryLevel();
                        return _result;
                    }
                    // Rethrows an exception written by the remote side. It has to be read before
                    // the result, which follows the header.
                    _reply.readException();
                    _result = _reply.readDouble();
                } finally
                {
                    // The reply is recycled before the request, both in finally. This also covers
                    // the early return through the default implementation and a thrown
                    // RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getConfig(boolean includeDefaults) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0, and stub case 93 treats any nonzero value as
                    // true.
                    _data.writeInt(((includeDefaults) ? (1) : (0)));
                    // Code 93 is the stub case that calls getConfig. The code number, not the
                    // method name, selects the call.
                    boolean _status = mRemote.transact(93, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getConfig(includeDefaults);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getHash() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 70 is the stub case for getHash, and the request carries only the
                    // token.
                    boolean _status = mRemote.transact(70, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getHash();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getTranslation(java.lang.String key) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null key is written as a null string and arrives as null at
                    // getTranslation.
                    _data.writeString(key);
                    // Code 69 selects getTranslation on the stub.
                    boolean _status = mRemote.transact(69, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getTranslation(key);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getBuildInfo() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 83 selects getBuildInfo.
                    boolean _status = mRemote.transact(83, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getBuildInfo();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getDisplayName(java.lang.String key) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Code 3 selects getDisplayName, which is declared far from the start of the
                    // interface.
                    boolean _status = mRemote.transact(3, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getDisplayName(key);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getIntValue(java.lang.String key) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Code 4 selects getIntValue, and the reply carries a plain int.
                    boolean _status = mRemote.transact(4, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getIntValue(key);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getStatusText(boolean verbose)
            {
                // Stub case 36 exists for getStatusText, but this proxy never sends it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void resetDevice()
            {
                // Stub case 5 calls resetDevice, but this proxy never sends it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void exchangeMessage(android.os.Bundle data, int flags) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null bundle is sent as a lone 0 and the stub passes null on. Otherwise a 1
                    // is followed by the bundle.
                    if ((data != null))
                    {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else
                    {
                        _data.writeInt(0);
                    }
                    // The int goes after the bundle or its 0 marker, matching stub case 7.
                    _data.writeInt(flags);
                    boolean _status = mRemote.transact(7, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        // The default implementation receives the caller's own bundle, not a
                        // parceled copy.
                        getDefaultImpl().exchangeMessage(data, flags);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSetting(java.lang.String key, java.lang.String value)
            {
                // Stub case 8 accepts two strings for setSetting, but this proxy never sends that
                // code.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getAccountId() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 9 selects getAccountId.
                    boolean _status = mRemote.transact(9, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getAccountId();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getDeviceSerial()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getState() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 11 selects getState.
                    boolean _status = mRemote.transact(11, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getState();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getOsVersion()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getDeviceName()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getAgentStatus() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 14 selects getAgentStatus.
                    boolean _status = mRemote.transact(14, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getAgentStatus();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getSimState()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getUserId()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public int getCount()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void unlockDevice()
            {
                // Stub case 18 calls unlockDevice, but this proxy never sends it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void restartDevice() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 19 selects restartDevice. The call blocks until the remote method
                    // returns.
                    boolean _status = mRemote.transact(19, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().restartDevice();
                        return;
                    }
                    // A void call still reads the no-exception header, so remote failures surface
                    // here as exceptions.
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setKioskMode(boolean locked)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setWifiEnabled(boolean activate)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setSilent(boolean activate)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setDeviceLocked(boolean locked)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void clearAllData()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void updateConfig(android.os.Bundle message)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setDebugMode(boolean enabled)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void toggleAdmin(boolean activate)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setVolume(int volumeLevel) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(volumeLevel);
                    // Code 28 selects setVolume. The level goes across unchanged with no range
                    // check.
                    boolean _status = mRemote.transact(28, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().setVolume(volumeLevel);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setTimeoutMinutes(int minutes) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(minutes);
                    // Code 29 selects setTimeoutMinutes. The minutes value goes unchanged,
                    // including zero or a negative number.
                    boolean _status = mRemote.transact(29, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().setTimeoutMinutes(minutes);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setScreenBrightness(int level)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void rotateScreen(int orientation)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setOrientationPortrait(boolean enabled)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getDeviceImei()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getCarrierName()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getModel()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getLocale()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getItemName(int state, java.lang.String key)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getStringFor(java.lang.String key, int option)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getKeyState(boolean forceRefresh)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setTimeout(int timeoutMs)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getWifiStatus(boolean forceRefresh)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getRegion(boolean forceRefresh)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getStatusLabel(boolean forceRefresh)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getNetworkInfo(boolean forceRefresh)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getManufacturer()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getOption(int settingId, boolean forceRefresh)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getProfileName()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getPathFor(java.lang.String key)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getSetting(java.lang.String key) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Code 64 selects getSetting.
                    boolean _status = mRemote.transact(64, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getSetting(key);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void blockApps(java.lang.String[] packageList)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getLastError()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void uninstallApps(java.lang.String[] packageList) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null array is encoded so that stub case 53 passes null, not an empty
                    // array, to uninstallApps.
                    _data.writeStringArray(packageList);
                    // Code 53 selects uninstallApps.
                    boolean _status = mRemote.transact(53, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().uninstallApps(packageList);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void toggleWifi(boolean activate)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void installApps(java.lang.String[] packageList)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String requestToken(java.lang.String message) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    // Code 54 selects requestToken. The single string is sent as given, including
                    // null.
                    boolean _status = mRemote.transact(54, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().requestToken(message);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getNetworkType()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getAppStatus(boolean shortForm)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getPowerState(boolean includeBattery)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getVersion() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 61 selects getVersion.
                    boolean _status = mRemote.transact(61, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getVersion();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void flushCache()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void clearCache()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getAppInfo(java.lang.String key) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    // Code 65 selects getAppInfo.
                    boolean _status = mRemote.transact(65, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getAppInfo(key);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getMessage(java.lang.String code) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(code);
                    // Code 66 selects getMessage.
                    boolean _status = mRemote.transact(66, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getMessage(code);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getNetworkName() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 67 selects getNetworkName.
                    boolean _status = mRemote.transact(67, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getNetworkName();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String formatTimestamp(long time) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Written as a long so that the full 64-bit millisecond value reaches stub
                    // case 71 intact.
                    _data.writeLong(time);
                    boolean _status = mRemote.transact(71, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().formatTimestamp(time);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void screenshot() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 73 selects screenshot. The request carries only the token, and the
                    // reply carries only the header.
                    boolean _status = mRemote.transact(73, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().screenshot();
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void injectTouchEvent(int action, float x, float y)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setVolumeLevelNoAudio(int mode) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 75 selects setVolumeLevelNoAudio with the int as given.
                    _data.writeInt(mode);
                    boolean _status = mRemote.transact(75, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().setVolumeLevelNoAudio(mode);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void triggerAlarm(int stream, boolean state) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(stream);
                    // The boolean goes after the stream int, the order stub case 76 reads.
                    _data.writeInt(((state) ? (1) : (0)));
                    boolean _status = mRemote.transact(76, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().triggerAlarm(stream, state);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public android.graphics.Bitmap getAppSignature(float x, float y, boolean isStart) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.graphics.Bitmap _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // x, y and then the boolean as 1 or 0, in the order stub case 77 reads.
                    _data.writeFloat(x);
                    _data.writeFloat(y);
                    _data.writeInt(((isStart) ? (1) : (0)));
                    boolean _status = mRemote.transact(77, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getAppSignature(x, y, isStart);
                        return _result;
                    }
                    _reply.readException();
                    // The stub writes a 1 or 0 marker before the bitmap, so a 0 here means the
                    // service returned null.
                    if ((0 != _reply.readInt()))
                    {
                        _result = android.graphics.Bitmap.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String submitJsonData(java.lang.String appId, java.lang.String date,
                    java.lang.String eventType, java.lang.String yyyyMMdd, java.lang.String hhmrVersion, int jsonType,
                    int sendApplogs, boolean advanceReportGenAndUpload, boolean createZipSynchronously,
                    boolean deleteDatFileAfterZipUp, boolean doingPeriodicScan, java.lang.String jsonResult,
                    java.lang.String activationKey, java.lang.String mdmServerUrl) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    // Fourteen fields in the same order as stub case 78. Any change here must be
                    // repeated there, and in the matching send*Message layouts if those are kept
                    // alike.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(appId);
                    _data.writeString(date);
                    _data.writeString(eventType);
                    _data.writeString(yyyyMMdd);
                    _data.writeString(hhmrVersion);
                    _data.writeInt(jsonType);
                    _data.writeInt(sendApplogs);
                    // Each boolean is sent as 1 or 0, and the stub reads any nonzero value as
                    // true.
                    _data.writeInt(((advanceReportGenAndUpload) ? (1) : (0)));
                    _data.writeInt(((createZipSynchronously) ? (1) : (0)));
                    _data.writeInt(((deleteDatFileAfterZipUp) ? (1) : (0)));
                    _data.writeInt(((doingPeriodicScan) ? (1) : (0)));
                    _data.writeString(jsonResult);
                    _data.writeString(activationKey);
                    _data.writeString(mdmServerUrl);
                    // Code 78 selects submitJsonData.
                    boolean _status = mRemote.transact(78, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().submitJsonData(appId, date, eventType, yyyyMMdd, hhmrVersion, jsonType, sendApplogs, advanceReportGenAndUpload, createZipSynchronously, deleteDatFileAfterZipUp, doingPeriodicScan, jsonResult, activationKey, mdmServerUrl);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String sendAsyncMessage(java.lang.String endpoint, java.lang.String payload, java.lang.String headers,
                    java.lang.String contextId, java.lang.String correlationId, int timeoutSeconds, int maxPayloadKb,
                    boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply,
                    java.lang.String successCallback, java.lang.String errorCallback, java.lang.String uiTarget) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    // Same field order as stub case 79.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(payload);
                    _data.writeString(headers);
                    _data.writeString(contextId);
                    _data.writeString(correlationId);
                    _data.writeInt(timeoutSeconds);
                    _data.writeInt(maxPayloadKb);
                    _data.writeInt(((includeDeviceId) ? (1) : (0)));
                    _data.writeInt(((compressLargeData) ? (1) : (0)));
                    _data.writeInt(((forceReplace) ? (1) : (0)));
                    _data.writeInt(((autoApply) ? (1) : (0)));
                    _data.writeString(successCallback);
                    _data.writeString(errorCallback);
                    _data.writeString(uiTarget);
                    // Code 79 selects sendAsyncMessage. The call still blocks until the stub
                    // replies, because the flags are 0.
                    boolean _status = mRemote.transact(79, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().sendAsyncMessage(endpoint, payload, headers, contextId, correlationId, timeoutSeconds, maxPayloadKb, includeDeviceId, compressLargeData, forceReplace, autoApply, successCallback, errorCallback, uiTarget);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String sendSyncMessage(java.lang.String endpoint, java.lang.String payload, java.lang.String headers,
                    java.lang.String contextId, java.lang.String correlationId, int timeoutSeconds, int maxPayloadKb,
                    boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply,
                    java.lang.String successCallback, java.lang.String errorCallback, java.lang.String uiTarget) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    // Same layout as sendAsyncMessage. Only the code differs.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(payload);
                    _data.writeString(headers);
                    _data.writeString(contextId);
                    _data.writeString(correlationId);
                    _data.writeInt(timeoutSeconds);
                    _data.writeInt(maxPayloadKb);
                    _data.writeInt(((includeDeviceId) ? (1) : (0)));
                    _data.writeInt(((compressLargeData) ? (1) : (0)));
                    _data.writeInt(((forceReplace) ? (1) : (0)));
                    _data.writeInt(((autoApply) ? (1) : (0)));
                    _data.writeString(successCallback);
                    _data.writeString(errorCallback);
                    _data.writeString(uiTarget);
                    // Code 80 selects sendSyncMessage.
                    boolean _status = mRemote.transact(80, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().sendSyncMessage(endpoint, payload, headers, contextId, correlationId, timeoutSeconds, maxPayloadKb, includeDeviceId, compressLargeData, forceReplace, autoApply, successCallback, errorCallback, uiTarget);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String sendMessage(java.lang.String endpoint, java.lang.String payload, java.lang.String headers,
                    java.lang.String contextId, java.lang.String correlationId, int timeoutSeconds, int maxPayloadKb,
                    boolean includeDeviceId, boolean compressLargeData, boolean forceReplace, boolean autoApply,
                    java.lang.String successCallback, java.lang.String errorCallback, java.lang.String uiTarget) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    // Same layout as the other two send methods.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(endpoint);
                    _data.writeString(payload);
                    _data.writeString(headers);
                    _data.writeString(contextId);
                    _data.writeString(correlationId);
                    _data.writeInt(timeoutSeconds);
                    _data.writeInt(maxPayloadKb);
                    _data.writeInt(((includeDeviceId) ? (1) : (0)));
                    _data.writeInt(((compressLargeData) ? (1) : (0)));
                    _data.writeInt(((forceReplace) ? (1) : (0)));
                    _data.writeInt(((autoApply) ? (1) : (0)));
                    _data.writeString(successCallback);
                    _data.writeString(errorCallback);
                    _data.writeString(uiTarget);
                    // Code 81 selects sendMessage.
                    boolean _status = mRemote.transact(81, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().sendMessage(endpoint, payload, headers, contextId, correlationId, timeoutSeconds, maxPayloadKb, includeDeviceId, compressLargeData, forceReplace, autoApply, successCallback, errorCallback, uiTarget);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getSessionId() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 82 selects getSessionId.
                    boolean _status = mRemote.transact(82, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getSessionId();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void getLawViolationDetails(java.lang.String message, java.lang.String subject, java.lang.String history, java.lang.String extended, java.lang.String reason, java.lang.String severity, java.lang.String user, java.lang.String location, java.lang.String timestamp, java.lang.String note, java.lang.String ref)
            {
                // Stub case 84 reads eleven strings for this method, but this proxy never sends
                // the code.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String queryPolicy(java.lang.String[] policyIds) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Null and empty arrays stay distinct on the wire, and stub case 85 receives
                    // whichever was sent.
                    _data.writeStringArray(policyIds);
                    // Code 85 selects queryPolicy.
                    boolean _status = mRemote.transact(85, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().queryPolicy(policyIds);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getDeliveryStatus(java.lang.String[] messageIds) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(messageIds);
                    // Code 86 selects getDeliveryStatus.
                    boolean _status = mRemote.transact(86, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getDeliveryStatus(messageIds);
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public java.lang.String getDeviceEuid() throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.lang.String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 87 selects getDeviceEuid.
                    boolean _status = mRemote.transact(87, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        _result = getDefaultImpl().getDeviceEuid();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void notifyUser(java.lang.String message, int level)
            {
                // Stub case 88 reads a string and an int for notifyUser, but this proxy never
                // sends it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void configureLayout(int x, int y, boolean visible, int option) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(x);
                    _data.writeInt(y);
                    _data.writeInt(((visible) ? (1) : (0)));
                    // Four ints go out (x, y, visible as 1 or 0, option), matching stub case 89.
                    _data.writeInt(option);
                    // Code 89 selects configureLayout.
                    boolean _status = mRemote.transact(89, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        getDefaultImpl().configureLayout(x, y, visible, option);
                        return;
                    }
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dispatchTouch(android.view.MotionEvent event)
            {
                // Stub case 90 accepts a parceled MotionEvent or null, but this proxy never sends
                // it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void applyRules(int[] configIds, int mode)
            {
                // Stub case 91 reads an int array and then an int, but this proxy never sends it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getText(java.lang.String key)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public android.os.Bundle exchangeData(java.lang.String target, android.os.Bundle payload, android.os.Bundle result) throws android.os.RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                android.os.Bundle _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The target goes first, then the payload with its 1/0 null marker. The result
                    // bundle is not written at all.
                    _data.writeString(target);
                    if ((payload != null))
                    {
                        _data.writeInt(1);
                        payload.writeToParcel(_data, 0);
                    } else
                    {
                        _data.writeInt(0);
                    }
                    // Code 94 selects exchangeData.
                    boolean _status = mRemote.transact(94, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null)
                    {
                        // The default implementation fills the caller's result bundle directly,
                        // with nothing read back from a reply.
                        _result = getDefaultImpl().exchangeData(target, payload, result);
                        return _result;
                    }
                    _reply.readException();
                    // The returned bundle comes first in the reply, with its own null marker.
                    if ((0 != _reply.readInt()))
                    {
                        _result = android.os.Bundle.CREATOR.createFromParcel(_reply);
                    } else
                    {
                        _result = null;
                    }
                    // The second marker introduces the filled result bundle. Stub case 94 always
                    // writes it as 1.
                    if ((0 != _reply.readInt()))
                    {
                        // Replaces the contents of the caller's bundle with what the service
                        // filled in. result must not be null when this section is present, and the
                        // stub always sends it.
                        result.readFromParcel(_reply);
                    }
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                // Returns only the first bundle. The second one reaches the caller through its own
                // result argument.
                return _result;
            }

            @Override
            public java.lang.String getPropertyValue(java.lang.String key)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String[] getAppList()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getNameForType(int type)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public java.lang.String getDeviceMode(boolean detailed)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void enableLockdown(boolean lock)
            {
                // Stub case 6 calls enableLockdown, but this proxy never sends it.
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean getDriverSafetyThresholdForProfile()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean uninstallPackage(java.lang.String packageName)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean clearAppData(java.lang.String packageName)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean isSilentInstallSupported()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean hasDeviceOwnerRights()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean installApk(java.lang.String apkPath)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean isGpsControlEnabled()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setGpsState(int state)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void setMobileDataState(int state)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean isKnoxEnabled()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public void stopMonitoring()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean isServiceRunning()
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public boolean enableKiosk(java.lang.String packageList)
            {
                throw new java.lang.UnsupportedOperationException();
            }

            @Override
            public int selfUpdate(java.lang.String downloadUrl)
            {
                throw new java.lang.UnsupportedOperationException();
            }
        }
    }
}
