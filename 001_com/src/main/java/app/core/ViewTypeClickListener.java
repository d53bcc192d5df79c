package app.core;

/**
 * 点击监听器接口。
 * 用于处理用户点击事件，包含点击类型常量定义。
 */
public interface ViewTypeClickListener {

    /**
     * Constants for the viewType passed to onClick.
     */
    int ZERO = 0;
    int ONE = 1;
    void onClick(int viewType);
}
