package com.torbedor.iReader.read.Core.Class;

/**
 * 文字对齐方式
 */
public enum Alignment
{

    /**
     * none is the only value resolve treats as no override. isLeft, isRight and isCenter are all
     * false for it.
     */
    none,

    left,// 左对齐
    right,// 右对齐
    center;// 居中

    /**
     * Whether this is right alignment.
     */
    public boolean isRight()
    {
        return this == right;
    }

    /**
     * Whether this is left alignment.
     */
    public boolean isLeft()
    {
        return this == left;
    }

    /**
     * Whether this is center alignment.
     */
    public boolean isCenter()
    {
        return this == center;
    }

    /**
     * @param another the alignment that overrides this one unless it is none
     * @return another if it is not none, otherwise this
     */
    public Alignment resolve(Alignment another)
    {
        return another != none ? another : this;
    }
}
