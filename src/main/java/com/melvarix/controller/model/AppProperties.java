/*
 * Caches application settings as PropertyRecord objects loaded from the ControllerRepository, and
 * writes each change back as a save of that one record. init must finish its repository callback
 * before any getter or setter runs, because every record field is assigned only there and is null
 * until then. Separately, a "LiftUnitBinding" preference read from AppManager can impose a managed
 * binding style and directive. Once that is set, the binding getters answer from it and the
 * binding setters do nothing. Boolean settings are stored as strings written with Boolean.toString
 * and read back with Boolean.parseBoolean.
 */
package com.melvarix.controller.model;

import com.melvarix.common.exceptions.ExceptionManager;
import com.melvarix.common.promises.None;
import com.melvarix.common.promises.Promise;
import com.melvarix.common.util.Action1;
import com.melvarix.common.util.ObjectUtils;
import com.melvarix.controller.repository.ControllerRepository;
import com.melvarix.controller.repository.PropertyRecord;
import com.melvarix.controller.repository.RecordList;

import java.util.Map;
import java.util.UUID;

public class AppProperties
{
    /**
     * Binding style values. getLiftUnitBindingStyle returns either the managed field or whatever
     * string the stored record holds. Automatic is assigned here only by init, for a managed
     * preference whose text matches none of the three prefixes.
     */
    public final static String LIFT_UNIT_BINDING_STYLE_AUTOMATIC = "Automatic";

    public final static String LIFT_UNIT_BINDING_STYLE_GROUP = "Group";

    public final static String LIFT_UNIT_BINDING_STYLE_SERVER = "Server";

    public final static String LIFT_UNIT_BINDING_STYLE_ADDRESS = "Address";

    /**
     * Language choices compared as whole strings by setLanguageSelection. init seeds the English
     * value when no LanguageSelection record exists.
     */
    public final static String CHINESE_LANGUAGE_SETTING = "中文 (Mandarin)";

    public final static String GERMAN_LANGUAGE_SETTING = "Deutsche (German)";

    public final static String ENGLISH_LANGUAGE_SETTING = "English";

    /**
     * Stays null unless init finds the managed preference. This class never sets it back to null,
     * so once it is assigned, every binding setter is a no-op for the rest of the object's life.
     */
    private String managedLiftUnitBindingStyle;

    /**
     * Holds the text after the prefix in the managed preference. It stays null when the managed
     * style is Automatic, because init assigns it only for the server, group and address forms.
     */
    private String managedLiftUnitBindingDirective;

    /**
     * Each record holds its value as a string and is the same object the setters save. A setter
     * therefore changes this cached value before the save is issued, and the getters see the
     * change at once.
     */
    private PropertyRecord controllerTag;

    private PropertyRecord liftUnitBindingStyle;

    private PropertyRecord languageSelection;

    private PropertyRecord liftUnitBindingGroup;

    private PropertyRecord useCustomBindingAddress;

    private PropertyRecord liftUnitBindingAddress;

    private PropertyRecord showAdvancedSettings;

    private PropertyRecord showRangeControlSimulations;

    private PropertyRecord keepScreenOn;

    private PropertyRecord localControl;

    private PropertyRecord localControlSerial;

    private PropertyRecord autoStart;

    private PropertyRecord pinOnStart;

    private PropertyRecord fullscreen;

    private PropertyRecord blackScreenEnabled;

    private PropertyRecord liftUnitBindingServerAddress;

    private PropertyRecord useCustomBindingServerAddress;

    /**
     * Created fresh by init and not among the fetched keys, so it starts as "false" after every
     * init whatever was set before.
     */
    private PropertyRecord displayAllSettings;

    /**
     * Throws if called before init has assigned the record. A tag generated by init is readable
     * here right away, even before its save completes.
     */
    public String getControllerTag()
    {
        return controllerTag.getValue();
    }

    /**
     * The managed style takes precedence, so a user choice saved earlier stays hidden while a
     * managed binding exists.
     */
    public String getLiftUnitBindingStyle()
    {
        if (managedLiftUnitBindingStyle != null) {
            return managedLiftUnitBindingStyle;
        }
        return liftUnitBindingStyle.getValue();
    }

    /**
     * Ignored entirely under any managed binding. Otherwise an equal stored value skips the save,
     * and a change mutates the cached record and saves it alone. The promise returned by the save
     * is not observed here.
     */
    public void setLiftUnitBindingStyle(String value)
    {
        if (managedLiftUnitBindingStyle != null) {
            return;
        }
        if (ObjectUtils.equal(liftUnitBindingStyle.getValue(), value)) {
            return;
        }
        liftUnitBindingStyle.setValue(value);
        RecordList propertyList = new RecordList();
        propertyList.addRecord(liftUnitBindingStyle);
        repository.save(propertyList);
    }

    public String getLanguageSelection()
    {
        return languageSelection.getValue();
    }

    /**
     * Not affected by the managed binding. Like the other string setters, it skips the save when
     * ObjectUtils.equal reports the stored value equal to the new one.
     */
    public void setLanguageSelection(String value)
    {
        if (ObjectUtils.equal(languageSelection.getValue(), value)) {
            return;
        }
        languageSelection.setValue(value);
        RecordList propertyList = new RecordList();
        propertyList.addRecord(languageSelection);
        repository.save(propertyList);
    }

    /**
     * Only a managed Group style replaces the value with the directive. Under a managed Server or
     * Address style, the stored group value is still returned.
     */
    public String getLiftUnitBindingGroup()
    {
        if (ObjectUtils.equal(managedLiftUnitBindingStyle, LIFT_UNIT_BINDING_STYLE_GROUP)) {
            return managedLiftUnitBindingDirective;
        }
        return liftUnitBindingGroup.getValue();
    }

    public void setLiftUnitBindingGroup(String value)
    {
        if (managedLiftUnitBindingStyle != null) {
            return;
        }
        if (ObjectUtils.equal(liftUnitBindingGroup.getValue(), value)) {
            return;
        }
        liftUnitBindingGroup.setValue(value);
        RecordList propertyList = new RecordList();
        propertyList.addRecord(liftUnitBindingGroup);
        repository.save(propertyList);
    }

    /**
     * A managed Address style forces false. getLiftUnitBindingAddress checks that style first,
     * though, so the managed directive is still what callers of the address getter receive.
     */
    public boolean getUseCustomBindingAddress()
    {
        if (ObjectUtils.equal(managedLiftUnitBindingStyle, LIFT_UNIT_BINDING_STYLE_ADDRESS)) {
            return false;
        }
        return Boolean.parseBoolean(useCustomBindingAddress.getValue());
    }

    /**
     * Passes the boolean to ObjectUtils.equal against the stored string, then writes "true" or
     * "false" and saves this record alone when that check fails.
     */
    public void setUseCustomBindingAddress(boolean value)
    {
        if (managedLiftUnitBindingStyle != null) {
            return;
        }
        if (ObjectUtils.equal(useCustomBindingAddress.getValue(), value)) {
            return;
        }
        useCustomBindingAddress.setValue(Boolean.toString(value));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(useCustomBindingAddress);
        repository.save(propertyList);
    }

    /**
     * Resolution order: the managed Address directive first, then the stored address if the custom
     * flag parses true, otherwise a fixed fallback equal to the value init seeds for a missing
     * address record. Example: with no managed binding and UseCustomBindingAddress stored as
     * "false", the fallback is returned even if the stored address is different.
     */
    public String getLiftUnitBindingAddress()
    {
        if (ObjectUtils.equal(managedLiftUnitBindingStyle, LIFT_UNIT_BINDING_STYLE_ADDRESS)) {
            return managedLiftUnitBindingDirective;
        }
        if (getUseCustomBindingAddress()) {
            return liftUnitBindingAddress.getValue();
        }
        return "192.168.64.1";
    }

    public void setLiftUnitBindingAddress(String value)
    {
        if (managedLiftUnitBindingStyle != null) {
            return;
        }
        if (ObjectUtils.equal(liftUnitBindingAddress.getValue(), value)) {
            return;
        }
        liftUnitBindingAddress.setValue(value);
        RecordList propertyList = new RecordList();
        propertyList.addRecord(liftUnitBindingAddress);
        repository.save(propertyList);
    }

    /**
     * Mirrors getUseCustomBindingAddress for the Server style. Under a managed Address or Group
     * style, the stored flag is still parsed.
     */
    public boolean getUseCustomBindingServerAddress()
    {
        if (ObjectUtils.equal(managedLiftUnitBindingStyle, LIFT_UNIT_BINDING_STYLE_SERVER)) {
            return false;
        }
        return Boolean.parseBoolean(useCustomBindingServerAddress.getValue());
    }

    public void setUseCustomBindingServerAddress(boolean value)
    {
        if (managedLiftUnitBindingStyle != null) {
            return;
        }
        if (ObjectUtils.equal(useCustomBindingServerAddress.getValue(), value)) {
            return;
        }
        useCustomBindingServerAddress.setValue(Boolean.toString(value));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(useCustomBindingServerAddress);
        repository.save(propertyList);
    }

    /**
     * Uses the same three-step order as getLiftUnitBindingAddress: the managed Server directive,
     * then the stored server address when the custom flag is true, otherwise the fallback that
     * init seeds for a missing server address record.
     */
    public String getLiftUnitBindingServerAddress()
    {
        if (ObjectUtils.equal(managedLiftUnitBindingStyle, LIFT_UNIT_BINDING_STYLE_SERVER)) {
            return managedLiftUnitBindingDirective;
        }
        if (getUseCustomBindingServerAddress()) {
            return liftUnitBindingServerAddress.getValue();
        }
        return "172.20.5.100";
    }

    public void setLiftUnitBindingServerAddress(String value)
    {
        if (managedLiftUnitBindingStyle != null) {
            return;
        }
        if (ObjectUtils.equal(liftUnitBindingServerAddress.getValue(), value)) {
            return;
        }
        liftUnitBindingServerAddress.setValue(value);
        RecordList propertyList = new RecordList();
        propertyList.addRecord(liftUnitBindingServerAddress);
        repository.save(propertyList);
    }

    /**
     * parseBoolean returns true only for "true", ignoring case. Any other stored text, including
     * an empty value, reads as false.
     */
    public boolean getKeepScreenOn()
    {
        return Boolean.parseBoolean(keepScreenOn.getValue());
    }

    /**
     * Not affected by the managed binding. A change is written through Boolean.toString into the
     * cached record, which is then saved in a list of its own.
     */
    public void setKeepScreenOn(boolean value)
    {
        if (ObjectUtils.equal(keepScreenOn.getValue(), value)) {
            return;
        }
        keepScreenOn.setValue(Boolean.toString(value));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(keepScreenOn);
        repository.save(propertyList);
    }

    public boolean getShowAdvancedSettings()
    {
        return Boolean.parseBoolean(showAdvancedSettings.getValue());
    }

    public void setShowAdvancedSettings(boolean value)
    {
        if (ObjectUtils.equal(showAdvancedSettings.getValue(), value)) {
            return;
        }
        showAdvancedSettings.setValue(Boolean.toString(value));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(showAdvancedSettings);
        repository.save(propertyList);
    }

    public boolean getShowRangeControlSimulations()
    {
        return Boolean.parseBoolean(showRangeControlSimulations.getValue());
    }

    public void setShowRangeControlSimulations(boolean value)
    {
        if (ObjectUtils.equal(showRangeControlSimulations.getValue(), value)) {
            return;
        }
        showRangeControlSimulations.setValue(Boolean.toString(value));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(showRangeControlSimulations);
        repository.save(propertyList);
    }

    public boolean getLocalControl()
    {
        return Boolean.parseBoolean(localControl.getValue());
    }

    public void setLocalControl(boolean enableLocalControl)
    {
        if (ObjectUtils.equal(localControl.getValue(), enableLocalControl)) {
            return;
        }
        localControl.setValue(Boolean.toString(enableLocalControl));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(localControl);
        repository.save(propertyList);
    }

    /**
     * init seeds this record with an empty string when it is missing, so before any set this
     * returns "" rather than null.
     */
    public String getLocalControlSerial()
    {
        return localControlSerial.getValue();
    }

    public void setLocalControlSerial(String value)
    {
        if (ObjectUtils.equal(localControlSerial.getValue(), value)) {
            return;
        }
        localControlSerial.setValue(value);
        RecordList propertyList = new RecordList();
        propertyList.addRecord(localControlSerial);
        repository.save(propertyList);
    }

    public boolean getAutoStart()
    {
        return Boolean.parseBoolean(autoStart.getValue());
    }

    /**
     * The parameter shadows the field, which is why the record is reached through this. The same
     * pattern appears in the next three setters.
     */
    public void setAutoStart(boolean autoStart)
    {
        if (ObjectUtils.equal(this.autoStart.getValue(), autoStart)) {
            return;
        }
        this.autoStart.setValue(Boolean.toString(autoStart));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(this.autoStart);
        repository.save(propertyList);
    }

    public boolean getPinOnStart()
    {
        return Boolean.parseBoolean(pinOnStart.getValue());
    }

    public void setPinOnStart(boolean pinOnStart)
    {
        if (ObjectUtils.equal(this.pinOnStart.getValue(), pinOnStart)) {
            return;
        }
        this.pinOnStart.setValue(Boolean.toString(pinOnStart));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(this.pinOnStart);
        repository.save(propertyList);
    }

    public boolean getFullscreen()
    {
        return Boolean.parseBoolean(fullscreen.getValue());
    }

    public void setFullscreen(boolean fullscreen)
    {
        if (ObjectUtils.equal(this.fullscreen.getValue(), fullscreen)) {
            return;
        }
        this.fullscreen.setValue(Boolean.toString(fullscreen));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(this.fullscreen);
        repository.save(propertyList);
    }

    public boolean isBlackScreenEnabled()
    {
        return Boolean.parseBoolean(this.blackScreenEnabled.getValue());
    }

    public void setBlackScreenEnabled(boolean blackScreenEnabled)
    {
        if (ObjectUtils.equal(this.blackScreenEnabled.getValue(), blackScreenEnabled)) {
            return;
        }
        this.blackScreenEnabled.setValue(Boolean.toString(blackScreenEnabled));
        RecordList propertyList = new RecordList();
        propertyList.addRecord(this.blackScreenEnabled);
        repository.save(propertyList);
    }

    public boolean getDisplayAllSettings()
    {
        return Boolean.parseBoolean(displayAllSettings.getValue());
    }

    // Held in memory only; not saved to the repository
    public void setDisplayAllSettings(boolean displayAllSettings)
    {
        if (ObjectUtils.equal(this.displayAllSettings.getValue(), displayAllSettings)) {
            return;
        }
        this.displayAllSettings.setValue(Boolean.toString(displayAllSettings));
    }

    /**
     * Used by init to load and seed records, and by every persisting setter. It is supplied once
     * through the constructor.
     */
    private final ControllerRepository repository;

    /**
     * The source of the managed binding preference. It is read only inside init's first callback.
     */
    private final AppManager appManager;

    /**
     * Does no loading. Every record field stays null until init's repository callback runs.
     */
    public AppProperties(ControllerRepository repository, AppManager appManager)
    {
        this.repository = repository;
        this.appManager = appManager;
    }

    /**
     * Starts two independent chains. The AppManager chain sets the managed fields when its own
     * init succeeds, but its promise is not part of the returned value, which comes from the
     * repository chain. So completion of the returned promise alone does not show that the managed
     * binding has been read.
     */
    public Promise<None> init()
    {
        appManager.init()
                .thenOnSuccess(new Action1<None>()
                {
                    @Override
                    public void call(None none)
                    {
                        // Managed binding preference has the form "<style>:<directive>"
                        String directive = appManager.getPreference("LiftUnitBinding");
                        if (directive != null) {
                            // Prefix matching ignores case, but the directive is cut from the
                            // original string. For example, "Server:Host-A" gives style Server and
                            // directive "Host-A". The substring offsets 7, 6 and 8 equal the
                            // lengths of "server:", "group:" and "address:".
                            String directiveLowerCase = directive.toLowerCase();
                            if (directiveLowerCase.startsWith("server:")) {
                                managedLiftUnitBindingStyle = LIFT_UNIT_BINDING_STYLE_SERVER;
                                managedLiftUnitBindingDirective = directive.substring(7);
                            } else if (directiveLowerCase.startsWith("group:")) {
                                managedLiftUnitBindingStyle = LIFT_UNIT_BINDING_STYLE_GROUP;
                                managedLiftUnitBindingDirective = directive.substring(6);
                            } else if (directiveLowerCase.startsWith("address:")) {
                                managedLiftUnitBindingStyle = LIFT_UNIT_BINDING_STYLE_ADDRESS;
                                managedLiftUnitBindingDirective = directive.substring(8);
                            } else {
                                managedLiftUnitBindingStyle = LIFT_UNIT_BINDING_STYLE_AUTOMATIC;
                            }
                        }
                    }
                });
        // Requests all keys in one call. Each key missing from the returned map gets a default
        // record in the callback below, so after it runs every field used by the accessors is
        // non-null.
        return repository.getProperties("ControllerTag", "WorkspaceScenarioId", "LiftUnitBindingStyle",
                                        "LiftUnitBindingGroup", "LiftUnitBindingAddress", "LanguageSelection",
                                        "KeepScreenOn", "ShowAdvancedSettings", "ShowRangeControlSimulations",
                                        "UseCustomBindingAddress", "LocalControl", "LocalControlSerial",
                                        "AutoStart", "PinOnStart", "Fullscreen", "LiftUnitBindingServerAddress",
                                        "UseCustomBindingServerAddress", "BlackScreenEnabled")
                .thenOnSuccess(new Action1<Map<String, PropertyRecord>>()
                {
                    @Override
                    public void call(Map<String, PropertyRecord> properties)
                    {
                        // Collects only the records created here, so existing stored records are
                        // not rewritten. All new defaults go out together in one save.
                        RecordList newRecords = new RecordList();

                        controllerTag = properties.get("ControllerTag");
                        // A random UUID is generated only when no tag was stored. Once that save
                        // succeeds, later inits read the same tag back instead of making a new
                        // one.
                        if (controllerTag == null) {
                            controllerTag = new PropertyRecord("ControllerTag");
                            controllerTag.setValue(UUID.randomUUID().toString());
                            newRecords.addRecord(controllerTag);
                        }
                        liftUnitBindingStyle = properties.get("LiftUnitBindingStyle");
                        if (liftUnitBindingStyle == null) {
                            liftUnitBindingStyle = new PropertyRecord("LiftUnitBindingStyle");
                            // The default style for a missing record is Address. Together with the
                            // false custom-address default, getLiftUnitBindingAddress then returns
                            // its fallback.
                            liftUnitBindingStyle.setValue(LIFT_UNIT_BINDING_STYLE_ADDRESS);
                            newRecords.addRecord(liftUnitBindingStyle);
                        }
                        liftUnitBindingGroup = properties.get("LiftUnitBindingGroup");
                        if (liftUnitBindingGroup == null) {
                            // Added without any setValue call, unlike the other defaults, so its
                            // value is whatever a new PropertyRecord starts with.
                            liftUnitBindingGroup = new PropertyRecord("LiftUnitBindingGroup");
                            newRecords.addRecord(liftUnitBindingGroup);
                        }
                        liftUnitBindingAddress = properties.get("LiftUnitBindingAddress");
                        if (liftUnitBindingAddress == null) {
                            liftUnitBindingAddress = new PropertyRecord("LiftUnitBindingAddress");
                            liftUnitBindingAddress.setValue("192.168.64.1");
                            newRecords.addRecord(liftUnitBindingAddress);
                        }
                        languageSelection = properties.get("LanguageSelection");
                        if (languageSelection == null) {
                            languageSelection = new PropertyRecord("LanguageSelection");
                            languageSelection.setValue(ENGLISH_LANGUAGE_SETTING);
                            newRecords.addRecord(languageSelection);
                        }
                        keepScreenOn = properties.get("KeepScreenOn");
                        if (keepScreenOn == null) {
                            keepScreenOn = new PropertyRecord("KeepScreenOn");
                            keepScreenOn.setValue(Boolean.toString(false));
                            newRecords.addRecord(keepScreenOn);
                        }
                        showAdvancedSettings = properties.get("ShowAdvancedSettings");
                        if (showAdvancedSettings == null) {
                            showAdvancedSettings = new PropertyRecord("ShowAdvancedSettings");
                            showAdvancedSettings.setValue(Boolean.toString(false));
                            newRecords.addRecord(showAdvancedSettings);
                        }
                        showRangeControlSimulations = properties.get("ShowRangeControlSimulations");
                        if (showRangeControlSimulations == null) {
                            showRangeControlSimulations = new PropertyRecord("ShowRangeControlSimulations");
                            showRangeControlSimulations.setValue(Boolean.toString(false));
                            newRecords.addRecord(showRangeControlSimulations);
                        }
                        useCustomBindingAddress = properties.get("UseCustomBindingAddress");
                        if (useCustomBindingAddress == null) {
                            useCustomBindingAddress = new PropertyRecord("UseCustomBindingAddress");
                            useCustomBindingAddress.setValue(Boolean.toString(false));
                            newRecords.addRecord(useCustomBindingAddress);
                        }
                        localControl = properties.get("LocalControl");
                        if (localControl == null) {
                            localControl = new PropertyRecord("LocalControl");
                            localControl.setValue(Boolean.toString(false));
                            newRecords.addRecord(localControl);
                        }
                        localControlSerial = properties.get("LocalControlSerial");
                        if (localControlSerial == null) {
                            localControlSerial = new PropertyRecord("LocalControlSerial");
                            // Empty string default, so getLocalControlSerial has a non-null string
                            // to return.
                            localControlSerial.setValue("");
                            newRecords.addRecord(localControlSerial);
                        }
                        autoStart = properties.get("AutoStart");
                        if (autoStart == null) {
                            autoStart = new PropertyRecord("AutoStart");
                            autoStart.setValue(Boolean.toString(false));
                            newRecords.addRecord(autoStart);
                        }
                        pinOnStart = properties.get("PinOnStart");
                        if (pinOnStart == null) {
                            pinOnStart = new PropertyRecord("PinOnStart");
                            pinOnStart.setValue(Boolean.toString(false));
                            newRecords.addRecord(pinOnStart);
                        }
                        fullscreen = properties.get("Fullscreen");
                        if (fullscreen == null) {
                            fullscreen = new PropertyRecord("Fullscreen");
                            fullscreen.setValue(Boolean.toString(false));
                            newRecords.addRecord(fullscreen);
                        }
                        liftUnitBindingServerAddress = properties.get("LiftUnitBindingServerAddress");
                        if (liftUnitBindingServerAddress == null) {
                            liftUnitBindingServerAddress = new PropertyRecord("LiftUnitBindingServerAddress");
                            liftUnitBindingServerAddress.setValue("172.20.5.100");
                            newRecords.addRecord(liftUnitBindingServerAddress);
                        }
                        useCustomBindingServerAddress = properties.get("UseCustomBindingServerAddress");
                        if (useCustomBindingServerAddress == null) {
                            useCustomBindingServerAddress = new PropertyRecord("UseCustomBindingServerAddress");
                            useCustomBindingServerAddress.setValue(Boolean.toString(false));
                            newRecords.addRecord(useCustomBindingServerAddress);
                        }
                        blackScreenEnabled = properties.get("BlackScreenEnabled");
                        if (blackScreenEnabled == null) {
                            blackScreenEnabled = new PropertyRecord("BlackScreenEnabled");
                            blackScreenEnabled.setValue(Boolean.toString(false));
                            newRecords.addRecord(blackScreenEnabled);
                        }

                        // Built only in memory. It is neither fetched nor added to newRecords,
                        // matching its setter, which never saves.
                        displayAllSettings = new PropertyRecord("DisplayAllSettings");
                        displayAllSettings.setValue(Boolean.toString(false));

                        // Called even when newRecords is empty. A failure goes to the global
                        // unhandled-exception action rather than back to init's caller.
                        repository.save(newRecords)
                                .finallyOnFailure(ExceptionManager.INSTANCE.getRaiseUnhandledAction());
                    }
                });
    }

    /**
     * True for any managed preference, Automatic included. It is false until the AppManager
     * callback in init has run and found the preference.
     */
    public boolean hasManagedLiftUnitBinding()
    {
        return managedLiftUnitBindingStyle != null;
    }
}
