package com.torbedor.iReader.app;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App-wide observers: night mode changes and the EPUB "main text in system font" switch.
 */
public class GlobalObserver {

    public interface NightChangeObserver {
        void onNightChanged();
    }

    public interface EpubFontSwitchObserver {
        void onEpubFontSwitchRefresh(boolean isMainTextUseSystemFont);
    }

    private static final GlobalObserver INSTANCE = new GlobalObserver();

    private final CopyOnWriteArrayList<NightChangeObserver> nightObservers = new CopyOnWriteArrayList<NightChangeObserver>();
    private final CopyOnWriteArrayList<EpubFontSwitchObserver> epubFontObservers = new CopyOnWriteArrayList<EpubFontSwitchObserver>();

    private GlobalObserver() {
    }

    public static GlobalObserver getInstance() {
        return INSTANCE;
    }

    public void registerNightChangeObserver(NightChangeObserver observer) {
        if (observer != null) {
            nightObservers.addIfAbsent(observer);
        }
    }

    public void unRegisterNightChangeObserver(NightChangeObserver observer) {
        nightObservers.remove(observer);
    }

    public void notifyNightChange() {
        for (NightChangeObserver observer : nightObservers) {
            observer.onNightChanged();
        }
    }

    public void registerEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        if (observer != null) {
            epubFontObservers.addIfAbsent(observer);
        }
    }

    public void unRegisterEpubFontSwitchObserver(EpubFontSwitchObserver observer) {
        epubFontObservers.remove(observer);
    }

    public void notifyEpubFontSwitch(boolean isMainTextUseSystemFont) {
        for (EpubFontSwitchObserver observer : epubFontObservers) {
            observer.onEpubFontSwitchRefresh(isMainTextUseSystemFont);
        }
    }
}
