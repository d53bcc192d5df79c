package com.torbedor.iReader.core.fee;

import app.core.SmsFeeItem;

/** The "sms5" channel: the same SMS order as sms4, started with the progress dialog. */
public class Sms5Fee extends SmsFeeItem {
}
