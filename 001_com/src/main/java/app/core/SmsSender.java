/*
 * Opens the system SMS composer addressed to the given number, with the message prefilled through
 * "sms_body"; send and noOp have empty bodies.
 */
package app.core;

import android.content.Intent;
import android.net.Uri;

import com.torbedor.iReader.app.APP;

public class SmsSender {
    public static void sendSms(String phonenumber, String msg) {
        Uri smsToUri = Uri.parse("smsto:" + phonenumber);
        Intent it = new Intent(Intent.ACTION_SENDTO, smsToUri);
        it.putExtra("sms_body", msg);
        APP.startActivity(it);
    }

    public static void send() {
        
    }

    public static void noOp() {
        
    }
}
