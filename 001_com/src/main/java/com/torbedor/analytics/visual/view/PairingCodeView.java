package com.torbedor.analytics.visual.view;

/**
 * Contract for a pairing-code input with a configurable number of figures, and separate colors and
 * bottom-line styles for the selected and unselected states.
 */
interface PairingCodeView {
    /**
     * 设置配对码监听回调接口
     *
     * @param listener 配对码接口变化回调
     */
    void setOnPairingCodeChangedListener(OnPairingCodeChangedListener listener);

    /**
     * 设置配对码数量
     *
     * @param figures 配对码数量
     */
    void setFigures(int figures);

    /**
     * 设置配对码之间左右边距
     *
     * @param margin 左右边距
     */
    void setPairingCodeMargin(int margin);

    /**
     * 设置未选中状态的底部线条高度
     *
     * @param height 底部线条高度
     */
    void setBottomLineHeight(int height);

    /**
     * 设置选中状态的背景颜色
     *
     * @param color 背景颜色
     */
    void setSelectedBackgroundColor(int color);

    /**
     * 设置选中状态底部线条颜色
     *
     * @param color 底部线条颜色
     */
    void setBottomSelectedColor(int color);

    /**
     * 设置未选中状态底部线条颜色
     *
     * @param color 底部线条颜色
     */
    void setBottomNormalColor(int color);

    /**
     * onTextChanged reports each edit with its start position and the lengths before and after;
     * onCompleted reports the whole input once it is complete.
     */
    public interface OnPairingCodeChangedListener {
        /**
         * 输入内容变化回调接口
         *
         * @param text  输入框内容
         */
        void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter);

        /**
         * 内容输入完成回调接口
         *
         * @param text 输入内容
         */
        void onCompleted(CharSequence text);
    }
}
