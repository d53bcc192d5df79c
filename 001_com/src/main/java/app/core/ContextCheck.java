/*
 * Declares a per-Context check: isEnabled gates it, and resolve returns a Result holding a flag
 * and a message.
 */
package app.core;

import android.content.Context;

/**
 * 基于上下文的校验策略接口。
 */
public interface ContextCheck {

    class Result {
        public boolean enabled;

        public String message;
    }

    /** 是否需要启用校验。 */
    boolean isEnabled(Context context);

    /** 执行校验逻辑。 */
    Result resolve(Context context);
}
