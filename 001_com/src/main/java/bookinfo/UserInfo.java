/*
 * Carries a user's role type, name and status for fastjson binding; status is a plain int, and the
 * three STATUS_ constants name the values 0, 1 and 2.
 */
package bookinfo;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_ACTIVE = 1;
    public static final int STATUS_DONE = 2;

    @JSONField(name = "roleType")
    public int roleType;

    @JSONField(name = "name")
    public String name;

    @JSONField(name = "status")
    public int status;

    @JSONField(name = "statusText")
    public String statusText;
}
