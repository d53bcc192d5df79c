/*
 * Declares callbacks whose arguments carry reader display settings: font family and size, line,
 * section and indent spacing, style, theme, padding, brightness including neightBrightness and its
 * auto switch, font and background colours, background image, layout, and the info bar, system bar
 * and realBook switches. It holds no state and fixes no order between calls.
 */
package app.core;

public interface ReadStyleListener {
    void fontFamilyTo(String familyName, int fontTypeId);

    void sizeIn();

    void sizeOut();

    void sizeToLevel(int levelId);

    void sizeTo(int size);

    void lineSpaceTo(float multiplier);

    void indentCharTo(float indentChar);

    void sectSpaceTo(float sectSpace);

    void styleTo(String styleName);

    void themeTo(String themeName

    );

    void paddingLRTo(int paddingLR, boolean typeCustom);

    void paddingTBTo(int paddingTB, boolean typeCustom);

    void brightnessTo(float brightness);

    void neightBrightnessTo(float neightBrightness);

    void enableNeightAutoBrightness(boolean enable);

    void enableAutoBrightness(boolean enable);

    void enableShowInfoBar(boolean enable);

    void layoutTo(String name, int mode, boolean refresh,
                  boolean isNeedUpdateWidget);

    void fontColorTo(int intColor);

    void bgColorTo(int intColor);

    void bgImgTo(String bgImg);

    void useBgImg(boolean use);

    void enableShowSysBar(boolean enable);

    void enableRealBook(boolean enable);
}
