/*
 * Holds the state of one home-automation device (id, name, room, type, level, presets, scenes and
 * timestamps) and turns its type and level into icons, short and long status text, and trigger
 * phrases. The display methods all switch on deviceType, so it must be set before they are called.
 * Where they test the level, a positive value reads as on, open, locked or motion. setLevel stamps
 * lastLevelUpdate, which the relative-time text in getLongStatus depends on. The favourite flag is
 * read from Settings once and then cached, and level presets fall back to fixed defaults per
 * location.
 */
package com.obvotix.ha;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.Log;

import com.obvotix.incontrol.ha.library.R;
import com.obvotix.util.Settings;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HaDevice {
    public DeviceType deviceType;
    /**
     * Starts as an empty string so setLevel can upper-case the name before any name is set;
     * setting it to null makes setLevel throw.
     */
    private String nodeName = "";
    private String nodeId;
    private int level;
    private Date lastInternalUpdate;
    private boolean autoToggleOff;
    private boolean isFavorite;
    /**
     * True once isFavorite has loaded the flag from Settings; after that, the cached isFavorite
     * field is returned without reading Settings again.
     */
    private boolean isFavoriteChecked;
    private Date lastLevelUpdate;
    /**
     * Stays null until the first preset is added; getPresetValue, replacePresetValue and
     * addLevelPreset all handle the null list.
     */
    private ArrayList<LevelPreset> levelPresets;
    public ArrayList<HaScene> associatedScenes = new ArrayList<>();
    private String roomId;
    private boolean isWaitingUpdate;

    public Date getLastInternalUpdate() {
        return lastInternalUpdate;
    }

    public void setLastInternalUpdate(Date lastInternalUpdate) {
        this.lastInternalUpdate = lastInternalUpdate;
    }

    public DeviceType getDeviceType() {
        return this.deviceType;
    }

    public void setDeviceType(DeviceType deviceType) {
        this.deviceType = deviceType;
    }

    public boolean getAutoToggleOff() {
        return this.autoToggleOff;
    }

    public void setAutoToggleOff(boolean toggleOff) {
        this.autoToggleOff = toggleOff;
    }

    public String getDeviceId() {
        return this.nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public int getLevel() {
        return this.level;
    }

    public void setNodeName(String newName) {
        this.nodeName = newName;
    }

    public void setDeviceId(String id) {
        this.nodeId = id;
    }

    public void addAssociatedScene(HaScene scene) {
        this.associatedScenes.add(scene);
    }

    /**
     * Settings is read only on the first call. setIsFavorite writes Settings before updating the
     * field, so a first read after it loads the same value.
     */
    public boolean isFavorite(Context context) {
        if (!isFavoriteChecked) {
            isFavorite = Settings.getIsFavorite(context, nodeId);
            isFavoriteChecked = true;
        }
        return isFavorite;
    }

    public void setIsFavorite(Context context, boolean favorite) {
        Settings.setFavoriteDevice(context, nodeId, favorite);
        this.isFavorite = favorite;
    }

    /**
     * Every call stamps lastLevelUpdate, even when the level does not change, and getTimeAgo
     * relies on that stamp. Devices whose name contains "OFFICE CANS", in any letter case, also
     * log the old and new level.
     */
    public void setLevel(int newLevel) {
        if (this.getNodeName().toUpperCase().contains("OFFICE CANS"))
            Log.i("ICDD", String.format("ICDD Device level changed from %s to %s", this.level, newLevel));
        this.setLastLevelUpdate(new Date());
        this.level = newLevel;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public Date getLastLevelUpdate() {
        return lastLevelUpdate;
    }

    public void setLastLevelUpdate(Date lastLevelUpdate) {
        this.lastLevelUpdate = lastLevelUpdate;
    }

    public ArrayList<LevelPreset> getLevelPresets() {
        return levelPresets;
    }

    public void setLevelPresets(ArrayList<LevelPreset> levelPresets) {
        this.levelPresets = levelPresets;
    }

    public void addLevelPreset(LevelPreset newPreset) {
        if (this.levelPresets == null)
            this.levelPresets = new ArrayList<>();
        this.levelPresets.add(newPreset);
    }

    /**
     * Starts from a fixed default per location (0 gives 0, 1 gives 30, 2 gives 70, 3 gives 99, any
     * other gives 0), and the first stored preset for that location overrides it. Example:
     * location 2 with a stored level of 50 returns 50, without a stored preset it returns 70, and
     * location 5 without one returns 0.
     */
    public int getPresetValue(int presetLocation) {
        int retValue = 0;
        if (presetLocation == 0)
            retValue = 0;
        else if (presetLocation == 1)
            retValue = 30;
        else if (presetLocation == 2)
            retValue = 70;
        else if (presetLocation == 3)
            retValue = 99;
        if (this.levelPresets != null) {
            for (LevelPreset p : this.levelPresets) {
                if (p.getPresetLocation() == presetLocation) {
                    retValue = p.getLevel();
                    break;
                }
            }

        }
        return retValue;
    }

    /**
     * Changes the preset stored for the location, or adds one when none is stored for it.
     */
    public void replacePresetValue(int presetLocation, int newLevel) {
        if (this.levelPresets != null) {
            for (LevelPreset p : this.levelPresets) {
                if (p.getPresetLocation() == presetLocation) {
                    p.setLevel(newLevel);
                    return;
                }
            }
        }
        // No stored preset matched, so a new one is appended; addLevelPreset creates the list when
        // it is still null.
        LevelPreset preset = new LevelPreset();
        preset.setPhoneId("");
        preset.setLevel(newLevel);
        preset.setPresetLocation(presetLocation);
        addLevelPreset(preset);
    }

    public boolean isWaitingUpdate() {
        return isWaitingUpdate;
    }

    public void setWaitingUpdate(boolean isWaitingUpdate) {
        this.isWaitingUpdate = isWaitingUpdate;
    }

    /**
     * Types with no case of their own keep the dimmer-off icon. For the two-state types, a
     * positive level picks the "on" icon. A null deviceType makes the switch throw
     * NullPointerException.
     */
    public int getImageResource() {
        int resId = R.drawable.icon_list_dimmer_off;
        switch (deviceType) {
            case DimmerSwitch:
                if (level > 0)
                    resId = R.drawable.icon_list_dimmer_on;
                break;
            case PowerOutlet:
                resId = (level > 0) ? R.drawable.icon_list_outlet_on : R.drawable.icon_list_outlet_off;
                break;
            case StandardSwitch:
                resId = (level > 0) ? R.drawable.icon_list_switch_on : R.drawable.icon_list_switch_off;
                break;
            case BinarySensor:
                resId = (level > 0) ? R.drawable.icon_list_contact_on : R.drawable.icon_list_contact_off;
                break;
            case MotionSensor:
                resId = (level > 0) ? R.drawable.icon_list_motion_on : R.drawable.icon_list_motion_off;
                break;
            case LevelDisplayer:
            case MultiLevelSensor:
                resId = R.drawable.icon_list_sensor_on;
                break;
            case Thermostat:
                resId = R.drawable.icon_list_thermostat_on;
                break;
            case EntryControl:
                resId = (level > 0) ? R.drawable.icon_list_lock_on : R.drawable.icon_list_lock_off;
                break;
            case IpCamera:
                resId = R.drawable.icon_list_camera_on;
                break;
            case GarageDoorOpener:
                resId = (level > 0) ? R.drawable.icon_list_garage_door_on : R.drawable.icon_list_garage_door_off;
                break;
            case EnergyMonitor:
                resId = R.drawable.icon_watts;
                break;
            case Alarm:
            case Controller:
            case Fan:
            case IrrigationController:
            case NestController:
            case NestProtect:
            case NotLicensed:
            case PresenceDevice:
            case PowerOutletColoredNightLight:
            case Unknown:
            case WaterSensor:
            case ZonePlayer:
            case ColorChangingLight:
            default:
                break;
        }
        return resId;
    }

    /**
     * Same mapping as getImageResource but with the larger icon set. GarageDoorOpener has no case
     * here, so it falls to the dimmer-off default.
     */
    public int getLargeImageResource() {
        int resId = R.drawable.icon_n_list_dimmer_off;
        switch (deviceType) {
            case LevelDisplayer:
            case MultiLevelSensor:
                resId = R.drawable.icon_n_list_sensor_on;
                break;
            case EnergyMonitor:
                resId = R.drawable.icon_watts;
                break;
            case DimmerSwitch:
                if (level > 0)
                    resId = R.drawable.icon_n_list_dimmer_on;
                break;
            case PowerOutlet:
                resId = (level > 0) ? R.drawable.icon_n_list_outlet_on : R.drawable.icon_n_list_outlet_off;
                break;
            case StandardSwitch:
                resId = (level > 0) ? R.drawable.icon_n_list_switch_on : R.drawable.icon_n_list_switch_off;
                break;
            case BinarySensor:
                resId = (level > 0) ? R.drawable.icon_n_list_contact_on : R.drawable.icon_n_list_contact_off;
                break;
            case MotionSensor:
                resId = (level > 0) ? R.drawable.icon_n_list_motion_on : R.drawable.icon_n_list_motion_off;
                break;
            case Thermostat:
                resId = R.drawable.icon_n_list_thermostat_on;
                break;
            case EntryControl:
                resId = (level > 0) ? R.drawable.icon_n_list_lock_on : R.drawable.icon_n_list_lock_off;
                break;
            case IpCamera:
                resId = R.drawable.icon_n_list_camera_on;
                break;
            default:
                break;
        }
        return resId;
    }

    /**
     * Example: a DimmerSwitch at level 45 returns "45" and at level 0 returns "off"; a
     * MotionSensor at level 0 returns an empty string, as do all unlisted types.
     */
    public String getStatus() {
        String s;
        switch (deviceType) {
            case PowerOutlet:
                s = (level > 0) ? "on" : "off";
                break;
            case StandardSwitch:
                s = (level > 0) ? "on" : "off";
                break;
            case DimmerSwitch:
                s = (level > 0) ? level + "" : "off";
                break;
            case BinarySensor:
                s = (level > 0) ? "open" : "closed";
                break;
            case MultiLevelSensor:
            case LevelDisplayer:
                s = level + "";
                break;
            case MotionSensor:
                s = (level > 0) ? "motion" : "";
                break;
            case Thermostat:
                s = (level > 0) ? "on" : "off";
                break;
            case EntryControl:
                s = (level > 0) ? "locked" : "unlocked";
                break;
            case GarageDoorOpener:
                s = (level > 0) ? "open" : "closed";
                break;
            case EnergyMonitor:
                s = level + "";
                break;
            default:
                s = "";
                break;
        }
        return s;
    }

    private String getLastLevelUpdateFormatted() {
        return DateFormat.getDateTimeInstance().format(this.lastLevelUpdate);
    }

    /**
     * lastLevelUpdate must already be set, by setLevel or setLastLevelUpdate, or this throws
     * NullPointerException. Spans under a minute format as "0 minutes ago" and are shown as "just
     * now".
     */
    private String getTimeAgo() {
        String timeAgo = DateUtils.getRelativeTimeSpanString(this.lastLevelUpdate.getTime(), new Date().getTime(), DateUtils.MINUTE_IN_MILLIS, 0).toString();
        if (timeAgo.equals("0 minutes ago"))
            timeAgo = "just now";
        return timeAgo;
    }

    /**
     * Most cases append getTimeAgo, so they need lastLevelUpdate to be set; sensors, energy
     * monitors, thermostats, a garage door that is moving or in error, and unlisted types do not.
     */
    public String getLongStatus(Context context) {
        String retVal;
        switch (deviceType) {
            case DimmerSwitch:
                retVal = (level > 0) ? "turned on " + getTimeAgo() : "turned off " + getTimeAgo();
                break;
            case PowerOutlet:
            case StandardSwitch:
                retVal = (level > 0) ? "turned on " + getTimeAgo() : "turned off " + getTimeAgo();
                break;

            case BinarySensor:
                retVal = (level > 0) ? "opened " + getTimeAgo() : "closed " + getTimeAgo();
                break;
            case MultiLevelSensor:
            case LevelDisplayer:
                retVal = level + "";
                break;
            case MotionSensor:
                retVal = (level > 0) ? "motion detected " + getTimeAgo() : "quiet since " + getTimeAgo();
                break;
            case EnergyMonitor:
                retVal = level + " watts currently being used";
                break;
            case Thermostat:
                String fan = "";
                retVal = "";
                // Thermostat text comes from the HaDeviceThermostat subclass. If the cast or any
                // read throws, the exception is swallowed and the result stays empty. The fan text
                // is empty when the state is neither On nor Idle.
                try {
                    @SuppressWarnings("all")
                    HaDeviceThermostat tstat = (HaDeviceThermostat) this;
                    if (tstat.getFanState() == ThermostatSetPoint.ThermostatFanState.On)
                        fan = context.getString(R.string.thermostat_fan_on);
                    else if (tstat.getFanState() == ThermostatSetPoint.ThermostatFanState.Idle)
                        fan = context.getString(R.string.thermostat_fan_idle);
                    String mode = tstat.systemMode.toString();
                    retVal = "Current: " + tstat.currentTemp + "\u00b0" + " - " + mode + " - " + fan;

                } catch (Exception ignored) {
                }
                break;
            case EntryControl:
                retVal = (level > 0) ? "locked " + getTimeAgo() : "unlocked " + getTimeAgo();
                break;
            // Example: level 0 gives "closed 5 minutes ago", level 255 gives "opened …", levels
            // 252, 254 and 99 give "moving " with no time, and any other level, such as 1, gives
            // "error".
            case GarageDoorOpener:
                if (level == 0)
                    retVal = "closed " + getTimeAgo();
                else if (level == 255)
                    retVal = "opened " + getTimeAgo();
                else if (level == 252 || level == 254 || level == 99)
                    retVal = "moving ";
                else
                    retVal = "error";
                break;
            default:
                retVal = "";
                break;
        }

        return retVal;
    }

    /**
     * For switches, outlets, dimmers, motion sensors and locks this matches the first entry of
     * getActionList; binary sensors and garage doors return "is opened" here but "is open" there.
     */
    public String getDefaultActionText() {
        String s;
        switch (deviceType) {
            case StandardSwitch:
            case PowerOutlet:
            case DimmerSwitch:
                s = "is turned on";
                break;
            case MotionSensor:
                s = "detects motion";
                break;
            case BinarySensor:
            case GarageDoorOpener:
                s = "is opened";
                break;
            case EntryControl:
                s = "is unlocked";
                break;
            default:
                s = "something happens";
                break;
        }
        return s;
    }

    /**
     * Known types get two phrases with the on, open or locked state first, and all other types get
     * one empty string, so the list is never empty.
     */
    public ArrayList<String> getActionList() {
        ArrayList<String> actionList = new ArrayList<>();
        switch (deviceType) {
            case StandardSwitch:
            case PowerOutlet:
            case DimmerSwitch:
                actionList.add("is turned on");
                actionList.add("is turned off");
                break;
            case MotionSensor:
                actionList.add("detects motion");
                actionList.add("stops detecting motion");
                break;
            case BinarySensor:
            case GarageDoorOpener:
                actionList.add("is open");
                actionList.add("is closed");
                break;
            case EntryControl:
                actionList.add("is locked");
                actionList.add("is unlocked");
                break;
            default:
                actionList.add("");
                break;
        }
        return actionList;
    }

    public enum DeviceType {
        StandardSwitch,
        DimmerSwitch,
        PowerOutlet,

        Thermostat,
        Controller,
        Unknown,
        BinarySensor,
        ZonePlayer,
        MotionSensor,
        MultiLevelSensor,
        EntryControl,
        LevelDisplayer,
        NotLicensed,
        IpCamera,

        EnergyMonitor,
        Alarm,
        Fan,
        ColorChangingLight,
        NestProtect,
        NestController,
        GarageDoorOpener,
        WaterSensor,
        BlindShadeController,
        PowerOutletColoredNightLight,
        PresenceDevice,
        IrrigationController
    }
}
