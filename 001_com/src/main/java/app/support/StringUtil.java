package app.support;

/** The name some callers use for app.core.StringUtil. */
public class StringUtil extends app.core.StringUtil {
}
