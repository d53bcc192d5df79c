/*
 * Adds device ROM details to a JSON object: a "rom" label, an optional "rom_version" and an
 * "is_harmony_os" flag. search builds the label from MIUI, Flyme or EMUI detection plus
 * Build.VERSION.INCREMENTAL. It then walks a chain of vendor checks over RomDetector system
 * properties to pick the version string, falling back to Build.DISPLAY. It returns true on every
 * path that does not throw.
 */
package app.core;

import android.os.Build;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RomInfoCollector extends JsonMatcher
{
    public RomInfoCollector()
    {
        super(true, false);
    }

    @Override
    public boolean search(JSONObject jSONObject) throws JSONException
    {
        // On MIUI the label is "MIUI-" followed by the incremental build, and on Flyme "FLYME-"
        // followed by it; the EMUI logic below runs only when neither matches.
        StringBuilder sb = new StringBuilder(16);
        boolean isHuawei = false;
        if (RomDetector.isMiui()) {
            sb.append("MIUI-");
        } else if (RomDetector.isFlyme()) {
            sb.append("FLYME-");
        } else {
            // formatReplaceAll keeps the first EMUI property read; it is appended to the label
            // later even when the device is not classed as EMUI.
            String formatReplaceAll = RomDetector.getEmuiProp();
            String emuiProp = formatReplaceAll;
            if(TextUtils.isEmpty(emuiProp)){
                emuiProp = RomDetector.getEmuiProp();
            }

            boolean bEmuiProp = false;
            if (!TextUtils.isEmpty(emuiProp)) {
                String lowerCase2 = emuiProp.toLowerCase();

                // Matching is on the lower-cased property, so "EmotionUI_10" and "MagicUI_3" both
                // count as EMUI.
                if (lowerCase2.contains("emotionui") || lowerCase2.contains("magicui")) {
                    bEmuiProp = true;
                }

            }

            boolean bEmui;
            if(bEmuiProp){
                bEmui = true;
            }else{
                // Without such a property, a brand or manufacturer starting with "huawei" in any
                // case, or RomDetector.isHuaweiRom(), marks the device as EMUI.
                String brand = Build.BRAND;
                if (!TextUtils.isEmpty(brand) && brand.toLowerCase().startsWith("huawei")) {
                    isHuawei = true;
                }
                if(!isHuawei){
                    String manufacturer = Build.MANUFACTURER;
                    if (!TextUtils.isEmpty(manufacturer) && manufacturer.toLowerCase().startsWith("huawei")) {
                        isHuawei = true;
                    }
                }
                bEmui = (isHuawei || RomDetector.isHuaweiRom()) ? true : false;
            }

            if (bEmui) {
                sb.append("EMUI-");
            }
            // Trace: property "EmotionUI_10.0" and incremental "X" give "EMUI-EmotionUI_10.0-X";
            // with no property on a non-Huawei device the label is just the incremental.
            if (!TextUtils.isEmpty(formatReplaceAll)) {
                sb.append(formatReplaceAll);
                sb.append("-");
            }
        }
        sb.append(Build.VERSION.INCREMENTAL);
        jSONObject.put("rom", sb.toString());
        // The version chain is ordered MIUI, Flyme, ColorOS, EMUI property, vivo,
        // RomDetector.gnBrand, 360/qiku, letv, then Build.DISPLAY; the first branch that applies
        // decides, and Flyme leaves the value empty unless Build.DISPLAY mentions "flyme".
        String RomVersionInfo = "";
        if (RomDetector.isMiui()) {
            if (RomDetector.isMiui()) {
                RomVersionInfo = CacheDirs.prefixBuilder("miui_").append(RomDetector.getSystemProperty("ro.miui.ui.version.name")).append("_").append(Build.VERSION.INCREMENTAL).toString();
            }
        } else {
            int i;
            if (RomDetector.isFlyme()) {
                if (Build.DISPLAY != null && Build.DISPLAY.toLowerCase().contains("flyme")) {
                    RomVersionInfo = Build.DISPLAY;
                }
            } else if (RomDetector.isColorOs()) {
                if (RomDetector.isColorOs()) {
                    RomVersionInfo = CacheDirs.prefixBuilder("coloros_").append(RomDetector.getSystemProperty("ro.build.version.opporom")).append("_").append(Build.DISPLAY).toString();
                }
            } else {
                String emuiProp = RomDetector.getEmuiProp();
                // s is the EMUI property joined to Build.DISPLAY with "_" when the property names
                // EmotionUI or MagicUI, otherwise empty, which sends control into the remaining
                // vendor checks.
                String s = (emuiProp == null || !(emuiProp.toLowerCase().contains("emotionui") || emuiProp.toLowerCase().contains("magicui"))) ? "" : emuiProp + "_" + Build.DISPLAY;
                if (TextUtils.isEmpty(s)) {
                    String systemProperty = RomDetector.getSystemProperty("ro.vivo.os.build.display.id");
                    if (!TextUtils.isEmpty(systemProperty) && systemProperty.toLowerCase().contains(RomDetector.vivoBrand)) {
                        i = 1;
                    } else {
                        i = 0;
                    }
                    if (i != 0) {
                        RomVersionInfo = RomDetector.getSystemProperty("ro.vivo.os.build.display.id") + "_" + RomDetector.getSystemProperty("ro.vivo.product.version");
                    } else {
                        s = Build.DISPLAY;
                        boolean matchesGn = !TextUtils.isEmpty(s) && s.toLowerCase().contains(RomDetector.gnBrand);
                        if (matchesGn) {
                            RomVersionInfo = s + "_" + RomDetector.getSystemProperty("ro.gn.sv.version");
                        } else {
                            String str2 = Build.MANUFACTURER + Build.BRAND;
                            if (!TextUtils.isEmpty(str2)) {
                                String lowerCase3 = str2.toLowerCase();
                                // i is still 0 here because this branch is reached only when the
                                // vivo check failed; it becomes 1 for a manufacturer plus brand
                                // string containing "360" or "qiku".
                                if (lowerCase3.contains("360") || lowerCase3.contains("qiku")) {
                                    i = 1;
                                }

                            }
                            if (i != 0) {
                                RomVersionInfo = RomDetector.getSystemProperty("ro.build.uiversion") + "_" + s;
                            } else {
                                // The letv release version is tried first, and Build.DISPLAY, held
                                // in s, is the last resort.
                                if (!TextUtils.isEmpty(RomDetector.getSystemProperty("ro.letv.release.version"))) {
                                    RomVersionInfo = CacheDirs.prefixBuilder("eui_").append(RomDetector.getSystemProperty("ro.letv.release.version")).append("_").append(s).toString();
                                }
                                if (TextUtils.isEmpty(RomVersionInfo)) {
                                    RomVersionInfo = s;
                                }
                            }
                        }
                    }
                } else {
                    RomVersionInfo = s;
                }
            }
        }

        // rom_version is left out when no branch produced a non-empty string, e.g. Flyme with a
        // Build.DISPLAY lacking "flyme".
        if (!TextUtils.isEmpty(RomVersionInfo)) {
            jSONObject.put("rom_version", RomVersionInfo);
        }
        // Any Throwable from the Harmony check is swallowed, leaving is_harmony_os unset while rom
        // and rom_version stay in the object.
        try {
            if (HarmonyChecker.isHarmonyOs()) {
                jSONObject.put("is_harmony_os", "1");
            } else {
                jSONObject.put("is_harmony_os", "0");
            }
        } catch (Throwable e) {
        }
        return true;
    }
}
