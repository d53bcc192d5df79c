/*
 * Turns reader setting changes, many of them ReadStyleListener callbacks, into stored settings
 * and, when a LayoutCore is attached, into a redrawn page. Each setter first writes the value
 * through ConfigMgr into the read or general config. Some setters also update the local
 * RenderConfig snapshot. If a core is present, the setter then pushes the needed values to it.
 * Core updates follow one order: the setConfig* calls, then applyConfigChange or reloadTurnEffect,
 * then onRefreshPage. With the no-argument constructor only the stored settings and the snapshot
 * change.
 */
package com.torbedor.iReader.read.Config;

import android.app.Activity;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.read.Core.RenderConfig;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import app.core.ReadStyleListener;

public class ConfigChanger implements ReadStyleListener {
    /**
     * Snapshot built once from the read config at construction. Setters change it directly or
     * through Config_Read's change*To(…, renderConfig) methods, and the values sent to the core
     * are read back from it. It is never rebuilt afterwards.
     */
    private RenderConfig renderConfig;
    /**
     * Stays null when the no-argument constructor is used. Every core call is behind a null check,
     * so changes are then only stored.
     */
    private LayoutCore layoutCore;

    public ConfigChanger() {
        this.renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    public ConfigChanger(LayoutCore layoutCore) {
        this.layoutCore = layoutCore;
        this.renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
    }

    /**
     * Used by toggles whose effect reaches the core only through the enable-flag bitmask. The flag
     * is read again from the read config here, so this must run after the Config_Read mutator has
     * stored the new value.
     */
    private void applyConfigAndRefresh() {
        if (layoutCore != null) {
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            layoutCore.setConfigEnableFlag(enableFlag);
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    // Applies the configured padding, widened where needed for notched (diff-shape) screens.
    private void applyPaddingAndRefresh(boolean refresh) {
        // Does nothing without both a core and a snapshot. Callers have already changed the
        // snapshot by this point.
        if (layoutCore != null && renderConfig != null) {
            Config_Read readConfig = ConfigMgr.getInstance().getReadConfig();
            // Defaults used when the current activity is not an ActivityBase: no navigation bar,
            // portrait screen.
            boolean phoneHasNav = false;
            boolean isScreenPortrait = true;
            Activity currActivity = APP.getCurrActivity();
            if (currActivity != null && currActivity instanceof ActivityBase) {
                ActivityBase activityBase = (ActivityBase) currActivity;
                phoneHasNav = activityBase.phoneHasNav();
                isScreenPortrait = activityBase.isScreenPortrait();
            }
            // Top and bottom padding are swapped for mDefaultPadding only on a diff-shape screen
            // in portrait, when the matching bars are hidden and refresh is false. For example,
            // with the top infobar and system bar both hidden, the configured top padding is
            // ignored. A caller passing refresh=true always keeps the configured top and bottom
            // padding.
            boolean addTop = DiffShapeScreenUtil.mIsDiffScreen && !readConfig.mEnableShowTopInfobar && !readConfig.mEnableShowSysBar && !refresh && isScreenPortrait;
            boolean addBottom = DiffShapeScreenUtil.mIsDiffScreen && !readConfig.mEnableShowBottomInfobar && !phoneHasNav && !refresh && isScreenPortrait;
            // This flag only affects the third padding argument, and only in landscape without a
            // navigation bar. There the third argument is the larger of two-thirds of
            // mDefaultPadding (integer division) and the configured right padding. For example,
            // 90*2/3 = 60 against a right padding of 40 gives 60.
            boolean addLeft = DiffShapeScreenUtil.mIsDiffScreen && !phoneHasNav && !isScreenPortrait;
            // The first offset from DiffShapeScreenUtil is added to the left padding in every
            // case, with no flag involved.
            layoutCore.setConfigPadding(renderConfig.getPaddingLeft() + DiffShapeScreenUtil.getPaddingArray()[0],
                    addTop ? DiffShapeScreenUtil.mDefaultPadding : renderConfig.getPaddingTop(),
                    addLeft ? Math.max(DiffShapeScreenUtil.mDefaultPadding * 2 / 3, renderConfig.getPaddingRight()) : renderConfig.getPaddingRight(),
                    addBottom ? DiffShapeScreenUtil.mDefaultPadding : renderConfig.getPaddingBottom());
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    // Intentionally does nothing.
    private void refreshLayout(boolean bRemark) {
    }

    /**
     * This setter and the similar one-line setters below only store the value. They touch neither
     * the snapshot nor the core.
     */
    public void autoScrollEffectTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollEffectTo(value);
    }

    public void autoScrollSpeedTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoScrollSpeedTo(value);
    }

    @Override
    public void bgColorTo(int bgColor) {
        // Night mode is read before the colour change so the code can tell whether changeBgColor
        // toggled it. Only then does the full applyConfigChange run; otherwise only the background
        // is set and the page refreshed with false.
        boolean isNightMode = ConfigMgr.getInstance().getReadConfig().isNightMode();
        ConfigMgr.getInstance().getReadConfig().changeBgColor(bgColor);
        // A colour choice turns background-image use off in the snapshot, so the image path is
        // still sent but flagged as unused.
        renderConfig.isUseBgImgPath(false);
        renderConfig.setBgColor(bgColor);
        if (layoutCore != null) {
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            boolean isNightMode2 = ConfigMgr.getInstance().getReadConfig().isNightMode();
            layoutCore.setConfigEnableFlag(enableFlag);
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            if (isNightMode2 != isNightMode) {
                layoutCore.applyConfigChange();
            }
            layoutCore.onRefreshPage(false);
        }
    }

    @Override
    public void bgImgTo(String bgImgPath) {
        ConfigMgr.getInstance().getReadConfig().changeBgImage(bgImgPath);
        // A null path turns image use off. The current background colour is still sent with it.
        renderConfig.isUseBgImgPath(bgImgPath != null);
        renderConfig.setBgImgPath(bgImgPath);
        if (layoutCore != null) {
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            layoutCore.onRefreshPage(false);
        }
    }

    @Override
    public void brightnessTo(float value) {
        ConfigMgr.getInstance().getReadConfig().changeBrightnessTo(value);
    }

    /**
     * Besides applying the config, this reloads the turn effect before refreshing, as
     * turnBookEffectTo does.
     */
    public void changeHVLayout(boolean value) {
        ConfigMgr.getInstance().getReadConfig().changeHVLayout(value);
        if (layoutCore != null) {
            layoutCore.setConfigIsVerticalLayout(value);
            layoutCore.applyConfigChange();
            layoutCore.reloadTurnEffect();
            layoutCore.onRefreshPage(true);
        }
    }

    public void changeLauguage(boolean chs) {
        ConfigMgr.getInstance().getReadConfig().changeLanguage(chs);
        if (layoutCore != null) {
            // The core gets 1 when chs is true and 0 otherwise.
            layoutCore.setConfigLanguage(chs ? 1 : 0);
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    public void customLightUpTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeCustomLightUpTimeTo(value);
    }

    /**
     * The disable*, debug-draw, msg-banner and push setters write to the general config, not the
     * read config.
     */
    public void disableAnimation(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().disableAnimation(value);
    }

    public void disableBookShelfCoverFlow(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().disableBookShelfCoverFlow(value);
    }

    public void disableOnlineCover(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().disableOnlineCover(value);
    }

    public void ebk3CacheChapLenTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeEbk3CacheChapLen(value);
    }

    public void enableAnnotation(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableAnnotation(value);
    }

    @Override
    public void enableAutoBrightness(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableAutoBrightness(value);
    }

    public void enableChmZoom(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableChmZoom(value);
    }

    public void enableCloud(boolean value) {
        ConfigMgr.getInstance().getReadConfig().changeAutoCloud(value);
    }

    public void enableCustomLightUp(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableCustomLightUp(value);
    }

    public void enableDebugDrawLineArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawLineArea(value);
    }

    public void enableDebugDrawMarginArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawMarginArea(value);
    }

    public void enableDebugDrawRenderArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawRenderArea(value);
    }

    public void enableDebugDrawSectArea(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().enableDebugDrawSectArea(value);
    }

    public void enableFullScreenNextPage(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableFullScreenNextPage(value);
        applyConfigAndRefresh();
    }

    public void enableGlobalIndent(boolean value) {
        // Indent is only stored and mirrored in the snapshot. Nothing is sent to the core here.
        renderConfig.setEnableIndent(value);
        ConfigMgr.getInstance().getReadConfig().enableIndent(value);
    }

    public void enableGlobalRealBook(boolean value) {
        RenderConfig renderConfig = this.renderConfig;
        // Non-short-circuit AND with the current value means the snapshot flag can only be
        // cleared, never set. true & false stays false, and false & true gives false. The stored
        // config still receives value unchanged.
        renderConfig.IsRealBookMode(value & renderConfig.IsRealBookMode());
        ConfigMgr.getInstance().getReadConfig().enableRealBook(value);
        applyConfigAndRefresh();
    }

    public void enableMsgBanner(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().changeMsgBanner(value);
    }

    @Override
    public void enableNeightAutoBrightness(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableNeightAutoBrightness(value);
    }

    /**
     * With bSelectedRead false the switch goes through themeTo, using the night style file or the
     * current day style. With bSelectedRead true and no core, only the general night flag changes.
     */
    public void enableNightMode(boolean value, boolean bSelectedRead) {
        ConfigMgr.getInstance().getGeneralConfig().changeNight(value);
        if (!bSelectedRead) {
            if (value) {
                themeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile);
            } else {
                themeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle);
            }
        } else if (layoutCore != null) {
            if (value) {
                ConfigMgr.getInstance().getReadConfig().changeThemeTo(ConfigMgr.getInstance().getReadConfig().mReadNightStyleFile, renderConfig);
            } else {
                ConfigMgr.getInstance().getReadConfig().changeThemeTo(ConfigMgr.getInstance().getGeneralConfig().mReadCurrStyle, renderConfig);
            }
            // Operator precedence makes this (flag & ~2) | 0x10 | 0x20 | 0x100. Bit 2 is cleared
            // and the other three are forced on; for example 0x3 becomes 0x131. themeTo sends the
            // flag unmodified.
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag() & ~2 | 0x10 | 0x20 | 0x100;
            // This local shadows the field. The theme was written into the field snapshot, but the
            // background and font colour sent to the core come from this fresh build, and the
            // field is not replaced.
            RenderConfig renderConfig = ConfigMgr.getInstance().getReadConfig().buildRenderConfig();
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            layoutCore.setConfigFontColor(renderConfig.getFontColor());
            layoutCore.setConfigEnableFlag(enableFlag);
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    public void enableOpenGL(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableOpenGL(value);
        applyConfigAndRefresh();
    }

    public void enablePushSwitch(boolean value) {
        ConfigMgr.getInstance().getGeneralConfig().changePush(value);
    }

    public void enableRestMind(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableRestMind(value);
    }

    public void enableShowBatteryNumber(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowBatteryNumber(value);
    }

    public void enableShowBottomInfoBar(boolean value) {
        renderConfig.setEnableShowBottomInfoBar(value);
        ConfigMgr.getInstance().getReadConfig().enableShowBottomInfoBar(value);
        applyConfigAndRefresh();
    }

    public void enableShowImmersive(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowImmersive(value);
        applyConfigAndRefresh();
    }

    public void enableShowLastLine(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowLastLine(value);
    }

    public void enableShowPositionByPage(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableShowPositionByPage(value);
    }

    /**
     * Empty listener callback. Real-book changes take effect through enableGlobalRealBook.
     */
    @Override
    public void enableRealBook(boolean isRealBook) {
    }

    @Override
    public void enableShowInfoBar(boolean isShow) {
    }

    /**
     * Only the enable flag is pushed. The system-bar state also affects top padding, but padding
     * is only recalculated when layoutTo, paddingLRTo or paddingTBTo runs.
     */
    @Override
    public void enableShowSysBar(boolean isShow) {
        ConfigMgr.getInstance().getReadConfig().enableShowSysBar(isShow);
        applyConfigAndRefresh();
    }

    public void enableShowTopInfoBar(boolean value) {
        renderConfig.setEnableShowTopInfoBar(value);
        ConfigMgr.getInstance().getReadConfig().enableShowTopInfoBar(value);
        applyConfigAndRefresh();
    }

    public void enableTwoPage(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableTwoPage(value);
        applyConfigAndRefresh();
    }

    public void enableVolumeKey(boolean value) {
        ConfigMgr.getInstance().getReadConfig().enableVolumeKey(value);
        applyConfigAndRefresh();
    }

    @Override
    public void fontColorTo(int value) {
        // Unlike bgColorTo, a font colour change always runs applyConfigChange and refreshes with
        // true.
        ConfigMgr.getInstance().getReadConfig().changeFontColor(value);
        renderConfig.setFontColor(value);
        if (layoutCore != null) {
            ConfigMgr.getInstance().getReadConfig().isNightMode();
            layoutCore.setConfigFontColor(renderConfig.getFontColor());
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    @Override
    public void fontFamilyTo(String fontFilePath, int fontType) {
        // fontType 0 selects the main font family; any other value selects the English font
        // family. Each branch reads the resolved family back from the snapshot that Config_Read
        // filled in.
        if (fontType == 0) {
            ConfigMgr.getInstance().getReadConfig().changeFontFamilyTo(fontFilePath, renderConfig);
            if (layoutCore != null) {
                layoutCore.setConfigFontFamily(renderConfig.getFontFamily());
                layoutCore.applyConfigChange();
                layoutCore.onRefreshPage(true);
            }
        } else {
            ConfigMgr.getInstance().getReadConfig().changeFontEnFamilyTo(fontFilePath, renderConfig);
            if (layoutCore != null) {
                layoutCore.setConfigFontEnFamily(renderConfig.getFontEnFamily());
                layoutCore.applyConfigChange();
                layoutCore.onRefreshPage(true);
            }
        }
        // Set on every call, even when no core is attached.
        Activity_BookBrowser_TXT.sLastOpenFlag = true;
    }

    public RenderConfig getRenderConfig() {
        // Returns the live field, so changes a caller makes to it show up in later pushes to the
        // core.
        return renderConfig;
    }

    @Override
    public void indentCharTo(float value) {
        // Stored only in the snapshot. refreshLayout has an empty body, so the core is not told
        // here.
        renderConfig.setIndentWidth(value);
        refreshLayout(true);
    }

    public void layoutModeTo(int mode) {
        // changeLayoutModeTo may write into the snapshot, but nothing is sent to the core from
        // here.
        ConfigMgr.getInstance().getReadConfig().changeLayoutModeTo(mode, renderConfig);
    }

    @Override
    public void layoutTo(String scene, int orientation, boolean bShowSystemBar, boolean bRemark) {
        getRenderConfig();
        // changeLayoutTo writes the scene and orientation into the snapshot. bRemark then becomes
        // the refresh argument, and true keeps the configured top and bottom padding.
        ConfigMgr.getInstance().getReadConfig().changeLayoutTo(scene, orientation, renderConfig);
        applyPaddingAndRefresh(bRemark);
    }

    @Override
    public void lineSpaceTo(float value) {
        renderConfig.setLineSpace(value);
        if (layoutCore != null) {
            layoutCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            // Inner line spacing is always half the line spacing, for example 1.0 gives 0.5. Inner
            // section spacing, below, equals section spacing.
            layoutCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    public void marginLRTo(int value, int style) {
        // One value is used for both sides. Like indent, margins stay in the snapshot only.
        renderConfig.setMarginLeft(value);
        renderConfig.setMarginRight(value);
        refreshLayout(true);
        Util.pixelToIn(APP.getAppContext(), value);
    }

    public void marginTBTo(int value, int style) {
        renderConfig.setMarginTop(value);
        renderConfig.setMarginBottom(value);
        refreshLayout(true);
        Util.pixelToIn(APP.getAppContext(), value);
    }

    @Override
    public void neightBrightnessTo(float value) {
        ConfigMgr.getInstance().getReadConfig().changeNeightBrightnessTo(value);
    }

    @Override
    public void paddingLRTo(int value, boolean bRemark) {
        getRenderConfig();
        // Both horizontal sides get the same value before padding is recomputed with the
        // diff-screen adjustments.
        renderConfig.setPaddingLeft(value);
        renderConfig.setPaddingRight(value);
        applyPaddingAndRefresh(bRemark);
    }

    @Override
    public void paddingTBTo(int value, boolean bRemark) {
        getRenderConfig();
        // Both vertical sides get the same value. The diff-screen substitution may still replace
        // either one unless bRemark is true.
        renderConfig.setPaddingTop(value);
        renderConfig.setPaddingBottom(value);
        applyPaddingAndRefresh(bRemark);
    }

    public void readModeTo(Config_Read.ReadMode value) {
        ConfigMgr.getInstance().getReadConfig().changeReadModeTo(value);
    }

    public void readerSkinTo(String value) {
        ConfigMgr.getInstance().getGeneralConfig().changeReaderSkinTo(value);
    }

    public void recentListSortTypeTo(int value) {
        ConfigMgr.getInstance().getGeneralConfig().changeRecentListSortTypeTo(value);
    }

    public void restMindTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(value);
    }

    public void restReadProgStyleTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeReadProgStyleTo(value);
    }

    public void screenDirectionTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeScreenDirctionTo(value);
    }

    @Override
    public void sectSpaceTo(float value) {
        // Section spacing is stored only in the snapshot, not in the read config, before it is
        // pushed to the core.
        renderConfig.setSectSapce(value);
        if (layoutCore != null) {
            layoutCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            layoutCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    @Override
    public void sizeIn() {
        // The size passes through changeFontSizeTo, so the core is given what the RenderConfig
        // holds afterwards, not this local value. This path sets the size, applies the change and
        // refreshes.
        int fontSize = renderConfig.getFontSize() + 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(fontSize, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(renderConfig.getFontSize());
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    @Override
    public void sizeOut() {
        // Works like sizeIn but steps down by one, for example 20 becomes 19 before
        // changeFontSizeTo handles it.
        int fontSize = renderConfig.getFontSize() - 1;
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(fontSize, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(renderConfig.getFontSize());
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    @Override
    public void sizeTo(int value) {
        // The core receives whatever changeFontSizeTo left in the snapshot, not necessarily the
        // value passed in.
        ConfigMgr.getInstance().getReadConfig().changeFontSizeTo(value, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigFontSize(renderConfig.getFontSize());
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    @Override
    public void styleTo(String value) {
        // changeStyleTo fills the line and section spacing in the snapshot, and these are
        // forwarded with the same half-ratio rule as lineSpaceTo.
        ConfigMgr.getInstance().getReadConfig().changeStyleTo(value, renderConfig);
        if (layoutCore != null) {
            int enableFlag = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            layoutCore.setConfigLineSpacePer(renderConfig.getLineSpace());
            layoutCore.setConfigLineSpaceInnerPer(renderConfig.getLineSpace() * 0.5f);
            layoutCore.setConfigSectSpacePer(renderConfig.getSectSpace());
            layoutCore.setConfigSectSpaceInnerPer(renderConfig.getSectSpace());
            layoutCore.setConfigEnableFlag(enableFlag);
            LOG.E("LOG", "LineSpace:" + renderConfig.getLineSpace() + ",SectSpace:" + renderConfig.getSectSpace());
            // This path ends at applyConfigChange. Unlike themeTo, it does not call onRefreshPage.
            layoutCore.applyConfigChange();
        }
    }

    @Override
    public void themeTo(String value) {
        // changeThemeTo writes the theme's background and font colour into the snapshot, and these
        // are then sent to the core together with the current enable flag.
        ConfigMgr.getInstance().getReadConfig().changeThemeTo(value, renderConfig);
        if (layoutCore != null) {
            layoutCore.setConfigBg(renderConfig.getBgColor(), renderConfig.getBgImgPath(), renderConfig.isUseBgImgPath());
            layoutCore.setConfigFontColor(renderConfig.getFontColor());
            int enableTone = ConfigMgr.getInstance().getReadConfig().getEnableFlag();
            layoutCore.setConfigEnableFlag(enableTone);
            layoutCore.applyConfigChange();
            layoutCore.onRefreshPage(true);
        }
    }

    public void ttsExitTimeoutTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSExitTimeout(value);
    }

    public void ttsModeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSModeTo(value);
    }

    public void ttsRestMindTimeTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSRestMindTime(value);
    }

    public void ttsSpeedTo(int value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSSpeedTo(value);
    }

    public void ttsVoiceLocalTo(String value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceLocalTo(value);
    }

    public void ttsVoiceOnlineTo(String value) {
        ConfigMgr.getInstance().getReadConfig().changeTTSVoiceOnlineTo(value);
    }

    public void turnBookEffectTo(int value) {
        // Only reloadTurnEffect runs before the refresh. applyConfigChange is not called for a
        // turn-effect change.
        ConfigMgr.getInstance().getReadConfig().changeTurnBookEffectTo(value);
        if (layoutCore != null) {
            layoutCore.setConfigEffectMode(value);
            layoutCore.reloadTurnEffect();
            layoutCore.onRefreshPage(true);
        }
    }

    @Override
    public void useBgImg(boolean useImg) {
        // Only the snapshot flag changes. refreshLayout is empty, so no core call follows.
        renderConfig.isUseBgImgPath(useImg);
        refreshLayout(false);
    }

    /**
     * Empty listener callback. Font size changes go through sizeTo, sizeIn and sizeOut.
     */
    @Override
    public void sizeToLevel(int fontSizeLv) {
    }
}
