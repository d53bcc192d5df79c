/*
 * Answers feature-switch queries from two sources: the maps held by the SwitchConfig singleton and
 * the APM delegate's config manager. The answer is false when the map has no entry, when the
 * delegate's b field is false or when its a_4 field is null. isSwitchOn reads the switches map,
 * while isEnabled and isEnabledForTag read tagSwitches.
 */
package app.core;

import com.bytedance.apm.config.SlardarConfigManagerImpl;
import com.bytedance.apm.internal.ApmDelegate;

public class SwitchConfigImpl implements SwitchProvider {

    @Override
    public boolean isSwitchOn(String tag) {
        Boolean flag = SwitchConfig.Holder.INSTANCE.switches.get(tag);
        if (flag != null) {
            return flag;
        }
        return false;
    }

    @Override
    public boolean isMetricSwitchOn(String type) {
        ApmDelegate delegate = ApmDelegate.d.search;
        if (delegate.b) {
            SlardarConfigManagerImpl configManager = delegate.a_4;
            if (configManager != null) {
                return configManager.getMetricTypeSwitch(type);
            }
        }
        return false;
    }

    @Override
    public boolean getLogTypeSwitch(String type) {
        return ApmDelegate.d.search.a(type);
    }

    @Override
    public boolean getServiceSwitch(String key) {
        ApmDelegate delegate = ApmDelegate.d.search;
        if (delegate.b) {
            SlardarConfigManagerImpl configManager = delegate.a_4;
            if (configManager != null) {
                return configManager.getServiceSwitch(key);
            }
        }
        return false;
    }

    @Override
    public boolean isEnabledForTag(String tag, String env) {
        SwitchConfig config = SwitchConfig.Holder.INSTANCE;
        Boolean isEnable = config.tagSwitches.get(tag);
        // A value of 1 under env in extraSwitches enables every tag. For example, if tagSwitches
        // has no entry for the tag but extraSwitches holds 1 under env, the method returns true.
        boolean isSuperTester = config.extraSwitches != null && config.extraSwitches.optInt(env) == 1;

        if ((isEnable != null && isEnable) || isSuperTester) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isEnabled(String tag) {
        Boolean flag = SwitchConfig.Holder.INSTANCE.tagSwitches.get(tag);
        if (flag != null) {
            return flag;
        }
        return false;
    }
}
