/*
 * Names the places a login can be started from, as plain constants with no behaviour.
 */
package com.torbedor.iReader.account;

public enum LoginEntrySource {
    Unknow, Person, ExitApp, Cloud, QRCode, JSAuthor, JSSwitchUser, OpenAuthor, AppLock, OnlineShop, Welcome,
    JSChangePwd, JSBindPhone, MESSAGE, SEAT, SEARCH, ACCOUNTSAFE, SwitchUser, RESETSOFTPSW, ORDER, mLauncherBy,
    UserGift, CloudSync, MainTab;
}
