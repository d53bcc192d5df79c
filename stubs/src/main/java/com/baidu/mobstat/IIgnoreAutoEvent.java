// Stand-in for the Baidu statistics marker (com.baidu.mobstat.IIgnoreAutoEvent): pages that implement it are left out of automatic tracing.
package com.baidu.mobstat;

public interface IIgnoreAutoEvent {
}
