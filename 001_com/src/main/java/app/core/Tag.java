package app.core;

/**
 * Tag 标记接口
 */

public interface Tag {

}
