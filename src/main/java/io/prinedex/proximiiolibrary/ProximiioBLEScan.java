package io.prinedex.proximiiolibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Scans BLE advertisements in cycles: iBeacons, Eddystone-UIDs and generic devices named by an
 * input's filter. Each device gets a distance from its RSSI and advertised power, and the input
 * whose filter it matches; the service evaluates the devices half way through and at the end of
 * every cycle.
 */
class ProximiioBLEScan implements ProximiioLocationPermissions.LocationCallback {
    /**
     * Cycle lengths in milliseconds.
     */
    private static final int FOREGROUND_CYCLE = 2000;
    private static final int BACKGROUND_CYCLE = 10000;
    /**
     * A device unseen for this many cycles is lost.
     */
    private static final int LOST_CYCLES = 3;
    /**
     * Path loss exponent, and the 1 m power assumed for devices that advertise none.
     */
    private static final double PATH_LOSS = 2.0;
    private static final int DEFAULT_POWER = -59;
    /**
     * Eddystone advertises its power at 0 m; this much is lost by 1 m.
     */
    private static final int ZERO_TO_ONE_METER_LOSS = 41;

    /**
     * One device in range: its RSSI samples of the current cycle and the last cycle it was seen.
     */
    private static class Tracked {
        ProximiioBLEDevice device;
        int lastCycle;
        int rssiSum;
        int rssiCount;
    }

    @Nullable
    private ProximiioService service;
    private ProximiioServiceAPI api;
    private ProximiioLocationPermissions permissions;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final HashMap<String, Tracked> devices = new HashMap<>();
    private final Set<ProximiioBLEDevice> cycleDevices = Collections.newSetFromMap(new IdentityHashMap<ProximiioBLEDevice, Boolean>());
    private int cycle;
    private boolean scanning;
    private boolean forced;
    // Until the service says otherwise; it reports the status only when it changes.
    private boolean foreground = true;
    private boolean iBeacons;
    private boolean eddystones;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // May come on any thread.
            final String address = device.getAddress();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanning) parse(address, rssi, scanRecord);
                }
            });
        }
    };

    private final Runnable halfWayRunnable = new Runnable() {
        @Override
        public void run() {
            if (service != null) service.evaluateDevices(copy(), true);
        }
    };

    private final Runnable cycleRunnable = new Runnable() {
        @Override
        public void run() {
            endCycle();
        }
    };

    ProximiioBLEScan(ProximiioService service, Context context, ProximiioNetwork network, ProximiioLocationPermissions permissions, ProximiioDatabase database, ProximiioServiceAPI api) {
        this.service = service;
        this.api = api;
        this.permissions = permissions;
        setApplication();
        // With the permission already granted this runs the settings check at once.
        permissions.addCallback(this);
    }

    /**
     * A UI became available: asks it to turn Bluetooth on when it is off.
     */
    void requestedProximiio() {
        if (adapter != null && !adapter.isEnabled())
            api.apiUI(ProximiioAPI.API_UI.REQUEST_BLUETOOTH);
    }

    /**
     * While forced, every type is reported whatever the application enables.
     */
    void setForced(boolean forced) {
        this.forced = forced;
    }

    /**
     * The user answered the Bluetooth request: once it is on, the settings are checked again,
     * which starts the scan.
     */
    void bluetoothRequestResult() {
        if (adapter != null && adapter.isEnabled())
            permissions.handleLocationRequests();
    }

    /**
     * Matches the devices in range again after an input changed. True when a device's input
     * changed; that device is dropped as the service's current one so the next cycle picks it
     * with its new input.
     */
    boolean inputChanged(ProximiioInput input) {
        boolean changed = false;
        for (Tracked tracked : devices.values()) {
            ProximiioInput matched = match(tracked.device, null);
            if (matched != tracked.device.getInput()) {
                tracked.device.setInput(matched);
                if (service != null) service.lostDevice(tracked.device);
                changed = true;
            }
        }
        return changed;
    }

    void inputAdded(ProximiioInput input) {
        ProximiioBLEDeviceFilter filter = input.getDeviceFilter();
        for (Tracked tracked : devices.values()) {
            if (tracked.device.getInput() == null && filter != null && filter.equals(tracked.device))
                tracked.device.setInput(input);
        }
    }

    void inputRemoved(ProximiioInput input) {
        for (Tracked tracked : devices.values()) {
            if (tracked.device.getInput() == input) tracked.device.setInput(match(tracked.device, input));
        }
    }

    /**
     * Reads again which types the current application enables.
     */
    void setApplication() {
        ProximiioApplication application = service != null ? service.getCurrentApplication() : null;
        iBeacons = application != null && application.isIBeacons();
        eddystones = application != null && application.isEddystones();
    }

    /**
     * Background cycles are slower; the change applies from the next cycle.
     */
    void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    void destroy() {
        permissions.removeCallback(this);
        if (scanning && adapter != null) adapter.stopLeScan(scanCallback);
        scanning = false;
        handler.removeCallbacksAndMessages(null);
        service = null;
    }

    @Nullable
    @Override
    public LocationRequest getLocationRequest() {
        return null;
    }

    @Override
    public void locationRequestSuccess(@NonNull GoogleApiClient googleApiClient) {
        if (!scanning && service != null && adapter != null && adapter.isEnabled()) {
            scanning = adapter.startLeScan(scanCallback);
            if (scanning) scheduleCycle();
        }
    }

    @Override
    public boolean needsBluetooth() {
        return true;
    }

    private void scheduleCycle() {
        int length = foreground ? FOREGROUND_CYCLE : BACKGROUND_CYCLE;
        handler.postDelayed(halfWayRunnable, length / 2);
        handler.postDelayed(cycleRunnable, length);
    }

    private void endCycle() {
        if (service == null) return;
        // Lost devices go first, so the evaluation below does not compare against one of them.
        Iterator<Tracked> iterator = devices.values().iterator();
        while (iterator.hasNext()) {
            Tracked tracked = iterator.next();
            if (cycle - tracked.lastCycle >= LOST_CYCLES) {
                iterator.remove();
                api.api("io.prinedex.proximiiolibrary.action.LOST_DEVICE", tracked.device, tracked.device.getInput() != null);
                service.lostDevice(tracked.device);
            }
        }
        Set<ProximiioBLEDevice> scanDevices = copy();
        cycleDevices.clear();
        cycle++;
        scheduleCycle();
        service.evaluateDevices(scanDevices, false);
    }

    private Set<ProximiioBLEDevice> copy() {
        Set<ProximiioBLEDevice> set = Collections.newSetFromMap(new IdentityHashMap<ProximiioBLEDevice, Boolean>());
        set.addAll(cycleDevices);
        return set;
    }

    /**
     * Reads one advertisement: AD structures of length, type and data.
     */
    private void parse(String address, int rssi, byte[] record) {
        int power = Integer.MIN_VALUE;
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int length = record[i] & 0xFF;
            int type = record[i + 1] & 0xFF;
            int data = i + 2;
            if (i + length >= record.length) break;
            if (type == 0xFF && length >= 26 && record[data] == 0x4C && record[data + 1] == 0x00 && record[data + 2] == 0x02 && record[data + 3] == 0x15) {
                // iBeacon: Apple, 0x02 0x15, uuid, major, minor, power at 1 m
                if (!iBeacons && !forced) return;
                String hex = hex(record, data + 4, 16);
                String uuid = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-" + hex.substring(20);
                int major = ((record[data + 20] & 0xFF) << 8) | (record[data + 21] & 0xFF);
                int minor = ((record[data + 22] & 0xFF) << 8) | (record[data + 23] & 0xFF);
                seen("I" + uuid + "/" + major + "/" + minor, new ProximiioBLEDevice(ProximiioInput.InputType.IBEACON, uuid, major, minor, null, null, null), rssi, record[data + 24]);
                return;
            }
            if (type == 0x16 && length >= 21 && (record[data] & 0xFF) == 0xAA && (record[data + 1] & 0xFF) == 0xFE && record[data + 2] == 0x00) {
                // Eddystone-UID: service data 0xFEAA, frame 0x00, power at 0 m, namespace, instance
                if (!eddystones && !forced) return;
                String namespace = hex(record, data + 4, 10);
                String instance = hex(record, data + 14, 6);
                seen("E" + namespace + "/" + instance, new ProximiioBLEDevice(ProximiioInput.InputType.EDDYSTONE, null, null, null, namespace, instance, null), rssi, record[data + 3] - ZERO_TO_ONE_METER_LOSS);
                return;
            }
            // TX power level, at 0 m
            if (type == 0x0A && length >= 2) power = record[data] - ZERO_TO_ONE_METER_LOSS;
        }
        String key = "G" + address.toUpperCase(Locale.US);
        ProximiioBLEDevice device = new ProximiioBLEDevice(ProximiioInput.InputType.GENERIC_BLE, null, null, null, null, null, address);
        // Generic devices count only where an input's filter names them.
        if (devices.containsKey(key) || match(device, null) != null)
            seen(key, device, rssi, power != Integer.MIN_VALUE ? power : DEFAULT_POWER);
    }

    /**
     * Records a sighting; the device object of the first sighting stays the device's one.
     */
    private void seen(String key, ProximiioBLEDevice candidate, int rssi, int power) {
        Tracked tracked = devices.get(key);
        boolean found = tracked == null;
        if (found) {
            tracked = new Tracked();
            tracked.device = candidate;
            candidate.setInput(match(candidate, null));
            devices.put(key, tracked);
        }
        if (found || tracked.lastCycle != cycle) {
            tracked.rssiSum = 0;
            tracked.rssiCount = 0;
        }
        tracked.lastCycle = cycle;
        tracked.rssiSum += rssi;
        tracked.rssiCount++;
        // Mean RSSI of this cycle; log-distance path loss from the 1 m power.
        int mean = Math.round((float) tracked.rssiSum / tracked.rssiCount);
        tracked.device.setRSSI(mean);
        tracked.device.setDistance(Math.pow(10.0, (power - mean) / (10.0 * PATH_LOSS)));
        cycleDevices.add(tracked.device);
        if (found)
            api.api("io.prinedex.proximiiolibrary.action.FOUND_DEVICE", tracked.device, tracked.device.getInput() != null);
    }

    @Nullable
    private ProximiioInput match(ProximiioBLEDevice device, @Nullable ProximiioInput exclude) {
        if (service != null) {
            for (ProximiioInput input : new ArrayList<>(service.getFilters())) {
                ProximiioBLEDeviceFilter filter = input.getDeviceFilter();
                if (input != exclude && filter != null && filter.equals(device)) return input;
            }
        }
        return null;
    }

    private static String hex(byte[] bytes, int start, int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = start; i < start + length; i++) builder.append(String.format(Locale.US, "%02X", bytes[i]));
        return builder.toString();
    }
}
