/*
 * Keeps two separate registries of attach-data lists keyed by crash type, plus a string parameter
 * map and one optional crash filter. Each add or remove goes through a private helper for its
 * registry, which creates lists lazily. Passing CrashType.ALL fans the call out to six concrete
 * types, so ALL itself never becomes a key. The primary and secondary registries never touch each
 * other, and the getters hand back the stored collections themselves, or null when a type has
 * none.
 */
package app.core;

import androidx.annotation.Nullable;

import com.apm.insight.AttachUserData;
import com.apm.insight.CrashType;
import com.apm.insight.ICrashFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按崩溃类型存储APM附加数据，并保存额外参数和崩溃过滤器。
 * CrashType.ALL 会展开为 LAUNCH/JAVA/CUSTOM_JAVA/NATIVE/ANR/DART。
 */
public class CrashAttachStore {

    /**
     * A list appears only after the first add for its type and stays, possibly empty, after
     * removals.
     */
    private Map<CrashType, List<AttachUserData>> primaryEntries;
    private Map<CrashType, List<AttachUserData>> secondaryEntries;
    private Map<String, String> extraParams;
    private ICrashFilter crashFilter = null;

    public CrashAttachStore() {
        primaryEntries = new HashMap<>();
        secondaryEntries = new HashMap<>();
        extraParams = new HashMap<>();
    }

    /**
     * Creates and stores the list on the first add for a type, then appends. Lists allow
     * duplicates, so adding the same data twice stores it twice.
     */
    private void addPrimaryEntry(CrashType crashType, AttachUserData userData) {
        List<AttachUserData> userDatas;
        if (primaryEntries.get(crashType) == null) {
            userDatas = new ArrayList<>();
            primaryEntries.put(crashType, userDatas);
        } else {
            userDatas = primaryEntries.get(crashType);
        }
        userDatas.add(userData);
    }

    private void addSecondaryEntry(CrashType crashType, AttachUserData userData) {
        List<AttachUserData> userDatas;
        if (secondaryEntries.get(crashType) == null) {
            userDatas = new ArrayList<>();
            secondaryEntries.put(crashType, userDatas);
        } else {
            userDatas = secondaryEntries.get(crashType);
        }
        userDatas.add(userData);
    }

    /**
     * A type with no list is ignored; otherwise List.remove drops only the first equal entry, so
     * one of two duplicates survives.
     */
    private void removePrimaryEntry(CrashType crashType, AttachUserData userData) {
        List<AttachUserData> userDatas = primaryEntries.get(crashType);
        if (userDatas != null) {
            userDatas.remove(userData);
        }
    }

    private void removeSecondaryEntry(CrashType crashType,
                                      AttachUserData userData) {
        List<AttachUserData> userDatas2 = secondaryEntries.get(crashType);
        if (userDatas2 != null) {
            userDatas2.remove(userData);
        }
    }

    /**
     * ALL removes from LAUNCH, JAVA, CUSTOM_JAVA, NATIVE and ANR, then rewrites crashType to DART
     * so the shared final call covers the sixth type. Only the primary registry is touched.
     */
    public void removeAttachData(CrashType crashType, AttachUserData userData) {
        if (crashType == CrashType.ALL) {
            this.removePrimaryEntry(CrashType.LAUNCH, userData);
            this.removePrimaryEntry(CrashType.JAVA, userData);
            this.removePrimaryEntry(CrashType.CUSTOM_JAVA, userData);
            this.removePrimaryEntry(CrashType.NATIVE, userData);
            this.removePrimaryEntry(CrashType.ANR, userData);
            crashType = CrashType.DART;
        }
        this.removePrimaryEntry(crashType, userData);
    }

    public void setCrashFilter(ICrashFilter crashFilter) {
        this.crashFilter = crashFilter;
    }

    /**
     * putAll merges the given map, and an existing key takes the new value.
     */
    public void addExtraParams(Map<? extends String, ? extends String> extraMap) {
        extraParams.putAll(extraMap);
    }

    /**
     * Same ALL fan-out as removal: five explicit adds, then DART through the final call; any other
     * type is stored only under itself.
     */
    public void addAttachData(AttachUserData userData, CrashType crashType) {
        if (crashType == CrashType.ALL) {
            this.addPrimaryEntry(CrashType.LAUNCH, userData);
            this.addPrimaryEntry(CrashType.JAVA, userData);
            this.addPrimaryEntry(CrashType.CUSTOM_JAVA, userData);
            this.addPrimaryEntry(CrashType.NATIVE, userData);
            this.addPrimaryEntry(CrashType.ANR, userData);
            crashType = CrashType.DART;
        }
        this.addPrimaryEntry(crashType, userData);
    }

    public @Nullable
    ICrashFilter getCrashFilter() {
        return crashFilter;
    }

    /**
     * Null when nothing was ever added for this type; an empty list when everything added was
     * later removed.
     */
    public @Nullable
    List<AttachUserData> getSecondaryAttachData(CrashType crashType) {
        return secondaryEntries.get(crashType);
    }

    public void addSecondaryAttachData(AttachUserData userData, CrashType crashType) {
        if (crashType == CrashType.ALL) {
            this.addSecondaryEntry(CrashType.LAUNCH, userData);
            this.addSecondaryEntry(CrashType.JAVA, userData);
            this.addSecondaryEntry(CrashType.CUSTOM_JAVA, userData);
            this.addSecondaryEntry(CrashType.NATIVE, userData);
            this.addSecondaryEntry(CrashType.ANR, userData);
            crashType = CrashType.DART;
        }
        this.addSecondaryEntry(crashType, userData);
    }

    public void removeSecondaryAttachData(CrashType crashType, AttachUserData userData) {
        if (crashType == CrashType.ALL) {
            this.removeSecondaryEntry(CrashType.LAUNCH, userData);
            this.removeSecondaryEntry(CrashType.JAVA, userData);
            this.removeSecondaryEntry(CrashType.CUSTOM_JAVA, userData);
            this.removeSecondaryEntry(CrashType.NATIVE, userData);
            this.removeSecondaryEntry(CrashType.ANR, userData);
            crashType = CrashType.DART;
        }
        this.removeSecondaryEntry(crashType, userData);
    }

    /**
     * Returns the live map, so a caller's changes show up here.
     */
    public Map<String, String> getExtraParams() {
        return extraParams;
    }

    public @Nullable
    List<AttachUserData> getPrimaryAttachData(CrashType crashType) {
        return primaryEntries.get(crashType);
    }
}
