/*
 * Names the kinds of account operation as plain constants with no behaviour.
 */
package com.torbedor.iReader.account;

public enum AccountAction {
    LOGIN, CHANGE_PWD, BIND_PHONE, NEED_VERIFY, NEED_BIND, CHANGE_PHONE_ORIGIN, CHANGE_PHONE_NEW
}
