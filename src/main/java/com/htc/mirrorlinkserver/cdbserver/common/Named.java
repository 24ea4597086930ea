package com.htc.mirrorlinkserver.cdbserver.common;

public interface Named {

    /**
     * Returns the label of this object.
     * 
     * @return the label
     */
    public String getLabel();
}
